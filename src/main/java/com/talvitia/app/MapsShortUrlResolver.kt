package com.talvitia.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * 把 Google Maps 短網址（maps.app.goo.gl / goo.gl/maps）
 * 解析成 (lat, lng)。流程：
 *   1. HEAD-follow redirect 到展開後的長網址
 *   2. 從展開後 URL 路徑抽 /maps/place/<name>
 *   3. Nominatim 搜尋地名拿經緯度（帶 User-Agent，每次查詢間隔約 1 秒）
 * 失敗回 null。
 */
object MapsShortUrlResolver {

    private const val TAG = "MapsResolver"
    private const val UA_MOBILE = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36"
    private const val UA_NOMINATIM = "TalvitiaApp/0.2 (https://maker.example)"
    private const val NOMINATIM_BASE = "https://nominatim.openstreetmap.org/search"

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun resolve(url: String, onResult: (LatLng?) -> Unit) {
        executor.execute {
            val result = try {
                resolveInternal(url)
            } catch (e: Exception) {
                Log.e(TAG, "resolve failed", e); null
            }
            mainHandler.post { onResult(result) }
        }
    }

    private fun resolveInternal(url: String): LatLng? {
        // 1. follow redirect 到長網址
        val expanded = followRedirect(url) ?: return null
        Log.i(TAG, "expanded: $expanded")

        // 2. 直接從展開後 URL 抽座標（有些短網址已含 @lat,lng）
        LocationParser.parse(expanded)?.let { return it }

        // 3. 抽 place name
        val placeName = extractPlaceName(expanded)
        Log.i(TAG, "place name: $placeName")
        if (placeName.isNullOrBlank()) return null

        // 4. Nominatim geocoding；若整串抓不到，逐步縮短關鍵字重試
        //    優先順序：完整字串 → 拿掉門牌前綴 → 抓出店名/建築關鍵字
        for (q in candidateQueries(placeName)) {
            Log.i(TAG, "nominatim try: $q")
            nominatimSearch(q)?.let { return it }
            try {
                Thread.sleep(1100)  // 每次查詢間隔約 1 秒
            } catch (_: InterruptedException) {
            }
        }
        return null
    }

    /**
     * 把台灣地址拆成多個候選 query 重試：
     *   完整字串、拿掉門牌前綴後的部分、最後一個符合地標關鍵字的詞。
     */
    private fun candidateQueries(place: String): List<String> {
        val out = LinkedHashSet<String>()
        out.add(place)

        // 拿掉門牌號碼前綴（...NNN號 之後的內容）
        val houseEnd = Regex("""^.*?\d+號""").find(place)
        if (houseEnd != null) {
            val rest = place.substring(houseEnd.range.last + 1).trim()
            if (rest.isNotEmpty()) out.add(rest)
        }

        // 抓最末段為「\w{2,8}(糖廠|工廠|...)」這類
        val lastWord = Regex("""[一-鿿]{2,8}(?:糖廠|工廠|公園|寺|廟|車站|大樓|學校|大學|商場|百貨|機場|夜市|觀光區|園區|農場|海灘|溫泉|博物館|美術館|文化園區)""")
            .findAll(place).lastOrNull()?.value
        if (lastWord != null) out.add(lastWord)

        return out.toList().filter { it.length > 1 }
    }

    // ── 1. HEAD redirect（手動逐跳跟隨，最多 6 次）
    private fun followRedirect(url: String): String? {
        var current = url
        repeat(6) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "HEAD"
                setRequestProperty("User-Agent", UA_MOBILE)
                setRequestProperty("Accept-Language", "zh-TW,en;q=0.8")
            }
            try {
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location") ?: return current
                    current = if (loc.startsWith("http")) loc else URL(URL(current), loc).toString()
                } else {
                    return current
                }
            } finally { conn.disconnect() }
        }
        return current
    }

    // ── 2. 抽 place 名稱
    private fun extractPlaceName(expandedUrl: String): String? {
        // ../maps/place/<NAME>/@..
        val match = Regex("""/maps/place/([^/?]+)""").find(expandedUrl) ?: return null
        return try {
            URLDecoder.decode(match.groupValues[1], "UTF-8").replace("+", " ").trim()
        } catch (_: Exception) { null }
    }

    // ── 3. Nominatim geocoding
    private fun nominatimSearch(query: String): LatLng? {
        val q = URLEncoder.encode(query, "UTF-8")
        val url = "$NOMINATIM_BASE?q=$q&format=json&limit=1&accept-language=zh-TW"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 10000
            requestMethod = "GET"
            setRequestProperty("User-Agent", UA_NOMINATIM)
        }
        try {
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "Nominatim status ${conn.responseCode}"); return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(body)
            if (arr.length() == 0) return null
            val obj = arr.getJSONObject(0)
            val lat = obj.optString("lat").toDoubleOrNull() ?: return null
            val lon = obj.optString("lon").toDoubleOrNull() ?: return null
            return LatLng(lat, lon).takeIf { it.isValid }
        } finally { conn.disconnect() }
    }
}
