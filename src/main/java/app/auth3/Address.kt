package app.auth3

/**
 * ISO 3166 country of a merchant's address.
 */
enum class Address {
    US, GB, DE, FR, ES, IT, NL, BE, AT, IE, PT, FI, SE, NO, DK, CH, PL, CZ, HU, BG, RO, BR, CL, CO, AU, CA, MX, PE
}
