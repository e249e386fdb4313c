package com.zenvifen.app.data.model

/** 智能体详情页的参数。 */
data class MarketAgentDetailArgs(
    val id: String,
    val name: String,
    val subtitle: String,
    val statement: String,
    val isAdded: Boolean
)
