package app.auth3

import app.http.s_2

class UrlCursorImpl(
    private val urls: List<s_2>,
) : UrlCursor {

  /**
   * Only ever increases; current() wraps it with a modulo.
   */
  private var i = 0

  // Moves on to the next URL once the given one matches the current one.
  override fun markVisited(httpUrl: s_2) {
    if (current().j() == httpUrl.j() && current().c() == httpUrl.c() && current()
            .f() == httpUrl.f()) {
      i++
    }
  }


  override fun size(): Int {
    return urls.size
  }

  /**
   * With 3 URLs and i = 4 this returns urls[1]. An empty list throws ArithmeticException.
   */
  override fun current(): s_2 {
    return urls[i % urls.size]
  }
}
