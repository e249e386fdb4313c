/*
 * Holds a user's profile where every field is nullable, so any value may be absent;
 * forLocalStorageAfterServerProfile copies it, keeping an earlier userId when this one is null.
 */
package com.zenvifen.app.data.model

data class UserInfo(
    val userId: Int?,
    val username: String?,
    val name: String?,
    val tel: String?,
    val email: String?,
    val limit: Int?,
    val createTime: String?,
    val totalMessage: Int?,
    val aliveNumber: Int?,
    val totalDevice: Int?,
    val avatar: String?,
    val state: String?,
    val isAdmin: String?,
    val wxOpenid: String?,
    val loginIp: String?,
    val code: String?,
    val loginTime: String?
)
