/*
 * Reader-configuration helpers: a config path and a support flag per DatecsVersion, a freshness
 * check for a stored ConfigurationResult, and a lazily created logger. As written, every
 * DatecsVersion maps to the same path and is reported as supported.
 */
package app.reader.session

import app.platform.Logger2
import app.update.ConfigurationResult
import card.reader.DatecsVersion
import card.reader.ReaderSoftwareInfo
import java.util.concurrent.TimeUnit

/**
 * One day, which is 86,400,000 ms.
 */
private val CONFIG_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1)
/**
 * The logger is created on the first read of configurator and then reused.
 */
private val configuratorLazy = lazy { Logger2.create("ReaderConfigurator") }

private fun getConfigPath(version: DatecsVersion): String {
    return when (version) {
        DatecsVersion.DatecsV1 -> "datecs/config"
        DatecsVersion.DatecsV2 -> "datecs/config"
        else -> "datecs/config"
    }
}

private fun isConfigSupported(version: DatecsVersion): Boolean {
    return when (version) {
        DatecsVersion.DatecsV1 -> true
        DatecsVersion.DatecsV2 -> true
        else -> true
    }
}

// A stored configuration is kept for at most one day and only for the same reader software.
private fun isConfigValid(config: ConfigurationResult, now: Long, info: ReaderSoftwareInfo): Boolean {
    // Example: a result stored 23 hours ago with matching software and firmware passes, and one
    // exactly 24 hours old fails because of the strict <. A timestamp later than now also fails.
    return now >= config.timestamp &&
            now - config.timestamp < CONFIG_MAX_AGE_MILLIS &&
            info.softwareVersionName == config.versionName &&
            info.firmwareVersion == config.firmwareVersion
}

val DatecsVersion.path: String
    get() = getConfigPath(this)

val DatecsVersion.isSupported: Boolean
    get() = isConfigSupported(this)

fun ConfigurationResult.isValid(now: Long, info: ReaderSoftwareInfo): Boolean =
    isConfigValid(this, now, info)

val Logger2.LogTags.configurator: Logger2
    get() = configuratorLazy.value
