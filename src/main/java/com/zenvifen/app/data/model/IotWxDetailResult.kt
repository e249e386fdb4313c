/*
 * Pairs a full plain-text body with its list of IotWxDetailSegment entries.
 */
package com.zenvifen.app.data.model

data class IotWxDetailResult(
    val plainText: String,
    val segments: List<IotWxDetailSegment>
)
