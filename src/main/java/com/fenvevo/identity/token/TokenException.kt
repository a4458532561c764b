/*
 * IOException subtype carrying the message for failed or empty token fetches.
 */
package com.fenvevo.identity.token

import java.io.IOException

internal class TokenException(override val message: String) : IOException(message)
