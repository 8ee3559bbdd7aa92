package com.cyletro.diaoyu

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cyletro.diaoyu.widget.WidgetSilentRefresh
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the host answered to one Dart-side call. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    var answered = false

    override fun success(result: Any?) {
        value = result
        answered = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        answered = true
    }

    override fun notImplemented() {
        notImplemented = true
        answered = true
    }
}

/** The Dart side calls [method] on [channel] of this activity's engine. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Answer =
    Answer().also {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, channel).invokeMethod(method, arguments, it)
    }

val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

/** The launcher places a "fishing today" widget; answers its id. */
fun placeWidget(): Int = widgets.createWidget(AppWidgetProvider::class.java, R.layout.widget_fishing_today_medium)

/** View [viewId] of placed widget [appWidgetId]. */
fun widgetView(appWidgetId: Int, viewId: Int): View = widgets.getViewFor(appWidgetId)!!.findViewById<View>(viewId)!!

fun widgetText(appWidgetId: Int, viewId: Int): String = (widgetView(appWidgetId, viewId) as TextView).text.toString()

/** Runs the main looper until [done] holds and no widget refresh is still painting on its own thread. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() && !refreshing()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

private fun refreshing() = Thread.getAllStackTraces().values.any { trace ->
    trace.any { it.className == WidgetSilentRefresh::class.java.name }
}
