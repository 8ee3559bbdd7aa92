package com.cyletro.diaoyu.widget.data

/**
 * 时段 → 钓鱼指数的轻量映射。 [time] 为毫秒时间，[score] 为钓鱼指数。
 */
internal data class HourScoreEntry(val time: Long, val score: Int)
