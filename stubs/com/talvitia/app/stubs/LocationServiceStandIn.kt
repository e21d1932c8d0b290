// Stand-in for Android's location system service ("location"), which Robolectric lacks: it keeps
// the test providers that the app adds, enables and removes, and each location set on them, marked
// as mock as the real service marks it. Robolectric's own LocationManager answers
// getLastKnownLocation, so each set location is handed on to it too.
package com.talvitia.app.stubs

import android.content.Context
import android.location.ILocationManager
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class LocationServiceStandIn : ILocationManager.Default() {
    /** Each test provider by name, with whether it is enabled. */
    val providers = mutableMapOf<String, Boolean>()
    /** Every location set on a test provider, in order. */
    val locations = mutableListOf<Location>()

    override fun addTestProvider(
        provider: String, properties: ProviderProperties?, tags: List<String>?, pkg: String?, tag: String?
    ) {
        providers[provider] = false
    }

    override fun removeTestProvider(provider: String, pkg: String?, tag: String?) {
        require(providers.remove(provider) != null) { "no test provider $provider" }
    }

    override fun setTestProviderEnabled(provider: String, enabled: Boolean, pkg: String?, tag: String?) {
        require(provider in providers) { "no test provider $provider" }
        providers[provider] = enabled
    }

    override fun setTestProviderLocation(provider: String, location: Location, pkg: String?, tag: String?) {
        require(provider in providers) { "no test provider $provider" }
        val mock = Location(location).apply { isMock = true }
        locations += mock
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(mock)
    }

    companion object {
        fun install() = LocationServiceStandIn().also {
            ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager::class.java, it)
        }
    }
}
