/*
 * Robolectric tests of the widget's own refresh. Each test writes base data naming a city and the
 * local weather backend's URL, places or binds a widget, triggers the refresh, and uses awaitMain
 * to wait until the background refresh has finished painting. JUnit builds a new instance for each
 * test, so each test gets its own backend, which stop closes.
 */
package com.cyletro.diaoyu

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import com.cyletro.diaoyu.widget.WidgetInstanceStore
import com.cyletro.diaoyu.widget.WidgetPinSuccessReceiver
import com.cyletro.diaoyu.widget.WidgetSnapshotStore
import com.cyletro.diaoyu.widget.data.WidgetBaseDataStore
import com.fh.fh_tpl.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import weatherbackend.WeatherBackend

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = WeatherBackend.start()

    @After
    fun stop() = backend.close()

    /**
     * Only lon, lat and the backend URL vary; the coordinates decide what the refresh gets back,
     * and 10.0, 10.0 is used where the refresh has to fail.
     */
    private fun writeBase(lon: String, lat: String) = WidgetBaseDataStore.write(
        app,
        """{"city":{"lon":"$lon","lat":"$lat","name":"北京"},"device":{"deviceId":"t","baseUrl":"${backend.baseUrl}"}}""",
    )

    @Test
    fun refreshControlShowsLoadingThenFreshSnapshot() {
        writeBase("116.4074", "39.9042")
        val id = placeWidget()

        widgetView(id, R.id.widget_refresh_button).performClick()
        awaitMain { widgetText(id, R.id.widget_updated_at).isNotEmpty() }

        // Each paint is logged under the provider's tag with a status= field; exactly two paints
        // are expected, loading and then success.
        val painted = ShadowLog.getLogsForTag("AppWidgetProvider").map { it.msg.substringAfter("status=").substringBefore(' ') }
        assertEquals(listOf("loading", "success"), painted)
        assertEquals("北京", widgetText(id, R.id.widget_city))
        assertEquals("100", widgetText(id, R.id.widget_score))
        assertEquals("适宜", widgetText(id, R.id.widget_tier))
        // Only the prefix is checked, so the test does not depend on which window the backend's
        // hours produce.
        assertEquals("推荐 ", widgetText(id, R.id.widget_recommend).substring(0, 3))
        assertEquals("1012hPa", widgetText(id, R.id.widget_pressure))
        assertEquals("东南风 3级", widgetText(id, R.id.widget_wind))
        assertEquals("18°C", widgetText(id, R.id.widget_temp))
        assertEquals("多云", widgetText(id, R.id.widget_weather_text))
    }

    @Test
    fun failedRefreshShowsErrorOverCachedSnapshot() {
        writeBase("10.0", "10.0")
        WidgetSnapshotStore(app).write(WidgetSnapshotStore.FISHING_TODAY_KEY, """{"status":"success","cityName":"武汉","fishScore":58}""", "{}")
        val id = placeWidget()

        widgetView(id, R.id.widget_refresh_button).performClick()
        awaitMain { widgetView(id, R.id.widget_state_bar).visibility == View.VISIBLE }

        // On failure the cached city and score stay, and the state bar reports the network error.
        assertEquals("网络异常，展示缓存数据 · 打开 App 重试", widgetText(id, R.id.widget_state_bar))
        assertEquals("武汉", widgetText(id, R.id.widget_city))
        assertEquals("58", widgetText(id, R.id.widget_score))
    }

    @Test
    fun pinCallbackMarksTheNewIdActiveAndRefreshesIt() {
        writeBase("114.3055", "30.5928")
        val id = 42
        // Binding id 42 to the provider makes it a placed widget without going through a pin
        // request.
        widgets.bindAppWidgetId(id, AppWidgetProvider.providerComponent(app))

        // The receiver marks the id from this broadcast as active and refreshes it.
        app.sendBroadcast(Intent(app, WidgetPinSuccessReceiver::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        awaitMain { widgets.getViewFor(id) != null }

        assertEquals("42", WidgetInstanceStore(app).getActiveId("fishing_today"))
        // The score and weather come from that refresh against the backend for these coordinates.
        assertEquals("70", widgetText(id, R.id.widget_score))
        assertEquals("小雨", widgetText(id, R.id.widget_weather_text))
    }
}
