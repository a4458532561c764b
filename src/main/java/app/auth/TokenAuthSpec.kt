/*
 * A login spec carrying a token; it is built through withToken, which sets the token.
 */
package app.auth

class TokenAuthSpec protected constructor() : LoginSpec() {
  var token: String? = null
    private set

  companion object {
    fun withToken(token: String): TokenAuthSpec = TokenAuthSpec().apply { this.token = token }
  }
}
