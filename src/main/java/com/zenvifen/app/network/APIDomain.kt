/*
 * Maps each backend line to its base URL for the current APIEnvironment, read on every access so
 * that a switch applies at once. A non-blank system property overrides every domain and
 * environment with a single URL.
 */
package com.zenvifen.app.network

/**
 * 不同业务线对应不同 base URL
 */
enum class APIDomain {
    IOT,
    AI;

    val baseUrl: String
        get() = System.getProperty("zenvifen.api.baseUrl")?.takeIf { it.isNotBlank() } ?: when (APIEnvironment.current) {
            APIEnvironment.PRODUCTION -> when (this) {
                IOT -> "https://iot.api-host.example/"
                AI -> "https://ai.api-host.example/"
            }
            APIEnvironment.DEVELOPMENT -> when (this) {
                IOT -> "https://iot-dev.api-host.example/"
                AI -> "https://ai-dev.api-host.example/"
            }
        }
}
