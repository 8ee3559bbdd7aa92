/*
 * Sends JSON POST requests over HttpURLConnection to two weather endpoints under the device's base
 * URL, then hands the response's "data" node to WeatherDtoParser. Each public call builds the URL,
 * copies its business fields into a content object along with the device fields, wraps that in the
 * outer body, posts it and parses the result. A body that is empty or not JSON, or a "status"
 * other than 200, ends in an exception. No state is kept between calls.
 */
package com.cyletro.diaoyu.widget.data

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * 天气接口客户端（java.net 版）：
 * 请求体为外层 JSON（content 业务体 + noAes/cipher/packageName），
 * content 中附带 withoutToken/deviceType/deviceId/version/channel/packageName。失败抛异常。
 */
object WeatherApiClient {

    private const val TIMEOUT_MS = 8_000
    private const val PATH_NOW = "commonresource/ocean/getNowWeather"
    private const val PATH_HOURLY = "commonresource/ocean/getWeatherByHour"

    /** 获取当前实况天气。 */
    fun getNow(device: WidgetDeviceBase, location: String): NowWeather? {
        val url = buildUrl(device.baseUrl, PATH_NOW)
        val business = JSONObject().put("location", location)
        val root = post(url, buildBody(device, business))
        // A missing or non-object "data" yields null here rather than an exception.
        return WeatherDtoParser.parseNow(root.optJSONObject("data"))
    }

    /** 获取逐小时预报。 */
    fun getHourly(device: WidgetDeviceBase, location: String, hours: Int = 24): List<HourWeather> {
        val url = buildUrl(device.baseUrl, PATH_HOURLY)
        val business = JSONObject().put("location", location).put("hours", hours)
        val root = post(url, buildBody(device, business))
        // A missing "data" array yields an empty list. The hours value is sent as given, with no
        // range check.
        return WeatherDtoParser.parseHourly(root.optJSONArray("data"))
    }

    private fun buildUrl(baseUrl: String, path: String): String {
        // Only one trailing slash is dropped, so a base of "a/" gives
        // "a/commonresource/ocean/getNowWeather".
        val base = if (baseUrl.endsWith("/")) baseUrl.dropLast(1) else baseUrl
        return "$base/$path"
    }

    private fun buildBody(device: WidgetDeviceBase, business: JSONObject): String {
        // The string round trip copies the business object, so the caller's object is not changed
        // by the puts below.
        val content = JSONObject(business.toString())
        content.put("withoutToken", 1)
        content.put("deviceType", 2)
        content.put("deviceId", device.deviceId)
        content.put("version", device.version)
        // An empty channel is sent as "harmony".
        content.put("channel", if (device.channel.isNotEmpty()) device.channel else "harmony")
        content.put("packageName", device.packageName)
        return JSONObject()
            .put("content", content)
            .put("noAes", 1)
            .put("cipher", 200)
            .put("packageName", device.packageName)
            .toString()
    }

    /** 发 POST，返回响应 JSON；status!=200 抛异常。 */
    private fun post(urlStr: String, body: String): JSONObject {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            val code = conn.responseCode
            // For a non-2xx code the error stream may be null. The text then becomes "", and
            // JSONObject("") throws JSONException, so HTTP failures show up as a parse error or as
            // the status check below.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            val data = JSONObject(text)
            // If the body has no "status", the default of 0 also throws.
            val status = data.optInt("status", 0)
            if (status != 200) {
                throw RuntimeException("server status=$status msg=${data.opt("msg")}")
            }
            return data
        } finally {
            // Runs on both return and throw, so the connection is released either way.
            conn.disconnect()
        }
    }
}
