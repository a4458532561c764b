package app.model

/** A currency: ISO 4217 alphabetic code, digits after the decimal point, numeric code. */
class CurrencyInfo(val alphaCode: String, val fraction: Int, val numericCode: Int)
