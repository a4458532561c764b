package app.payment3

import app.auth3.Account
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.platform.ConfigSource
import app.state2.StateFlow
import java.io.File
import kotlin.jvm.functions.Function5

internal interface PaymentSession {
    val state: StateFlow<State>

    /**
     * Only HasConfiguration carries a configuration; NoConfiguration and Offline carry no account,
     * while every other state keeps the account it applies to.
     */
    sealed class State {
        class HasConfiguration(val user: Account, val config: PaymentConfig, val isOffline: Boolean) : State() {
            /**
             * Prints only the account's vatPolicy id and label; the configuration itself is left
             * out of the text.
             */
            override fun toString(): String {
                return "HasConfiguration(user = (${user.vatPolicy.id}, ${user.label}), offline = $isOffline)"
            }
        }

        class WaitingForRetry(val user: Account) : State() {
            override fun toString(): String {
                return "WaitingForRetry(user = (${user.vatPolicy.id}, ${user.label}))"
            }
        }

        class Loading(val user: Account) : State() {
            override fun toString(): String {
                return "Loading(user = (${user.vatPolicy.id}, ${user.label}))"
            }
        }

        object NoConfiguration : State() {
            override fun toString(): String {
                return "NoConfiguration"
            }
        }

        class WaitingForNetwork(val user: Account) : State() {
            override fun toString(): String {
                return "WaitingForNetwork(user = (${user.vatPolicy.id}, ${user.label}))"
            }
        }

        object Offline : State() {
            override fun toString(): String {
                return "Offline"
            }
        }
    }

    companion object Factory : Function5<UserAgentInfo, ConfigSource, File, NetworkMonitor, StateFlow<Account>, PaymentSession> {
        /**
         * Every session built here runs on EventLoop.get(), never on a caller-supplied loop.
         */
        override fun invoke(
            userAgentInfo: UserAgentInfo,
            configSource: ConfigSource,
            storageBaseDirectory: File,
            networkMonitor: NetworkMonitor,
            user: StateFlow<Account>
        ): PaymentSession {
            return PaymentSessionImpl(
                userAgentInfo,
                configSource,
                storageBaseDirectory,
                networkMonitor,
                user,
                EventLoop.get(),
            )
        }
    }
}
