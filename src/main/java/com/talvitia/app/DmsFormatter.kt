package com.talvitia.app

import kotlin.math.abs
import kotlin.math.floor

/**
 * 座標を度分秒と小数表記の文字列に整形する。
 */
object DmsFormatter {

    /** 緯度を `35°41'19.0"N` 形式に。 */
    fun latToDms(lat: Double): String {
        val hemi = if (lat >= 0) "N" else "S"
        return toDms(lat, hemi)
    }

    /** 経度を `139°41'49.0"E` 形式に。 */
    fun lngToDms(lng: Double): String {
        val hemi = if (lng >= 0) "E" else "W"
        return toDms(lng, hemi)
    }

    /** 6 桁小数（`35.688050`）。 */
    fun dd6(v: Double): String = "%.6f".format(v)

    /**
     * The sign only picks the hemisphere; degrees, minutes and seconds come from the magnitude.
     * Example: 35.68805 gives 35°, 41.283', 16.98", printed as 35°41'17.0"N.
     */
    private fun toDms(v: Double, hemi: String): String {
        val a = abs(v)
        var deg = floor(a).toInt()
        val minF = (a - deg) * 60
        var min = floor(minF).toInt()
        var sec = (minF - min) * 60
        // Seconds that would print as 60.0 carry into minutes, and 60 minutes into degrees.
        if (sec >= 59.95) { sec = 0.0; min++ }
        if (min == 60) { min = 0; deg++ }
        return "%d°%02d'%04.1f\"%s".format(deg, min, sec, hemi)
    }
}
