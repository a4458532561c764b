/*
 * Builds a Request in one call by configuring a fresh builder.
 */
package app.http

fun request(block: Request.Builder.() -> Unit) = Request.Builder().apply(block).build()
