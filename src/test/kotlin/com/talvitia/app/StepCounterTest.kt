package com.talvitia.app

import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import com.talvitia.app.stubs.HealthConnectStandIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepCounterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var health: HealthConnectStandIn

    @Before
    fun setUp() {
        health = HealthConnectStandIn.install()
    }

    /** Each step a peak and a still stretch, 0.5 s in all, fed through the linear acceleration sensor. */
    private fun walk(steps: Int) {
        val sensors = app.getSystemService(SensorManager::class.java)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        repeat(steps) {
            for (v in floatArrayOf(0.1f, 3.5f, 0.2f, 0f, 0.1f)) {
                // Each value goes on the x axis only, and the samples are 100 ms apart, so one
                // step takes 0.5 s and 12 steps take about 6 s.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(v, 0f, 0f)).build())
                Thread.sleep(100)
            }
        }
    }

    /**
     * Polls every 100 ms until n records arrive or the deadline passes, then asserts the exact
     * count, so extra records also fail.
     */
    private fun awaitRecords(n: Int, seconds: Long) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (health.records.size < n && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(n, health.records.size)
    }

    @Test
    fun countsStepsIntoNotificationAndHealthConnectUntilStopped() {
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION))
        HealthConnectStandIn.grantWriteSteps(app)
        val controller = Robolectric.buildService(StepCounterService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        walk(12)
        // 70 s covers the once-a-minute flush plus the roughly 6 s walk.
        awaitRecords(1, 70) // the flush comes once a minute
        val flushed = health.records[0]
        assertEquals(12L, flushed.count)
        // An end within the last 3 s shows that the record came from this flush.
        assertTrue(flushed.end.isAfter(Instant.now().minusSeconds(3)) && flushed.start.isBefore(flushed.end))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("已走 12 步", notification.extras.getString(Notification.EXTRA_TEXT))

        walk(5)
        // The first notification action's pending intent is replayed as the next start command.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // The 5 steps taken after the flush are expected as a second record once the service is
        // destroyed.
        awaitRecords(2, 5)
        assertEquals(5L, health.records[1].count)
    }

    @Test
    fun writesStepsToHealthConnectOnlyWithTheGrant() {
        val writer = HealthConnectWriter(app)
        val start = Instant.parse("2026-12-16T08:00:00Z")
        val end = start.plusSeconds(60)
        // With no grant yet, this write is expected to store nothing.
        runBlocking { writer.writeSteps(40, start, end) }
        assertTrue(health.records.isEmpty())
        HealthConnectStandIn.grantWriteSteps(app)
        runBlocking { writer.writeSteps(40, start, end) }
        assertEquals(listOf(HealthConnectStandIn.Steps(40, start, end)), health.records)
    }
}
