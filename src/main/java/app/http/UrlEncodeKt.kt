/*
 * URL-encodes a string as UTF-8, turning spaces into plus signs.
 */
package app.http

import java.net.URLEncoder
import kotlin.text.Charsets

fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
