package analytics

/**
 * Remote feature flags and feature configurations, looked up by identifier.
 */
interface RemoteConfiguration {

    fun boolForIdentifier(identifier: String): Boolean

    /**
     * The feature's configuration as the remote source holds it, or null when it has none.
     */
    fun remoteFeatureConfigurationForIdentifier(identifier: String): String?
}
