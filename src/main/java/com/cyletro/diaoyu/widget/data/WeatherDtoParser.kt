/*
 * Maps weather response JSON into NowWeather and a list of HourWeather. Every field is read
 * through str, so both JSON null and a missing key become "". Numbers keep their text form.
 */
package com.cyletro.diaoyu.widget.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 天气 DTO → 快照天气模型。
 *
 * 字段统一用 [str] 取字符串（null/缺失→空串）。
 */
object WeatherDtoParser {

    /** 取字段并字符串化：null/缺失→""，其它→optString（保持原字面值）。 */
    private fun str(raw: JSONObject, key: String): String {
        // isNull is true for a missing key and for JSON null. Without this check, optString would
        // turn JSON null into the text "null".
        if (raw.isNull(key)) return ""
        // A numeric value such as 12 comes back as "12".
        return raw.optString(key, "")
    }

    fun parseNow(data: JSONObject?): NowWeather? {
        if (data == null) return null
        return NowWeather(
            temp = str(data, "temp"),
            feelsLike = str(data, "feelsLike"),
            icon = str(data, "icon"),
            text = str(data, "text"),
            windDir = str(data, "windDir"),
            windScale = str(data, "windScale"),
            windSpeed = str(data, "windSpeed"),
            pressure = str(data, "pressure"),
            precip = str(data, "precip"),
        )
    }

    fun parseHourly(data: JSONArray?): List<HourWeather> {
        if (data == null) return emptyList()
        val out = ArrayList<HourWeather>(data.length())
        for (i in 0 until data.length()) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            val h = data.optJSONObject(i) ?: continue
            out.add(
                HourWeather(
                    fxTime = str(h, "fxTime"),
                    temp = str(h, "temp"),
                    icon = str(h, "icon"),
                    windDir = str(h, "windDir"),
                    windScale = str(h, "windScale"),
                    windSpeed = str(h, "windSpeed"),
                    pressure = str(h, "pressure"),
                    cloud = str(h, "cloud"),
                    pop = str(h, "pop"),
                    precip = str(h, "precip"),
                ),
            )
        }
        return out
    }
}
