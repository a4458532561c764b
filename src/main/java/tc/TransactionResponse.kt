package tc

/**
 * The error-correction level of a QR code, lowest (Low, about 7 % of the code recoverable) to
 * highest (High, about 30 %).
 */
enum class TransactionResponse { Low, Medium, Quartile, High }
