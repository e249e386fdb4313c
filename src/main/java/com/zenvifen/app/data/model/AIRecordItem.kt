/*
 * One record entry with nullable identifiers; localOriginalMarkdown and visitUserId default to
 * null when they are omitted.
 */
package com.zenvifen.app.data.model

data class AIRecordItem(
    val conversationId: String?,
    val messageId: String?,
    val sessionId: String?,
    val title: String,
    val body: String,
    val category: String,
    val time: String,
    val hasFolder: Boolean,
    val localOriginalMarkdown: String? = null,
    val visitUserId: Int? = null
)
