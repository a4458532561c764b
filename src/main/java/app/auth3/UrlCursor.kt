/*
 * Declares a cursor over HTTP URLs, with a factory that builds a list-backed implementation.
 */
package app.auth3

import app.http.HttpUrl

interface UrlCursor {
  fun size(): Int

  fun markVisited(httpUrl: HttpUrl)
  fun current(): HttpUrl

  companion object FACTORY {
    fun create(urls: List<HttpUrl>): UrlCursor {
      return UrlCursorImpl(urls)
    }
  }
}
