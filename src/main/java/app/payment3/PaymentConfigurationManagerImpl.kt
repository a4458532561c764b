/*
 * Keeps a payment configuration for the signed-in account and publishes its progress as a state
 * machine driven by account and connection changes. Listener callbacks become Actions, which
 * dispatchAction posts to the scheduler; reduce picks the next State without side effects. mutate
 * reacts to the new state by loading a configuration or scheduling a retry. loadConfig uses a
 * fresh on-disk cache when one matches the account, otherwise it requests the configuration, and
 * ConfigurationCallback turns the reply back into an Action.
 */
package app.payment3

import app.auth3.Account
import app.auth3.UserInfo
import app.core.UserAgentInfo
import app.network2.CommandOptions
import app.network2.NetworkMonitor
import app.network2.NetworkMonitor.ConnectionState
import app.payment.ByteUtils
import app.payment.AmountType
import app.payment3.PaymentSession.State
import app.payment3.PaymentSession.State.*
import app.payment3.PaymentConfigurationManagerImpl.Action.*
import app.platform.Logger2
import app.payment.paymentLog
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Currency
import java.util.concurrent.TimeUnit

internal class PaymentConfigurationManagerImpl(
    private val userAgent: UserAgentInfo,
    private val clock: Platform,
    private val cacheFile: File,
    private val httpClient: NetworkMonitor,
    accountSource: StateFlow<Account?>,
    private val responseParser: ResponseParser,
    private val scheduler: Scheduler = Scheduler.create()
): PaymentSession {

    /**
     * The state starts as Offline, and mutate is handed to the flow as its change hook, so all
     * fetching and retry scheduling happens there rather than in the reducers.
     */
    override val state = MutableStateFlow.create<State>(State.Offline, ::mutate)

    /**
     * A null account becomes UserLogout and any other value becomes UserUpdate; both go through
     * dispatchAction instead of changing state directly.
     */
    private val accountObserver = object : StateListener<Account?> {
        override fun onChanged(value: Account?) {
            if (value == null) dispatchAction(UserLogout)
            else dispatchAction(UserUpdate(value))
        }
    }

    /**
     * UnknownState is ignored, so the current state and its offline flag stay as they are until a
     * definite connected or disconnected report arrives.
     */
    private val clientStateObserver = object : StateListener<ConnectionState> {
        override fun onChanged(value: ConnectionState) {
            when (value) {
                is ConnectionState.DisconnectedState -> dispatchAction(IsOffline)
                is ConnectionState.ConnectedState -> dispatchAction(IsOnline)
                is ConnectionState.UnknownState -> { }
            }
        }
    }

    /**
     * Both listeners use the same scheduler that dispatchAction posts to, so observed changes and
     * reductions are queued on one scheduler.
     */
    init {
        httpClient.state.addListener(clientStateObserver, scheduler)
        accountSource.addListener(accountObserver, scheduler)
    }

    /**
     * Every action is queued on the scheduler, reduced against whatever state is current when it
     * runs, and the old state, new state and action are logged.
     */
    private fun dispatchAction(action: Action) = scheduler.post {
        state.update {
            reduce(it, action).also { newState ->
                Logger2.paymentLog.debug("State: $it -> $newState. Action: $action")
            }
        }
    }

    /**
     * A matching cache entry dispatches ConfigData at once with no request; only a cache miss
     * sends a request, whose callback turns the reply into an action.
     */
    private fun loadConfig(user: Account) {
        val cachedConfig = readCache(user)
        cachedConfig
            ?.also { dispatchAction(ConfigData(user, it)) }
            ?: run {
                val payload = RequestBody.factory.create(userAgent, clock.deviceInfo).asString()

                Logger2.paymentLog.debug("App -> Backend $payload")

                httpClient.connectCardPayment().send(
                    "cardpayment/getconfig",
                    payload,
                    ConfigurationCallback(
                        user,
                        responseParser
                    ) {
                        // Only ConfigData is written to the cache, so a failed request never
                        // overwrites the file; the write is queued before the action is
                        // dispatched.
                        if (it is ConfigData) scheduler.post { writeCache(it.user, it.config) }
                        dispatchAction(it)
                    }
                )
            }
    }

    /** A cached configuration older than a day is fetched again. */
    private fun maxAge() = TimeUnit.DAYS.toMillis(1)

    /**
     * Chooses a reducer by the current state type; the chosen reducer sees only that state and the
     * action.
     */
    fun reduce(state: State, action: Action): State = when (state) {
        is Offline -> reduceOfflineState(state, action)

        is WaitingForNetwork -> reduceRetry(state, action)
        is WaitingForRetry -> reduceLogout(state, action)
        is NoConfiguration -> reduceOffline(state, action)
        is HasConfiguration -> reduceHasConfiguration(state, action)
        is Loading -> reduceLoading(state, action)
    }

    /**
     * Connectivity only flips isOffline, reusing the same instance when the flag already matches.
     * Logout leads to Offline if flagged offline, else NoConfiguration. A user with a different
     * organization name or e-mail leads to WaitingForNetwork when offline, else to Loading, which
     * starts a fetch.
     */
    private fun reduceHasConfiguration(state: HasConfiguration, action: Action): State = when (action) {
        is IsOnline -> state.takeIf { !it.isOffline } ?: State.HasConfiguration(
            state.user,
            state.config,
            false
        )

        is IsOffline -> state.takeIf { it.isOffline }
            ?: State.HasConfiguration(state.user, state.config, true)

        is Retry -> state
        is UserLogout -> if ((state as? HasConfiguration)?.isOffline == true) Offline
        else State.NoConfiguration

        is UserUpdate -> if (differs(state.user, action.user)) {
            // state is already a HasConfiguration here, so this only reads its isOffline flag.
            if ((state as? HasConfiguration)?.isOffline == true) {
                WaitingForNetwork(action.user)
            } else {
                Loading(action.user)
            }
        } else state
        is RequestFailed, is ConfigData -> state
    }

    /**
     * Going offline parks the user in WaitingForNetwork. RequestFailed counts only when it carries
     * the very same Account instance, so a failure for a replaced account leaves Loading
     * unchanged.
     */
    private fun reduceLoading(state: Loading, action: Action): State = when (action) {
        is IsOnline -> state
        is IsOffline -> WaitingForNetwork(state.user)
        is Retry -> state
        is UserLogout -> State.NoConfiguration

        is UserUpdate ->
            if (state.user.userInfo.merchant.organizationName != action.user.userInfo.merchant.organizationName)
                // Only the organization name is compared, so an update that changes only the
                // e-mail keeps the current Loading state.
                Loading(action.user)
            else
                state

        is RequestFailed ->
            if (state.user === action.user) WaitingForRetry(state.user) else state

        is ConfigData -> if (!differs(state.user, action.user)) {
            // Accepted only when both organization name and e-mail match; the state keeps its own
            // Account and starts with isOffline false.
            HasConfiguration(state.user, action.config, false)
        } else state
    }

    /**
     * From NoConfiguration a user goes straight to Loading and going offline leads to Offline;
     * every other action keeps the state.
     */
    private fun reduceOffline(state: NoConfiguration, action: Action): State = when (action) {
        is IsOffline -> Offline
        is UserUpdate -> Loading(action.user)

        is RequestFailed, is ConfigData -> state

        is IsOnline -> state
        is Retry -> state
        is UserLogout -> state
    }

    /**
     * From Offline, IsOnline leads to NoConfiguration and a user waits in WaitingForNetwork; every
     * other action is ignored.
     */
    private fun reduceOfflineState(state: Offline, action: Action): State = when (action) {
        is IsOnline -> NoConfiguration
        is UserUpdate -> WaitingForNetwork(action.user)

        is RequestFailed, is ConfigData, is UserLogout, is IsOffline -> state

        is Retry -> state
    }

    /**
     * From WaitingForNetwork, coming online starts Loading for the waiting user and logout returns
     * to Offline.
     */
    private fun reduceRetry(state: WaitingForNetwork, action: Action): State = when (action) {
        is IsOnline -> Loading(state.user)
        is IsOffline -> state
        is Retry -> state
        is UserLogout -> Offline

        is UserUpdate ->
            if (state.user.userInfo.merchant.organizationName != action.user.userInfo.merchant.organizationName)
                // Only a different organization name replaces the waiting user; an e-mail-only
                // change is ignored.
                WaitingForNetwork(action.user)
            else
                state

        is RequestFailed, is ConfigData -> state
    }

    /**
     * WaitingForRetry is entered after a failed fetch. IsOnline or a matching Retry restarts
     * Loading, going offline waits for the network, and any UserUpdate starts Loading with the new
     * account.
     */
    private fun reduceLogout(state: WaitingForRetry, action: Action): State = when (action) {
        is IsOnline -> Loading(state.user)
        is IsOffline -> WaitingForNetwork(state.user)

        is Retry ->
            if (action.user.userInfo.merchant.organizationName == state.user.userInfo.merchant.organizationName)
                // A Retry scheduled for an earlier account with a different organization name is
                // dropped, leaving the state unchanged.
                Loading(state.user)
            else
                state

        is UserUpdate -> Loading(action.user)
        is UserLogout -> NoConfiguration
        is RequestFailed, is ConfigData -> state
    }

    /**
     * Accounts count as different when the organization name or e-mail differs; no other field is
     * compared.
     */
    private fun differs(user: Account, user1: Account) =
        (user.userInfo.merchant.organizationName != user1.userInfo.merchant.organizationName || user.userInfo.email != user1.userInfo.email)

    /**
     * Any missing file, header mismatch or IOException yields null, and loadConfig then falls back
     * to a network request.
     */
    private fun readCache(user: Account): PaymentConfig? {
        try {
            if (!cacheFile.exists()) return null

            cacheFile.inputStream().use {
                val stream = DataInputStream(it)
                val version = stream.readInt()

                // Header: format version, save time, account holder name, e-mail
                if (version != 2) return null
                // Example: saved at time T and read at T plus 25 hours, the difference exceeds
                // maxAge's 86,400,000 ms and the entry is ignored.
                if (clock.clock.wallClockMillis() - stream.readLong() > maxAge()) return null
                // A null organization name is compared as an empty string, matching how writeCache
                // stores it.
                if (stream.readUTF() != (user.userInfo.merchant.organizationName ?: "")) return null
                if (stream.readUTF() !=  user.userInfo.email) return null

                // Reached only after version, age, name and e-mail all match.
                return PaymentConfig.read(stream)
            }
        } catch (e: IOException) {
            Logger2.paymentLog.error("Error while restoring cache", e)

            return null
        }
    }

    /**
     * Writes the header fields in exactly the order readCache reads them, so a change to one side
     * needs the same change to the other.
     */
    private fun writeCache(user: Account, config: PaymentConfig) {
        try {
            if (!cacheFile.exists()) cacheFile.createNewFile()

            cacheFile.outputStream().use {
                val stream = DataOutputStream(it)

                stream.writeInt(2)
                stream.writeLong(clock.clock.wallClockMillis())
                // A null organization name is stored as an empty string, since writeUTF needs a
                // value.
                stream.writeUTF(user.userInfo.merchant.organizationName ?: "")
                stream.writeUTF(user.userInfo.email)
                config.serialize(stream)
            }
        } catch (e: IOException) {
            // A failed save is only logged.
            Logger2.paymentLog.error("Error while saving cache", e)
        }
    }

    /**
     * Runs after every state change. Entering Loading, or staying in Loading with a different
     * holder name or e-mail, starts a fetch, so repeated Loading for the same user never sends a
     * second request. Only a configuration fetched from the network is written to the cache.
     */
    internal fun mutate(previousState: State, state: State) {
        when (state) {
            is Loading -> (previousState as? Loading)?.also {
                if (it.user.userInfo.merchant.organizationName !=
                    state.user.userInfo.merchant.organizationName
                    || it.user.userInfo.email != state.user.userInfo.email) loadConfig(state.user)
            } ?: loadConfig(state.user)

            is WaitingForRetry -> {
                // A retry is scheduled only when entering WaitingForRetry, not while staying in
                // it. It fires after 10 seconds and carries that state's account, so the reducer
                // can drop it after a user change.
                if (previousState !is WaitingForRetry) scheduler.postDelayed(
                    "PaymentConfigurationManager::Action::Retry", 10, TimeUnit.SECONDS
                ) {
                    dispatchAction(Retry(state.user))
                }
            }

            else ->  { }
        }
    }

    /**
     * Converts a response into an Action for the given account: RequestFailed for a non-success
     * status, a null body, a parsed code other than 200, an IOException or a transport failure,
     * otherwise ConfigData.
     */
    class ConfigurationCallback(
        private val user: Account,
        private val parser: ResponseParser,
        private val callback: (Action) -> Unit
    ): CommandOptions.Callback {
        override fun onResponse(response: CommandOptions.Response) {
            try {
                // The HTTP status is checked first; the code inside the parsed body is checked
                // separately below.
                if (!response.isSuccessful) {
                    Logger2.paymentLog.debug("App <- Backend http code: ${response.code}")
                    callback(RequestFailed(user))

                    return
                }

                val payload = response.body

                Logger2.paymentLog.debug("App <- Backend $payload")

                if (payload == null) {
                    callback(RequestFailed(user))
                    return
                }

                val body = parser.parse(payload)

                if (body.code != 200) {
                    callback(RequestFailed(user))

                    if (body.code in 500..599) response.close()
                } else {
                    // Currency and application infos come from the account; account type
                    // selection, installment and gratuity come from the response body.
                    val config = PaymentConfig(
                        Currency.getInstance(user.userInfo.currency.name),
                        ByteUtils.toApplicationInfos(user.transactionConfig),
                        body.isAccountTypeSelection,
                        parseDetails(body.installment),
                        parseState(body.gratuity, user.userInfo)
                    )

                    callback(ConfigData(user, config))
                }
            } catch (e: IOException) {
                Logger2.paymentLog.error("Response processing failed", e)
                callback(RequestFailed(user))
            }
        }

        override fun onFailure(e: IOException) {
            Logger2.paymentLog.error("Request failed", e)
            callback(RequestFailed(user))
        }

        /**
         * A null gratuity or an unrecognized type yields null; because run is inline, the return
         * null inside it leaves parseState itself.
         */
        private fun parseState(gratuity: ParsedResponse.Gratuity?, user: UserInfo): PaymentConfig.Gratuity? =
            gratuity?.run {
                PaymentConfig.Gratuity(
                    when (type) {
                        "EXTRA_AMOUNT" -> AmountType.Extra
                        "TOTAL_AMOUNT" -> AmountType.Total
                        else -> return null
                    },
                    minPaVersion,
                    try {
                        // A missing or non-numeric gratuityLimit attribute falls back to 25.
                        user.attributes["gratuityLimit"]?.toInt() ?: 25
                    } catch (e: NumberFormatException) {
                        25
                    },
                    currencyExponent != "02"
                )
            }

        /**
         * A null installment yields null; otherwise minAmount is converted with toLong and options
         * are passed through.
         */
        private fun parseDetails(details: ParsedResponse.Installment?) =
            details?.run {
                PaymentConfig.Allocation(minAmount.toLong(), options)
            }
    }

    /**
     * Actions that carry an Account let reducers compare it with the current state's account;
     * their toString output is what the transition log prints.
     */
    sealed class Action {

        object IsOnline: Action() {
            override fun toString() = "IsOnline"
        }

        object IsOffline: Action() {
            override fun toString() = "IsOffline"
        }

        /**
         * Prints only "Retry", without the account it carries.
         */
        class Retry(val user: Account): Action() {
            override fun toString() = "Retry"
        }

        class UserUpdate(val user: Account): Action() {

            override fun toString(): String {
                return "UserUpdate" +
                        "(user = (${user.userInfo.merchant.organizationName}, ${user.userInfo.email}))"
            }
        }

        object UserLogout: Action() {
            override fun toString() = "UserLogout"
        }

        class RequestFailed(val user: Account): Action() {

            override fun toString(): String {
                return "RequestFailed" +
                        "(user = (${user.userInfo.merchant.organizationName}, ${user.userInfo.email}))"
            }
        }

        class ConfigData(val user: Account, val config: PaymentConfig): Action() {

            override fun toString(): String {
                return "ConfigData" +
                        "(user = (${user.userInfo.merchant.organizationName}, ${user.userInfo.email}))"
            }
        }
    }
}
