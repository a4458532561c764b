package app.payment

import gratuity.GratuityCalculator

interface RoutingPolicy {
    /**
     * limit may be null, and implementations must still return a decision.
     */
    fun route(config: TransactionConfig, limit: Long?): RouteDecision

    sealed class RouteDecision {
        abstract val target: TransactionConfig

        class RouteImmediate(override val target: TransactionConfig) : RouteDecision()

        class RouteAfterDelay(
            val delayMillis: Long,
            override val target: TransactionConfig,
        ) : RouteDecision()

        class RouteAfterTimeout(
            val delayMillis: Long,
            override val target: TransactionConfig,
        ) : RouteDecision()

        /**
         * For RouteToHost and RouteWithFallback, target resolves to fallback; primary is reachable
         * only through its own property.
         */
        class RouteToHost(
            val primary: TransactionConfig,
            val fallback: TransactionConfig,
        ) : RouteDecision() {
            override val target: TransactionConfig get() = fallback
        }

        class RouteWithFallback(
            val primary: TransactionConfig,
            val fallback: TransactionConfig,
        ) : RouteDecision() {
            override val target: TransactionConfig get() = fallback
        }
    }

    companion object FACTORY {
        /**
         * Builds a new TransactionLimitPolicy on each call and calls GratuityCalculator.create()
         * each time.
         */
        fun create(): RoutingPolicy = TransactionLimitPolicy(GratuityCalculator.create())
    }
}
