/*
 * Tracks connectivity by folding ConnectivityManager callbacks into one ConnectionState, held in
 * mutableState and exposed read-only as state. Construction seeds the state from the currently
 * active network. start registers a callback for internet-capable networks. On a SecurityException
 * it retries once after 300 ms. Each callback keys a network by its hashCode, classifies its
 * metering from its transports, and selectState reduces all entries to one overall MeteredState.
 * connectApi and connectCardPayment separately resolve an endpoint from provider and pass it, with
 * headers and the flow type, to client.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.network2.NetworkMonitor.ConnectionState
import app.network2.NetworkMonitor.ConnectionState.ConnectedState
import app.network2.NetworkMonitor.ConnectionState.DisconnectedState
import app.network2.NetworkMonitor.ConnectionState.UnknownState
import app.network2.NetworkMonitor.MeteredState
import app.network2.NetworkMonitor.MeteredState.Unknown
import app.platform.ApiLevel
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import gateway.GatewayClient
import java.util.concurrent.TimeUnit

/**
 * [ConnectivityManager] を使用してアプリケーションの現在のネットワーク ステータスを監視します。
 * システムのコールバックは [start] を呼び出すまで登録されません。
 *
 * @param connectivityManager システムの接続 API マネージャー。
 */
internal class AndroidNetworkMonitor(
    private val scheduler: Scheduler,
    private val connectivityManager: ConnectivityManager,
    private val deviceInfo: DeviceInfo,
    private val client: GatewayClient<in UrlResolver, in List<Pair<String, String>>, in FlowType, out CommandOptions>,
    val provider: UrlProvider,
    private val mutableState: MutableStateFlow<ConnectionState> = MutableStateFlow.create(ConnectionState.UnknownState)
) : NetworkMonitor {

    /**
     * システムがネットワークを変更したときに呼び出されるコールバック ハンドラーを表します
     * デバイスの状態。
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        /**
         * ネットワークが使用可能になったときに呼び出されます。
         * @param network ネットワーク。
         */
        override fun onAvailable(network: Network) {
            // The new entry is classified from the network's current capabilities, looked up
            // through resolveState, so a failed lookup still adds the network as Unknown.
            mutableState.update { previousState ->
                val newEntry =
                    NetworkEntry(network.hashCode(), resolveState(connectivityManager, network))

                // A previous UnknownState or DisconnectedState is not merged; the set restarts
                // with only this network.
                val newNetworks = if (previousState is ConnectedState) {
                    previousState.networks + newEntry
                } else {
                    setOf(newEntry)
                }

                // Example: the state is Connected with one Limited cellular entry and Wi-Fi
                // becomes available; the set then has two entries and selectState yields
                // Unlimited.
                ConnectedState(selectState(newNetworks), newNetworks)
            }
        }

        /**
         * ネットワークの容量が変化するたびに呼び出されます。
         * @param network ネットワーク。
         * @param capabilities ネットワークの新しい機能。
         */
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            // Updates happen only while Connected and when the set already contains newEntry under
            // NetworkEntry's equality; in every other case the previous state is returned
            // unchanged.
            mutableState.update { previousState ->
                val newEntry = NetworkEntry(network.hashCode(), classifyCapabilities(capabilities))

                if (previousState is ConnectedState && newEntry in previousState.networks) {
                    // Drops any entry with the same id before adding the reclassified one, so the
                    // set keeps a single entry per id.
                    val newNetworks =
                        previousState.networks.filter { it.id != newEntry.id }.toSet() + newEntry
                    val newMeteringState = selectState(newNetworks)

                    // The previous instance is kept when neither overall metering, network count
                    // nor this entry's metering changed.
                    if (previousState.metering != newMeteringState || newNetworks.size != previousState.networks.size ||
                        previousState.networks.any { it.id == newEntry.id && it.metering != newEntry.metering }
                    ) {
                        ConnectedState(newMeteringState, newNetworks)
                    } else {
                        previousState
                    }
                } else {
                    previousState
                }
            }
        }

        /**
         * ネットワークから切断するたびに呼び出されます。
         * @param network ネットワーク。
         */
        override fun onLost(network: Network) {
            mutableState.update { previousState ->
                if (previousState is ConnectedState) {
                    val networkEntry = NetworkEntry(network.hashCode(), Unknown)
                    val newNetworks = previousState.networks - networkEntry

                    // 残りのネットワークがなければ切断状態になります。
                    if (newNetworks.isEmpty()) {
                        // Losing the last tracked network yields DisconnectedState.
                        DisconnectedState
                    } else if (newNetworks.size != previousState.networks.size) {
                        // A new state is built only when the removal actually shrank the set;
                        // otherwise the previous instance is kept.
                        ConnectedState(selectState(newNetworks), newNetworks)
                    } else {
                        previousState
                    }
                } else {
                    // Losing a network while Unknown or Disconnected always yields
                    // DisconnectedState.
                    DisconnectedState
                }
            }
        }

        /**
         * 利用可能なネットワークが見つからなかった場合に呼び出されます。
         */
        override fun onUnavailable() {
            // Replaces any prior state, including a Connected one with tracked networks.
            mutableState.update { DisconnectedState }
        }
    }

    /**
     * Guards against a second registration; it is set only after registration and the state
     * refresh both succeed.
     */
    private var registered = false

    override val state: StateFlow<ConnectionState> = mutableState

    /**
     * If there is no connected active network, the state stays UnknownState until a callback
     * fires.
     */
    init {
        // システムの現在の状態を取得する
        updateInitialState(connectivityManager)
    }

    private fun updateInitialState(connectivityManager: ConnectivityManager) {
        // From Marshmallow on, a null activeNetwork leaves the state untouched.
        if (deviceInfo.isAtLeast(ApiLevel.Marshmallow)) {
            connectivityManager.activeNetwork?.let { activeNetwork ->
                val newMeteringState = resolveState(connectivityManager, activeNetwork)
                // The seeded state has an empty network set, so onCapabilitiesChanged ignores
                // networks until onAvailable adds them.
                mutableState.update { ConnectedState(newMeteringState) }
            }
        } else {
            // Older devices use NetworkInfo, and the metered flag maps only to Limited or
            // Unlimited, never Unknown.
            val activeNetwork = connectivityManager.activeNetworkInfo

            if (activeNetwork != null && activeNetwork.isConnected) {
                val newMeteringState =
                    if (connectivityManager.isActiveNetworkMetered) MeteredState.Limited else MeteredState.Unlimited

                mutableState.update { ConnectedState(newMeteringState) }
            }
        }
    }

    private fun resolveState(
        connectivityManager: ConnectivityManager,
        network: Network
    ): MeteredState {
        // Both an exception from getNetworkCapabilities and null capabilities resolve to Unknown
        // instead of failing the callback.
        return kotlin.runCatching {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

            if (networkCapabilities != null) {
                classifyCapabilities(networkCapabilities)
            } else {
                Unknown
            }
        }.getOrElse { Unknown }
    }

    /**
     * コールバックをシステムに登録し、ネットワークの状態の変化を記録します。
     * @param connectivityManager システムの接続 API マネージャー。
     * @param isRetry 再試行による呼び出しかどうか。 true の場合、[SecurityException] はそのまま投げられます。
     */
    private fun registerCallback(
        connectivityManager: ConnectivityManager,
        isRetry: Boolean = false
    ) {
        if (registered) {
            return
        }

        // ネットワーク システム機能の変化をリッスンします。
        try {
            // Only networks with the internet capability trigger the callback.
            val metrics = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager.registerNetworkCallback(metrics, networkCallback)
            // Re-reads the active network after registering, which replaces the state with a
            // ConnectedState that has an empty entry set when a connected network exists.
            updateInitialState(connectivityManager)
            registered = true
        } catch (e: SecurityException) {
            // When the retry also fails, the exception propagates into the task run by the
            // scheduler.
            if (isRetry) throw e

            // 権限エラーの場合は 300 ミリ秒後に一度だけ登録を再試行します。
            scheduler.postDelayed("NETWORK_A11", 300, TimeUnit.MILLISECONDS) {
                // Passes isRetry as true, so there is at most one delayed retry per failed start.
                registerCallback(connectivityManager, true)
            }
        }
    }

    /**
     * ネットワークの情報を使用してネットワークの種類を分類します。
     *
     * @param capabilities ネットワークの機能。
     * @return ネットワークの種類。
     */
    private fun classifyCapabilities(capabilities: NetworkCapabilities): MeteredState {
        // Wi-Fi, Wi-Fi Aware and Ethernet are checked first, so a network that also has a cellular
        // transport counts as Unlimited.
        return if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI_AWARE
            ) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            MeteredState.Unlimited
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_BLUETOOTH
            )
        ) {
            MeteredState.Limited
        } else {
            // Any other transport, such as VPN alone, is Unknown.
            Unknown
        }
    }

    /**
     * ネットワーク エントリから全体の従量制状態を選択します。
     * @param networks すべてのネットワーク エントリ。
     * @return システムで使用されるネットワーク接続状態の種類。
     */
    private fun selectState(networks: Set<NetworkEntry>): MeteredState {
        // 無料のネットワークが一つでもあれば [MeteredState.Unlimited]、
        // なければ [MeteredState.Limited]、どちらもなければ [Unknown] になります。
        return networks.asSequence()
            .fold(Unknown) { meteringState, currentState ->
                if (currentState.metering == MeteredState.Unlimited || meteringState == Unknown) {
                    // Trace for [Unknown, Limited]: the first step keeps Unknown; the second takes
                    // Limited because the accumulator is still Unknown. For [Limited, Unknown],
                    // the result stays Limited. An empty set gives Unknown.
                    currentState.metering
                } else {
                    meteringState
                }
            }
    }

    override fun connectApi(flowType: FlowType): CommandOptions {
        val thisCommand = CommandTypes.Api
        val thisEndpoint = provider.get(thisCommand)
        // The API command sends no extra headers.
        val thisHeaders = listOf<Pair<String, String>>()
        return client(thisEndpoint, thisHeaders, flowType)
    }

    override fun connectCardPayment(flowType: FlowType): CommandOptions {
        val thisCommand = CommandTypes.CardPayment
        val thisEndpoint = provider.get(thisCommand)
        // Unlike connectApi, the headers come from CardPaymentParams.create.
        val thisHeaders = CardPaymentParams.create()
        return client(thisEndpoint, thisHeaders, flowType)
    }

    override fun start() {
        // Calling start again does nothing once registered. It can return before registration when
        // a retry is pending.
        registerCallback(connectivityManager)
    }
}
