package com.fenvevo.identity.auth

/**
 * The identity library's login front door; bound to [AppAuthManager], or to a stub where the
 * library is not used.
 */
interface AuthManager
