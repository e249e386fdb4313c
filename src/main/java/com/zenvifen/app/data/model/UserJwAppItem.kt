/*
 * Pairs a user config row id with a name; only modelAppId may be null.
 */
package com.zenvifen.app.data.model

data class UserJwAppItem(
    val userConfigRowId: Int,
    val modelAppId: String?,
    val name: String
)
