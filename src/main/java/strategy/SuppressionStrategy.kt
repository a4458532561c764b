package strategy

/**
 * How suppressed exceptions are handled; made by [app.exception.SuppressedExceptions.createStrategy].
 */
interface SuppressionStrategy

/**
 * The plain strategy that [app.exception.SuppressedExceptions] hands out.
 */
class SimpleSuppressionStrategy : SuppressionStrategy
