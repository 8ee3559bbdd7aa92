package com.cyletro.diaoyu.widget.data

/**
 * 推荐钓鱼时间。
 */
data class RecommendedFishingTime(
    val display: String,
    val isPreferred: Boolean,
    val avgScore: Int,
)
