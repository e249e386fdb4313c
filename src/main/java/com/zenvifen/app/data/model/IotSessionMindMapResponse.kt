package com.zenvifen.app.data.model

import org.json.JSONObject

/**
 * IoT `mind-map` 的解析后包装。
 */
data class IotSessionMindMapResponse(
    val status: IotSessionMindMapJobStatus,
    val dataJsonObject: JSONObject,
    val rawResultJsonUtf8: String?,
    val mindMapContentUtf8: String?,
    val inferredMindMapJsonUtf8: String?,
)
