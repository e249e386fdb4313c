/*
 * Enumerates five job states, from not started through processing to completed or failed.
 */
package com.zenvifen.app.data.model

/**
 * IoT 会话级思维导图任务状态。
 */
enum class IotSessionMindMapJobStatus {
    NOT_STARTED,

    PROCESSING,

    COMPLETED,

    FAILED,

    /** 未识别状态。 */
    UNKNOWN,
}
