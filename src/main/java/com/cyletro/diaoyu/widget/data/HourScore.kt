package com.cyletro.diaoyu.widget.data

/**
 * 单时段钓鱼指数。fxTime 为预报时刻原串。
 */
private data class HourScore(val fxTime: String, val index: Int)
