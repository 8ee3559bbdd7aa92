/*
 * Renders a widget JSON snapshot into RemoteViews. applyTo parses the string and sets the city. It
 * then either fills the fields with placeholders (no snapshot, unparseable text, or status
 * loading) or runs the state bar, header time, score and weather steps in that order. Both paths
 * set the text, tint and visibility of the fields they show rather than relying on earlier
 * content. Missing JSON keys fall back to "--" or empty text instead of failing.
 */
package com.cyletro.diaoyu.widget

import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import org.json.JSONObject

/**
 * 将小组件 JSON 快照映射到 RemoteViews。
 */
object FishingWidgetHelper {

    private const val COLOR_AMBER = 0xFFFFC24B.toInt()
    private const val COLOR_GREEN = 0xFF2BE38B.toInt()
    private const val COLOR_BLUE = 0xFF4D9FFF.toInt()
    private const val COLOR_INK = 0xFFFFFFFF.toInt()
    private const val DEFAULT_SCORE_COLOR = 0xFF2BE38B.toInt()

    /**
     * 将 JSON 快照写入 [views]（固定结构，状态条/主体自适应显隐）。
     * 无快照或加载中时展示占位内容。
     */
    fun applyTo(views: RemoteViews, snapshotJson: String?) {
        val snapshot = parse(snapshotJson)
        // Status defaults to loading, so an empty object such as "{}" renders the placeholder.
        val status = snapshot?.optString("status", "loading") ?: "loading"

        // The city is set before the loading check, so it appears in both paths; when it is
        // missing it reads 加载中...
        val cityName = snapshot?.optString("cityName", "加载中...") ?: "加载中..."
        views.setTextViewText(R.id.widget_city, cityName)

        if (status == "loading" || snapshot == null) {
            applyLoading(views)
            return
        }

        applyStateBar(views, status, snapshot)
        applyHeaderUpdatedAt(views, status, snapshot)
        applyScore(views, snapshot)
        applyWeather(views, snapshot)
    }

    /**
     * Hides the state bar, header time and recommend row, puts dashes in every value and resets
     * the pressure and weather colors to ink.
     */
    private fun applyLoading(views: RemoteViews) {
        views.setViewVisibility(R.id.widget_state_bar, View.GONE)
        views.setViewVisibility(R.id.widget_updated_at, View.GONE)
        views.setTextViewText(R.id.widget_updated_at, "")
        views.setInt(R.id.widget_score_circle, "setColorFilter", 0xFF13263D.toInt())
        views.setTextViewText(R.id.widget_score, "--")
        views.setTextViewText(R.id.widget_tier, "--")
        views.setTextViewText(R.id.widget_main_label, "加载中…")
        views.setTextViewText(R.id.widget_recommend, "")
        views.setViewVisibility(R.id.widget_recommend_row, View.GONE)
        views.setTextViewText(R.id.widget_pressure, "--hPa")
        views.setTextColor(R.id.widget_pressure, COLOR_INK)
        views.setTextViewText(R.id.widget_wind, "--")
        views.setTextViewText(R.id.widget_temp, "--°C")
        views.setTextViewText(R.id.widget_weather_text, "--")
        views.setTextColor(R.id.widget_weather_text, COLOR_INK)
    }

    /** 状态条文案：受限态附带 updatedAt，异常态提示重试。 */
    private fun applyStateBar(views: RemoteViews, status: String, snapshot: JSONObject) {
        when (status) {
            "restricted" -> {
                // In the restricted state the time moves into the bar, e.g. "更新于 08:30 · 打开 App
                // 查看最新"; with no time the prefix is dropped.
                val updatedAt = updatedAtLabel(snapshot)
                val prefix = if (updatedAt.isNotEmpty()) "$updatedAt · " else ""
                views.setTextViewText(R.id.widget_state_bar, "${prefix}打开 App 查看最新")
                views.setViewVisibility(R.id.widget_state_bar, View.VISIBLE)
            }
            "error" -> {
                views.setTextViewText(
                    R.id.widget_state_bar,
                    "网络异常，展示缓存数据 · 打开 App 重试",
                )
                views.setViewVisibility(R.id.widget_state_bar, View.VISIBLE)
            }
            else -> {
                // Any other status, including unknown ones, hides the bar.
                views.setViewVisibility(R.id.widget_state_bar, View.GONE)
            }
        }
    }

    /** 更新于 — 正常态显示，异常/受限态隐藏。 */
    private fun applyHeaderUpdatedAt(views: RemoteViews, status: String, snapshot: JSONObject) {
        val hideInState = status == "restricted" || status == "error"
        val label = updatedAtLabel(snapshot)
        if (hideInState || label.isEmpty()) {
            views.setTextViewText(R.id.widget_updated_at, "")
            views.setViewVisibility(R.id.widget_updated_at, View.GONE)
        } else {
            views.setTextViewText(R.id.widget_updated_at, label)
            views.setViewVisibility(R.id.widget_updated_at, View.VISIBLE)
        }
    }

