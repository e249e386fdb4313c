/*
 * Wraps one agent row, where a null or blank deviceId shows the add-device entry and makes the
 * managed count 0, otherwise 1.
 */
package com.zenvifen.app.data.model

data class DeviceAgentItem(
    /**
     * 用户配置行 ID（Int）。
     */
    val userConfigRowId: Int,
    val name: String?,
    val subtitle: String?,
    val lastTime: String?,
    val deviceId: String?,
    val modelAppId: String?,
    val smartAnalysisEnabled: String?,
) {
    /**
     * Gives the Int row id as text, so 42 becomes "42".
     */
    val resolvedUserConfigId: String get() = userConfigRowId.toString()

    /**
     * 是否展示“添加设备”入口。
     */
    val showsAddDevice: Boolean get() = deviceId.isNullOrBlank()

    /**
     * 该智能体已绑定的设备数（0 或 1）。
     */
    val managedDeviceCount: Int get() = if (showsAddDevice) 0 else 1
}
