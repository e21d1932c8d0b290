package com.talvitia.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.talvitia.app.stubs.HealthConnectStandIn
import com.talvitia.app.stubs.LocationServiceStandIn
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LocationServiceStandIn.install()
        HealthConnectStandIn.install()
        FloatingJoystickService.pendingTarget = null
    }

    private fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mainScreenShowsVersionStatusAndButtons() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("v0.2  ·  待機中", a.text(R.id.status_text))
        assertEquals(
            listOf("啟動懸浮搖桿", "停止模擬定位", "鎖定與計步"),
            listOf(R.id.btn_start_floating, R.id.btn_stop_mock, R.id.btn_lock).map { a.text(it) }
        )
    }

    @Test
    fun rootBadgeShowsMockHiddenOnlyWhenInjectedLocationsLoseTheMockFlag() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(FloatingJoystickService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause().resume()
        assertEquals("v0.2  ·  懸浮搖桿運作中", screen.get().text(R.id.status_text))
        assertEquals("⚪  ${RootStatus.NONE.display}", screen.get().text(R.id.root_status_badge)) // no su here
        assertEquals(RootStatus.NONE.description, screen.get().text(R.id.root_status_hint))

        // What a hiding module does: apps read the injected place back without the mock flag.
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0 })
        screen.pause().resume()
        assertEquals("🟢  ${RootStatus.ROOT_MOCK_HIDDEN.display}", screen.get().text(R.id.root_status_badge))
        assertEquals(RootStatus.ROOT_MOCK_HIDDEN.description, screen.get().text(R.id.root_status_hint))
        service.destroy()
    }

    @Test
    fun sharedCoordinatesBecomeTheJoysticksTarget() {
        val pm = app.packageManager
        assertEquals("com.talvitia.app.MainActivity", pm.resolveActivity(send("x"), 0)!!.activityInfo.name)
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.68805,139.76125"))
        assertEquals("com.talvitia.app.MainActivity", pm.resolveActivity(geo, 0)!!.activityInfo.name)

        val screen = Robolectric.buildActivity(MainActivity::class.java, send("25.033964, 121.564468")).setup()
        assertEquals(LatLng(25.033964, 121.564468), FloatingJoystickService.pendingTarget)
        assertEquals("收到座標 25.033964, 121.564468；浮窗按定位生效", ShadowToast.getTextOfLatestToast())
        for ((shared, expected) in listOf(
            geo to LatLng(35.68805, 139.76125),
            send("https://www.google.com/maps/place/X/@35.1,139.2,17z") to LatLng(35.1, 139.2),
            send("https://www.google.com/maps/place/X/data=!3d-33.85!4d151.21") to LatLng(-33.85, 151.21)
        )) {
            screen.newIntent(shared)
            assertEquals(expected, FloatingJoystickService.pendingTarget)
        }
        screen.newIntent(send("hello"))
        assertEquals("無法解析分享內容：hello", ShadowToast.getTextOfLatestToast())
        assertEquals(LatLng(-33.85, 151.21), FloatingJoystickService.pendingTarget)
    }

    @Test
    fun sharedShortLinkIsFollowedToItsPlace() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val hops = mapOf(
            "/maps.app.goo.gl/abc" to "$base/hop",
            "/hop" to "/maps/place/Taipei+101/@25.033964,121.564468,17z"
        )
        server.createContext("/") { ex ->
            val next = hops[ex.requestURI.path]
            if (next != null) ex.responseHeaders.add("Location", next)
            ex.sendResponseHeaders(if (next != null) 302 else 200, -1)
            ex.close()
        }
        server.start()
        try {
            Robolectric.buildActivity(MainActivity::class.java, send("看這裡 $base/maps.app.goo.gl/abc 很好吃")).setup()
            assertTrue(ShadowToast.showedToast("正在解析短網址…"))
            val deadline = System.currentTimeMillis() + 10_000
            while (FloatingJoystickService.pendingTarget == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(LatLng(25.033964, 121.564468), FloatingJoystickService.pendingTarget)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("短網址解析完成"))
        } finally {
            server.stop(0)
        }
    }
}
