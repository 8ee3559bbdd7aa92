/*
 * Turns the stored city and device record into one fishing-today JSON payload and persists it
 * under FISHING_TODAY_KEY. It returns a RefreshResult whose first value is true only after that
 * write has run. refresh drives the steps in order: read base data, format the coordinates, fetch
 * current and hourly weather, build the payload in composeJson, then store it. Each early exit,
 * and any exception caught on the way, yields RefreshResult(false, null) without a write being
 * attempted. Only a failed hourly request is tolerated, and it becomes an empty list instead of
 * ending the refresh.
 */
package com.cyletro.diaoyu.widget.data

import android.content.Context
import android.util.Log
import com.cyletro.diaoyu.widget.WidgetSnapshotStore
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 数据快照构建器。 刷新钓鱼指数小组件所需数据并写入 medium 快照。
 *
 * 先读 WidgetBaseDataStore 中的基础数据（城市/设备信息），用 lon/lat 拼成坐标，再通过 WeatherApiClient 获取实时天气与
 * 24 小时预报，基于天气构建 Medium JSON。
 *
 * 只写 medium 快照；medium_config 沿用已有值，没有时写入 `{}`。 会阻塞当前调用线程并访问网络，因此应在后台线程执行。
 */
object FishingTodaySnapshotBuilder {

    private const val TAG = "FishingSnapshotBuilder"

    /**
     * refreshSource is copied verbatim into the payload's refreshSource field, so callers can tell
     * refresh triggers apart.
     */
    fun refresh(context: Context, refreshSource: String = "manual_refresh"): RefreshResult {
        // The outer try turns any exception from storage, network or JSON building into a failed
        // result rather than letting it reach the caller.
        return try {
            // 1) 读取持久化的基础数据（城市 + 设备信息），由 WidgetBaseDataStore 保存
            val base =
                WidgetBaseDataStore.read(context)
                    ?: run {
                        // Because run is inline, this return leaves refresh itself, not just the
                        // lambda.
                        Log.w(TAG, "refresh skipped: no base data")
                        return RefreshResult(false, null)
                    }

            val lon = base.city.lon.trim()
            val lat = base.city.lat.trim()
            // The check runs after trimming, so whitespace-only coordinates count as missing.
            if (lon.isEmpty() || lat.isEmpty()) {
                Log.w(TAG, "refresh skipped: no city coordinates")
                return RefreshResult(false, null)
            }
            // Longitude comes first, for example lon "116.4074" and lat "39.9042" give
            // "116.41,39.90"; a non-numeric value passes through unchanged.
            val location = "${fixed2(lon)},${fixed2(lat)}"

            // 2) 获取实时天气；实时天气为空时不进入构建。
            val device = base.device
            val now = WeatherApiClient.getNow(device, location)
            if (now == null) {
                Log.w(TAG, "refresh failed: now weather empty")
                return RefreshResult(false, null)
            }
            // On failure, composeJson still runs with an empty list, and the recommended time and
            // pressure tag are computed from that.
            val hourly = try {
                WeatherApiClient.getHourly(device, location, hours = 24)
            } catch (e: Exception) {
                emptyList()
            }

            // 3) 计算并组装 widgetDataJson（Medium 数据契约）
            val data = composeJson(base, now, hourly, refreshSource)
            val json = data.toString()

            // 4) 写 medium 快照，medium_config 沿用已有值或 `{}`。
            val configKey = "${WidgetSnapshotStore.FISHING_TODAY_KEY}_config"
            val store = WidgetSnapshotStore(context)
            // The existing config is read and passed back to write, so that step never replaces it
            // with data from this refresh.
            val existingConfig = store.read(configKey) ?: "{}"
            // The payload string stored here is the same one returned in RefreshResult.
            store.write(WidgetSnapshotStore.FISHING_TODAY_KEY, json, existingConfig)

            // opt reads the values back from the built object, so the log shows what was stored; a
            // missing key logs null.
            val score = data.opt("fishScore")
            val city = data.opt("cityName")
            Log.i(TAG, "refresh ok score=$score city=$city")
            RefreshResult(true, json)
        } catch (e: Exception) {
            Log.w(TAG, "refresh error: ${e.message}")
            RefreshResult(false, null)
        }
    }

    /** 把实时天气 + 24h 预报组装成小组件数据 JSON。 */
    private fun composeJson(
        base: WidgetBaseData,
        now: NowWeather,
        hourly: List<HourWeather>,
        refreshSource: String,
    ): JSONObject {
        val fishScore = FishIndicesUtil.getNowFishIndicesData(now)
        val mainLabel = FishIndicesUtil.getFishIndicesLabel(now)
        val tierLabel = FishIndicesUtil.tierLabel3(fishScore.score)
        val summary = FishIndicesUtil.weatherSummary(now)
        val time = FishIndicesUtil.recommendFishingTime(hourly, now)
        val press = now.pressure.trim()
        val presTag = FishIndicesUtil.pressureTag(hourly, now.pressure)

        // Falls back from displayName to name, then to the fixed "未设置城市" text when both are blank.
        val cityName =
            base.city.displayName.trim().ifEmpty { base.city.name.trim() }.ifEmpty { "未设置城市" }
        val weatherText = now.text.trim()
        val windDir = now.windDir.trim()
        val windScale = now.windScale.trim()
        // For example, windDir "东北风" with windScale "3" gives "东北风 3级", and no direction gives
        // "3级风". A missing scale gives "--" even when a direction exists.
        val windText =
            when {
                windDir.isNotEmpty() && windScale.isNotEmpty() -> "$windDir ${windScale}级"
                windScale.isNotEmpty() -> "${windScale}级风"
                else -> "--"
            }
        val temperature = now.temp.trim().ifEmpty { "--" }
        val feels = now.feelsLike.trim()
        val pressureText = press.ifEmpty { "--" }
        val precip = now.precip.trim().ifEmpty { "--" }

        return JSONObject()
            .put("schemaVersion", "1")
            .put("widgetType", "fishing_today")
            .put("family", "medium")
            .put("status", "success")
            .put("cityName", cityName)
            .put("fishScore", fishScore.score)
            .put("tierLabel", tierLabel)
            .put("mainLabel", mainLabel)
            .put("scoreColorValue", fishScore.color)
            .put("weatherSummary", summary)
            .put("recommendedTime", time.display)
            .put("recommendedPreferred", time.isPreferred)
            .put("pressure", pressureText)
            .put("pressureTag", presTag)
            .put("windText", windText)
            .put("temp", temperature)
            .put("feelsLike", if (feels.isNotEmpty()) feels else temperature)
            .put("precip", precip)
            .put("weatherText", weatherText.ifEmpty { "--" })
            .put("updatedAt", localIso())
            .put("refreshSource", refreshSource)
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is, and the value
     * is rounded to two decimals.
     */
    private fun fixed2(value: String): String =
        value.toDoubleOrNull()?.let { "%.2f".format(Locale.US, it) } ?: value

    private fun localIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
}
