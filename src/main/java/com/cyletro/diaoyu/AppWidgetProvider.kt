/*
 * Renders the home-screen fishing widget from a JSON snapshot kept in WidgetSnapshotStore and
 * records which widget ids exist in WidgetInstanceStore. The system calls onUpdate and onDeleted.
 * Other code calls updateAll, which picks the JSON and the target ids and then renders each id
 * through updateAppWidget. Each render builds a fresh RemoteViews from the snapshot. It sets two
 * click targets: the widget body opens MainActivity, and the refresh button sends a broadcast to
 * WidgetRefreshReceiver. When the system reports no ids, resolveAppWidgetIds falls back first to
 * older provider class names and then to the id last marked active.
 */
package com.cyletro.diaoyu

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import com.cyletro.diaoyu.widget.FishingWidgetHelper
import com.cyletro.diaoyu.widget.WidgetInstanceStore
import com.cyletro.diaoyu.widget.WidgetRefreshReceiver
import com.cyletro.diaoyu.widget.WidgetSnapshotStore
import org.json.JSONObject

class AppWidgetProvider : android.appwidget.AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val app = context.applicationContext
        // The snapshot is read once, before the loop, so every id in this batch renders the same
        // JSON.
        val snapshot = WidgetSnapshotStore(app).read(WidgetSnapshotStore.FISHING_TODAY_KEY)
        val instanceStore = WidgetInstanceStore(app)
        for (appWidgetId in appWidgetIds) {
            // Each id is registered as active before it is drawn, which makes it available to the
            // stored-id fallback in resolveAppWidgetIds.
            instanceStore.markActive(appWidgetId.toString(), WidgetInstanceStore.WIDGET_TYPE_FISHING_TODAY, null)
            updateAppWidget(context, appWidgetManager, appWidgetId, snapshot)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetInstanceStore(context)
        for (appWidgetId in appWidgetIds) {
            // Ids are keyed as strings, matching the toString() form used by markActive in
            // onUpdate.
            store.markDeleted(appWidgetId.toString())
        }
    }

    companion object {
        private const val TAG = "AppWidgetProvider"
        private const val URI_HOME = "app://widget/home"

        const val EXTRA_WIDGET_ROUTE = "widget_route"
        const val EXTRA_WIDGET_TYPE = "widget_type"
        const val EXTRA_WIDGET_SOURCE = "widget_source"

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            snapshotJson: String?,
        ) {
            // A new RemoteViews is built on every call, and appWidgetManager.updateAppWidget
            // replaces the widget's whole view with it, so both click handlers must be set again
            // each time.
            val views = RemoteViews(
                context.packageName,
                R.layout.widget_fishing_today_medium,
            )
            FishingWidgetHelper.applyTo(views, snapshotJson)

            views.setOnClickPendingIntent(
                R.id.widget_root,
                buildActivityPendingIntent(context, appWidgetId, URI_HOME),
            )

            views.setOnClickPendingIntent(
                R.id.widget_refresh_button,
                buildRefreshBroadcastPendingIntent(context, appWidgetId),
            )

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(
            context: Context,
            snapshotJson: String? = null,
            appWidgetIds: IntArray? = null,
        ) {
            val app = context.applicationContext
            // Passing null makes this read the stored snapshot. An empty string is kept as it is
            // and reaches the widgets unchanged.
            val json = snapshotJson
                ?: WidgetSnapshotStore(app).read(WidgetSnapshotStore.FISHING_TODAY_KEY)
            val manager = AppWidgetManager.getInstance(app)
            // Both null and an empty array mean "every placed widget". For example, updateAll(ctx,
            // json, intArrayOf()) still calls resolveAppWidgetIds.
            val ids = if (appWidgetIds == null || appWidgetIds.isEmpty()) resolveAppWidgetIds(app) else appWidgetIds
            // The JSON is parsed only for the log line. A malformed snapshot changes only the
            // message, and the raw string is still handed to each widget.
            try {
                val obj = if (!json.isNullOrEmpty()) JSONObject(json) else null
                Log.d(
                    TAG,
                    "updateAll ids=${ids.size} status=${obj?.optString("status")} " +
                        "score=${obj?.opt("fishScore")} updatedAt=${obj?.optString("updatedAt")}",
                )
            } catch (_: Exception) {
                Log.d(TAG, "updateAll ids=${ids.size} snapshot=invalid")
            }
            for (id in ids) {
                updateAppWidget(app, manager, id, json)
            }
        }

        /** 当前 Widget Provider 组件名（包名 + .AppWidgetProvider）。 */
        fun providerComponent(context: Context): ComponentName {
            val pkg = context.applicationContext.packageName
            return ComponentName(pkg, "$pkg.AppWidgetProvider")
        }

        /** 刷新/更新桌面前，从系统查询当前组件已放置的 appWidgetId。 */
        fun resolveAppWidgetIds(context: Context): IntArray {
            val app = context.applicationContext
            val manager = AppWidgetManager.getInstance(app)
            val component = providerComponent(app)
            // The lookup order is the current component, then each legacy name in list order, then
            // the stored active id. The first non-empty result wins.
            var ids = manager.getAppWidgetIds(component)
            if (ids.isEmpty()) {
                // 依次尝试旧的 provider 组件名
                val legacyComponents = listOf(
                    "cn.qhs.guzheng.AppWidgetProvider",
                    "com.qhs.diaoyu.AppWidgetProvider",
                )
                for (legacy in legacyComponents) {
                    val legacyComponent = ComponentName(app.packageName, legacy)
                    val legacyIds = manager.getAppWidgetIds(legacyComponent)
                    if (legacyIds.isNotEmpty()) {
                        ids = legacyIds
                        Log.w(TAG, "resolveAppWidgetIds legacy component=$legacyComponent ids=${ids.size}")
                        break
                    }
                }
            }
            if (ids.isNotEmpty()) {
                return ids
            }
            // 系统查询不到时，回退到 WidgetInstanceStore 记录的活跃实例 id。
            val stored = WidgetInstanceStore(app).getActiveId(WidgetInstanceStore.WIDGET_TYPE_FISHING_TODAY)
            // A stored value that is missing, non-numeric or equal to INVALID_APPWIDGET_ID is
            // skipped, and the method falls through to an empty array. With an empty array,
            // updateAll draws nothing.
            val storedId = stored?.toIntOrNull()
            if (storedId != null && storedId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.w(TAG, "resolveAppWidgetIds fallback instanceStore id=$storedId")
                return intArrayOf(storedId)
            }
            Log.w(TAG, "resolveAppWidgetIds empty component=$component")
            return intArrayOf()
        }

        private fun buildActivityPendingIntent(
            context: Context,
            requestCode: Int,
            uri: String,
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(uri)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // The route extra depends only on whether the URI contains "refresh". With
                // URI_HOME it is always "home".
                putExtra(EXTRA_WIDGET_ROUTE, if (uri.contains("refresh")) "refresh" else "home")
                putExtra(EXTRA_WIDGET_TYPE, "fishing_today")
                putExtra(EXTRA_WIDGET_SOURCE, "desktop_widget")
            }
            // The widget id is the request code, so each widget gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun buildRefreshBroadcastPendingIntent(
            context: Context,
            appWidgetId: Int,
        ): PendingIntent {
            val intent = Intent(context, WidgetRefreshReceiver::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getBroadcast(
                context,
                appWidgetId + 10000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
