package app.model

/** What a UI request of the NEP client is about. */
enum class MessageCategory {
    UNKNOWN,
    BT_DISCOVERY_QR_CODE_ENTRY,
    LOADING_DATA,
    NEPTING_SERVER_AUTHENTICATION,
    SENDING_NOTIFICATION,
    POSMATE_CONNECTION,
    TERMINAL_FILE_LOADING,
    TERMINAL_FILE_LOADED,
}
