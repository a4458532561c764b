package app.exception

import strategy.SimpleSuppressionStrategy
import strategy.SuppressionStrategy
import java.lang.reflect.Method

/**
 * [Throwable] の抑制例外を Java リフレクション API を介して扱います。
 */
open class SuppressedExceptions {

    /**
     * 例外 [exception] を [cause] の抑制例外として追加します。
     * [Throwable.addSuppressed] メソッドが使用できない場合は何もしません。
     *
     * @param cause 例外を追加する対象の例外。
     * @param exception 追加する例外。
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // This does nothing when the lookup found no method; the lookup runs once, on first use of
        // ThrowableReflection.
        ThrowableReflection.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * 新しい戦略を作成します。
     * @return 戦略のインスタンス。
     */
    open fun createStrategy(): SuppressionStrategy = SimpleSuppressionStrategy()

    /**
     * [Throwable.addSuppressed] および [Throwable.getSuppressed] メソッドの取得を表します
     * Java リフレクション API を介して。
     */
    private object ThrowableReflection {

        /**
         * [Throwable.addSuppressed] メソッドに対応する [Method] インスタンス。
         * このメソッドが見つからない場合は null です。
         */
        val addSuppressedMethod: Method? =
            Throwable::class.java.methods
                .firstOrNull {
                    // The name test runs first, so single() is only reached for methods named
                    // addSuppressed, and it throws if such a method does not take exactly one
                    // parameter.
                    it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
                }

        /**
         * [Throwable.getSuppressed] メソッドに対応する [Method] インスタンス。
         * このメソッドが見つからない場合は null です。
         */
        val getSuppressedMethod: Method? =
            Throwable::class.java.methods
                .firstOrNull { it.name == "getSuppressed" }
    }
}
