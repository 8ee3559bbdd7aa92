/*
 * Walks through the whole start-up in Robolectric and prints, rather than asserts, what the widget
 * shows after each step. The activity is built first so its engine carries the channels. Then the
 * widget is placed, Dart writes a snapshot and then base data that points the device at a local
 * weather backend, and the refresh control is clicked. awaitMain waits for the refresh to finish,
 * whatever its outcome, before the last print.
 */
package com.cyletro.diaoyu

import android.view.View
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import weatherbackend.WeatherBackend

/**
 * The app's start in its host, Robolectric (README's second command): Android launches MainActivity
 * and places the widget, the Dart side writes a snapshot and the base data, then the widget's
 * refresh control is tapped against the weather-backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // setup() moves the activity through create, start and resume, which runs
        // configureFlutterEngine and registers the channels used below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = placeWidget()
        show("placed", id)

        // The snapshot carries only status, city, score, tier and main label; the print after it
        // shows what the widget paints from those fields.
        activity.call(
            "f_tpl/appWidget",
            "writeSnapshot",
            mapOf("snapshotJson" to """{"status":"success","cityName":"北京市","fishScore":64,"tierLabel":"一般","mainLabel":"气压偏高"}"""),
        )
        show("snapshot from Dart", id)

        // use closes the backend when the block ends, including when the wait times out.
        WeatherBackend.start().use { backend ->
            val base = """{"city":{"lon":"116.4074","lat":"39.9042","name":"北京","displayName":"北京市"},
                "device":{"deviceId":"start","version":"1.0.0","packageName":"com.cyletro.diaoyu","baseUrl":"${backend.baseUrl}"}}"""
            // The base data points baseUrl at this backend, so the refresh click fetches from it.
            activity.call("f_tpl/appWidget", "writeWidgetBaseData", mapOf("baseJson" to base))
            widgetView(id, R.id.widget_refresh_button).performClick()
            // Either a filled updated-at text (success) or a visible state bar (failure) ends the
            // wait, so the print runs whichever way the refresh goes.
            awaitMain { widgetText(id, R.id.widget_updated_at).isNotEmpty() || widgetView(id, R.id.widget_state_bar).visibility == View.VISIBLE }
        }
        show("after refresh", id)
    }

    /**
     * The state bar's text is appended only while the bar is visible.
     */
    private fun show(step: String, id: Int) {
        val bar = widgetView(id, R.id.widget_state_bar)
        println(
            "[$step] ${widgetText(id, R.id.widget_city)} | score ${widgetText(id, R.id.widget_score)} " +
                "${widgetText(id, R.id.widget_tier)} · ${widgetText(id, R.id.widget_main_label)} | " +
                "${widgetText(id, R.id.widget_recommend)} | ${widgetText(id, R.id.widget_pressure)} " +
                "${widgetText(id, R.id.widget_wind)} ${widgetText(id, R.id.widget_temp)} " +
                "${widgetText(id, R.id.widget_weather_text)} | ${widgetText(id, R.id.widget_updated_at)}" +
                if (bar.visibility == View.VISIBLE) " | ${widgetText(id, R.id.widget_state_bar)}" else "",
        )
    }
}
