/*
 * Converts GCJ02 to BD09 by treating longitude and latitude as planar x and y, nudging their
 * radius and angle with small sine and cosine terms, and adding fixed offsets.
 */
package com.fh.fh_tpl.pigeon_map_navigation

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GCJ02 → BD09 坐标转换。
 * 百度地图 URI 使用 BD09 坐标系。
 */
object GpsTransfer {
    private const val X_PI = Math.PI * 3000.0 / 180.0

    data class Gps(val lat: Double, val lon: Double)

    /** GCJ02（高德/腾讯）→ BD09（百度） */
    fun gcj02ToBd09(lat: Double, lon: Double): Gps {
        val x = lon
        val y = lat
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) + 0.000003 * cos(x * X_PI)
        val ggLon = z * cos(theta) + 0.0065
        val ggLat = z * sin(theta) + 0.006
        /**
         * Gps takes latitude first, so the result is built as (ggLat, ggLon).
         */
        return Gps(ggLat, ggLon)
    }
}
