/*
 * Snapshot of processing state: a count and two flags, with nullable session, device, user, stage
 * and start fields.
 */
package com.zenvifen.app.data.model

data class IotWxProcessingStatus(
    val count: Int,
    val hasData: Boolean,
    val processing: Boolean,
    val sessionId: String?,
    val deviceId: String?,
    val userId: Int?,
    val stage: String?,
    val stageText: String?,
    val startTime: String?
)
