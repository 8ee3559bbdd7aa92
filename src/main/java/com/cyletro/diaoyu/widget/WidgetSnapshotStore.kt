/*
 * Persists widget snapshot JSON and its config JSON in SharedPreferences. Each write stores the
 * snapshot under a key and the config under the key plus "_config", committed together. The
 * companion overlay functions read the fishing_today snapshot and set status to "error" or
 * "loading" while keeping its other fields. They write it back with the existing config and return
 * the JSON so the widget can be redrawn from it.
 */
package com.cyletro.diaoyu.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 负责 widget 数据的本地持久化。
 * 使用 SharedPreferences 而非内存变量，确保进程被杀后 Widget 仍能展示最后一次数据。
 */
class WidgetSnapshotStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns whether it succeeded, so callers get the result
     * before redrawing and block the calling thread meanwhile.
     */
    fun write(key: String, snapshotJson: String, configJson: String): Boolean {
        return prefs.edit()
            .putString(key, snapshotJson)
            .putString("${key}_config", configJson)
            .commit()
    }

    /**
     * Called with the key plus "_config", this returns the stored config entry.
     */
    fun read(key: String): String? = prefs.getString(key, null)

    companion object {
        const val PREFS_NAME = "widget_snapshots"
        const val FISHING_TODAY_KEY = "widget:fishing_today:default:medium"
        private const val REFRESH_SOURCE_MANUAL = "manual_refresh"

        /** 把缓存快照标记为 error 状态（无可用快照时写入默认错误快照），返回写入的 JSON。 */
        fun writeErrorOverlay(context: Context): String {
            val store = WidgetSnapshotStore(context)
            val existing = store.read(FISHING_TODAY_KEY)
            val configJson = store.read("${FISHING_TODAY_KEY}_config") ?: "{}"
            // Null, empty or unparseable stored JSON all fall back to defaultErrorJson, which
            // carries none of the earlier fields.
            val overlay = if (existing?.isNotEmpty() == true) {
                try {
                    JSONObject(existing).apply {
                        put("status", "error")
                        // refreshSource is set to "manual_refresh" here whatever source started
                        // the refresh, including "pin_added".
                        put("refreshSource", REFRESH_SOURCE_MANUAL)
                    }
                } catch (_: Exception) { defaultErrorJson() }
            } else { defaultErrorJson() }
            val json = overlay.toString()
            // The write result is ignored, and the JSON is returned whether or not commit
            // succeeded.
            store.write(FISHING_TODAY_KEY, json, configJson)
            return json
        }

        private fun defaultErrorJson(): JSONObject {
            return JSONObject()
                .put("status", "error")
                .put("widgetType", "fishing_today")
                .put("cityName", "数据获取失败")
                .put("mainLabel", "请打开 App 重试")
                .put("refreshSource", REFRESH_SOURCE_MANUAL)
        }

        /**
         * 把缓存快照标记为 loading 状态（无可用快照时写入默认加载中快照），返回写入的 JSON。
         */
        fun writeLoadingOverlay(context: Context): String {
            val store = WidgetSnapshotStore(context)
            val existing = store.read(FISHING_TODAY_KEY)
            val configJson = store.read("${FISHING_TODAY_KEY}_config") ?: "{}"
            // Uses the same fallback as writeErrorOverlay: missing, empty or invalid JSON gives
            // the default loading snapshot.
            val overlay = if (existing?.isNotEmpty() == true) {
                try {
                    JSONObject(existing).apply {
                        put("status", "loading")
                        put("refreshSource", REFRESH_SOURCE_MANUAL)
                    }
                } catch (_: Exception) {
                    defaultLoadingJson()
                }
            } else {
                defaultLoadingJson()
            }
            val json = overlay.toString()
            store.write(FISHING_TODAY_KEY, json, configJson)
            return json
        }

        // Uses the same keys as defaultErrorJson, so the widget reads either placeholder through
        // the same fields.
        private fun defaultLoadingJson(): JSONObject {
            return JSONObject()
                .put("status", "loading")
                .put("widgetType", "fishing_today")
                .put("cityName", "加载中...")
                .put("mainLabel", "加载中…")
                .put("refreshSource", REFRESH_SOURCE_MANUAL)
        }
    }
}
