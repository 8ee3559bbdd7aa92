package com.cyletro.diaoyu.widget.data

/**
 * 基线数据：城市 + 天气请求参数。
 */
data class WidgetBaseData(
    val city: WidgetCityBase,
    val device: WidgetDeviceBase,
)
