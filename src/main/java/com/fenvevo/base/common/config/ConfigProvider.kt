package com.fenvevo.base.common.config

/**
 * Which kind of app the library runs in.
 */
class ConfigProvider(
    val isSdk: Boolean,
    val isRegisterApp: Boolean,
)
