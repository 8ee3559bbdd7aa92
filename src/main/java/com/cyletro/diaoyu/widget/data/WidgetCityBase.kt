package com.cyletro.diaoyu.widget.data

/**
 * 城市基线：经纬度、城市 id/名称、展示名，以及是否为 GPS 定位城市。
 */
data class WidgetCityBase(
    val lon: String,
    val lat: String,
    val id: String,
    val name: String,
    val displayName: String,
    val isGps: Boolean,
)
