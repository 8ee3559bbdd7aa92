/*
 * Turns weather readings held as strings into a 0–100 fishing score, a tier label and colour, a
 * best three-hour window and a pressure trend. Every score goes through penalties, which parses
 * each factor and emits labelled deductions; score then subtracts their sum from 100 and clamps
 * the result. Current and hourly data share that path, so their scores are comparable, but hourly
 * data passes an empty text, so only precipitation counts as rain there. A field that fails to
 * parse drops its deduction rather than raising an error. The object holds no state, and it parses
 * and prints times with a new SimpleDateFormat per call in the JVM default time zone.
 */
package com.cyletro.diaoyu.widget.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 钓鱼指数计算。
 *
 * 满分 100，按气压、气温、风力、降雨逐项扣分；空白字段不扣分。
 * 三档：>= 70 适宜（绿），>= 40 一般（琥珀），其余不宜（蓝）。
 */
object FishIndicesUtil {

    /**
     * Shared by tierLabel3, tierColor and recommendFishingTime, so the label, the colour and the
     * preferred flag switch at the same scores.
     */
    private const val GOOD_SCORE = 70
    private const val MIDDLE_SCORE = 40
    /**
     * These literals exceed Int.MAX_VALUE, so they are Long, and tierColor returns Long.
     */
    private const val COLOR_GOOD = 0xFF2BE38B
    private const val COLOR_MIDDLE = 0xFFFFC24B
    private const val COLOR_POOR = 0xFF4D9FFF

    /** 推荐时段的小时数。 */
    private const val WINDOW_HOURS = 3
    /**
     * Added to the start of the last hour in a window to print the window's end: hours starting
     * 06:00, 07:00 and 08:00 show as 06:00-09:00.
     */
    private const val HOUR_MS = 3_600_000L

    /** 气压变化超过该值（hPa）才算上升/下降。 */
    private const val PRESSURE_TREND_HPA = 1.0

    /**
     * Example: wind scale "6" costs 35, so the score is 65 and the middle colour is chosen.
     */
    fun getNowFishIndicesData(now: NowWeather): FishScoreColor {
        val score = score(nowPenalties(now))
        return FishScoreColor(score, tierColor(score))
    }

    /**
     * Bounds are inclusive: 70 is the top tier, 69 and 40 are the middle tier, and 39 is the
     * bottom tier.
     */
    fun tierLabel3(score: Int): String = when {
        score >= GOOD_SCORE -> "适宜"
        score >= MIDDLE_SCORE -> "一般"
        else -> "不宜"
    }

    /** 主标签：扣分最多的一项；没有扣分时为“适宜出钓”。 */
    fun getFishIndicesLabel(now: NowWeather): String =
        nowPenalties(now).maxByOrNull { it.second }?.first ?: "适宜出钓"

    /** 例如 "小雨，18°C 东南风 3级"；FishingWidgetHelper 取首个“，”之前的天气文字。 */
    fun weatherSummary(now: NowWeather): String {
        val text = now.text.trim().ifEmpty { "--" }
        val temp = now.temp.trim().ifEmpty { "--" }
        val scale = now.windScale.trim()
        // The unit is added only to a non-empty scale; an empty direction leaves a leading space,
        // so scale "3" alone gives " 3级", which the trim below reduces to "3级".
        val wind = now.windDir.trim() + if (scale.isNotEmpty()) " ${scale}级" else ""
        // With every field blank the result is "--，--°C", because the final trim removes the
        // trailing space left by the empty wind.
        return "$text，$temp°C ${wind.trim()}".trim()
    }

    /** 在逐小时预报中取平均分最高的连续 [WINDOW_HOURS] 小时，分数相同取更早的时段。 */
    fun recommendFishingTime(hourly: List<HourWeather>, now: NowWeather): RecommendedFishingTime {
        // Hours whose fxTime fails to parse are dropped, so a window spans consecutive list
        // entries, which need not be consecutive clock hours.
        val entries = hourly.mapNotNull { hour ->
            val time = parseFxTime(hour.fxTime) ?: return@mapNotNull null
            HourScoreEntry(time, score(penalties(hour.pressure, hour.temp, hour.windScale, "", hour.precip)))
        }
        // With no usable hour the display is "--" and the current score is used, judged against
        // the same threshold of 70.
        if (entries.isEmpty()) {
            val score = getNowFishIndicesData(now).score
            return RecommendedFishingTime("--", score >= GOOD_SCORE, score)
        }
        // With fewer than three entries the window shrinks to cover all of them; otherwise
        // windowed would return nothing and maxBy would throw on the empty list.
        val size = minOf(WINDOW_HOURS, entries.size)
        // maxBy keeps the first of equal windows, the earlier one.
        val best = entries.windowed(size).maxBy { window -> window.sumOf { it.score } }
        // Math.round rounds half up; for hourly scores 45, 60 and 45 the average is 150 / 3 = 50.
        val avg = Math.round(best.sumOf { it.score }.toDouble() / size).toInt()
        val display = "${hhmm(best.first().time)}-${hhmm(best.last().time + HOUR_MS)}"
        return RecommendedFishingTime(display, avg >= GOOD_SCORE, avg)
    }

