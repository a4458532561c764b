package app.errors

/**
 * No user is logged in, or the stored user cannot be read.
 */
class MissingUserException(message: String = "No user is logged in") : Exception(message)
