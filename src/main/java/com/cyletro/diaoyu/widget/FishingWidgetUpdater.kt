/*
 * Forwards refresh and presence checks to AppWidgetProvider, passing the optional snapshot and
 * widget ids through unchanged; both are null when omitted.
 */
package com.cyletro.diaoyu.widget

import android.content.Context
import com.cyletro.diaoyu.AppWidgetProvider

/**
 * [AppWidgetProvider] 的薄封装。
 */
object FishingWidgetUpdater {

    fun updateAll(
        context: Context,
        snapshotJson: String? = null,
        appWidgetIds: IntArray? = null,
    ) {
        AppWidgetProvider.updateAll(context, snapshotJson, appWidgetIds)
    }

    fun hasAnyWidget(context: Context): Boolean =
        AppWidgetProvider.resolveAppWidgetIds(context).isNotEmpty()
}
