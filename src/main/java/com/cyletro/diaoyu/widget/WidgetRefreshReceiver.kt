/*
 * Handles the manual refresh broadcast for the widget. On one worker thread, it first writes and
 * shows a loading snapshot and then rebuilds the snapshot, in that order. goAsync keeps the
 * receiver alive until finish.
 */
package com.cyletro.diaoyu.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 手动刷新广播接收器。
 * 收到广播 → 立即显示 loading 占位 → 后台静默刷新 → 更新 Widget。
 */
class WidgetRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val pendingResult = goAsync()
        val appCtx = context.applicationContext

        // A missing intent or an id of 0 yields null targets, which are passed unchanged to both
        // WidgetSilentRefresh calls.
        val targetIds = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            ?.takeIf { it != 0 }
            ?.let { intArrayOf(it) }

        Thread {
            try {
                WidgetSilentRefresh.showLoadingOverlay(appCtx, targetIds)
                WidgetSilentRefresh.silentRefresh(appCtx, SOURCE_MANUAL, targetIds)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        private const val SOURCE_MANUAL = "manual_refresh"
    }
}
