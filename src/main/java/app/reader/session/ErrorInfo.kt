package app.reader.session

/**
 * Why the backend's answer to a reader configuration or update request could not be used.
 */
enum class ErrorInfo {
    EmptyContext,
    EmptyResetDeviceCommand,
    EmptySoftwareUpdateCommand
}
