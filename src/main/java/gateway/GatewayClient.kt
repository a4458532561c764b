package gateway

/**
 * Makes a client from three parts, called as a function.
 */
fun interface GatewayClient<in A, in B, in C, out R> {
    operator fun invoke(a: A, b: B, c: C): R
}