    /** 当前气压与未来 [WINDOW_HOURS] 小时内最后一个可读气压相比：上升 / 下降 / 平稳；当前气压不可读时为空串。 */
    fun pressureTag(hourly: List<HourWeather>, pressure: String): String {
        val current = pressure.trim().toDoubleOrNull() ?: return ""
        // Only the first three hours are examined, and the last readable pressure among them is
        // the one compared; if none parses, the trend is steady.
        val ahead = hourly.take(WINDOW_HOURS).mapNotNull { it.pressure.trim().toDoubleOrNull() }.lastOrNull()
            ?: return "平稳"
        return when {
            // The 1.0 hPa threshold is inclusive: a current 1010 against 1012 ahead is rising,
            // while 1011.5 against 1012 is steady.
            ahead - current >= PRESSURE_TREND_HPA -> "上升"
            current - ahead >= PRESSURE_TREND_HPA -> "下降"
            else -> "平稳"
        }
    }

    private fun tierColor(score: Int): Long = when {
        score >= GOOD_SCORE -> COLOR_GOOD
        score >= MIDDLE_SCORE -> COLOR_MIDDLE
        else -> COLOR_POOR
    }

    /**
     * Every deduction at its worst adds up to 25 + 30 + 35 + 30 = 120, so the clamp turns -20 into
     * 0.
     */
    private fun score(penalties: List<Pair<String, Int>>): Int =
        (100 - penalties.sumOf { it.second }).coerceIn(0, 100)

    /**
     * Unlike hourly scoring, this passes the current condition text, so rain keywords count here.
     */
    private fun nowPenalties(now: NowWeather) =
        penalties(now.pressure, now.temp, now.windScale, now.text, now.precip)

    /** 各项扣分（标签 to 分值），只列出扣分大于 0 的项。 */
    private fun penalties(
        pressure: String,
        temp: String,
        windScale: String,
        text: String,
        precip: String,
    ): List<Pair<String, Int>> {
        // Each factor adds at most one entry, in the order pressure, temperature, wind, rain.
        // maxByOrNull in getFishIndicesLabel keeps the first of equal deductions, so a 30 for cold
        // beats a 30 for heavy rain.
        val out = ArrayList<Pair<String, Int>>(4)
        pressure.trim().toDoubleOrNull()?.let { p ->
            when {
                // Checks run from the extremes inward: below 1000 costs 25, from 1000 up to but
                // not including 1008 costs 10, above 1030 costs 25, above 1020 up to 1030 costs
                // 10, and 1008 to 1020 inclusive costs nothing.
                p < 1000 -> out.add("气压偏低" to 25)
                p < 1008 -> out.add("气压偏低" to 10)
                p > 1030 -> out.add("气压偏高" to 25)
                p > 1020 -> out.add("气压偏高" to 10)
            }
        }
        temp.trim().toDoubleOrNull()?.let { t ->
            when {
                // Below 8 costs 30, from 8 up to 15 costs 15, above 33 costs 30, and above 28 up
                // to 33 costs 15.
                t < 8 -> out.add("气温过低" to 30)
                t < 15 -> out.add("气温偏低" to 15)
                t > 33 -> out.add("气温过高" to 30)
                t > 28 -> out.add("气温偏高" to 15)
            }
        }
        // Only whole-number scales parse, so any non-integer string gives no wind deduction;
        // scales below 4 cost nothing.
        windScale.trim().toIntOrNull()?.let { w ->
            when {
                w >= 6 -> out.add("风力过大" to 35)
                w == 5 -> out.add("风力较大" to 20)
                w == 4 -> out.add("风力偏大" to 10)
            }
        }
        // An unreadable precipitation counts as 0.0, which leaves rain to be detected from the
        // text alone.
        val rain = precip.trim().toDoubleOrNull() ?: 0.0
        when {
            // The heavy case is tested first so a heavy-rain text never also gets the light
            // deduction; "大雨" alone scores 100 - 30 = 70.
            text.contains("暴雨") || text.contains("大雨") || rain >= 8 -> out.add("雨势较大" to 30)
            // Any text containing "雨", or any positive amount, costs 10; precip "1.2" scores 90.
            text.contains("雨") || rain > 0 -> out.add("有降雨" to 10)
        }
        return out
    }

    /** fxTime 例如 "2026-12-18T06:00+08:00"，不可读时为 null。 */
    private fun parseFxTime(fxTime: String): Long? = try {
        // The XXX pattern reads offsets written as +08:00, so the parsed epoch milliseconds do not
        // depend on the default zone.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US).parse(fxTime.trim())?.time
    } catch (_: Exception) {
        null
    }

    /**
     * Prints the clock in the JVM default time zone, so the window shown depends on the device's
     * zone.
     */
    private fun hhmm(time: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(time))
}
