package com.zenvifen.app.data.model

/**
 * Returns a copy whose userId falls back to the existing user's userId when this one has none.
 */
fun UserInfo.forLocalStorageAfterServerProfile(existing: UserInfo?): UserInfo {
    // Stays null only when neither this nor existing has a userId.
    val id = userId ?: existing?.userId
    return copy(userId = id)
}
