/*
 * Robolectric tests of the widget method channel and the deep-link event channel as Dart sees
 * them. Each test launches MainActivity, calls methods through the engine's messenger with the
 * call helper, and checks the answers along with stored data and painted widget views. The shadow
 * AppWidgetManager decides pin support and places widgets, and some tests follow the pin callback
 * and its refresh with awaitMain.
 */
package com.cyletro.diaoyu

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.cyletro.diaoyu.widget.AppWidgetBridgeHandler
import com.cyletro.diaoyu.widget.WidgetInstanceStore
import com.cyletro.diaoyu.widget.WidgetPinSuccessReceiver
import com.cyletro.diaoyu.widget.WidgetSnapshotStore
import com.cyletro.diaoyu.widget.data.WidgetBaseDataStore
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppWidgetChannelTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * key names the widget's snapshot entry; its config is stored under key + "_config".
     */
    private val key = WidgetSnapshotStore.FISHING_TODAY_KEY
    private val snapshot = """{"status":"success","cityName":"广州","fishScore":46}"""

    /**
     * The optional intent lets a test launch the activity the way a widget tap would.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.widgetCall(method: String, arguments: Any? = null) =
        call(AppWidgetBridgeHandler.CHANNEL_NAME, method, arguments)

    @Test
    fun launchingTheAppRegistersTheWidgetChannel() {
        widgets.setRequestPinAppWidgetSupported(true)
        // The answer is read straight away because the handler replies before the call returns.
        assertEquals(true, launch().get().widgetCall("isPinSupported").value)
    }

    @Test
    fun dartWritesBaseDataAndSnapshotsAndWidgetsRepaint() {
        val activity = launch().get()
        val id = placeWidget()

        activity.widgetCall("writeWidgetBaseData", mapOf("baseJson" to """{"city":{"name":"广州"},"device":{}}"""))
        assertEquals("广州", WidgetBaseDataStore.read(app)!!.city.name)

        // Writing a snapshot repaints the placed widget at once and stores the config next to it.
        activity.widgetCall("writeSnapshot", mapOf("snapshotJson" to snapshot, "configJson" to """{"theme":"dark"}"""))
        assertEquals("广州", widgetText(id, R.id.widget_city))
        assertEquals("""{"theme":"dark"}""", WidgetSnapshotStore(app).read(key + "_config"))

        // This write goes to the store directly; refreshAllWidgets then repaints the widget from
        // the store, so the city changes to the new value.
        WidgetSnapshotStore(app).write(key, """{"status":"success","cityName":"深圳"}""", "{}")
        assertTrue(activity.widgetCall("refreshAllWidgets").answered)
        assertEquals("深圳", widgetText(id, R.id.widget_city))
    }

    @Test
    fun addingTheWidgetAsksTheLauncherOrAnswersManualGuide() {
        val activity = launch().get()
        val add = mapOf("snapshotJson" to snapshot)

        // Without launcher pin support the answer asks Dart to guide the user manually, and the
        // snapshot is still stored.
        widgets.setRequestPinAppWidgetSupported(false)
        assertEquals(
            mapOf("status" to "manualGuideRequired", "confirmedBySystem" to false, "romType" to "other", "needPermissionGuide" to false),
            activity.widgetCall("requestAddFishingTodayWidget", add).value,
        )
        assertEquals(snapshot, WidgetSnapshotStore(app).read(key))

        // With pin support a request is sent, and confirmedBySystem is true.
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(
            mapOf("status" to "requestSent", "confirmedBySystem" to true, "romType" to "other", "needPermissionGuide" to false),
            activity.widgetCall("requestAddFishingTodayWidget", add).value,
        )
        // The launcher pins a widget and calls back; that refresh has no base data, so it paints the error overlay.
        val id = AppWidgetProvider.resolveAppWidgetIds(app).single()
        awaitMain { widgets.getViewFor(id) != null && widgetView(id, R.id.widget_state_bar).visibility == View.VISIBLE }
        // Advancing the looper another 500 ms hides the overlay again and leaves the stored
        // snapshot's score on show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, widgetView(id, R.id.widget_state_bar).visibility)
        assertEquals("46", widgetText(id, R.id.widget_score))
    }

    @Test
    fun onAndroid8To11TheLauncherStillHandsTheNewIdToThePinCallback() {
        val activity = launch().get()
        // SDK_INT is forced to API 30 through reflection to take the path for Android 8 to 11.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        widgets.setRequestPinAppWidgetSupported(true)
        activity.widgetCall("requestAddFishingTodayWidget", mapOf("snapshotJson" to snapshot))

        val id = AppWidgetProvider.resolveAppWidgetIds(app).single()
        // The pin success broadcast has to reach WidgetPinSuccessReceiver carrying the id the
        // launcher assigned.
        val callback = shadowOf(app).broadcastIntents.single { it.component?.className == WidgetPinSuccessReceiver::class.java.name }
        assertEquals(id, callback.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        awaitMain { widgets.getViewFor(id) != null }
    }

    @Test
    fun dartQueriesWidgetStateAndPinEnvironment() {
        val activity = launch().get()
        widgets.setRequestPinAppWidgetSupported(false)
        assertEquals(false, activity.widgetCall("isPinSupported").value)
        assertEquals(false, activity.widgetCall("hasActiveFishingTodayWidget").value)

        val id = placeWidget()
        // Even after the store marks the placed id as deleted, the answer stays true while the
        // widget is still placed.
        WidgetInstanceStore(app).markDeleted(id.toString())
        assertEquals(true, activity.widgetCall("hasActiveFishingTodayWidget").value)

        assertEquals(mapOf("romType" to "other", "needPermissionGuide" to false), activity.widgetCall("getWidgetPinEnvironment").value)
        // The brand alone switches romType and needPermissionGuide.
        ShadowBuild.setBrand("Redmi")
        assertEquals(mapOf("romType" to "xiaomi", "needPermissionGuide" to true), activity.widgetCall("getWidgetPinEnvironment").value)

        // Unknown methods are answered as not implemented.
        assertTrue(activity.widgetCall("noSuchMethod").notImplemented)
    }

    @Test
    fun openAppSettingsStartsThisAppsDetailsPage() {
        val activity = launch().get()
        assertTrue(activity.widgetCall("openAppSettings").answered)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The details page opens for this app's own package URI.
        assertEquals("package:com.cyletro.diaoyu", started.dataString)
    }

    @Test
    fun tappingTheWidgetOpensTheAppAndTheRouteReachesDartOnceItListens() {
        // Clicking the widget root starts MainActivity with route, type and source extras.
        widgetView(placeWidget(), R.id.widget_root).performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("home", tap.getStringExtra("widget_route"))
        assertEquals("fishing_today", tap.getStringExtra("widget_type"))
        assertEquals("desktop_widget", tap.getStringExtra("widget_source"))

        // Launching with the tap intent emits "home" while configureFlutterEngine runs, before any
        // listener exists; the route still arrives once listen is called, so it was held until
        // then.
        val controller = launch(tap)
        val routes = mutableListOf<Any?>()
        val deepLinks = EventChannel(controller.get().flutterEngine!!.dartExecutor.binaryMessenger, AppWidgetBridgeHandler.DEEP_LINK_CHANNEL)
        deepLinks.listen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                routes.add(event)
            }
        })
        assertEquals(listOf("home"), routes)

        // With a listener attached, the new intent is delivered at once, giving a second "home".
        controller.newIntent(tap)
        assertEquals(listOf("home", "home"), routes)
        deepLinks.cancel(null)
    }
}
