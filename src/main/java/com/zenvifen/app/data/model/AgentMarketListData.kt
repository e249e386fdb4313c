/*
 * Wrapper around a nullable list of MarketAgentItem entries.
 */
package com.zenvifen.app.data.model

data class AgentMarketListData(
    val list: List<MarketAgentItem>?
)
