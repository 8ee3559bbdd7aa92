package com.cyletro.diaoyu.widget.data

/**
 * 钓鱼指数分数及其对应的颜色值。
 */
data class FishScoreColor(val score: Int, val color: Long)
