/*
 * Connects Flutter to the home-screen widget: a method channel stores base data and snapshots,
 * refreshes widgets, reports pin support and requests pinning, and an event channel pushes
 * deep-link routes to Flutter. Both channels are registered in the constructor. Deep-link state
 * sits in the companion and is shared across instances: emitDeepLink sends through the current
 * sink or parks the route, and a new subscription flushes it. Storage and refresh calls use the
 * application context, while runOnUiThread, app settings and the pin request use the activity.
 */
package com.cyletro.diaoyu.widget

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyletro.diaoyu.widget.data.WidgetBaseDataStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 桌面小组件方法通道。
 *
 * 中文：注册 f_tpl/appWidget 方法通道，处理配置快照写入和手动同步请求。
 * English: Registers f_tpl/appWidget method channel for config snapshot and manual sync.
 */
class AppWidgetBridgeHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    private val appContext: Context = activity.applicationContext

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)

        EventChannel(messenger, DEEP_LINK_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is set before flushing because flushPendingDeepLink sends through
                    // deepLinkSink, so a route parked before Flutter subscribed is delivered as
                    // soon as it subscribes.
                    deepLinkSink = events
                    flushPendingDeepLink()
                }

                override fun onCancel(arguments: Any?) {
                    deepLinkSink = null
                }
            }
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "writeWidgetBaseData" -> writeWidgetBaseData(call, result)
            "writeSnapshot" -> writeSnapshot(call, result)
            "isPinSupported" -> result.success(WidgetPinHelper.isPinSupported(appContext))
            "hasActiveFishingTodayWidget" -> {
                // The widget counts as visible if either the preference record has an active id or
                // the provider reports any placed widget; either source alone is enough.
                val store = WidgetInstanceStore(appContext)
                val bridgeVisible = store.hasActive(WidgetInstanceStore.WIDGET_TYPE_FISHING_TODAY)
                val providerVisible = FishingWidgetUpdater.hasAnyWidget(appContext)
                result.success(bridgeVisible || providerVisible)
            }
            "getWidgetPinEnvironment" -> result.success(buildPinEnvironment())
            "openAppSettings" -> {
                // The reply is sent only after app settings have been launched on the UI thread.
                activity.runOnUiThread {
                    WidgetRomHelper.openAppSettings(activity)
                    result.success(null)
                }
            }
            "requestAddFishingTodayWidget" -> {
                // The snapshot is saved before the pin-support check, so the data is stored even
                // when the user has to add the widget by hand.
                val snapshotJson = call.argument<String>("snapshotJson") ?: "{}"
                val configJson = call.argument<String>("configJson") ?: "{}"
                WidgetSnapshotStore(appContext)
                    .write(WidgetSnapshotStore.FISHING_TODAY_KEY, snapshotJson, configJson)

                if (!WidgetPinHelper.isPinSupported(appContext)) {
                    result.success(buildPinResponse("manualGuideRequired", confirmedBySystem = false))
                    return
                }

                activity.runOnUiThread {
                    val pinResult = WidgetPinHelper.requestPinFishingTodayWidget(activity)
                    // A system-confirmed pin and an opened fallback both map to requestSent; only
                    // confirmedBySystem tells them apart in the reply.
                    val status = when {
                        pinResult.confirmed -> "requestSent"
                        pinResult.fallbackOpened -> "requestSent"
                        else -> "manualGuideRequired"
                    }
                    result.success(buildPinResponse(status, pinResult.confirmed))
                    // The reply goes out first. The refresh with the same snapshot runs
                    // PIN_UPDATE_DELAY_MS (500 ms) later on the main looper, and only when the pin
                    // was confirmed or the fallback was opened.
                    if (pinResult.confirmed || pinResult.fallbackOpened) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            { FishingWidgetUpdater.updateAll(appContext, snapshotJson) },
                            PIN_UPDATE_DELAY_MS,
                        )
                    }
                }
            }
            "refreshAllWidgets" -> {
                FishingWidgetUpdater.updateAll(appContext)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun writeWidgetBaseData(call: MethodCall, result: MethodChannel.Result) {
        val baseJson = call.argument<String>("baseJson") ?: "{}"
        WidgetBaseDataStore.write(appContext, baseJson)
        result.success(null)
    }

    private fun writeSnapshot(call: MethodCall, result: MethodChannel.Result) {
        // Without storageKey the fishing-today slot is used. Whatever the key, every widget is
        // then refreshed with this snapshot.
        val storageKey = call.argument<String>("storageKey") ?: WidgetSnapshotStore.FISHING_TODAY_KEY
        val snapshotJson = call.argument<String>("snapshotJson") ?: "{}"
        val configJson = call.argument<String>("configJson") ?: "{}"

        WidgetSnapshotStore(appContext).write(storageKey, snapshotJson, configJson)
        FishingWidgetUpdater.updateAll(appContext, snapshotJson)
        result.success(null)
    }

    private fun buildPinEnvironment(): Map<String, Any> {
        return mapOf(
            "romType" to WidgetRomHelper.detectRomType(),
            "needPermissionGuide" to WidgetRomHelper.needsWidgetPermissionGuide(),
        )
    }

    /**
     * Example when pinning is unsupported: romType and needPermissionGuide from the environment,
     * plus status manualGuideRequired and confirmedBySystem false.
     */
    private fun buildPinResponse(status: String, confirmedBySystem: Boolean): Map<String, Any> {
        val response = buildPinEnvironment().toMutableMap()
        response["status"] = status
        response["confirmedBySystem"] = confirmedBySystem
        return response
    }

    companion object {
        /** 方法通道名称。 */
        const val CHANNEL_NAME = "f_tpl/appWidget"

        /** 深链事件通道。 */
        const val DEEP_LINK_CHANNEL = "f_tpl/appWidget/deepLink"

        /**
         * Volatile so that writes from the channel callbacks are visible to emitDeepLink and
         * flushPendingDeepLink on whichever thread calls them.
         */
        @Volatile
        internal var deepLinkSink: EventChannel.EventSink? = null

        @Volatile
        private var pendingDeepLink: String? = null

        /**
         * 从小组件路由分发发送导航事件；Flutter 端未订阅时暂存。
         */
        fun emitDeepLink(route: String) {
            // Only one route is parked, so a second emit before Flutter subscribes overwrites the
            // first.
            val sink = deepLinkSink
            if (sink != null) {
                sink.success(route)
            } else {
                pendingDeepLink = route
            }
        }

        /** 将待发送的 pending 深链补发给刚订阅的 Flutter 端。 */
        internal fun flushPendingDeepLink() {
            // The route is cleared before sending, so a parked route is delivered at most once.
            val pending = pendingDeepLink ?: return
            pendingDeepLink = null
            deepLinkSink?.success(pending)
        }

        /** 固定桌面成功并发出 intent 后延迟刷新。 */
        private const val PIN_UPDATE_DELAY_MS = 500L
    }
}
