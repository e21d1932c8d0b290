package com.talvitia.app

import android.content.Context
import android.location.LocationManager
import android.os.Build
import java.io.File

/** 從 app 本身看得到的東西判斷裝置的 Root 狀態。 */
object RootChecker {
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
        "/vendor/bin/su", "/data/local/bin/su", "/data/local/xbin/su", "/debug_ramdisk/su"
    )

    fun basicStatus(): RootStatus = when {
        SU_PATHS.none { File(it).exists() } -> RootStatus.NONE
        lsposedPresent() -> RootStatus.ROOT_WITH_LSPOSED
        else -> RootStatus.ROOT_ONLY
    }

    /** LSPosed 注入這個行程時，它的函式庫會出現在行程的記憶體映射裡，Xposed API 也載得到。 */
    private fun lsposedPresent(): Boolean {
        val maps = runCatching { File("/proc/self/maps").readText() }.getOrDefault("")
        return maps.contains("lspd", ignoreCase = true) || maps.contains("lsposed", ignoreCase = true) ||
            runCatching { Class.forName("de.robv.android.xposed.XposedBridge") }.isSuccess
    }

    /** 搖桿注入中，其他 app 讀回的 GPS 位置若已不帶模擬旗標，代表模擬定位被隱藏了。 */
    fun checkMockHiddenAfterInject(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = try {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: SecurityException) { null } ?: return false
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) !loc.isMock else !loc.isFromMockProvider
    }
}
