package app.network2

/** The flow a request or a sign-in check is made for. */
enum class FlowType {
    Payment,
    Refund
}
