// The start, run by the README's start command (not by the test run): it plays Android's part under
// Robolectric, installs the stand-ins from stubs/, resolves the launcher activity from the manifest,
// creates it and prints what the main screen shows.
package com.talvitia.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talvitia.app.stubs.HealthConnectStandIn
import com.talvitia.app.stubs.LocationServiceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        LocationServiceStandIn.install()
        HealthConnectStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        printTexts(activity.findViewById(android.R.id.content))
    }

    private fun printTexts(view: View) {
        if (view is TextView) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
