/*
 * Declares three logging calls; only logTokenRefreshResult gives its throwable a default of null.
 */
package com.fenvevo.identity.helper

interface MonitoringHelper {

    fun logFailedAuth(throwable: Throwable?)

    fun logFailedGetDiscoveryConfig(throwable: Throwable?)

    fun logTokenRefreshResult(success: Boolean, throwable: Throwable? = null)
}
