package com.cyletro.diaoyu.widget.data

/**
 * 一次刷新的结果：[ok] 表示是否成功，[snapshotJson] 为快照 JSON（可为空）。
 */
data class RefreshResult(
    val ok: Boolean,
    val snapshotJson: String?,
)
