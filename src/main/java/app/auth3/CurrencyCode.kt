package app.auth3

/**
 * ISO 4217 codes of the currencies an account can hold.
 */
enum class CurrencyCode {
    EUR, USD, GBP, SEK, NOK, DKK, CHF, PLN, CZK, HUF, BGN, RON, BRL, CLP, COP, AUD, CAD, MXN, PEN
}
