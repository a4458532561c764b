package app.auth3

import app.http.s_2

/**
 * Cursor over a fixed list of URLs. create returns a UrlCursorImpl.
 */
interface UrlCursor {
  fun size(): Int

  fun markVisited(httpUrl: s_2)
  fun current(): s_2

  companion object Factory {
    fun create(urls: List<s_2>): UrlCursor {
      return UrlCursorImpl(urls)
    }
  }
}
