/*
 * Robolectric tests of the two host APIs, called as Dart would call them through the activity's
 * method channels. They cover which map apps count as installed, the intent each navigation
 * starts, the false answer when an app cannot be used, and the OAID before and after privacy
 * consent. install registers package stubs with the shadow package manager, and startedUri reads
 * the data of the next activity started.
 */
package com.fh.fh_tpl

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import com.android.id.impl.IdProviderImpl
import com.cyletro.diaoyu.awaitMain
import com.cyletro.diaoyu.call
import com.fh.fh_tpl.privacy.PrivacyGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HostApiTest {

    /**
     * A fresh activity is built for each test, so its channels and its queue of started activities
     * start empty.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun install(vararg packages: String) = packages.forEach { pkg ->
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            },
        )
    }

    /**
     * raw is sent as a Long; the answer's value is the Boolean from openNavigation.
     */
    private fun navigate(app: MapNavApp) = activity.call(
        MapNavigationHostApi.CHANNEL_NAME,
        "openNavigation",
        mapOf("app" to app.raw, "latitude" to 39.90923, "longitude" to 116.397428, "destinationName" to "天安门 广场"),
    ).value

    private fun startedUri(): Uri = shadowOf(activity).nextStartedActivity.data!!

    @Test
    fun listsInstalledMapAppsInAmapBaiduTencentOrder() {
        install("com.tencent.map", "com.autonavi.minimap")
        // Packages installed in the other order still come back sorted by raw value.
        assertEquals(listOf(0L, 2L), activity.call(MapNavigationHostApi.CHANNEL_NAME, "getInstalledMapApps").value)
    }

    @Test
    fun navigationStartsEachAppWithItsCoordinates() {
        install("com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map")

        assertEquals(true, navigate(MapNavApp.BAIDU))
        // The raw-1 app gets converted coordinates in its destination parameter, not the ones
        // sent, so they are compared with a 1e-5 tolerance.
        val (lat, lng) = startedUri().getQueryParameter("destination")!!.split(",").map { it.toDouble() }
        assertEquals(39.915573, lat, 1e-5)
        assertEquals(116.403801, lng, 1e-5)

        assertEquals(true, navigate(MapNavApp.AMAP))
        val amap = shadowOf(activity).nextStartedActivity
        assertEquals("com.autonavi.minimap", amap.`package`)
        // The raw-0 intent names its package explicitly and URL-encodes the destination, turning
        // the space into %20.
        assertEquals(
            "amapuri://route/plan/?dlat=39.90923&dlon=116.397428&dname=%E5%A4%A9%E5%AE%89%E9%97%A8%20%E5%B9%BF%E5%9C%BA&dev=0&t=0",
            amap.data.toString(),
        )

        assertEquals(true, navigate(MapNavApp.TENCENT))
        // The raw-2 app receives the coordinates exactly as sent.
        assertEquals("39.90923,116.397428", startedUri().getQueryParameter("tocoord"))
    }

    @Test
    fun huaweiAndMissingAppsAnswerFalse() {
        install("com.autonavi.minimap")
        // Raw 3 answers false here, and raw 1 answers false because its package is not installed;
        // neither call starts an activity.
        assertEquals(false, navigate(MapNavApp.HUAWEI))
        assertEquals(false, navigate(MapNavApp.BAIDU))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun oaidIsEmptyBeforeConsentAndComesFromTheDeviceThroughUmengAfter() {
        // A Xiaomi phone, whose system id provider (stubs/device) Umeng's SDK asks for the OAID.
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setManufacturer("Xiaomi")
        PrivacyGate.setGranted(false)
        // Without consent the answer is an empty OAID and arrives at once, so no wait is needed.
        assertEquals(mapOf("oaid" to ""), activity.call(OaidPluginHostApi.CHANNEL_NAME, "getOaidPlugin").value)

        PrivacyGate.setGranted(true)
        val granted = activity.call(OaidPluginHostApi.CHANNEL_NAME, "getOaidPlugin")
        // With consent the answer comes later, so the main looper runs until it arrives.
        awaitMain { granted.answered }
        // The expected value is read straight from the device's id provider.
        val deviceOaid = IdProviderImpl().getOAID(activity)!!.trim()
        assertEquals(mapOf("oaid" to deviceOaid), granted.value)
        // The gate is reset so tests that run afterwards start without consent.
        PrivacyGate.setGranted(false)
    }
}
