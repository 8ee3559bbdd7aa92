/*
 * Hosts the Flutter engine, registers the widget bridge and both host APIs on its messenger, and
 * passes any widget route carried by an intent to the deep-link stream, both at launch and when
 * the running activity receives a new intent.
 */
package com.fh.fh_tpl

import android.content.Intent
import com.cyletro.diaoyu.AppWidgetProvider
import com.cyletro.diaoyu.widget.AppWidgetBridgeHandler
import com.fh.fh_tpl.pigeon_map_navigation.MapNavigationHostApiImpl
import com.fh.fh_tpl.pigeon_oaid.OaidPluginHostApiImpl
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        AppWidgetBridgeHandler(this, messenger)
        MapNavigationHostApi.setUp(messenger, MapNavigationHostApiImpl(this))
        OaidPluginHostApi.setUp(messenger, OaidPluginHostApiImpl())
        // 从桌面小组件冷启动时，把路由交给 Flutter（未订阅时暂存）。
        emitWidgetRoute(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent rather than the launch
        // intent.
        setIntent(intent)
        emitWidgetRoute(intent)
    }

    private fun emitWidgetRoute(intent: Intent?) {
        // Intents without the route extra, such as a normal launcher start, emit nothing.
        val route = intent?.getStringExtra(AppWidgetProvider.EXTRA_WIDGET_ROUTE) ?: return
        AppWidgetBridgeHandler.emitDeepLink(route)
    }
}
