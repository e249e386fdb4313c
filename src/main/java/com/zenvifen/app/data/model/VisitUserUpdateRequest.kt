/*
 * Gson writes userId as a string here, unlike the integer userId in VisitUserDismissRequest,
 * alongside visitUserId and visitName.
 */
package com.zenvifen.app.data.model

import com.google.gson.annotations.SerializedName

data class VisitUserUpdateRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("visitUserId") val visitUserId: Int,
    @SerializedName("visitName") val visitName: String
)
