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

        /** No gratuity is configured: the transaction goes on unchanged. */
        class NoLimit(override val target: TransactionConfig) : RouteDecision() {
            val transaction: TransactionConfig get() = target
        }

        /** No gratuity entered: transaction is the copy with a zero gratuity, target the original. */
        class Skipped(val transaction: TransactionConfig, override val target: TransactionConfig) : RouteDecision()

        /** The gratuity is within its limits: transaction is the copy with the new amount. */
        class Valid(val transaction: TransactionConfig, override val target: TransactionConfig) : RouteDecision()

        /** The total with gratuity ([amount]) is above the allowed limit. */
        class TooHigh(val amount: Long, override val target: TransactionConfig) : RouteDecision()

        /** The total with gratuity ([amount]) is below the allowed minimum. */
        class TooLow(val amount: Long, override val target: TransactionConfig) : RouteDecision()
    }

    companion object FACTORY {
        /**
         * Builds a new TransactionLimitPolicy on each call and calls GratuityCalculator.create()
         * each time.
         */
        fun create(): RoutingPolicy = TransactionLimitPolicy(GratuityCalculator.FACTORY.create())
    }
}
