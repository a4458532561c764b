/*
 * The level of a monitoring event: informational or an error.
 */
package com.fenvevo.base.analytics.monitoring

enum class LogType {
    INFO,
    ERROR,
}
