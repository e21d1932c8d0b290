package com.talvitia.app

import org.junit.Assert.assertEquals
import org.junit.Test

class PeakDetectorTest {
    /** One step: a peak against [rest], then a still stretch; 25 samples at 50 Hz. */
    private fun step(rest: Float) =
        listOf(0.3f, 3f, 4f, 2f, 0.1f, -0.2f).map { rest + it } + List(19) { rest + (it % 3 - 1) * 0.3f }

    /** Feeds the samples [periodMs] apart and counts the steps. */
    private fun count(samples: List<Float>, periodMs: Long = 20) =
        PeakDetector().let { d -> samples.withIndex().count { (i, v) -> d.onSample(v, i * periodMs) } }

    @Test
    fun countsOnePerPeakAgainstTheRecentLevelAndNothingAtRest() {
        for (rest in listOf(0f, 9.8f)) { // linear and plain acceleration
            assertEquals(0, count(List(500) { rest + (it % 5 - 2) * 0.15f }))
            assertEquals(12, count(List(12) { step(rest) }.flatten()))
        }
    }

    @Test
    fun aPeakSoonerThanAStepCanFollowIsNotAStep() {
        val twoPeaks = listOf(0f, 4f, 0f, 0f, 4f, 0f)
        assertEquals(1, count(twoPeaks)) // 60 ms apart
        assertEquals(2, count(twoPeaks, periodMs = 100)) // 300 ms apart
    }
}
