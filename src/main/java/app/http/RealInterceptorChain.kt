/*
 * Each proceed call creates a chain at the next index and hands it to the interceptor at the
 * current index.
 */
package app.http

internal class RealInterceptorChain(
    private val interceptors: List<PartSource>,
    private val index: Int = 0,
    private val request: Request) : PartSource.Supplier {

    override fun get(): Request {
        return request
    }

    fun proceed(request: Request) =
        RealInterceptorChain(interceptors, index + 1, request)
            .let { interceptors[index].read(it) }
}
