package app.auth3

/**
 * The data region an account lives in, written to a parcel by its id.
 */
enum class Region(val id: String) {
    EU("eu"),
    US("us"),
    BR("br"),
}
