/*
 * Holds one message of a supervision chat's history, tagged with its chat id and role.
 */
package com.zenvifen.app.repository

data class SupervisionHistoryMessage(val chatId: String, val role: String, val message: String)
