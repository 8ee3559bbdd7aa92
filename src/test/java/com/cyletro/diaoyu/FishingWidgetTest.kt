/*
 * Robolectric tests of how a placed widget paints the stored snapshot: a full success snapshot, a
 * missing or malformed one, a restricted one, and the active-instance record when a widget is
 * deleted. place writes the snapshot before the launcher places the widget, so the first paint
 * already reads it.
 */
package com.cyletro.diaoyu

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import com.cyletro.diaoyu.widget.WidgetInstanceStore
import com.cyletro.diaoyu.widget.WidgetSnapshotStore
import com.fh.fh_tpl.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FishingWidgetTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun place(snapshotJson: String?): Int {
        // A null snapshot writes nothing, which leaves the store empty for the placeholder test.
        if (snapshotJson != null) WidgetSnapshotStore(app).write(WidgetSnapshotStore.FISHING_TODAY_KEY, snapshotJson, "{}")
        return placeWidget()
    }

    @Test
    fun placedWidgetShowsStoredSnapshot() {
        val id = place(
            """{"status":"success","cityName":"北京","fishScore":82,"tierLabel":"适宜","mainLabel":"适宜出钓",
               "recommendedTime":"06:00-09:00","recommendedPreferred":true,"pressure":"1012","pressureTag":"上升",
               "windText":"东南风 3级","temp":"18","weatherSummary":"多云，18°C 东南风 3级","updatedAt":"2026-12-18T08:30:00"}""",
        )

        assertEquals("北京", widgetText(id, R.id.widget_city))
        assertEquals("82", widgetText(id, R.id.widget_score))
        // updatedAt is shown as its hour and minute only.
        assertEquals("更新于 08:30", widgetText(id, R.id.widget_updated_at))
        // The preferred flag adds the marker after the window.
        assertEquals("推荐 06:00-09:00  ●理想", widgetText(id, R.id.widget_recommend))
        // Only the weather word before the first comma of the summary is shown.
        assertEquals("多云", widgetText(id, R.id.widget_weather_text))
        assertEquals("1012hPa", widgetText(id, R.id.widget_pressure))
        assertEquals(View.GONE, widgetView(id, R.id.widget_state_bar).visibility)
    }

    @Test
    fun missingOrUnreadableSnapshotShowsLoadingPlaceholder() {
        val id = place(null)
        assertEquals("加载中...", widgetText(id, R.id.widget_city))
        assertEquals("--", widgetText(id, R.id.widget_score))
        assertEquals("加载中…", widgetText(id, R.id.widget_main_label))

        // Repainting with JSON that cannot be parsed keeps the loading placeholder.
        AppWidgetProvider.updateAll(app, "{not json")
        assertEquals("加载中…", widgetText(id, R.id.widget_main_label))
    }

    @Test
    fun restrictedSnapshotShowsStateBarInsteadOfUpdatedAt() {
        val id = place("""{"status":"restricted","cityName":"武汉","fishScore":55,"updatedAt":"2026-12-18T07:05:00"}""")

        assertEquals(View.VISIBLE, widgetView(id, R.id.widget_state_bar).visibility)
        // A restricted snapshot moves its update time into the state bar and hides the updated-at
        // view.
        assertEquals("更新于 07:05 · 打开 App 查看最新", widgetText(id, R.id.widget_state_bar))
        assertEquals(View.GONE, widgetView(id, R.id.widget_updated_at).visibility)
    }

    @Test
    fun deletingWidgetClearsItsActiveRecordOnly() {
        val store = WidgetInstanceStore(app)
        val id = place(null)
        assertEquals(id.toString(), store.getActiveId("fishing_today"))

        val deleted = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        // The same intent object is reused and each putExtra overwrites the id; the first id is
        // not the active one, so the record stays in place.
        AppWidgetProvider().onReceive(app, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id + 1))
        assertTrue(store.hasActive("fishing_today"))

        AppWidgetProvider().onReceive(app, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Deleting the recorded id clears the active record.
        assertFalse(store.hasActive("fishing_today"))
    }
}
