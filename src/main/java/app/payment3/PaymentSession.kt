/*
 * Declares a payment session that exposes its progress as a `StateFlow` of `State` values, along
 * with a factory that builds the concrete implementation. The states cover having a configuration,
 * loading, waiting for retry, waiting for network, offline and no configuration. Most of them
 * carry the `Account` they apply to. The factory wires the caller's inputs to a default platform,
 * a config file in the storage directory, a fresh response parser and a scheduler named "payment".
 */
package app.payment3

import app.auth3.Account
import app.core.UserAgentInfo
import app.network2.NetworkMonitor
import app.config.ConfigSource
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.StateFlow
import java.io.File
import kotlin.jvm.functions.Function5

internal interface PaymentSession {
    val state: StateFlow<State>

    sealed class State {
        // `toString` prints only the user id, organization name and offline flag, never the
        // configuration contents.
        class HasConfiguration(val user: Account, val config: PaymentConfig, val isOffline: Boolean) : State() {
            override fun toString(): String {
                return "HasConfiguration(user = (${user.userInfo.userId}, ${user.userInfo.merchant.organizationName}), offline = $isOffline)"
            }
        }

        class WaitingForRetry(val user: Account) : State() {
            override fun toString(): String {
                return "WaitingForRetry(user = (${user.userInfo.userId}, ${user.userInfo.merchant.organizationName}))"
            }
        }

        class Loading(val user: Account) : State() {
            override fun toString(): String {
                return "Loading(user = (${user.userInfo.userId}, ${user.userInfo.merchant.organizationName}))"
            }
        }

        // `NoConfiguration` and `Offline` hold no account, so they are singletons.
        object NoConfiguration : State() {
            override fun toString(): String {
                return "NoConfiguration"
            }
        }

        class WaitingForNetwork(val user: Account) : State() {
            override fun toString(): String {
                return "WaitingForNetwork(user = (${user.userInfo.userId}, ${user.userInfo.merchant.organizationName}))"
            }
        }

        object Offline : State() {
            override fun toString(): String {
                return "Offline"
            }
        }
    }

    /**
     * Because it implements `Function5`, the companion can be called directly, as in
     * `PaymentSession(agent, source, dir, monitor, user)`.
     */
    companion object Factory : Function5<UserAgentInfo, ConfigSource, File, NetworkMonitor, StateFlow<Account>, PaymentSession> {
        /**
         * Every session built here runs on its own scheduler, never on a caller-supplied loop.
         */
        override fun invoke(
            userAgentInfo: UserAgentInfo,
            configSource: ConfigSource,
            storageBaseDirectory: File,
            networkMonitor: NetworkMonitor,
            user: StateFlow<Account>
        ): PaymentSession {
            // The configuration is kept in a file named "payment.config" directly under the given
            // storage directory. Each call creates a new parser and a new scheduler.
            return PaymentConfigurationManagerImpl(
                userAgentInfo,
                Platform.DEFAULT,
                File(storageBaseDirectory, "payment.config"),
                networkMonitor,
                user,
                ResponseParser.factory.create(),
                Scheduler.create("payment"),
            )
        }
    }
}
