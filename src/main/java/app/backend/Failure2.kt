package app.backend

/**
 * Why a reader software update step failed (UpdateReaderError in the update callback, a reader's
 * failed update state, and the payment analytics' error name).
 */
enum class Failure2 {
    EmptyDescriptor,
    EmptyResponse,
    BackendError,
    EmptyContext,
    EmptyPayload,
    EmptyCommands,
    UnsupportedConversation,
    NetworkError,
    AuthRequired
}
