/*
 * One segment: speaker number, text, and ready-to-display relative and absolute times.
 */
package com.zenvifen.app.data.model

data class IotWxDetailSegment(
    val speakerNumber: String,
    val text: String,
    val relativeTimeDisplay: String,
    val absoluteTimeDisplay: String
)
