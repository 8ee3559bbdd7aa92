/*
 * Handles the broadcast the launcher sends once a pin request from WidgetPinHelper is confirmed.
 * It marks the added instance active in WidgetInstanceStore, then runs WidgetSilentRefresh on a
 * background thread so the new widget shows fresh data. goAsync keeps the broadcast alive until
 * that thread calls finish.
 */
package com.cyletro.diaoyu.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyletro.diaoyu.AppWidgetProvider

/**
 * 接收 requestPinAppWidget 的添加结果回调广播。
 * 把对应 widget 实例记为 active，并立即触发一次静默刷新。
 */
class WidgetPinSuccessReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // 0 means no id was supplied, since AppWidgetManager.INVALID_APPWIDGET_ID is 0.
        val pinnedId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val widgetType = intent.getStringExtra("widgetType")
            ?: "fishing_today"

        val instanceStore = WidgetInstanceStore(context)
        // 优先把本次 Pin 回传的 appWidgetId 记为 active。
        if (pinnedId != 0) {
            instanceStore.markActive(pinnedId.toString(), widgetType, bizKey = null)
        } else {
            // 未回传 appWidgetId 时，退而求其次：把当前已有的最后一个 id 记为 active。
            val ids = AppWidgetProvider.resolveAppWidgetIds(context)
            // Takes the last id returned by resolveAppWidgetIds. If none resolve, nothing is
            // marked.
            if (ids.isNotEmpty()) {
                instanceStore.markActive(ids.last().toString(), widgetType, bizKey = null)
            }
        }

        // Pin 返回后立即触发一次静默刷新，让桌面即刻呈现最新数据。
        val targetIds = if (pinnedId != 0) intArrayOf(pinnedId) else {
            val resolved = AppWidgetProvider.resolveAppWidgetIds(context.applicationContext)
            if (resolved.isNotEmpty()) resolved else null
        }
        // The refresh runs off the main thread. finish sits in the finally block, so the broadcast
        // is released even if the refresh throws.
        val pendingResult = goAsync()
        val appCtx = context.applicationContext
        Thread {
            try {
                WidgetSilentRefresh.silentRefresh(appCtx, SOURCE_PIN, targetIds)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        private const val SOURCE_PIN = "pin_added"
    }
}
