/*
 * Asks the launcher to pin the fishing_today widget and reports whether the launcher accepted the
 * request or a system widget screen was opened instead. requestPinFishingTodayWidget checks the
 * platform level and launcher support first. It then records in WidgetInstanceStore that a request
 * was sent and hands the launcher a broadcast PendingIntent aimed at WidgetPinSuccessReceiver.
 * Only when the launcher refuses does it fall back to openSystemWidgetPicker, which tries the BIND
 * screen and then the PICK screen.
 */
package com.cyletro.diaoyu.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.cyletro.diaoyu.AppWidgetProvider

/**
 * Widget 一键式添加引导。
 *
 * 通过 requestPinAppWidget 请求系统把 widget 添加到桌面，
 * 请求被拒绝时降级打开系统微件页（BIND / PICK），由用户手动添加。
 */
object WidgetPinHelper {

    private const val TAG = "WidgetPinHelper"
    /**
     * Request code for the callback PendingIntent. With FLAG_UPDATE_CURRENT, repeated requests
     * reuse one PendingIntent and refresh its extras rather than creating a new one.
     */
    private const val REQUEST_CODE_PIN = 88_002

    /**
     * confirmed mirrors the boolean returned by requestPinAppWidget, meaning the launcher accepted
     * the request, not that the user finished adding the widget. fallbackOpened is true only when
     * a system widget screen was started after a refusal.
     */
    data class PinResult(val confirmed: Boolean, val fallbackOpened: Boolean)

    /**
     * Returns false below Android 8.0, where requestPinAppWidget does not exist, so callers can
     * hide the pin entry before calling requestPinFishingTodayWidget.
     */
    fun isPinSupported(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
    }

    /**
     * 请求把 fishing_today widget 添加到桌面。
     *
     * - Android 8.0 以下或桌面不支持 Pin：直接返回未确认，不做降级。
     * - 否则通过 requestPinAppWidget 触发系统确认弹窗。
     * - 请求被拒绝：回退到系统微件页（BIND / PICK），用户可手动添加。
     */
    fun requestPinFishingTodayWidget(activity: Activity): PinResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return PinResult(confirmed = false, fallbackOpened = false)
        }
        val context = activity.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // 桌面不支持 Pin 时直接返回，不打开系统微件页。
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            return PinResult(confirmed = false, fallbackOpened = false)
        }
        val provider = AppWidgetProvider.providerComponent(context)
        val successIntent = Intent(context, WidgetPinSuccessReceiver::class.java).apply {
            setPackage(context.packageName)
            // WidgetPinSuccessReceiver reads this extra and defaults to the same value when it is
            // missing.
            putExtra("widgetType", "fishing_today")
        }
        // The callback PendingIntent stays mutable so the system can add the new appWidgetId to it;
        // from Android 12 on that must be declared, below that it is the default.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val successPending = PendingIntent.getBroadcast(
            context, REQUEST_CODE_PIN, successIntent, pendingFlags
        )
        // This is recorded before the request is issued, so the store notes an attempt even when
        // the launcher then refuses it.
        WidgetInstanceStore(context).markRequestSent(WidgetInstanceStore.WIDGET_TYPE_FISHING_TODAY)
        // The empty Bundle passes no extra options. successPending is sent only after the user
        // confirms in the launcher's dialog.
        val requested = appWidgetManager.requestPinAppWidget(provider, Bundle(), successPending)
        if (requested) {
            return PinResult(confirmed = true, fallbackOpened = false)
        }
        // 请求被拒绝 → 降级直接打开系统“微件”页，引导用户手动添加。
        val opened = openSystemWidgetPicker(activity, provider)
        return PinResult(confirmed = false, fallbackOpened = opened)
    }

    @Suppress("DEPRECATION")
    private fun openSystemWidgetPicker(activity: Activity, provider: ComponentName): Boolean {
        // Both branches allocate a fresh id from host id 13124 and start the screen in a new task.
        // The method returns true as soon as startActivity does not throw, which does not mean a
        // widget was added.
        return try {
            val host = android.appwidget.AppWidgetHost(activity.applicationContext, 13124)
            val appWidgetId = host.allocateAppWidgetId()
            // 先尝试 BIND 发起“分配微件”流程；失败时改用 PICK 发起“选择微件”。
            val bindIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(bindIntent)
            true
        } catch (ex: Exception) {
            // Reached when starting the BIND screen throws, for example when no activity handles
            // the action.
            try {
                val host = android.appwidget.AppWidgetHost(activity.applicationContext, 13124)
                val appWidgetId = host.allocateAppWidgetId()
                val pickIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(pickIntent)
                true
            } catch (ex2: Exception) {
                // Only the PICK failure is logged; the BIND exception is dropped.
                Log.e(TAG, "openSystemWidgetPicker failed", ex2)
                false
            }
        }
    }
}
