package com.zenvifen.app.data.model

/** 通用响应包装（`code` / `message` / `data`）。 */
data class ApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
