/*
 * Holds a created conversation's id and its optional state.
 */
package com.zenvifen.app.repository

data class SupervisionConversation(
    val chatId: String,
    val state: Int?
)
