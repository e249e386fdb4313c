/*
 * Response envelope that pairs a code and message with nullable AgentMarketListData.
 */
package com.zenvifen.app.data.model

data class AgentMarketListResponse(
    val code: Int?,
    val message: String?,
    val data: AgentMarketListData?
)
