/*
 * Counts steps in a foreground service by turning each acceleration sample into a magnitude,
 * passing it to a peak detector and batching the detected steps. The sensor callback adds to an
 * atomic counter, and a coroutine on the IO dispatcher drains that counter once a minute. Each
 * drained batch is added to a running total, shown in the ongoing notification, and written with
 * its time window through HealthConnectWriter. The notification's stop action stops the service,
 * and onDestroy unregisters the sensor and writes any steps not yet saved before cancelling the
 * scope.
 */
package com.talvitia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StepCounterService : Service(), SensorEventListener {
    private val detector = PeakDetector()
    private lateinit var healthWriter: HealthConnectWriter
    private lateinit var sensorManager: SensorManager
    private var sensor: Sensor? = null
    /**
     * The sensor callback increments this and the write coroutine drains it, so it is atomic
     * rather than a plain Int.
     */
    private val pendingSteps = AtomicInteger()
    /**
     * Moves forward only when a batch with steps is written, so idle minutes join the next record:
     * with no steps in minutes one and two and some in minute three, the first record spans all
     * three minutes.
     */
    private var windowStart: Instant = Instant.now()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Starts at zero for each service instance and only feeds the notification text.
     */
    @Volatile private var totalSteps = 0

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any start other than the stop action returns START_STICKY, so the system may recreate
        // the service after killing it.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        healthWriter = HealthConnectWriter(this)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // If neither sensor exists, no listener is registered, but the notification and the write
        // loop still run and never write anything.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        startForegroundWithNotification(0)
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        scope.launch { periodicWrite() }
    }

    /**
     * Called again after each batch with the new total; reposting under the same NOTIF_ID replaces
     * the shown notification rather than adding one.
     */
    private fun startForegroundWithNotification(stepCount: Int) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_steps_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // Stop button PendingIntent so the user can halt the pedometer from the notification.
        val stopIntent = Intent(this, StepCounterService::class.java).apply { action = ACTION_STOP }
        val stopFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val stopPi = PendingIntent.getService(this, 0, stopIntent, stopFlags)
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_steps_title))
            .setContentText(getString(R.string.notif_steps_text, stepCount))
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.notif_action_stop),
                stopPi,
            )
            .build()
        // API 34+ gets the SPECIAL_USE type passed explicitly; older devices use
        // plain startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Fewer than three axis values cannot form a magnitude, so the sample is dropped.
        if (event.values.size < 3) return
        // Euclidean length of the three axes, independent of how the phone is held; axes of 3, 4
        // and 0 give 5.
        val mag = sqrt(
            event.values[0] * event.values[0] +
                event.values[1] * event.values[1] +
                event.values[2] * event.values[2]
        )
        val nowMs = System.currentTimeMillis()
        // Only the sensor's thread calls the detector, so its state needs no locking.
        if (detector.onSample(mag, nowMs)) pendingSteps.incrementAndGet()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private suspend fun periodicWrite() {
        while (scope.isActive) {
            delay(WRITE_INTERVAL_MS)
            // The count is read and reset in one step, so the notification and the record written
            // below use the same value and a step counted meanwhile is kept for the next record.
            val pending = pendingSteps.getAndSet(0)
            if (pending > 0) {
                val end = Instant.now()
                val start = windowStart
                windowStart = end
                // Updated before the notification so the text shows the count including this
                // batch.
                totalSteps += pending
                startForegroundWithNotification(totalSteps)
                healthWriter.writeSteps(pending.toLong(), start, end)
            }
        }
    }

    override fun onDestroy() {
        sensor?.let { sensorManager.unregisterListener(this) }
        // Takes whatever arrived since the last periodic write and records it over the window from
        // windowStart to now.
        val pending = pendingSteps.getAndSet(0)
        if (pending > 0) {
            val end = Instant.now()
            val start = windowStart
            // Not tied to the scope's job, so the cancel below doesn't drop this final write.
            scope.launch(NonCancellable) { healthWriter.writeSteps(pending.toLong(), start, end) }
        }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "talvitia_steps_channel"
        private const val NOTIF_ID = 2003
        const val ACTION_STOP = "com.talvitia.app.STOP_STEP_COUNTER"
        private const val WRITE_INTERVAL_MS = 60_000L
    }
}
