package com.talvitia.app

/**
 * 座標文字列を LatLng にパースする純粋関数ユーティリティ。
 *
 * 対応する形式:
 * - "lat, lng" / "lat lng"（シンプルな 2 数値）
 * - Google Map URL の ?q=lat,lng / @lat,lng / !3dlat!4dlng
 * - "geo:lat,lng"
 *
 * maps.app.goo.gl / goo.gl/maps 等の短縮 URL は
 * パースを試みず null を返す。
 */
object LocationParser {
    // URL の `?q=lat,lng` / `&q=lat,lng` を検出する
    private val Q_COORDS = Regex("""[?&]q=(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""")
    // "geo:35.0,139.0" の形式
    private val GEO_DIRECT = Regex("""^geo:(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""")
    // Google Maps の !3d35.000!4d139.000 形式
    private val MAPS_3D4D = Regex("""!3d(-?\d+(?:\.\d+)?)!4d(-?\d+(?:\.\d+)?)""")
    // Google Maps の @lat,lng 形式
    private val MAPS_AT = Regex("""@(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""")
    // 単純な 2 数値
    private val BARE_NUMBERS = Regex("""^\s*(-?\d+(?:\.\d+)?)\s*[, ]\s*(-?\d+(?:\.\d+)?)\s*$""")

    /**
     * The patterns are tried in a fixed order, and the first one that matches decides. If its
     * numbers are out of range, null is returned and the later patterns are not tried.
     */
    fun parse(input: String?): LatLng? {
        if (input.isNullOrBlank()) return null
        val trimmed = input.trim()

        // 短縮 URL は対象外
        if (trimmed.startsWith("https://maps.app.goo.gl/") ||
            trimmed.startsWith("https://goo.gl/maps/")
        ) return null

        // Numbers must be plain decimals: an optional minus, digits, an optional fraction. A
        // leading plus, an exponent or ".5" won't match.
        Q_COORDS.find(trimmed)?.let { m ->
            return validate(m.groupValues[1], m.groupValues[2])
        }
        GEO_DIRECT.find(trimmed)?.let { m ->
            return validate(m.groupValues[1], m.groupValues[2])
        }
        MAPS_3D4D.find(trimmed)?.let { m ->
            return validate(m.groupValues[1], m.groupValues[2])
        }
        MAPS_AT.find(trimmed)?.let { m ->
            return validate(m.groupValues[1], m.groupValues[2])
        }
        // Unlike the patterns above, this one must span the whole trimmed input.
        BARE_NUMBERS.matchEntire(trimmed)?.let { m ->
            return validate(m.groupValues[1], m.groupValues[2])
        }
        return null
    }

    /**
     * Out-of-range values are rejected, so "91,0" gives null.
     */
    private fun validate(latStr: String, lngStr: String): LatLng? {
        val lat = latStr.toDoubleOrNull() ?: return null
        val lng = lngStr.toDoubleOrNull() ?: return null
        val p = LatLng(lat, lng)
        return if (p.isValid) p else null
    }
}
