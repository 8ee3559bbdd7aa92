/*
 * Stores the base-data JSON text in private prefs under one key, and read parses it back into
 * WidgetBaseData. write does not check the text. read returns null when the key is absent or
 * empty, when "city" or "device" is missing, or when parsing throws. Missing inner fields fall
 * back to defaults.
 */
package com.cyletro.diaoyu.widget.data

import android.content.Context

import org.json.JSONObject

/**
 * 天气请求基线持久化（SharedPreferences 版）。
 * 存于独立 prefs 文件 widget_snapshots；解析失败或数据缺失时读出 null。
 */
object WidgetBaseDataStore {

    private const val PREFS_NAME = "widget_snapshots"
    const val BASE_DATA_KEY = "widget:base_data"

    fun write(context: Context, baseJson: String) {
        // apply writes to disk asynchronously, but read in the same process sees the new value at
        // once.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(BASE_DATA_KEY, baseJson).apply()
    }

    fun read(context: Context): WidgetBaseData? {
        val json = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(BASE_DATA_KEY, null)
        if (json.isNullOrEmpty()) return null
        return try {
            val o = JSONObject(json)
            // This return leaves read itself with null, even though it sits inside the try.
            val cityJson = o.optJSONObject("city") ?: return null
            val deviceJson = o.optJSONObject("device") ?: return null
            val city = WidgetCityBase(
                lon = cityJson.optString("lon", ""),
                lat = cityJson.optString("lat", ""),
                id = cityJson.optString("id", ""),
                name = cityJson.optString("name", ""),
                displayName = cityJson.optString("displayName", ""),
                isGps = cityJson.optBoolean("isGps", false),
            )
            val device = WidgetDeviceBase(
                deviceId = deviceJson.optString("deviceId", ""),
                version = deviceJson.optString("version", ""),
                versionCode = deviceJson.optInt("versionCode", 0),
                channel = deviceJson.optString("channel", "harmony"),
                packageName = deviceJson.optString("packageName", ""),
                baseUrl = deviceJson.optString("baseUrl", ""),
            )
            WidgetBaseData(city, device)
        } catch (e: Exception) {
            // Malformed JSON text is reported as null, the same result as missing data.
            null
        }
    }
}
