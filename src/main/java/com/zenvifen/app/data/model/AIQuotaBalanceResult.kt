/*
 * AI quota balance with free, paid and total remaining counts; every field is nullable.
 */
package com.zenvifen.app.data.model

data class AIQuotaBalanceResult(
    val deviceCount: Int?,
    val monthlyInitialQuota: Int?,
    val freeRemain: Int?,
    val paidRemain: Int?,
    val totalRemain: Int?,
    val paidProgressBaseQuota: Int?,
    val month: String?
)
