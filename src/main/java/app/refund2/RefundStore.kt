/*
 * Defines the refund store: a state flow of refund lists, a dispatch entry point for actions, and
 * a generic success/error callback. The factory builds RefundStoreImpl and gives it a function
 * that creates a RefundController for each refund request. Every controller shares the same
 * AuthService, NetworkMonitor and PaymentRequestFactory, and uses the default platform's device
 * info.
 */
package app.refund2

import app.auth.AuthService
import card.reader.PaymentRequestFactory
import app.core.StateHolder
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.platform.Platform
import providers.RefundProvider
import app.state2.StateFlow
import java.util.UUID

interface RefundStore {
    val state: StateFlow<RefundState>

    fun dispatch(action: RefundAction)

    /**
     * One result delivery interface, used for both backend refund outcomes and their error texts.
     */
    interface ResultCallback<TObject, TError> {
        fun onSuccess(value: TObject)

        fun onError(error: TError)
    }

    sealed class RefundState {
        object EmptyState : RefundState() {
            override fun toString(): String {
                return "Empty"
            }
        }

        /**
         * Keeps pending and completed refunds in separate lists. toString prints only the state
         * name, so logs stay short and leave out the list contents.
         */
        class HasRefundsState(val pending: List<Refund>, val completed: List<Refund>) : RefundState() {
            override fun toString(): String {
                return "HasRefunds"
            }
        }
    }

    sealed class RefundAction {
        sealed class RefundIdAction : RefundAction() {
            class RefundIdActionImpl(val id: UUID) : RefundIdAction()
        }

        class ScheduleRefundAction(val request: RefundRequest) : RefundAction() {
            override fun toString(): String {
                // Only the transaction reference id is printed, so the request's other fields stay
                // out of logs.
                return "ScheduleRefund[${request.transactionRef.referenceId}]"
            }
        }
    }

    companion object RefundStoreFactory {
        fun create(
            processor: AuthService,
            client: NetworkMonitor,
            config: UserAgentInfo,
            provider: StateHolder,
            repository: PaymentRequestFactory,
            providerFactory: () -> RefundProvider
        ): RefundStore =
            RefundStoreImpl(
                processor,
                client,
                repository,
                { refund ->
                    RefundController(
                        processor,
                        client,
                        repository,
                        refund,
                        config,
                        Platform.DEFAULT.deviceInfo,
                        provider
                    )
                },
                providerFactory
            )
    }
}
