package com.zenvifen.app.data.model

/**
 * 当前用户已绑定设备列表中的单项。
 */
data class DeviceBindItem(
    val deviceName: String?,
    val macAddress: String?,
    val lastLogin: String?,
    val version: String?,
    val ccid: String?,
    val agentName: String?,
    val deviceId: String?,
    val id: String?,
    val deviceCode: String?,
    val equipmentId: String?,
    val bindId: String?,
    val userDeviceId: String?,
) {
    /**
     * 从多个候选字段中解析"已绑定设备 ID"。
     * 依次尝试 MAC、deviceId、id、bindId、userDeviceId、deviceCode、equipmentId，
     * 返回第一个去除首尾空白后非空的值。
     */
    val resolvedDeviceId: String? get() = listOf(
        macAddress,
        deviceId,
        id,
        bindId,
        userDeviceId,
        deviceCode,
        equipmentId,
    )
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .firstOrNull()
}
