package com.zenvifen.app.data.model

/** IoT 会话分析的开篇段落与各章节结果。 */
data class IotSessionAnalysisPayload(
    val chapterItems: List<SessionAnalysisChapterItem>,
    val paragraphNarrativeTitle: String?,
    val paragraphNarrativeBody: String?,
)
