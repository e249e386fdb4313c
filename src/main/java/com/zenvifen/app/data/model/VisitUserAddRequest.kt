/*
 * Gson writes the two string fields under the JSON keys userId and visitName.
 */
package com.zenvifen.app.data.model

import com.google.gson.annotations.SerializedName

data class VisitUserAddRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("visitName") val visitName: String
)
