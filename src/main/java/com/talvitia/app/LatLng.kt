/*
 * Latitude/longitude pair; isValid checks inclusive ±90 and ±180 bounds.
 */
package com.talvitia.app

data class LatLng(val lat: Double, val lng: Double) {
    val isValid: Boolean get() = lat in -90.0..90.0 && lng in -180.0..180.0
}
