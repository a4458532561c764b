package app.payments

import app.analytics.Analytics
import card.reader.PaymentRequestFactory

/**
 * What the card readers screens reach without a reference of their own: the web pages they link to
 * (buy a reader, support), the SDK's analytics, and the dispatcher that hands their actions and
 * events to whoever listens. The running SDK sets it with [init].
 */
class PaymentsHub(val component: Component) {

    class Component(
        val urls: Links,
        val actions: Actions,
        val analytics: Analytics,
    )

    /** A page's address: [baseUrl] followed by the path that the string resource holds (in the category's locale). */
    class Links(private val baseUrl: String, private val texts: PaymentRequestFactory) {
        fun getUrl(category: PaymentRequestFactory.ResourceCategory, res: Int): String =
            baseUrl.trimEnd('/') + "/" + texts.getString(category, res).trimStart('/')
    }

    /** Hands each dispatched action to every listener, in the order they were added. */
    class Actions {
        private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Any) -> Unit>()

        fun addListener(listener: (Any) -> Unit) {
            listeners.add(listener)
        }

        fun removeListener(listener: (Any) -> Unit) {
            listeners.remove(listener)
        }

        fun dispatch(action: Any) {
            listeners.forEach { it(action) }
        }
    }

    companion object {
        @Volatile
        private var current: PaymentsHub? = null

        val instance: PaymentsHub
            get() = current ?: throw NotInitializedException()

        fun init(hub: PaymentsHub) {
            current = hub
        }
    }
}
