package com.talvitia.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.talvitia.app.stubs.LocationServiceStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FloatingJoystickTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var location: LocationServiceStandIn

    @Before
    fun setUp() {
        location = LocationServiceStandIn.install()
        FloatingJoystickService.pendingTarget = null
    }

    /** Clicks btn_start_floating and, where the app asked for a service, plays Android's part. */
    private fun startFromMainScreen(screen: MainActivity) =
        screen.findViewById<Button>(R.id.btn_start_floating).performClick().let {
            shadowOf(app).nextStartedService?.let {
                assertEquals(FloatingJoystickService::class.java.name, it.component!!.className)
                Robolectric.buildService(FloatingJoystickService::class.java, it).create()
            }
        }

    private fun overlay() = overlays().single()
    private fun tap(label: String) = overlay().withText(label)!!.performClick()
    private fun injected() = location.locations.last()

    @Test
    fun startAsksForLocationThenOverlayPermission() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(startFromMainScreen(screen))
        assertEquals("請先允許定位權限", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(startFromMainScreen(screen))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)
        assertEquals("請允許皮皮GO 在其他 app 上方顯示，然後再按一次", ShadowToast.getTextOfLatestToast())

        ShadowSettings.setCanDrawOverlays(true)
        val lastKnown = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.68805; longitude = 139.76125 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown)
        val service = startFromMainScreen(screen)!!
        looper.idle()
        assertTrue(FloatingJoystickService.running)
        assertEquals("懸浮搖桿運作中", screen.findViewById<TextView>(R.id.status_text).text)
        assertEquals(mapOf(LocationManager.GPS_PROVIDER to true), location.providers)
        val shown = (overlay() as ViewGroup).getChildAt(0) as TextView
        assertEquals("35°41'17.0\"N  139°45'40.5\"E\n35.688050, 139.761250", shown.text)
        service.destroy()
    }

    @Test
    fun walkingMovesTheInjectedPositionAtTheGearsSpeed() {
        FloatingJoystickService.pendingTarget = LatLng(25.0, 121.5)
        val service = Robolectric.buildService(FloatingJoystickService::class.java).create()
        looper.idle()
        assertEquals(25.0, injected().latitude, 0.0)
        FloatingJoystickService.pendingTarget = LatLng(25.1, 121.6)
        tap("定位")
        assertEquals(121.6, injected().longitude, 0.0)

        val from = injected()
        tap("→")
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(25.1, injected().latitude, 1e-9)
        assertTrue(injected().longitude > from.longitude)
        assertTrue(from.distanceTo(injected()) in 28f..42f)

        tap("G1")
        tap("G2")
        val g3 = injected()
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(g3.distanceTo(injected()) in 15f..17f)
        tap("G3")
        tap("G4")
        assertTrue(overlay().withText("G1") != null)
        service.destroy()
    }

    @Test
    fun stopRemovesOverlayAndTestProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = startFromMainScreen(screen)!!
        screen.findViewById<Button>(R.id.btn_stop_mock).performClick()
        assertEquals(FloatingJoystickService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(overlays().isEmpty())
        assertTrue(location.providers.isEmpty())
        assertFalse(FloatingJoystickService.running)
        assertEquals("待機中", screen.findViewById<TextView>(R.id.status_text).text)
    }
}
