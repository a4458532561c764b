/*
 * Takes throwables to log as exceptions; the implementation decides where they go.
 */
package com.fenvevo.base.analytics.reporting

interface CrashTracker {
    fun logException(throwable: Throwable)
}
