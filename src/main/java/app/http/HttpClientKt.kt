/*
 * Holds the lazily created executor that clients use by default, and a helper that configures and
 * builds a client in one block.
 */
package app.http

import java.util.concurrent.ThreadPoolExecutor

val sharedExecutor: Lazy<ThreadPoolExecutor> = lazy(SharedExecutorFactory)

fun buildHttpClient(block: HttpClient.Builder.() -> Unit): HttpClient {
    return HttpClient.createBuilder().apply(block).build()
}
