package com.cyletro.diaoyu.widget

import android.content.Context
import com.cyletro.diaoyu.AppWidgetProvider
import com.cyletro.diaoyu.widget.data.FishingTodaySnapshotBuilder

/**
 * 静默刷新调度器。
 *
 * 职责：
 * 1. 调用 FishingTodaySnapshotBuilder.refresh() 重建快照
 * 2. 刷新成功 → 使用新快照更新 Widget UI
 * 3. 刷新失败 → 写入错误状态并更新 Widget UI
 * 4. 可在刷新前写入 loading 状态并立即更新 Widget UI
 */
object WidgetSilentRefresh {

    /** 立即显示 loading 占位（同步写入 SharedPreferences 后更新 Widget）。 */
    fun showLoadingOverlay(context: Context, appWidgetIds: IntArray? = null) {
        val json = WidgetSnapshotStore.writeLoadingOverlay(context)
        AppWidgetProvider.updateAll(context, json, appWidgetIds)
    }

    /**
     * 静默刷新：重建快照 → 刷新UI。
     * 调用方在独立线程中调用。
     */
    fun silentRefresh(context: Context, refreshSource: String, appWidgetIds: IntArray? = null) {
        // Runs synchronously, so it must not be called on the main thread.
        val result = FishingTodaySnapshotBuilder.refresh(context, refreshSource)
        // Both ok and a non-null snapshot are needed; anything else goes through the error
        // overlay.
        val snapshotJson = if (result.ok && result.snapshotJson != null) {
            result.snapshotJson
        } else {
            // 失败：写入错误状态到缓存（保留旧快照中的数据，仅标记为 error）
            WidgetSnapshotStore.writeErrorOverlay(context)
        }
        // appWidgetIds set to null means every instance gets updated.
        AppWidgetProvider.updateAll(context, snapshotJson, appWidgetIds)
    }

    /** 先显示 loading，再执行静默刷新。 */
    fun refreshWithLoading(context: Context, refreshSource: String = "manual_refresh", appWidgetIds: IntArray? = null) {
        showLoadingOverlay(context, appWidgetIds)
        silentRefresh(context, refreshSource, appWidgetIds)
    }
}
