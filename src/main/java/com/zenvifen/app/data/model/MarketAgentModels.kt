/*
 * Builds detail-page arguments from a market item's normalized values, with the statement trimmed
 * and null becoming empty.
 */
package com.zenvifen.app.data.model

fun MarketAgentItem.toDetailArgs(): MarketAgentDetailArgs =
    MarketAgentDetailArgs(
        id = idString(),
        name = displayName,
        subtitle = displayDes,
        statement = statement?.trim().orEmpty(),
        isAdded = isAdded
    )
