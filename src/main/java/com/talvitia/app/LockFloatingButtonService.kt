package com.talvitia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat

/**
 * 其他 app 上方的小鎖定鈕。按下後整個畫面蓋上一層吃掉所有觸控、保持螢幕開著並調到最暗的鎖定層；
 * 連按兩下同一個音量鍵解鎖，亮度回到原本的設定。
 */
class LockFloatingButtonService : Service() {
    private val detector = DoubleTapDetector()
    private lateinit var windowManager: WindowManager
    private lateinit var lockButton: Button
    private var lockView: FrameLayout? = null
    private var savedBrightness = 0
    private var savedBrightnessMode = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundWithNotification()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        lockButton = Button(this).apply {
            text = "鎖定"
            setOnClickListener { lock() }
        }
        windowManager.addView(
            lockButton,
            overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        )
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "鎖定按鈕", NotificationManager.IMPORTANCE_LOW))
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("鎖定按鈕已開啟")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun overlayParams(size: Int, flags: Int) = WindowManager.LayoutParams(
        size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT
    )

    private fun lock() {
        if (lockView != null) return
        savedBrightnessMode = Settings.System.getInt(
            contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        Settings.System.putInt(
            contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, LOCKED_BRIGHTNESS)
        val view = object : FrameLayout(this) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
                return when (detector.onKey(event.keyCode, event.eventTime)) {
                    DoubleTapDetector.Decision.Unlock -> { unlock(); true }
                    DoubleTapDetector.Decision.Consume -> true
                    DoubleTapDetector.Decision.Ignore -> super.dispatchKeyEvent(event)
                }
            }
        }
        view.setBackgroundColor(Color.BLACK)
        view.addView(TextView(this).apply {
            text = "已鎖定：連按兩下同一個音量鍵解鎖"
            setTextColor(Color.GRAY)
        })
        view.setOnTouchListener { _, _ -> true }
        windowManager.addView(
            view,
            overlayParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
        )
        lockView = view
    }

    private fun unlock() {
        val view = lockView ?: return
        windowManager.removeView(view)
        lockView = null
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, savedBrightness)
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode)
    }

    override fun onDestroy() {
        unlock()
        windowManager.removeView(lockButton)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "talvitia_lock_channel"
        private const val NOTIF_ID = 2002
        private const val LOCKED_BRIGHTNESS = 1
    }
}
