/*
 * Carries visitUserId and userId as integers, which Gson writes under those exact JSON keys.
 */
package com.zenvifen.app.data.model

import com.google.gson.annotations.SerializedName

data class VisitUserDismissRequest(
    @SerializedName("visitUserId") val visitUserId: Int,
    @SerializedName("userId") val userId: Int
)
