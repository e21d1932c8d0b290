package com.talvitia.app

/**
 * 從加速度大小的串流找出步伐：每個明顯高出近期水準的峰值算一步。
 *
 * 近期水準是緩慢追隨讀值的平均，所以線性加速度（靜止約 0）與一般加速度（靜止約 9.8）都適用。
 * 讀值要先回落到水準附近，下一個峰值才算；離上一步太近的峰值不算。
 */
class PeakDetector(
    private val threshold: Float = 1.5f,
    private val minStepIntervalMs: Long = 250L
) {
    private var level = Float.NaN
    private var armed = true
    private var lastStepMs = Long.MIN_VALUE

    fun onSample(magnitude: Float, timeMs: Long): Boolean {
        if (level.isNaN()) level = magnitude
        val above = magnitude - level
        level += (magnitude - level) * LEVEL_ALPHA
        if (above < threshold / 3) armed = true
        if (!armed || above < threshold) return false
        armed = false
        if (lastStepMs != Long.MIN_VALUE && timeMs - lastStepMs < minStepIntervalMs) return false
        lastStepMs = timeMs
        return true
    }

    companion object {
        private const val LEVEL_ALPHA = 0.02f
    }
}
