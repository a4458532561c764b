package com.zalsavel.android.auth.dto

/**
 * This installation of the SDK as the backend knows it.
 */
class ClientInfo(val uniqueDeviceId: String)
