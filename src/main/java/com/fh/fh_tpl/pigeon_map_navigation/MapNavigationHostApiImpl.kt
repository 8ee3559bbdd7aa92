/*
 * Serves map-navigation calls from the host API. The class reports which of three known map apps
 * are installed and starts route planning in the chosen one. Each launcher checks its package
 * again before building a URI, so a missing app returns false instead of throwing. The callback
 * receives true once an intent is started, false for an absent or unsupported app, and a failure
 * if URI parsing or startActivity throws. Only the Baidu route converts coordinates, to BD09. The
 * others pass the request's latitude and longitude through unchanged.
 */
package com.fh.fh_tpl.pigeon_map_navigation

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.fh.fh_tpl.MapNavApp
import com.fh.fh_tpl.MapNavigationHostApi
import com.fh.fh_tpl.MapNavigationRequest

/**
 * Android 唤起高德/百度/腾讯地图 App 导航。
 */
class MapNavigationHostApiImpl(private val activity: Activity) : MapNavigationHostApi {

    /**
     * The list holds raw MapNavApp values in a fixed order: AMAP, then BAIDU, then TENCENT. Apps
     * that are not installed are simply absent, so the list may be empty.
     */
    override fun getInstalledMapApps(): List<Long> {
        val result = mutableListOf<Long>()
        if (isPackageInstalled(PKG_AMAP)) result.add(MapNavApp.AMAP.raw)
        if (isPackageInstalled(PKG_BAIDU)) result.add(MapNavApp.BAIDU.raw)
        if (isPackageInstalled(PKG_TENCENT)) result.add(MapNavApp.TENCENT.raw)
        return result
    }

    override fun openNavigation(app: MapNavApp, request: MapNavigationRequest, callback: (Result<Boolean>) -> Unit) {
        try {
            val ok = when (app) {
                MapNavApp.AMAP -> launchAmap(request)
                MapNavApp.BAIDU -> launchBaidu(request)
                MapNavApp.TENCENT -> launchTencent(request)
                // 华为地图暂不支持
                MapNavApp.HUAWEI -> false
            }
            callback(Result.success(ok))
        } catch (e: Exception) {
            callback(Result.failure(e))
        }
    }

    private fun launchAmap(request: MapNavigationRequest): Boolean {
        if (!isPackageInstalled(PKG_AMAP)) return false
        // The destination name is URL-encoded so that spaces or '&' cannot break the query. The
        // coordinates are inserted as raw Double text.
        val uri = "amapuri://route/plan/?dlat=${request.latitude}&dlon=${request.longitude}" +
            "&dname=${Uri.encode(request.destinationName)}&dev=0&t=0"
        val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
            // Pinning the package means that only this app can resolve the parsed intent.
            setPackage(PKG_AMAP)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        activity.startActivity(intent)
        return true
    }

    private fun launchBaidu(request: MapNavigationRequest): Boolean {
        if (!isPackageInstalled(PKG_BAIDU)) return false
        val bd = GpsTransfer.gcj02ToBd09(request.latitude, request.longitude)
        // Baidu takes the destination in lat,lng order, like the Tencent tocoord below.
        val uri = "baidumap://map/direction?destination=${bd.lat},${bd.lon}&mode=driving"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        return true
    }

    private fun launchTencent(request: MapNavigationRequest): Boolean {
        if (!isPackageInstalled(PKG_TENCENT)) return false
        // As in the AMAP URI, only the name is encoded. tocoord takes latitude then longitude.
        val uri = "qqmap://map/routeplan?type=drive&to=${Uri.encode(request.destinationName)}" +
            "&tocoord=${request.latitude},${request.longitude}&referer=fh_tpl"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        return true
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // getApplicationInfo throws NameNotFoundException for a package it cannot find, and
            // that exception is the only "not installed" signal used here.
            activity.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        private const val PKG_AMAP = "com.autonavi.minimap"
        private const val PKG_BAIDU = "com.baidu.BaiduMap"
        private const val PKG_TENCENT = "com.tencent.map"
    }
}
