/*
 * Writes step counts to Health Connect as auto-recorded phone data. The client is built lazily
 * once, only when the SDK reports available; writeSteps then checks count, client and write
 * permission in that order before inserting, and each failure is logged instead of thrown.
 */
package com.talvitia.app

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant

/**
 * Health Connect へ歩数レコードを書き込む thin なラッパ。
 *
 * SDK 未導入・権限不足・書き込み失敗はすべてログ出力のみで握り潰し、
 * 呼び出し側へ例外を投げない。
 */
class HealthConnectWriter(private val context: Context) {

    /**
     * lazy runs this block once and also caches a null result, so an unavailable SDK or failed
     * creation is not retried later.
     */
    private val client: HealthConnectClient? by lazy {
        try {
            if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
                HealthConnectClient.getOrCreate(context)
            } else {
                Log.w(TAG, "Health Connect SDK not available")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create HealthConnectClient", e)
            null
        }
    }

    /**
     * The first call triggers the SDK status check through the lazy client.
     */
    fun isAvailable(): Boolean = client != null

    suspend fun hasPermission(): Boolean {
        val c = client ?: return false
        return try {
            // Only the steps write permission is checked; a failed query counts as not granted.
            c.permissionController.getGrantedPermissions().contains(WRITE_STEPS_PERMISSION)
        } catch (e: Exception) {
            Log.e(TAG, "Permission check failed", e)
            false
        }
    }

    /**
     * 歩数を Health Connect に書き込む。失敗時はログ出力のみ。
     *
     * @param count 歩数（0 以下の場合は何もしない）
     * @param startInstant 歩数計測区間の開始時刻
     * @param endInstant 歩数計測区間の終了時刻
     */
    suspend fun writeSteps(count: Long, startInstant: Instant, endInstant: Instant) {
        // A zero or negative count returns before the client or permissions are touched.
        if (count <= 0L) return
        val c = client ?: return
        if (!hasPermission()) {
            Log.w(TAG, "WRITE_STEPS permission missing")
            return
        }
        // Zone offsets are left null, so only the start and end instants are stored.
        val record = StepsRecord(
            startTime = startInstant,
            startZoneOffset = null,
            endTime = endInstant,
            endZoneOffset = null,
            count = count,
            metadata = Metadata.autoRecorded(Device(type = Device.TYPE_PHONE))
        )
        try {
            c.insertRecords(listOf(record))
            Log.i(TAG, "Inserted $count steps ($startInstant .. $endInstant)")
        } catch (e: Exception) {
            Log.e(TAG, "Insert failed", e)
        }
    }

    companion object {
        private const val TAG = "TalvitiaHC"

        /**
         * Permission string compared against the granted set in hasPermission.
         */
        val WRITE_STEPS_PERMISSION: String =
            HealthPermission.getWritePermission(StepsRecord::class)
    }
}
