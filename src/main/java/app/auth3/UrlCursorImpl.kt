package app.auth3

import app.http.HttpUrl

class UrlCursorImpl(
    private val urls: List<HttpUrl>,
) : UrlCursor {

  /**
   * Only ever increases; current() wraps it with a modulo.
   */
  private var i = 0

  // Moves on to the next URL once the given one matches the current one.
  override fun markVisited(httpUrl: HttpUrl) {
    if (current().protocol == httpUrl.protocol && current().host == httpUrl.host && current()
            .port == httpUrl.port) {
      i++
    }
  }


  override fun size(): Int {
    return urls.size
  }

  /**
   * With 3 URLs and i = 4 this returns urls[1]. An empty list throws ArithmeticException.
   */
  override fun current(): HttpUrl {
    return urls[i % urls.size]
  }
}
