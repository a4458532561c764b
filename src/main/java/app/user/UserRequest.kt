package app.user

/**
 * Asks for the current user; [refresh] forces a new request to the backend.
 */
class UserRequest(val refresh: Boolean)
