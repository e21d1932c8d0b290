// Stand-in for the Health Connect system service ("healthconnect"), which Robolectric lacks: it keeps
// each steps record that the client writes and answers the insert as the service does. The client
// reads the grant from the app's own package permissions, which grantWriteSteps sets.
package com.talvitia.app.stubs

import android.app.Application
import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.internal.datatypes.StepsRecordInternal
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthConnectStandIn : IHealthConnectService.Default() {
    data class Steps(val count: Long, val start: Instant, val end: Instant)

    val records = CopyOnWriteArrayList<Steps>()

    override fun insertRecords(
        source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback
    ) {
        val uids = parcel.records.map { record ->
            val steps = record as StepsRecordInternal
            records += Steps(
                steps.count.toLong(),
                Instant.ofEpochMilli(steps.startTimeInMillis),
                Instant.ofEpochMilli(steps.endTimeInMillis)
            )
            UUID.randomUUID().toString()
        }
        callback.onResult(InsertRecordsResponseParcel(uids))
    }

    companion object {
        const val WRITE_STEPS = "android.permission.health.WRITE_STEPS"

        fun install() = HealthConnectStandIn().also {
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, it)
        }

        /** What the user's grant in Health Connect's dialog leaves behind. */
        fun grantWriteSteps(context: Context) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val i = info.requestedPermissions!!.indexOf(WRITE_STEPS)
            info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or
                PackageInfo.REQUESTED_PERMISSION_GRANTED
            shadowOf(context.applicationContext as Application).grantPermissions(WRITE_STEPS)
        }
    }
}
