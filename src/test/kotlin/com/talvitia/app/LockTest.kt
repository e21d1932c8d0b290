package com.talvitia.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import com.talvitia.app.stubs.HealthConnectStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun lockButton(screen: MainActivity) {
        screen.findViewById<Button>(R.id.btn_lock).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.shortClassName }.toList()

    /** Answers the Health Connect request that the lock button launched. */
    private fun answer(screen: MainActivity, granted: Boolean) {
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(HealthConnectStandIn.WRITE_STEPS), request.requestedPermissions.toList())
        if (granted) HealthConnectStandIn.grantWriteSteps(app)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        shadowOf(screen).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer
        )
    }

    @Test
    fun lockButtonPassesSettingsGatesThenHealthConnectRequest() {
        HealthConnectStandIn.install()
        // Answered already, so the app asks for nothing else at start.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lockButton(screen)
        assertEquals(app.getString(R.string.msg_need_overlay), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        lockButton(screen)
        assertEquals(app.getString(R.string.msg_need_write_settings), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        lockButton(screen)
        answer(screen, granted = false)
        assertEquals(app.getString(R.string.msg_hc_need_grant), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), startedServices())

        lockButton(screen)
        answer(screen, granted = true)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_hc_granted)))
        assertEquals(app.getString(R.string.msg_floating_started), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(".LockFloatingButtonService", ".StepCounterService"), startedServices())
    }

    @Test
    fun withoutHealthConnectBothServicesStartAtOnce() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        ShadowSettings.setCanDrawOverlays(true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lockButton(screen)
        assertEquals(listOf(".LockFloatingButtonService", ".StepCounterService"), startedServices())
    }

    @Test
    fun floatingButtonLocksUntilSameVolumeKeyTwice() {
        val cr = app.contentResolver
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 200)
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Robolectric.buildService(LockFloatingButtonService::class.java).create()
        overlays().single().withText("鎖定")!!.performClick()
        assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS))
        val lock = overlays().last()
        assertEquals(2, overlays().size)
        val now = SystemClock.uptimeMillis()
        assertTrue(lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))

        fun press(code: Int, at: Long) = lock.dispatchKeyEvent(KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))
        for ((code, at) in listOf(
            KeyEvent.KEYCODE_VOLUME_UP to now, KeyEvent.KEYCODE_VOLUME_DOWN to now + 300,
            KeyEvent.KEYCODE_VOLUME_UP to now + 600
        )) {
            assertTrue(press(code, at))
            assertEquals(2, overlays().size)
        }
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, now + 2000))
        assertEquals(1, overlays().size)
        assertEquals(200, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
            Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE)
        )
    }
}
