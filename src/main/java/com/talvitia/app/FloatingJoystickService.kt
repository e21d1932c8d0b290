package com.talvitia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlin.math.cos

/**
 * 懸浮搖桿：把 GPS 換成測試提供者，每秒注入一次位置，並在其他 app 上方顯示方向、檔位與定位鈕。
 */
class FloatingJoystickService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val randomizer = GearRandomizer()
    private lateinit var locationManager: LocationManager
    private lateinit var windowManager: WindowManager
    private lateinit var overlay: LinearLayout
    private lateinit var positionText: TextView
    private lateinit var gearButton: Button
    private var position = LatLng(0.0, 0.0)
    private var gear = Gear.G1
    private var dir: Dir? = null
    private var lastTickMs = 0L
    private val tick = object : Runnable {
        override fun run() {
            step()
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startForegroundWithNotification()
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        position = pendingTarget ?: lastKnownPosition() ?: position
        @Suppress("DEPRECATION")
        locationManager.addTestProvider(
            GPS, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE
        )
        locationManager.setTestProviderEnabled(GPS, true)
        buildOverlay()
        lastTickMs = SystemClock.uptimeMillis()
        handler.post(tick)
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "懸浮搖桿", NotificationManager.IMPORTANCE_LOW))
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("懸浮搖桿運作中")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun lastKnownPosition(): LatLng? = try {
        locationManager.getLastKnownLocation(GPS)?.let { LatLng(it.latitude, it.longitude) }
    } catch (_: SecurityException) { null }

    private fun buildOverlay() {
        positionText = TextView(this).apply { setTextColor(Color.WHITE) }
        gearButton = button(gear.name) {
            gear = gear.next()
            gearButton.text = gear.name
        }
        overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC202020.toInt())
            addView(positionText)
            addView(row(Dir.entries.map { d -> button(arrow(d)) { dir = if (dir == d) null else d } }))
            addView(row(listOf(gearButton, button("定位") { jumpToTarget() })))
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        windowManager.addView(overlay, params)
        showPosition()
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    private fun row(views: List<View>) =
        LinearLayout(this).apply { views.forEach { addView(it) } }

    private fun arrow(d: Dir) = when (d) {
        Dir.UP -> "↑"
        Dir.DOWN -> "↓"
        Dir.LEFT -> "←"
        Dir.RIGHT -> "→"
    }

    private fun jumpToTarget() {
        val target = pendingTarget
        if (target == null) {
            Toast.makeText(this, "還沒有分享的座標", Toast.LENGTH_SHORT).show()
            return
        }
        position = target
        inject()
        showPosition()
    }

    /** 依選定方向走過上次以來的秒數：公尺換成緯度與經度（dy 為 −1 是往北）。 */
    private fun step() {
        val now = SystemClock.uptimeMillis()
        val seconds = (now - lastTickMs) / 1000.0
        lastTickMs = now
        dir?.let { d ->
            val metres = randomizer.currentMps(gear, now) * seconds
            val dLat = -d.dy * metres / METRES_PER_DEGREE
            val dLng = d.dx * metres / (METRES_PER_DEGREE * cos(Math.toRadians(position.lat)))
            position = LatLng(position.lat + dLat, position.lng + dLng)
        }
        inject()
        showPosition()
    }

    private fun inject() {
        val loc = Location(GPS).apply {
            latitude = position.lat
            longitude = position.lng
            accuracy = 3f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locationManager.setTestProviderLocation(GPS, loc)
    }

    private fun showPosition() {
        positionText.text = "${DmsFormatter.latToDms(position.lat)}  ${DmsFormatter.lngToDms(position.lng)}\n" +
            "${DmsFormatter.dd6(position.lat)}, ${DmsFormatter.dd6(position.lng)}"
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        windowManager.removeView(overlay)
        locationManager.removeTestProvider(GPS)
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "talvitia_joystick_channel"
        private const val NOTIF_ID = 2001
        private const val GPS = LocationManager.GPS_PROVIDER
        private const val TICK_MS = 1_000L
        private const val METRES_PER_DEGREE = 111_320.0
        private val URL_IN_TEXT = Regex("""https?://\S+""")

        @Volatile var running = false
            private set

        /** 分享進來的目的地；搖桿啟動時從這裡出發，按「定位」跳過去。 */
        @Volatile var pendingTarget: LatLng? = null

        /** 從分享的整段文字取出第一個連結，解析成座標後設為目的地。 */
        fun resolveShortUrl(raw: String, context: Context) {
            val url = URL_IN_TEXT.find(raw)?.value
            val onResult = { result: LatLng? ->
                if (result != null) pendingTarget = result
                val msg = if (result != null) "短網址解析完成：${result.lat}, ${result.lng}；浮窗按定位生效" else "短網址解析失敗"
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
            if (url == null) onResult(null) else MapsShortUrlResolver.resolve(url, onResult)
        }
    }
}
