package app.network2

import android.content.Context
import android.net.ConnectivityManager
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import app.state2.StateFlow
import gateway.GatewayClient

/**
 * アプリケーションの現在のネットワーク ステータスを監視します。
 * 従量制接続かどうかを判断し、データ転送の制限に役立てます。
 * デフォルトでは、このモニターは無効になっており、明示的に開始する必要があります。
 */
interface NetworkMonitor {
    /**
     * API 用のコマンド オプションを作成します。
     * @param flowType フローの種類。
     * @return コマンド オプション。
     */
    fun connectApi(flowType: FlowType = FlowType.Payment): CommandOptions

    /**
     * カード決済用のコマンド オプションを作成します。
     * @param flowType フローの種類。
     * @return コマンド オプション。
     */
    fun connectCardPayment(flowType: FlowType = FlowType.Payment): CommandOptions

    /**
     * 現在のネットワークの状態。
     */
    val state: StateFlow<ConnectionState>

    /**
     * ネットワーク システムのイベントの受信を開始します。
     * 開始後は、オペレーティング システムがネットワークの状態を変更するたびに
     * [state] が更新されます。
     */
    fun start()

    /**
     * [NetworkMonitor] インスタンスを作成するためのコンパニオン オブジェクト。
     */
    companion object {
        /**
         * 新しい [NetworkMonitor] インスタンスを作成します。
         * @param context コンテキスト。
         * @param scheduler スケジューラ。
         * @param client通信クライアント。
         * @param provider テキスト プロバイダ。
         * @param deviceInfo デバイス情報。
         */
        fun create(
            context: Context,
            scheduler: Scheduler,
            client: GatewayClient<in UrlResolver, in List<Pair<String, String>>, in FlowType, out CommandOptions>,
            provider: UrlProvider,
            deviceInfo: DeviceInfo
        ): NetworkMonitor {
            // The cast throws if the system returns no connectivity service or one of another
            // type.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // The returned monitor registers no system callback until start() is called. Until
            // then, its state holds only what the constructor read from the active network, or
            // Unknown.
            return AndroidNetworkMonitor(scheduler, connectivityManager, deviceInfo, client, provider)
        }
    }

    /**
     * 利用可能なネットワークの状態を表します。
     */
    sealed class ConnectionState {

        /**
         * ネットワークの状態がまだ分からないことを示します (最初の状態)。
         */
        object UnknownState : ConnectionState() {
            /**
             * このオブジェクトの文字列表現を返します。
             * @return オブジェクトの文字列表現。
             */
            override fun toString(): String = "Unknown"
        }

        /**
         * アプリケーションがネットワークに接続されていないことを示します。
         */
        object DisconnectedState : ConnectionState() {
            /**
             * このオブジェクトの文字列表現を返します。
             * @return オブジェクトの文字列表現。
             */
            override fun toString(): String = "Disconnected"
        }

        /**
         * ネットワーク接続が現在アクティブであることを示します。
         * @param metering 従量制の種類 (データ制限の有無を表す)
         * @param networks 現在アクティブなネットワーク エントリ。
         */
        class ConnectedState(val metering: MeteredState, val networks: Set<NetworkEntry>) :
            ConnectionState() {

            /**
             * 従量制の種類のみで接続状態を初期化します。 ネットワーク エントリは空になります。
             * @param metering 従量制の種類。
             */
            constructor(metering: MeteredState) : this(metering, setOf())

            /**
             * このオブジェクトの文字列表現を返します。
             * @return オブジェクトの文字列表現。
             */
            override fun toString(): String = "Connected($metering, $networks)"
        }
    }

    /**
     * ネットワークの料金状態を表します。
     */
    enum class MeteredState {
        /**
         * ネットワークに料金がかかるかどうかを判断できないケースを表します。
         */
        Unknown,

        /**
         * このインジケーターは、ネットワークが従量制 (データ制限あり) の場合に使用されます。
         */
        Limited,

        /**
         * このインジケーターはネットワークが無料の場合に使用されます。
         */
        Unlimited,
    }

}
