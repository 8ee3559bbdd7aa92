/*
 * Unit tests of FishIndicesUtil's scoring, tiers, summary, window choice and pressure trend, using
 * hand-built weather values. The default time zone is set to GMT+08:00 before each test and
 * restored afterwards, because the window strings are printed in the default zone while the hourly
 * times carry +08:00.
 */
package com.cyletro.diaoyu

import com.cyletro.diaoyu.widget.data.FishIndicesUtil
import com.cyletro.diaoyu.widget.data.FishScoreColor
import com.cyletro.diaoyu.widget.data.HourWeather
import com.cyletro.diaoyu.widget.data.NowWeather
import com.cyletro.diaoyu.widget.data.RecommendedFishingTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.TimeZone

class FishIndicesUtilTest {

    /**
     * Read when the instance is built, before chinaTime runs, so restoreTime puts back the
     * original zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun chinaTime() = TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))

    @After
    fun restoreTime() = TimeZone.setDefault(zone)

    /**
     * Blank defaults parse to nothing and cost nothing, so each test names only the factors it
     * scores.
     */
    private fun now(pressure: String = "", temp: String = "", wind: String = "", text: String = "", precip: String = "") =
        NowWeather(temp, "", "", text, "", wind, "", pressure, precip)

    /**
     * Wind scale "2", precipitation "0.0" and pressure 1012 cost nothing, so only temperature
     * moves an hourly score unless a pressure is given.
     */
    private fun hour(clock: String, temp: String, pressure: String = "1012") =
        HourWeather("2026-12-18T$clock+08:00", temp, "", "", "2", "", pressure, "", "", "0.0")

    @Test
    fun scoreTiersColoursAndMainLabel() {
        assertEquals(FishScoreColor(100, 0xFF2BE38B), FishIndicesUtil.getNowFishIndicesData(now()))
        assertEquals("适宜出钓", FishIndicesUtil.getFishIndicesLabel(now()))
        assertEquals(FishScoreColor(65, 0xFFFFC24B), FishIndicesUtil.getNowFishIndicesData(now(wind = "6")))
        // Wind 6 costs 35 and 5°C costs 30, so the score is 100 - 65 = 35, the bottom tier.
        assertEquals(FishScoreColor(35, 0xFF4D9FFF), FishIndicesUtil.getNowFishIndicesData(now(wind = "6", temp = "5")))
        assertEquals("风力过大", FishIndicesUtil.getFishIndicesLabel(now(wind = "6", temp = "5")))
        // Rain is read from the text and from precip.
        assertEquals(70, FishIndicesUtil.getNowFishIndicesData(now(text = "大雨")).score)
        assertEquals(90, FishIndicesUtil.getNowFishIndicesData(now(precip = "1.2")).score)
        assertEquals(listOf("适宜", "一般", "一般", "不宜"), listOf(70, 69, 40, 39).map(FishIndicesUtil::tierLabel3))
        assertEquals("小雨，24°C 北风 4级", FishIndicesUtil.weatherSummary(NowWeather("24", "", "", "小雨", "北风", "4", "", "", "")))
    }

    @Test
    fun recommendsTheBestThreeHourWindow() {
        // The 5°C hours score 70 and the 20°C hours score 100; the windows starting 05:00, 06:00
        // and 07:00 sum to 270, 300 and 270, so 06:00 wins with an average of 100.
        val warm = listOf(hour("05:00", "5"), hour("06:00", "20"), hour("07:00", "20"), hour("08:00", "20"), hour("09:00", "5"))
        assertEquals(RecommendedFishingTime("06:00-09:00", true, 100), FishIndicesUtil.recommendFishingTime(warm, now()))

        // Pressure 995 costs 25 on every hour, so the 5°C hours score 45 and the 12°C hour scores
        // 60, giving one window that averages 150 / 3 = 50.
        val cold = listOf(hour("05:00", "5", "995"), hour("06:00", "12", "995"), hour("07:00", "5", "995"))
        assertEquals(RecommendedFishingTime("05:00-08:00", false, 50), FishIndicesUtil.recommendFishingTime(cold, now()))

        // An empty list falls back to the current score, which is 65 for wind 6.
        assertEquals(RecommendedFishingTime("--", false, 65), FishIndicesUtil.recommendFishingTime(emptyList(), now(wind = "6")))
    }

    @Test
    fun pressureTrendAgainstTheComingHours() {
        // The last pressure among the first three hours, 1012, is the comparison point: 1010 is 2
        // below it (rising), 1014 is 2 above it (falling), and 1011.5 is within 1.0 (steady).
        val rising = listOf(hour("06:00", "", "1010"), hour("07:00", "", "1011"), hour("08:00", "", "1012"))
        assertEquals("上升", FishIndicesUtil.pressureTag(rising, "1010"))
        assertEquals("下降", FishIndicesUtil.pressureTag(rising, "1014"))
        assertEquals("平稳", FishIndicesUtil.pressureTag(rising, "1011.5"))
        assertEquals("平稳", FishIndicesUtil.pressureTag(emptyList(), "1011"))
        assertEquals("", FishIndicesUtil.pressureTag(rising, ""))
    }
}
