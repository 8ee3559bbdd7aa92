/*
 * Groups one device's id, version, channel, package name and base URL into an immutable value with
 * generated equality and copy.
 */
package com.cyletro.diaoyu.widget.data

data class WidgetDeviceBase(
    val deviceId: String,
    val version: String,
    val versionCode: Int,
    val channel: String,
    val packageName: String,
    val baseUrl: String
)
