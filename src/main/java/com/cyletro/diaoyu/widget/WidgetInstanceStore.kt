/*
 * Keeps widget bookkeeping in the private widget_instances preferences: the type and time of the
 * last add request, and, for each widget type, the active platform instance id and business key.
 * Keys are built from the type, e.g. fishing_today gives active_fishing_today_id and
 * active_fishing_today_biz.
 */
package com.cyletro.diaoyu.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * 记录小组件添加请求与已激活的实例。
 */
class WidgetInstanceStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun markRequestSent(widgetType: String) {
        prefs.edit()
            .putString(KEY_LAST_REQUEST_WIDGET_TYPE, widgetType)
            .putLong(KEY_LAST_REQUEST_AT, System.currentTimeMillis())
            .apply()
    }

    fun markActive(platformInstanceId: String, widgetType: String, bizKey: String?) {
        prefs.edit()
            .putString(activeIdKey(widgetType), platformInstanceId)
            .putString(activeBizKey(widgetType), bizKey ?: "")
            .apply()
    }

    fun markDeleted(platformInstanceId: String) {
        // Only the fishing-today record is checked, and it is cleared only when the deleted id
        // matches the stored one; any other id leaves it untouched.
        if (getActiveId(WIDGET_TYPE_FISHING_TODAY) == platformInstanceId) {
            prefs.edit()
                .remove(activeIdKey(WIDGET_TYPE_FISHING_TODAY))
                .remove(activeBizKey(WIDGET_TYPE_FISHING_TODAY))
                .apply()
        }
    }

    fun getActiveId(widgetType: String): String? =
        prefs.getString(activeIdKey(widgetType), null)

    /**
     * An empty stored id counts as inactive, the same as a missing one.
     */
    fun hasActive(widgetType: String): Boolean = !getActiveId(widgetType).isNullOrEmpty()

    companion object {
        const val WIDGET_TYPE_FISHING_TODAY = "fishing_today"

        private const val PREFS_NAME = "widget_instances"
        private const val KEY_LAST_REQUEST_WIDGET_TYPE = "last_request_widget_type"
        private const val KEY_LAST_REQUEST_AT = "last_request_at"

        private fun activeIdKey(widgetType: String) = "active_${widgetType}_id"
        private fun activeBizKey(widgetType: String) = "active_${widgetType}_biz"
    }
}
