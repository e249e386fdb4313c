/*
 * Holds one chapter of a session analysis and derives its display text: a "mm:ss – mm:ss" range
 * from the millisecond bounds, and a headline prefixed by its order number only when that number
 * is positive.
 */
package com.zenvifen.app.data.model

/**
 * 会话级 AI 分析结果的章节摘要。
 *
 * 章节以 headline 为核心描述，并带有起止时间。
 */
data class SessionAnalysisChapterItem(
    val orderIndex: Int?,
    /** 章节主题/标题 */
    val headline: String,
    /** 章节内容摘要 */
    val summary: String,
    /** 章节起始时间(毫秒) */
    val startMs: Long,
    /** 章节结束时间(毫秒) */
    val endMs: Long,
) {
    /** 时间范围文案，如 "00:00 – 00:12" */
    val timeRangeDisplay: String
        get() = "${formatMs(startMs)} \u2013 ${formatMs(endMs)}"

    /** 带序号的完整标题，如 "1. 主题名" */
    val headlineWithOrderPrefix: String
        get() = if ((orderIndex ?: 0) > 0) "${orderIndex}. $headline" else headline

    private fun formatMs(ms: Long): String {
        // Negative times clamp to zero and partial seconds are dropped; minutes never roll into
        // hours, so 3725000 ms gives 3725 s and formats as "62:05".
        val sec = (ms.coerceAtLeast(0) / 1000L)
        val m = sec / 60
        val s = sec % 60
        return String.format("%02d:%02d", m, s)
    }
}
