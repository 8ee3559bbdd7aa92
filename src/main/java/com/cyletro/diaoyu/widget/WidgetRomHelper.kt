/*
 * Sorts the device into a ROM family by matching keywords against its manufacturer and brand, and
 * offers a settings shortcut. detectRomType walks a keyword table. needsWidgetPermissionGuide is
 * true for every named family. openAppSettings opens this app's detail page and falls back to
 * general settings.
 */
package com.cyletro.diaoyu.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 国产 ROM（小米/OPPO/vivo/华为）识别与权限引导工具。
 *
 * 未强制二次校验，仅提供跳转到本 App 信息页的入口，由用户自行判断。
 */
object WidgetRomHelper {

    const val ROM_XIAOMI = "xiaomi"
    const val ROM_OPPO = "oppo"
    const val ROM_VIVO = "vivo"
    const val ROM_HUAWEI = "huawei"
    const val ROM_OTHER = "other"

    /**
     * Each row holds the returned type first, followed by the keywords for it. Rows are checked in
     * order, and the first substring hit wins.
     */
    private val ROM_KEYWORDS: Array<Array<String>> = arrayOf(
        arrayOf(ROM_XIAOMI, "xiaomi", "redmi", "poco", "miui"),
        arrayOf(ROM_OPPO, "oppo", "realme", "oneplus"),
        arrayOf(ROM_VIVO, "vivo", "iqoo"),
        arrayOf(ROM_HUAWEI, "huawei", "honor")
    )

    fun detectRomType(): String {
        // Both values are lowercased so the lowercase keywords match; for example, a brand of
        // "Redmi" yields ROM_XIAOMI.
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        val brand = Build.BRAND?.lowercase() ?: ""
        for (entry in ROM_KEYWORDS) {
            val type = entry[0]
            for (i in 1 until entry.size) {
                val kw = entry[i]
                if (manufacturer.contains(kw) || brand.contains(kw)) return type
            }
        }
        // ROM_OTHER is the only result that makes needsWidgetPermissionGuide return false.
        return ROM_OTHER
    }

    fun needsWidgetPermissionGuide(): Boolean {
        val rom = detectRomType()
        return rom == ROM_XIAOMI || rom == ROM_OPPO || rom == ROM_VIVO || rom == ROM_HUAWEI
    }

    /**
     * Failures at both steps are swallowed, so nothing thrown by startActivity escapes and the
     * caller learns nothing about the outcome.
     */
    fun openAppSettings(activity: Activity) {
        try {
            val pkg = Uri.parse("package:" + activity.packageName)
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
            )
        } catch (_: Exception) {
            try {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                // 忽略，无法跳转
            }
        }
    }
}
