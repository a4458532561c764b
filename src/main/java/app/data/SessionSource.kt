package app.data

/**
 * Gives access to the auth library's session components (see app.auth.SessionHolder).
 */
interface SessionSource