    private fun updatedAtLabel(snapshot: JSONObject): String {
        // An explicit JSON null is treated the same as an absent key.
        val iso = if (snapshot.isNull("updatedAt")) null else snapshot.optString("updatedAt", "")
        if (iso.isNullOrEmpty()) return ""
        val tIndex = iso.indexOf('T')
        // At least five characters must follow 'T'. For "...T08:30:00Z" the slice tIndex+1 until
        // tIndex+6 gives "08:30". A shorter or T-less value gives empty text, which hides the
        // header label.
        if (tIndex < 0 || iso.length < tIndex + 6) return ""
        return "更新于 " + iso.substring(tIndex + 1, tIndex + 6)
    }

    private fun applyScore(views: RemoteViews, snapshot: JSONObject) {
        // The color arrives as a number. A value such as 4281066379 (0xFF2BE38B) exceeds Int
        // range, so it is read as Long and toInt keeps the low 32 bits, which is the same ARGB
        // color. A null or missing value uses DEFAULT_SCORE_COLOR.
        val fillColor = if (snapshot.isNull("scoreColorValue")) {
            DEFAULT_SCORE_COLOR
        } else {
            snapshot.optLong("scoreColorValue", DEFAULT_SCORE_COLOR.toLong()).toInt()
        }
        views.setInt(R.id.widget_score_circle, "setColorFilter", fillColor)

        // isNull is true for both a missing key and JSON null, so either one shows "--".
        val fishScore = if (snapshot.isNull("fishScore")) "--" else snapshot.optInt("fishScore").toString()
        views.setTextViewText(R.id.widget_score, fishScore)
        views.setTextViewText(R.id.widget_tier, snapshot.optString("tierLabel", "--"))
        views.setTextViewText(R.id.widget_main_label, snapshot.optString("mainLabel", "--"))

        // 推荐行始终显示时段，理想时段为绿色，其余为琥珀色。
        val recommendedPreferred = snapshot.optBoolean("recommendedPreferred", false)
        val recommendColor = if (recommendedPreferred) COLOR_GREEN else COLOR_AMBER
        val recommendedTime = snapshot.optString("recommendedTime", "--")
        // Example: recommendedTime 05:00 with recommendedPreferred true gives "推荐 05:00  ●理想" in
        // green.
        val ratingSuffix = if (recommendedPreferred) "  ●理想" else ""
        views.setTextViewText(
            R.id.widget_recommend,
            "推荐 $recommendedTime$ratingSuffix",
        )
        views.setTextColor(R.id.widget_recommend, recommendColor)
        views.setInt(R.id.widget_recommend_icon, "setColorFilter", recommendColor)
        views.setViewVisibility(R.id.widget_recommend_row, View.VISIBLE)
    }

    private fun applyWeather(views: RemoteViews, snapshot: JSONObject) {
        val pressureTag = snapshot.optString("pressureTag", "")

        // Units are appended even when the value is missing, giving "--hPa" and "--°C".
        views.setTextViewText(R.id.widget_pressure, snapshot.optString("pressure", "--") + "hPa")
        views.setTextColor(R.id.widget_pressure, pressureValueColor(pressureTag))
        views.setTextViewText(R.id.widget_wind, snapshot.optString("windText", "--"))
        views.setTextViewText(R.id.widget_temp, snapshot.optString("temp", "--") + "°C")
        views.setTextViewText(R.id.widget_weather_text, displayWeatherText(snapshot))
        views.setTextColor(R.id.widget_weather_text, COLOR_INK)
    }

    private fun displayWeatherText(snapshot: JSONObject): String {
        // weatherText wins when it is non-blank after trimming. Otherwise the text before the
        // first full-width comma of weatherSummary is used.
        val weatherText = if (snapshot.isNull("weatherText")) "" else snapshot.optString("weatherText", "")
        val normalizedWeatherText = weatherText.trim()
        if (normalizedWeatherText.isNotEmpty()) {
            return normalizedWeatherText
        }
        return extractWeatherText(snapshot.optString("weatherSummary", ""))
    }

    private fun extractWeatherText(weatherSummary: String): String {
        val summary = weatherSummary.trim()
        if (summary.isEmpty()) return "--"
        val separatorIndex = summary.indexOf('，')
        // Example: "晴，微风" gives "晴". A comma at index 0, or no comma at all, keeps the whole
        // trimmed summary, and an empty summary gives "--".
        return if (separatorIndex > 0) summary.substring(0, separatorIndex) else summary
    }

    /** 上升/下降着色，其余为 ink。 */
    private fun pressureValueColor(pressureTag: String): Int = when (pressureTag) {
        "上升" -> COLOR_AMBER
        "下降" -> COLOR_BLUE
        else -> COLOR_INK
    }

    private fun parse(snapshotJson: String?): JSONObject? {
        // Null, empty and malformed input, including text that is not a JSON object, all yield
        // null, which applyTo renders as loading.
        if (snapshotJson.isNullOrEmpty()) return null
        return try {
            JSONObject(snapshotJson)
        } catch (_: Exception) {
            null
        }
    }
}
