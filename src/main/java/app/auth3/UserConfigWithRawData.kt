package app.auth3

/**
 * A user configuration together with the raw data it was read from.
 *
 * @property userConfig The user configuration.
 * @property raw The raw data of the configuration, as a string.
 */
data class UserConfigWithRawData(
    val userConfig: Account,
    val raw: String
)
