package com.zenvifen.app.data.model

/** 文件夹内打开的单条消息详情。 */
data class OrganizeFolderRecord(
    val conversationId: String?,
    val messageId: String?,
    val sessionId: String?,
    val title: String,
    val body: String,
    val category: String,
    val time: String,
)
