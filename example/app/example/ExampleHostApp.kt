package app.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import app.model.createSession
import payment.tracking.createRefundRequest
import payment.tracking.createTracker
import payment.tracking.createRequest
import standin.reader.advertise
import standin.reader.pairedSppDevice
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The example host app, the host's part only, run under Robolectric by the README's start
 * command: `./start JOB [key=value ...]`. It opens its own screen, starts the SDK screen or
 * plugin call for JOB with the input given, prints what the screen shows and writes a PNG of it
 * to example-output/JOB.png. A job whose SDK classes are not in the build yet is reported as such.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHostApp {
    private val job = System.getProperty("example.job", "host")
    private val input = System.getProperty("example.input", "").split(' ').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val host = controller.get()
        show(host, "host")
        when (job) {
            "host" -> sdkSetUp(controller)
            "identity" -> identity(host)
            "worldline" -> runWorldline(host)
            "nepting" -> runNepting(host)
            "signin" -> signIn(host)
            "analytics" -> runAnalytics(host)
            "reader" -> readerLink()
            "reader-v1" -> readerV1Machine(host)
            "reader-ble" -> readerBleLink(host)
            "sync" -> runSync(host)
            "J12" -> cardRefund(host)
            "J13", "J14", "J15" -> qrJob(host, job, input)
            "signature" -> signature(host)
            "readers" -> cardReaders(host)
            "store" -> readerStore(host)
            "requirements" -> requirementsCheck(host)
            "payment" -> cardPayment(host)
            "update" -> readerUpdate(host)
            else -> println("Job $job ($input): its SDK classes are not in the build yet (README, 'What stays out').")
        }
    }

    /**
     * The SDK set up as a host app does: PaymentsSdk.initialize, then SdkLifecycle on the host's
     * lifecycle starts it with the host and stops it a minute after the host stops.
     */
    private fun sdkSetUp(controller: org.robolectric.android.controller.ActivityController<HostActivity>) {
        val host = controller.get()
        val running = { shadowOf(host.application).registeredReceivers.any { it.intentFilter.hasAction(android.location.LocationManager.MODE_CHANGED_ACTION) } }
        try { app.payments.PaymentsSdk.start() } catch (e: app.payments.NotInitializedException) { println("before initialize: ${e.message}") }
        initializeSdk(host, input["clientId"] ?: "example-host")
        val registry = di.core.Component.INSTANCE
        println("initialized: refund store ${app.payments.PaymentsSdk.paymentState.javaClass.simpleName}, readers ${app.payments.PaymentsSdk.config.javaClass.simpleName}, " +
            "sign-in ${registry.resolve(di.core.KeyTag(authentication.Authenticator::class.java), null).javaClass.simpleName}, QR-code " +
            listOf("PayPal", "Venmo").map { registry.resolve(di.core.KeyTag(app.connection.TransactionManagerInternal::class.java, it), null).javaClass.simpleName })
        host.lifecycle.addObserver(com.zalsavel.payments.android.ui.SdkLifecycle())
        ShadowLooper.idleMainLooper()
        println("host started -> SDK running: ${running()}")
        controller.pause().stop()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); println("host stopped 30 s ago -> SDK running: ${running()}")
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); println("host stopped 1 min ago -> SDK running: ${running()}")
    }

    /**
     * The identity library refreshes an expired token through AppAuth against the
     * identity server stand-in and registers the device's signing key there; the merchant reader
     * module's objects are built by its factories. Input: mfa=off leaves the registration flag off.
     */
    private fun identity(host: Activity) {
        standin.keystore.AndroidKeyStoreStandIn.install()
        val server = standin.identity.IdentityServerStandIn().start()
        val remoteConfiguration = object : analytics.RemoteConfiguration {
            override fun boolForIdentifier(identifier: String) =
                input["mfa"] != "off" && identifier == "mfa_device_registration"
            override fun remoteFeatureConfigurationForIdentifier(identifier: String): String? = null
        }
        val identity = com.fenvevo.identity.di.IdentityComponent(
            host.applicationContext, standin.tls.LoopbackTls.okHttpClient(),
            com.fenvevo.base.common.environment.EnvironmentHandler(server.url),
            com.fenvevo.merchant.reader.tracking.stub.PythiaMonitoringLoggerStub(),
            com.fenvevo.merchant.reader.tracking.stub.CrashTrackerStub(), remoteConfiguration,
            { println("   session ended: invalid token") }, com.fenvevo.base.CoroutinesDispatcherProvider(),
        )
        val loggedIn = server.loggedInAuthState()
        identity.authRepository().persistAuthState(loggedIn)
        println("== identity: logged in at ${server.url}, access token ${loggedIn.accessToken} (expired)")
        var outcome: String? = null
        identity.tokenProvider().getToken(object : com.fenvevo.identity.token.TokenProvider.TokenCallback {
            override fun onSuccess(accessToken: String?) { outcome = "refreshed access token $accessToken" }
            override fun onError(e: com.fenvevo.identity.auth.data.network.model.TokenError?) { outcome = "refresh failed: ${e?.message}" }
        })
        val prefs = com.fenvevo.identity.auth.data.storage.IdentityPrefManager(host.applicationContext)
        val deadline = System.currentTimeMillis() + 20_000
        while ((outcome == null || (input["mfa"] != "off" && prefs.getKeyId() == null)) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        println("   $outcome")
        server.registeredKeys.forEach { (authorization, body) ->
            println("   signing key registered with token $authorization: ${body.getJSONObject("spec")}")
        }
        println("   stored signing key id: ${prefs.getKeyId()}")
        server.close()

        val reader = com.fenvevo.merchant.reader.ReaderModuleCoreState.init(host, "https://localhost/", false)
        listOf(
            com.fenvevo.merchant.reader.cardreader.ReaderCoreManager::class.java,
            com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcHttpClient::class.java,
            com.fenvevo.merchant.reader.identitylib.models.IdentityModel::class.java,
            com.fenvevo.merchant.reader.autoreceipt.AutoReceiptFeatureFlag::class.java,
            com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler::class.java,
            com.fenvevo.merchant.reader.TipOnCardReaderHelper::class.java,
        ).forEach { println("   reader module built ${reader.get(it).javaClass.simpleName}") }
    }

    /** The host attaches the worldline_method plugin, connects the stand-in terminal, pays twice, stops. */
    private fun runWorldline(host: Activity) {
        val engine = standins.flutter.FlutterEngineStandIn(host)
        val plugin = app.worldline.WorldlinePlugin()
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        println("worldline connect -> " + engine.invoke("worldline_method", "connect").value)
        engine.listen("worldline_event")
        val terminal = standins.worldline.WorldlineTerminalStandIn(9000).connect()
        val ticketId = input["ticketId"] ?: "T-1"
        for (amount in listOf(input["amount"]?.toDouble() ?: 12.5, 5000.0)) { // the stand-in declines above 1000.00
            val args = hashMapOf("amount" to amount, "ticketId" to ticketId)
            println("worldline sendPayment $args -> " + engine.invoke("worldline_method", "sendPayment", args).await().value)
        }
        engine.invoke("worldline_method", "stopService")
        terminal.close()
        println("worldline stopService: terminal ${terminal.sales.size} sale(s): ${terminal.sales}")
    }

    /** Attach nepting_payment, log in to the stand-in NEP terminal, pay through the UI request exchange, abort one, terminal information, log off. */
    private fun runNepting(host: Activity) {
        val terminal = standins.nep.NepTerminalStandIn().start()
        val engine = standins.flutter.FlutterEngineStandIn(host)
        val plugin = app.bridge.PaymentPlugin()
        engine.attach(plugin)
        engine.attachActivity(plugin, Robolectric.buildActivity(FlutterActivity::class.java).setup().get())
        var answer: String? = input["answer"] ?: "OUI"
        var asked = 0
        engine.onDartCall = { _, call ->
            if (call.method == "UIRequest") {
                asked++
                println("nepting UIRequest <- ${call.arguments}")
                answer?.let { engine.invoke("nepting_payment", "postUIRequestResult", hashMapOf("result" to it)) }
            }
        }
        fun call(method: String, args: Any? = null) = engine.invoke("nepting_payment", method, args)
        val login = hashMapOf("neptingUrl" to "https://nepting.invalid/ws", "merchantId" to (input["merchantId"] ?: "M-42"),
            "ipAddress" to terminal.address, "terminalType" to 1, "alphaCode" to "EUR", "fraction" to 2, "numericalCode" to 978)
        println("nepting login -> " + call("login", login).await().value)
        println("nepting getVersion -> " + call("getVersion").value)
        plugin.onDetachedFromActivityForConfigChanges() // the host activity is recreated (rotation)
        plugin.onReattachedToActivityForConfigChanges { Robolectric.buildActivity(FlutterActivity::class.java).setup().get() }
        val payment = { amount: Int -> hashMapOf("type" to "DEBIT", "amount" to amount, "forceCall" to false,
            "merchantTransactionId" to "T-$amount", "cashierId" to "C-1") }
        println("nepting startTransaction -> " + call("startTransaction", payment(input["amount"]?.toInt() ?: 1250)).await().value)
        answer = null // the next one is aborted while the terminal's question waits
        val aborted = call("startTransaction", payment(990))
        waitFor { asked == 2 }
        call("abort")
        waitFor { terminal.received.dropWhile { it != "PosRequest/Abort" }.contains("PosStatus/Transaction") }
        call("postUIRequestResult", hashMapOf("result" to "OUI")) // releases the question; the transaction is already aborted
        println("nepting abort -> " + aborted.await().value)
        println("nepting terminalInformation -> " + call("terminalInformation").await().value)
        println("nepting fetchOfflineTransactionList -> " + call("fetchOfflineTransactionList").await().value)
        call("logoff")
        waitFor { "PosRequest/Logoff" in terminal.received }
        println("nepting logoff: terminal received ${terminal.received}")
        terminal.close()
    }

    /**
     * Sign-in: logs in through the web login page (the sign-in stand-in on this machine) and
     * its callback, then shows the user, refreshes the token and logs out.
     * Input: user=EMAIL (the user the login page signs in), clientId=ID.
     */
    private fun signIn(host: AppCompatActivity) {
        val server = standin.signin.SignInServer().start()
        input["user"]?.let { email -> server.signedInUser = server.users.first { it.email == email } }
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, server.url)
        val auth = authService(host, "example-host", input["clientId"] ?: "example-client")
        auth.addEventListener { println("   login state: $it") }
        var login: Any? = null
        auth.loginAsync(app.auth.LoginSpec.builder().activity(host).requestCode(1).permissions("payments").build()) { login = it }
        // The SDK opens its OAuth activity, which opens the login page in the browser
        val oauth = Robolectric.buildActivity(com.zalsavel.android.auth.OAuthActivity::class.java,
            shadowOf(host).nextStartedActivity).setup()
        val page = shadowOf(oauth.get()).nextStartedActivity.data!!
        println("   login page: $page")
        // The browser: the login page signs the user in and sends it to the redirect URL, which
        // the host routes to the OAuth activity
        val connection = java.net.URL(page.toString()).openConnection() as java.net.HttpURLConnection
        connection.instanceFollowRedirects = false
        val callback = android.net.Uri.parse(connection.getHeaderField("Location"))
        println("   callback: ${callback.scheme}://${callback.host}${callback.path}?code=…")
        oauth.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, callback))
        waitFor { login != null }
        println("   login: ${if (login is com.zalsavel.android.core.data.result.Success<*>) "succeeded" else "failed: $login"}")
        val user = (auth.getCurrentUser() as? com.zalsavel.android.core.data.result.Success)?.value?.userInfo
        println("   logged in: ${auth.isLoggedIn()}, user: ${user?.firstName} ${user?.lastName} <${user?.email}> (${user?.userId})")
        val before = auth.getToken(refresh = false)
        var refreshed: String? = null
        auth.getTokenAsync(arrayOf("payments"), true) { refreshed = it ?: "failed" }
        waitFor { refreshed != null }
        println("   token refresh: ${if (refreshed != before && refreshed != "failed") "new access token" else "failed"}")
        println("   API service: ${(auth.getService("API") as? com.zalsavel.android.core.data.result.Success)?.value?.current()}")
        host.title = "Signed in as ${user?.firstName}"
        show(host, "signin")
        var logout: Any? = null
        auth.logoutAsync { logout = it }
        waitFor { logout != null }
        waitFor { !auth.isLoggedIn() }
        println("   logged out: ${!auth.isLoggedIn()}")
        ShadowLooper.idleMainLooper()
        server.shutdown()
    }

    /**
     * Events queued by the SDK's Analytics, as initialize builds it, and uploaded to the
     * analytics endpoint stand-in. Input: events=N (default 3), interval=0 uploads each event at once.
     */
    private fun runAnalytics(host: Activity) {
        val endpoint = standin.analytics.AnalyticsServer()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".TRACKING", endpoint.baseUrl)
        val authService = authService(host, "payments-sdk")
        // The SDK reads the host's versionName into its user agent; the Robolectric host has none.
        shadowOf(host.packageManager).getInternalMutablePackageInfo(host.packageName).versionName = "1.0"
        val userAgentInfo = app.core.UserAgentInfoFactory.create(app.core.UserAgentInfo.Companion.INSTANCE, host, authService.getClientInfo().uniqueDeviceId)
        val environment = app.state.ConfigFactory.environment(authService)
        val analytics = app.analytics.Analytics.Builder(host)
            .add(app.analytics.AnalyticsBackend.create(environment, userAgentInfo))
            .add(app.analytics.AnalyticsSink.create(environment, userAgentInfo))
            .setInterval(input["interval"]?.toLong() ?: 1L, TimeUnit.HOURS).build()
        repeat(input["events"]?.toInt() ?: 3) {
            analytics.track(app.analytics.AnalyticsEvent("Payments", "Card", "Card", "ViewedPresentCard", org.json.JSONObject().put("amount", 100 * (it + 1))))
        }
        analytics.send(app.analytics.TimedEvent(app.analytics.TimedOperation.CardPayment("V2"), 1_000L, 4_200L, app.analytics.EventResult.Success))
        println("analytics: queued, endpoint has ${endpoint.received.size} event(s)")
        val started = shadowOf(host.application).nextStartedService   // build() started AnalyticsService
        val service = Robolectric.buildService(com.zalsavel.payments.android.analytics.AnalyticsService::class.java, started).create().startCommand(0, 1)
        while (!shadowOf(service.get()).isStoppedBySelf) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        endpoint.received.forEach { println("analytics endpoint <- ${it.kind}: ${it.event}") }
        val jobs = (host.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler).allPendingJobs
        println("analytics upload job: ${jobs.map { "${it.service.className} every ${it.intervalMillis} ms" }}")
        endpoint.close()
    }

    /**
     * Reader link: the Touch V1 terminal's built-in link, or with link=v1 the V1 link over
     * Bluetooth SPP, connects to the stand-in reader, sends it one command frame, waits for its
     * reply (or times out) and disconnects. Input: link=touch|v1, command=N (default 258, status),
     * silent=1 makes the reader not answer.
     */
    private fun readerLink() {
        val command = input["command"]?.toInt() ?: 258
        val reader = standin.reader.StandInReader(silent = if (input["silent"] == "1") setOf(command) else emptySet())
        val states = LinkedBlockingQueue<Any>()
        val frame = emv.FrameBuilder(1, command).build()
        val connect: () -> Unit; val request: () -> Unit; val disconnect: () -> Unit
        if (input["link"] == "v1") {
            val link = app.statemachine.ReaderV1Transport("V1", app.scheduler.Scheduler.create("v1-link"))
            link.state.addListener(app.state2.StateListener { states.add(it) }, app.scheduler.Scheduler.create("host"))
            connect = { link.send(app.statemachine.ReaderTransport.Command.Connect("00:11:22:33:44:55", reader.sppDevice("Datecs V1"))) }
            request = { link.send(app.statemachine.ReaderTransport.Command.Request(frame, true)) }
            disconnect = { link.send(app.statemachine.ReaderTransport.Command.Disconnect) }
        } else {
            val link = app.transaction.TouchV1Transport(app.scheduler.Scheduler.create("touch-link"), reader.backend())
            link.state.addListener(app.state2.StateListener { states.add(it) }, app.scheduler.Scheduler.create("host"))
            connect = { link.send(app.transaction.DeviceLink.Action.Connect) }
            request = { link.send(app.transaction.DeviceLink.Action.Send(frame, true)) }
            disconnect = { link.send(app.transaction.DeviceLink.Action.Disconnect) }
        }
        fun until(vararg names: String) { do { val s = states.poll(10, TimeUnit.SECONDS)!!; println("   link state: $s" + when (s) {
            is app.transaction.DeviceLink.State.Received -> " <- reply to ${s.message.code}, status ${s.message.totalLength}"
            is app.statemachine.ReaderTransport.State.Listening -> " <- reply to ${s.received.code}, status ${s.received.totalLength}"
            else -> "" }) } while (s.toString() !in names) }
        connect(); until("Ready")
        request(); println("reader <- command $command")
        if (input["silent"] == "1") { until("Sent", "Requesting"); org.robolectric.shadows.ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS) }
        until("Ready")
        disconnect(); until("Disconnected")
        println("reader received commands ${reader.received}")
        reader.close()
    }

    /**
     * V1 reader machine: the machine the SDK builds for a saved V1 reader
     * (app.readermodel.createReaderStateMachine: ActionProcessor over ReaderV1Link/ReaderV1Transport)
     * against the stand-in reader: connect, reader information, the configuration the SDK's session
     * manager fetches from the payment backend stand-in (datecs/config) and runs on the reader, the update check, a
     * transaction with its amount, the card read, the authorisation that the payment session's
     * registries (ProtocolReaderRegistry, TransactionReaderRegistry) take to the backend stand-in
     * (datecs/chip), online PIN, approved or declined, disconnect. The host hands the machine the rest
     * of what the payment session would (as ActionProcessorTest does).
     * Each state is printed as it changes. Input: outcome=declined, amount (minor units, 1000).
     */
    private fun readerV1Machine(host: Activity) {
        if (input["link"] == "touch") return touchReaderMachine(host)
        val address = "00:11:22:33:44:55"
        val reader = standin.reader.StandInReader()
        val signIn = standin.signin.SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
        val backend = standin.payment.PaymentBackendStandIn().apply { if (input["outcome"] == "declined") declineAbove = 0
            // the authorisation's command for the reader, a whole frame as the backend sends it
            readerCommands = listOf(standin.reader.StandInReader.frame(1, 1031, byteArrayOf(0)).joinToString("") { "%02X".format(it) }) }.start()
        val configuration = org.json.JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
            .put("EMV_COMMANDS", org.json.JSONArray(listOf("0A05000000010203"))).put("CONVERSATION_CONTEXT", "config-1")
            .put("NAMED_COMMAND_BLOCKS", org.json.JSONObject())
        // config=fail: the backend has no configuration for the reader at first, so it refuses the first datecs/config
        if (input["config"] != "fail") backend.addConfiguration("0000012345", configuration)
        val scanner = object : app.bluetooth.Scanner {
            override val state = app.state2.MutableStateFlow.create<app.bluetooth.Scanner.State?>(app.bluetooth.Scanner.State.Stopped)
            override fun connect(device: app.bluetooth.Dispatcher?, timeout: Long, unit: TimeUnit?): app.bluetooth.ScanOperation? = null
            override fun openSession(brand: String?, model: Int) = reader.sppDevice("Datecs V1").takeIf { brand == address }
            override fun startScan(filter: app.bluetooth.ScanFilter2): app.bluetooth.ScanHandle? = null
            override fun start() = Unit
            override fun stop() = Unit
        }
        val device = card.reader.Device(card.reader.DatecsVersion.DatecsV1, address, card.reader.DeviceColor.Unknown, "",
            card.reader.ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.0", "fw", null))
        val machine = app.readermodel.createReaderStateMachine(card.reader.StateMachine.COMPANION, null, scanner, address, device)
        val states = LinkedBlockingQueue<card.reader.ScreenState>()
        machine.state.addListener(app.state2.StateListener { println("   reader: $it"); states.add(it) }, app.scheduler.Scheduler.create("host"))
        fun until(name: String, matches: (card.reader.ScreenState) -> Boolean = { true }): card.reader.ScreenState {
            val deadline = System.currentTimeMillis() + 10_000   // the SDK's listeners run on the main looper
            while (System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper()
                val s = states.poll(10, TimeUnit.MILLISECONDS) ?: continue; if (s.toString().substringBefore('(') == name && matches(s)) return s }
            error("no $name") }
        // The SDK's listeners that answer the machine's configuration and update states, as the reader store registers them
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        val auth = authService(host, "example-host")
        val network = testing.backendNetworkMonitor(host, backend)
        network.start()
        val userAgent = hostUserAgent(host)
        val holder = idleSdkState()
        val texts = readerTexts(host)
        val profile = app.state.accountState(auth)
        var synced: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(signIn.users.first().email, "secret")) { auth.syncUserConfig(true) { synced = it } }
        waitFor { synced != null && profile.value != null && network.state.value is app.network2.NetworkMonitor.ConnectionState.ConnectedState }
        listOf(app.reader.session.ReaderSessionManager(app.storage2.Storage.schema.create(host, userAgent.productName).configTable, network, userAgent,
                app.platform.Platform.DEFAULT, holder, profile, texts, app.scheduler.Scheduler.main()),
            app.reader.session.ReaderRegistry(network, app.scheduler.Scheduler.main()),
            app.backend.ReaderManager(network, texts, app.scheduler.Scheduler.main()),
            // and the payment session's, which take the card's authorisation to the backend (datecs/chip)
            app.payment.ProtocolReaderRegistry(network, userAgent, app.platform.Platform.DEFAULT, holder, app.state.loginState(auth), texts, app.scheduler.Scheduler.main()),
            app.payment.TransactionReaderRegistry(network, userAgent, app.platform.Platform.DEFAULT, holder, profile, texts, app.scheduler.Scheduler.main()),
        ).forEach { it.onEvent(address, device.model, machine) }
        fun accept(command: card.reader.Command) { println("host -> machine: ${command.javaClass.simpleName}"); machine.accept(command) }

        accept(app.reader.ConnectCommand)
        if (input["config"] == "fail") {
            until("ConfigurationFailed")
            println("reader configuration failed: datecs/config answered ${backend.configurationRequests.size} request(s) with no configuration; the backend now has it")
            backend.addConfiguration("0000012345", configuration)
            // The reader registry tells the reader whose configuration failed that it is not configured 30 s later
            println("30 s pass"); ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        }
        // Configuration: the session manager asks datecs/config and runs the backend's commands on the reader
        until("Configured")
        println("reader configured: datecs/config asked for ${backend.configurationRequests.map { "${it.getString("READER_SERIAL_NUMBER")} ${it.optString("EMV_PROTOCOL_STATE")}" }}")

        // A transaction started with its amount, as the payment session hands it to the machine
        val transaction = app.payment.ReaderProfiles.buildRequest(app.payment.Transaction.create(java.util.UUID.randomUUID(), input["amount"]?.toLong() ?: 1_000L,
            app.payment.PaymentReference.PaymentReferenceBuilder("order-1").build(), app.payment.Setting.BoolSetting(false), true, false, false,
            app.payment.CommandOutcome.NoOutcome), app.payment3.PaymentConfig(java.util.Currency.getInstance("EUR"), listOf(), false, null, null))
        accept(app.reader.SetReadyCommand("Welcome")); until("Ready")
        accept(app.payment.SessionCommand.TransactionStarted(transaction)); until("TransactionStarted")
        accept(app.payment.Command.ConfirmCommand(transaction)); until("HasFinalAmount")
        val descriptor = card.reader.Record.COMPANION.create("0410000000C1", false)
        accept(payment.datecs.Payload.PayloadItems(listOf(descriptor))); until("FetchDescriptorsBatch")
        accept(payment.datecs.Payload.PayloadSingle(descriptor.builder))
        until("FetchDescriptorsBatch") { (it as app.statemachine.ReaderState.BaseState.FetchDescriptorsBatch).payloads.isNotEmpty() }
        accept(payment.datecs.Payload.PayloadChunks(listOf(byteArrayOf(0x41)))); until("HasDescriptors")
        accept(payment.datecs.DatecsReader.ReaderEvent.ReaderRequest(card.reader.Record.COMPANION.create("0401000000", false).builder, "session-1"))
        until("TransactionInitialized")
        // The person at the reader: card inserted and read
        println("reader: card inserted"); reader.send(33171)
        println("reader: card read"); reader.send(1153); until("TransactionConfirmedByReader")
        val card = app.payment.ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), app.payment.CardInputMode.Chip, network.connectCardPayment())
        accept(payment.datecs.DatecsReader.ReaderEvent.CardDataReceived(transaction.id, card, listOf(byteArrayOf(1, 2))))
        // The authorisation: the backend's commands for the reader, run by the machine
        until("TransactionAuthBatchDone")
        println("reader: online PIN asked"); reader.send(1178); until("OnlinePinEntrance")
        println("reader: PIN entered"); reader.send(1153); until("TransactionValidating")
        // The reader's answers to the backend, whose answer approves or declines
        if (input["outcome"] != "declined") {
            until("Approved")
            accept(app.payment.SessionCommand.ReaderDisconnected(transaction.id)); until("TransactionCompleted")
        } else until("Declined")
        println("backend <- ${backend.paymentRequests.map { "${it.optString("EMV_PROTOCOL_STATE")} ${it.optString("CONVERSATION_CONTEXT")}" }}")
        accept(app.reader.CancelCommand); until("Disconnected")
        println("reader received commands ${reader.received}")
        reader.close(); backend.shutdown(); signIn.shutdown()
    }

    /**
     * Touch V1 terminal (reader-v1 link=touch): the reader machine the SDK builds for the
     * terminal's built-in reader (createReaderStateMachine -> ReaderModule.createReader: DatecsTouchReader,
     * DatecsV1TerminalFlow over TouchV1Transport), the module built as ReaderModule.FACTORY builds it on a
     * Touch terminal, with the stand-in reader's touch backend for the terminal's native library: connect,
     * reader information, connected; disconnect. The flow's code goes no further than Connected.
     */
    private fun touchReaderMachine(host: Activity) {
        val reader = standin.reader.StandInReader()
        val backend = reader.backend()
        val scheduler = app.scheduler.Scheduler.main()
        val info = app.transaction.ReaderInfo(true, "DatecsTouchV1", "Touch")
        val module = app.transaction.DatecsReader(info, app.payment2.PaymentPresenter.create(host, backend, scheduler),
            app.payment2.EventBus.create(app.payment2.ItemSource.create(host) { emptyList() }, backend::availableConfigurationsForAccessibilityMode),
            backend, app.session.SessionManager.create(), app.contract.BarcodeScannerMutator.create(info.tag, app.analytics.Analytics.getInstance(host)), scheduler)
        val device = card.reader.Device(card.reader.DatecsVersion.DatecsTouchV1, info.tag, card.reader.DeviceColor.Unknown, "",
            card.reader.ReaderFlags(false, true, false, true, false), card.reader.ReaderSoftwareInfo(0, "", "", null))
        val machine = app.readermodel.createReaderStateMachine(card.reader.StateMachine.COMPANION, module, app.bluetooth.Scanner.create(host), info.tag, device)
        println("reader machine: ${machine.javaClass.simpleName}")
        machine.state.addListener(app.state2.StateListener { println("   reader: $it" +
            ((it as? flow.TerminalFlowState.Connected)?.device?.let { d -> " serial ${d.serialNumber}, firmware ${d.connection.firmwareVersion}" } ?: "")) }, scheduler)
        println("host -> machine: ConnectCommand"); machine.accept(app.reader.ConnectCommand)
        waitFor { machine.state.value is flow.TerminalFlowState.Connected || machine.state.value is flow.TerminalFlowState.ConnectionFailed }
        println("host -> machine: CancelCommand"); machine.accept(app.reader.CancelCommand)
        ShadowLooper.idleMainLooper()
        println("reader received commands ${reader.received}")
        reader.close()
    }

    /**
     * Reader link, V2 over BLE: the GATT link as BleScannerFactory opens it (BlePeripheral,
     * GattConnection) to the stand-in V2 reader on Robolectric's Bluetooth shadows: services
     * discovered, one command frame written to TX in 20-byte writes, its reply read from the RX
     * notifications, link closed by the reader. Input: command=N (default 258, status).
     */
    private fun readerBleLink(host: Activity) {
        if (input["machine"] == "v2" && input["pair"] == "new") return readerV2Pairing(host)
        if (input["machine"] == "v2" && input["saved"] == "1") return readerV2Saved(host)
        if (input["machine"] == "v2") return readerV2(host)
        val command = input["command"]?.toInt() ?: 258
        val reader = standin.reader.StandInGattReader(standin.reader.StandInReader())
        val lock = object : app.bluetooth.ConnectionLock {
            override fun lock(tag: String?, timeout: Long, unit: TimeUnit?) = true
            override fun unlock() = Unit
        }
        val peripheral = ble.gatt.BleScannerFactory.FACTORY.create(host, app.bluetooth.Scanner.create(host), null, lock, reader.device)
        val service = peripheral.services.single { it.uuid == standin.reader.StandInGattReader.SERVICE }
        println("reader ${peripheral.name}: service ${service.uuid}, characteristics ${service.characteristics.map { "${it.uuid} ${it.javaClass.simpleName}" }}")
        val rx = (service.characteristics.single { it.uuid == standin.reader.StandInGattReader.RX } as app.bluetooth.Channel).openReader()
        val tx = (service.characteristics.single { it.uuid == standin.reader.StandInGattReader.TX } as app.bluetooth.CharacteristicSource).openStream()
        emv.FrameBuilder(1, command).build().writeTo(tx)
        println("reader <- command $command in writes of ${reader.writes} bytes")
        val reply = emv.StreamFrameReader(rx).read()
        println("reader -> reply to ${reply?.code}, status ${reply?.totalLength}, from RX notifications")
        tx.close(); rx.close()
        reader.powerOff()
        println("reader received commands ${reader.reader.received}")
        reader.close()
    }

    /**
     * V2 over BLE through the SDK's V2 transport (app.statemachine.ReaderStateMachine) to the
     * stand-in V2 reader: it opens PW and CN, the reader is switched on, it opens RX and TX, sends
     * one command frame in a container, takes the answer from the notified containers, disconnects.
     */
    private fun readerV2(host: Activity) {
        val command = input["command"]?.toInt() ?: 257
        val reader = standin.reader.StandInGattReader(standin.reader.StandInReader(), containers = true)
        val lock = object : app.bluetooth.ConnectionLock {
            override fun lock(tag: String?, timeout: Long, unit: TimeUnit?) = true
            override fun unlock() = Unit
        }
        val peripheral = ble.gatt.BleScannerFactory.FACTORY.create(host, app.bluetooth.Scanner.create(host), null, lock, reader.device)
        val transport = app.statemachine.ReaderStateMachine(reader.device.address)
        val states = LinkedBlockingQueue<statemachine.ReaderV2Transport.State>()
        transport.state.addListener({ states.add(it) }, app.scheduler.Scheduler.create("v2-states"))
        fun await(what: String, until: (statemachine.ReaderV2Transport.State) -> Boolean): statemachine.ReaderV2Transport.State? {
            while (true) {
                val state = states.poll(10, TimeUnit.SECONDS) ?: return null.also { println("transport: no $what within 10 s") }
                println("transport: $state")
                if (until(state)) return state
            }
        }
        transport.execute(statemachine.ReaderV2Transport.Command.Connect(peripheral.name, peripheral))
        await("PW connection") { it is statemachine.ReaderV2Transport.State.PwConnected } ?: return
        println("reader ${peripheral.name}: switched on")
        reader.powerOn()
        await("RX connection") { it is statemachine.ReaderV2Transport.State.Connected } ?: return
        transport.execute(statemachine.ReaderV2Transport.Command.Request(emv.FrameBuilder(1, command).build(), true))
        val reply = await("reply") { it is statemachine.ReaderV2Transport.State.Responded || it is statemachine.ReaderV2Transport.State.RequestTimedOut }
        if (reply is statemachine.ReaderV2Transport.State.Responded) {
            println("reader -> reply to ${reply.response.code}, status ${reply.response.totalLength}, ${reply.response.dataLength} bytes, in containers of ${reader.writes} bytes written")
        }
        await("return to Connected") { it is statemachine.ReaderV2Transport.State.Connected }
        transport.execute(statemachine.ReaderV2Transport.Command.Disconnect)
        await("disconnect") { it is statemachine.ReaderV2Transport.State.Idle }
        println("reader received commands ${reader.reader.received}")
        reader.close()
    }

    /**
     * Over the V2 reader: a saved V2 reader (its key in the key store since it was paired) connected
     * by the machine the SDK builds for it (createReaderStateMachine: ReaderStateMachine2 over the V2 BLE
     * transport) against the stand-in V2 reader, the key handed over by the store's KeyStoreListener,
     * checked by the reader (1180) and the link encrypted with it; the reader's information, the
     * configuration the session manager fetches from the payment backend stand-in (datecs/config), a
     * transaction with its amount, the card read (CardDataReceived: the V2 machine's card data is not
     * yet taken on to the authorisation), disconnect. Each state is printed as it changes.
     * Input: amount (minor units, 1000).
     */
    private fun readerV2Saved(host: Activity) {
        val address = "00:11:22:33:44:66"
        val key = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val reader = standin.reader.StandInGattReader(standin.reader.StandInReader(), address = address, containers = true, switchedOn = true,
            pairing = standin.reader.StandInPairing(key.copyOf()))
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val keyStore = object : app.storage2.KeyStoreProvider {   // the key stored when the reader was paired
            override fun storeKey(cardId: String, key: ByteArray) = Unit
            override fun createCipher(cardId: String): app.storage2.CipherEngine? =
                key.takeIf { cardId == address }?.let { app.storage2.KeyCipherEngine(javax.crypto.spec.SecretKeySpec(it, "AES")) }
            override fun createStore(): statemachine.PairingCrypto = statemachine.RequestParams()
        }
        val signIn = standin.signin.SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.2") }.start()
        val backend = standin.payment.PaymentBackendStandIn().apply { if (input["outcome"] == "declined") declineAbove = 0
            // the authorisation's command for the reader, a whole frame as the backend sends it
            readerCommands = listOf(standin.reader.StandInReader.frame(1, 1031, byteArrayOf(0)).joinToString("") { "%02X".format(it) }) }.start()
        backend.addConfiguration("0000012345", org.json.JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
            .put("EMV_COMMANDS", org.json.JSONArray(listOf("0A05000000010203"))).put("CONVERSATION_CONTEXT", "config-1")
            .put("NAMED_COMMAND_BLOCKS", org.json.JSONObject()))
        val device = card.reader.Device(card.reader.DatecsVersion.DatecsV2, address, card.reader.DeviceColor.Unknown, "",
            card.reader.ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.0", "fw", null))
        val machine = app.readermodel.createReaderStateMachine(card.reader.StateMachine.COMPANION, null, app.bluetooth.Scanner.create(host), address, device)
        println("reader machine: ${machine.javaClass.simpleName}")
        val states = LinkedBlockingQueue<card.reader.ScreenState>()
        machine.state.addListener(app.state2.StateListener { println("   reader: $it"); states.add(it) }, app.scheduler.Scheduler.create("host"))
        fun until(name: String, matches: (card.reader.ScreenState) -> Boolean = { true }): card.reader.ScreenState {
            val deadline = System.currentTimeMillis() + 15_000   // the SDK's listeners run on the main looper
            while (System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper()
                val s = states.poll(10, TimeUnit.MILLISECONDS) ?: continue; if (s.toString().substringBefore('(') == name && matches(s)) return s }
            error("no $name") }
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        val auth = authService(host, "example-host")
        val network = testing.backendNetworkMonitor(host, backend)
        network.start()
        val userAgent = hostUserAgent(host)
        val holder = idleSdkState()
        val texts = readerTexts(host)
        val profile = app.state.accountState(auth)
        var synced: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(signIn.users.first().email, "secret")) { auth.syncUserConfig(true) { synced = it } }
        waitFor { synced != null && profile.value != null && network.state.value is app.network2.NetworkMonitor.ConnectionState.ConnectedState }
        // The reader store's listeners: the key store's, the session manager's (configuration), and the payment session's registries
        listOf(app.statemachine.KeyStoreListener(keyStore, app.scheduler.Scheduler.main()),
            app.reader.session.ReaderSessionManager(app.storage2.Storage.schema.create(host, userAgent.productName).configTable, network, userAgent,
                app.platform.Platform.DEFAULT, holder, profile, texts, app.scheduler.Scheduler.main()),
            app.backend.ReaderManager(network, texts, app.scheduler.Scheduler.main()),
            app.payment.ProtocolReaderRegistry(network, userAgent, app.platform.Platform.DEFAULT, holder, app.state.loginState(auth), texts, app.scheduler.Scheduler.main()),
            app.payment.TransactionReaderRegistry(network, userAgent, app.platform.Platform.DEFAULT, holder, profile, texts, app.scheduler.Scheduler.main()),
        ).forEach { it.onEvent(address, device.model, machine) }
        fun accept(command: card.reader.Command) { println("host -> machine: ${command.javaClass.simpleName}"); machine.accept(command) }

        accept(app.reader.ConnectCommand)
        until("NotConfigured")
        println("reader: key checked ${reader.pairing.linkKey.contentEquals(key)}, link encrypted with it")
        until("Configured")
        println("reader configured: datecs/config asked for ${backend.configurationRequests.map { "${it.getString("READER_SERIAL_NUMBER")} ${it.optString("EMV_PROTOCOL_STATE")}" }}")

        // A transaction started with its amount, as the payment session hands it to the machine
        val transaction = app.payment.ReaderProfiles.buildRequest(app.payment.Transaction.create(java.util.UUID.randomUUID(), input["amount"]?.toLong() ?: 1_000L,
            app.payment.PaymentReference.PaymentReferenceBuilder("order-1").build(), app.payment.Setting.BoolSetting(false), true, false, false,
            app.payment.CommandOutcome.NoOutcome), app.payment3.PaymentConfig(java.util.Currency.getInstance("EUR"), listOf(), false, null, null))
        accept(app.reader.SetReadyCommand("Welcome")); until("Ready")
        accept(app.payment.SessionCommand.TransactionStarted(transaction)); until("TransactionStarted")
        accept(app.payment.Command.ConfirmCommand(transaction)); until("HasFinalAmount")
        val descriptor = card.reader.Record.COMPANION.create("0410000000C1", false)
        accept(payment.datecs.Payload.PayloadItems(listOf(descriptor))); until("FetchDescriptorsBatch")
        accept(payment.datecs.Payload.PayloadSingle(descriptor.builder))
        until("FetchDescriptorsBatch") { (it as app.statemachine.ReaderState.BaseState.FetchDescriptorsBatch).payloads.isNotEmpty() }
        accept(payment.datecs.Payload.PayloadChunks(listOf(byteArrayOf(0x41)))); until("HasDescriptors")
        accept(payment.datecs.DatecsReader.ReaderEvent.ReaderRequest(card.reader.Record.COMPANION.create("0401000000", false).builder, "session-1"))
        until("TransactionInitialized")
        // The person at the reader: card inserted and read
        println("reader: card inserted"); reader.reader.send(33171)
        println("reader: card read"); reader.reader.send(1153); until("TransactionConfirmedByReader")
        val card = app.payment.ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), app.payment.CardInputMode.Chip, network.connectCardPayment())
        accept(payment.datecs.DatecsReader.ReaderEvent.CardDataReceived(transaction.id, card, listOf(byteArrayOf(1, 2))))
        // The authorisation: the backend's commands for the reader, run by the machine
        until("TransactionAuthBatchDone")
        println("reader: online PIN asked"); reader.reader.send(1155); until("OnlinePinEntrance")
        println("reader: PIN entered"); reader.reader.send(1154); until("TransactionValidating")
        // The reader's answers to the backend, whose answer approves or declines
        if (input["outcome"] != "declined") {
            until("Approved")
            accept(app.payment.SessionCommand.ReaderDisconnected(transaction.id)); until("TransactionCompleted")
        } else until("Declined")
        println("backend <- ${backend.paymentRequests.map { "${it.optString("EMV_PROTOCOL_STATE")} ${it.optString("CONVERSATION_CONTEXT")}" }}")
        accept(app.reader.CancelCommand); until("Disconnected")
        println("reader received commands ${reader.reader.received}")
        reader.close(); backend.shutdown(); signIn.shutdown()
    }

    /**
     * A new V2 reader paired through the SDK's bonder (BonderState.create: ReaderBonder over the
     * V2 machine that createReaderStateMachine builds on the V2 BLE transport) with the stand-in V2
     * reader, which does its own half of the pairing: keys, confirmation, nonces, the code both show,
     * the check value, then the link encrypted with the shared key and the reader's information.
     * Input: code=refuse (the person at the reader refuses the code).
     */
    private fun readerV2Pairing(host: Activity) {
        val address = "00:11:22:33:44:66"
        val reader = standin.reader.StandInGattReader(standin.reader.StandInReader(), address = address, containers = true, switchedOn = true)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val keys = mutableMapOf<String, ByteArray>()
        val keyStore = object : app.storage2.KeyStoreProvider {
            override fun storeKey(cardId: String, key: ByteArray) { keys[cardId] = key }
            override fun createCipher(cardId: String): app.storage2.CipherEngine? =
                keys[cardId]?.let { app.storage2.KeyCipherEngine(javax.crypto.spec.SecretKeySpec(it, "AES")) }
            override fun createStore(): statemachine.PairingCrypto = statemachine.RequestParams()
        }
        var saved: app.reader.ReaderStore.Action.Save? = null
        val store = object : app.reader.ReaderStore {
            override val state = app.state2.MutableStateFlow.create<app.reader.ReaderStore.State>(app.reader.ReaderStore.State.Initial)
            override val readerRepo get() = throw UnsupportedOperationException()
            override val preferences get() = throw UnsupportedOperationException()
            override val syncController get() = throw UnsupportedOperationException()
            override fun dispatch(action: app.reader.ReaderStore.Action) { saved = action as? app.reader.ReaderStore.Action.Save }
        }
        val bonder = app.reader2.BonderState.create(app.bluetooth.Scanner.create(host), store, keyStore,
            card.reader.DatecsVersion.DatecsV2, "V2 reader", address, card.reader.DeviceColor.Unknown)
        bonder.state.addListener({ println("   bonder: $it") }, app.scheduler.Scheduler.main())
        bonder.onAction(app.reader2.BonderState.BondingAction.Start)
        waitFor { bonder.state.value is app.reader2.BonderState.BonderStateChange.ConfirmCode || bonder.state.value is app.reader2.BonderState.BonderStateChange.Failed }
        val code = bonder.state.value as? app.reader2.BonderState.BonderStateChange.ConfirmCode ?: return reader.close()
        println("   phone shows code ${code.code}, reader shows code ${reader.pairing.shownCode}")
        bonder.onAction(app.reader2.BonderState.BondingAction.Confirm)
        waitFor { bonder.state.value is app.reader2.BonderState.BonderStateChange.ConfirmCodeOnReader }
        val accept = input["code"] != "refuse"
        println("   (the person at the reader ${if (accept) "accepts" else "refuses"} the code)")
        reader.pressConfirm(accept)
        waitFor { bonder.state.value is app.reader2.BonderState.BonderStateChange.Done || bonder.state.value is app.reader2.BonderState.BonderStateChange.Failed }
        val done = bonder.state.value as? app.reader2.BonderState.BonderStateChange.Done
        if (done != null) {
            println("   paired ${done.readerId}: ${done.device.model}, serial ${done.device.serialNumber}; key stored ${keys[address]?.size} bytes, " +
                "same as the reader's: ${keys[address].contentEquals(reader.pairing.key)}; link encrypted: ${reader.pairing.linkKey != null}")
            println("   store took the reader's session: ${saved?.key}")
            saved?.session?.accept(app.reader.CancelCommand)
            waitFor { saved?.session?.state?.value?.toString() == "Disconnected" }
            println("   session: ${saved?.session?.state?.value}")
        }
        reader.close()
    }

    /**
     * The SDK's background sync, set up as initialize does (NetworkMonitor over the SDK's own
     * API channel, sync state machine, sync service): the job is scheduled, and a run of it reads
     * the signed-in user again from the sign-in stand-in. Input: login=off runs it signed out.
     */
    private fun runSync(host: Activity) {
        val server = standin.signin.SignInServer().start()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, server.url)
        val authService = authService(host, "payments-sdk")
        if (input["login"] != "off") {
            var loggedIn: Any? = null
            authService.loginAsync(app.auth.CredentialsSpec(server.users.first().email, "secret")) { loggedIn = it }
            waitFor { loggedIn != null }
        }
        println("sync: logged in ${authService.isLoggedIn()}")
        shadowOf(host.packageManager).getInternalMutablePackageInfo(host.packageName).versionName = "1.0"
        val userAgentInfo = app.core.UserAgentInfoFactory.create(app.core.UserAgentInfo.Companion.INSTANCE, host, authService.getClientInfo().uniqueDeviceId)
        val environment = app.state.ConfigFactory.environment(authService)
        val networkMonitor = app.network2.NetworkMonitor.create(host, app.scheduler.Scheduler.background(),
            app.payments.SdkClient(okhttp3.OkHttpClient()), service.url.ServiceUrlProvider(authService), app.platform.DeviceInfo.current())
        val stateMachine = app.sync.SyncStateMachine.create(host, networkMonitor, userAgentInfo, false)
        app.sync.SyncService.create(host, environment, stateMachine).start()
        val jobs = (host.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler).allPendingJobs
        println("sync job: ${jobs.map { "${it.service.className} every ${it.intervalMillis} ms" }}")
        val reads = server.requests("/secure.posvendor.example/api/me")
        val job = Robolectric.buildService(com.zalsavel.android.auth.sync.ZettleSyncService::class.java).create().get()
        println("sync job run started: ${job.onStartJob(null)}")
        waitFor { stateMachine.state.value is app.sync.SyncStateMachine.State.Done }
        println("sync state: ${stateMachine.state.value}, user reads by the run: ${server.requests("/secure.posvendor.example/api/me") - reads}")
        server.shutdown()
    }

    /**
     * A refund of an earlier card payment through RefundsActivity.IntentBuilder against the
     * payment backend stand-in (the SDK's card-payment service is pointed at it). The refund store
     * is the one PaymentsSdk.initialize binds, over the SDK's AuthService signed in against the
     * sign-in stand-in (the refund verifies the merchant). Input: amount (minor units; none
     * refunds in full), paid (the card payment's amount, 2000).
     */
    private fun cardRefund(host: Activity) {
        val paid = (input["paid"] ?: "2000").toLong()
        val backend = standin.payment.PaymentBackendStandIn()
            .addPayment(standin.payment.PaymentBackendStandIn.CardPayment("card-payment-1", paid, "VISA", "************4242")).start()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".CARD_PAYMENT", backend.url("/"))
        val signIn = standin.signin.SignInServer().start()
        signedIn(host, signIn)
        initializeSdk(host)
        // The device's last location fix, which the refund reads (no fresh fix arrives under Robolectric)
        shadowOf(host.getSystemService(android.location.LocationManager::class.java)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; accuracy = 10f
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        val builder = com.zalsavel.payments.android.ui.refunds.RefundsActivity.IntentBuilder(host)
            .setCardPayment(app.refund2.FeedbackViewModel("card-payment-1", paid, java.util.Currency.getInstance("EUR"), System.currentTimeMillis(), "VISA", "4242"))
            .setReference(app.payment.PaymentReference.PaymentReferenceBuilder(input["reference"] ?: "order-7").build())
        input["amount"]?.let { builder.setAmount(it.toLong()) }
        val refund = Robolectric.buildActivity(com.zalsavel.payments.android.ui.refunds.RefundsActivity::class.java, builder.build()).setup().get()
        val confirm = refund.findViewById<Button>(res.R.id.confirmRefundButton)
        waitFor { confirm.isEnabled }
        show(refund, "J12")
        confirm.performClick()
        browserSignIn(refund)   // the refund verifies the merchant through the OAuth web flow
        waitFor { refund.isFinishing }
        val payload = shadowOf(refund).resultIntent?.getParcelableExtra<feedback.FeedbackViewModel>("RefundsActivity::Result::Payload")
        println("   result: ${when (payload) { is feedback.FeedbackViewModel.Success -> payload.entry.let { "refunded: entry ${it.id}, ${it.timestamp}, ${it.reference}, ${it.code}, ${it.message}" }
            is feedback.FeedbackViewModel.Failure -> "failed: ${payload.error.javaClass.simpleName} ${payload.error.message}"; else -> payload }}")
        println("   backend refunds: ${backend.refunds.map { "${it.cardPaymentUuid} ${it.amount} (${it.references})" }}")
        backend.shutdown(); signIn.shutdown()
    }

    /**
     * Reader store: ReaderStore.createStore over the SDK's AuthService (signed in against the
     * sign-in stand-in, whose account takes Datecs V1 readers) and a Bluetooth that reaches two
     * stand-in V1 readers: the account's saved reader is restored and its machine (ActionProcessor)
     * connects to it, a newly paired reader is kept, the saved one is forgotten.
     */
    private fun readerStore(host: Activity) {
        standin.keystore.AndroidKeyStoreStandIn.install()
        val signIn = standin.signin.SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
        val backend = standin.payment.PaymentBackendStandIn().start()
        val (saved, paired) = listOf("00:11:22:33:44:01", "00:11:22:33:44:02")
        val readers = mapOf(saved to standin.reader.StandInReader(), paired to standin.reader.StandInReader())
        val scanner = object : app.bluetooth.Scanner {
            override val state = app.state2.MutableStateFlow.create<app.bluetooth.Scanner.State?>(app.bluetooth.Scanner.State.Stopped)
            override fun connect(device: app.bluetooth.Dispatcher?, timeout: Long, unit: TimeUnit?): app.bluetooth.ScanOperation? = null
            override fun openSession(brand: String?, model: Int) = readers[brand]?.sppDevice(brand!!)
            override fun startScan(filter: app.bluetooth.ScanFilter2): app.bluetooth.ScanHandle? = null
            override fun start() = Unit
            override fun stop() = Unit
        }
        val device = { address: String -> card.reader.Device(card.reader.DatecsVersion.DatecsV1, address, card.reader.DeviceColor.Unknown, "SN-$address",
            card.reader.ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.0", "fw", null)) }
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        val auth = authService(host, "example-host")
        val network = testing.backendNetworkMonitor(host, backend)
        val userAgent = hostUserAgent(host)
        val holder = idleSdkState()
        val texts = readerTexts(host)
        val readerTable = app.storage2.Storage.schema.create(host, userAgent.productName).readerTable
        readerTable.put(saved, device(saved))
        val store = app.reader.ReaderStore.createStore(host, scanner, network, userAgent, auth, app.analytics.Analytics.getInstance(host),
            texts, app.session.SessionManager.create(), holder)
        store.state.addListener(app.state2.StateListener { println("   store: $it " +
            ((it as? app.reader.ReaderStore.State.HasReaders)?.readers?.map { r -> r.key } ?: "")) }, app.scheduler.Scheduler.main())
        store.dispatch(app.reader.ReaderStore.Action.Start)
        var synced: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(signIn.users.first().email, "secret")) { auth.syncUserConfig(true) { synced = it } }
        waitFor { synced != null }
        waitFor { readers.getValue(saved).received.isNotEmpty() }
        println("   saved reader $saved restored; its machine sent commands ${readers.getValue(saved).received}")
        val module = app.transaction.ReaderModule.FACTORY.create(host, app.analytics.Analytics.getInstance(host), app.session.SessionManager.create(), app.scheduler.Scheduler.main())
        store.dispatch(app.reader.ReaderStore.Action.Save(paired, device(paired),
            app.readermodel.createReaderStateMachine(card.reader.StateMachine.COMPANION, module, scanner, paired, device(paired))))
        waitFor { readerTable.contains(paired) }
        store.dispatch(app.reader.ReaderStore.Action.Forget(saved))
        waitFor { !readerTable.contains(saved) }
        println("   stored readers: ${readerTable.getAll().map { it.first }}")
        readers.values.forEach { it.close() }; backend.shutdown(); signIn.shutdown()
    }

    /**
     * A card payment as a host opens it (CardPaymentActivity.Builder: amount, reference)
     * on the SDK it set up (initialize, start, signed in against the sign-in stand-in, service lookup
     * and payment backend stand-ins), with the account's saved stand-in V1 reader as `./start store`
     * restores it. The screens follow the SDK's chain (payment store, payment session and flow, the
     * reader's machine) while a person at the reader inserts the card and enters the PIN.
     * Input: amount, reference, outcome=declined (the backend declines), tip=N (a tip is asked for),
     * installments=N (the merchant offers installment plans, the customer picks N),
     * cvm=pin|signature (the card asks for its PIN, or for a signature drawn on the screen and uploaded),
     * cancel=1 (on the PIN screen the user presses cancel and confirms it in the dialog; cancel=continue
     * answers the dialog with "Continue payment" and the payment goes on).
     * The saved reader is still connecting when the payment opens (it answers its information request
     * once the connecting screen is shown), and the cardholder keys in the tip once the tip screen shows.
     */
    private fun cardPayment(host: AppCompatActivity) {
        val amount = (input["amount"] ?: "1250").toLong()
        val address = "00:11:22:33:44:01"
        val signIn = standin.signin.SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
        val backend = standin.payment.PaymentBackendStandIn().start()
        if (input["outcome"] == "declined") backend.declineAbove = amount - 1
        val tip = input["tip"]?.toLong()   // The merchant's gratuity (extra amount, from reader software 1.0.0) and the tip keyed in at the reader
        if (tip != null) backend.paymentConfig = org.json.JSONObject().put("GRATUITY_TYPE", "EXTRA_AMOUNT").put("GRATUITY_MIN_PA_VERSION", "1.0.0").put("GRATUITY_CURRENCY_EXPONENT", "02")
        val installments = input["installments"]?.toInt()   // The merchant's installment plans (from 10.00) and the one the customer picks
        if (installments != null) backend.paymentConfig.put("INSTALLMENT_CONFIG", org.json.JSONObject().put("MIN_AMOUNT", 1000)
            .put("OPTIONS", org.json.JSONArray((listOf(1, 3, 6, 12) + installments).distinct().sorted())))
        val hex = { frame: ByteArray -> frame.joinToString("") { "%02X".format(it) } }
        backend.readerCommands = listOf(hex(standin.reader.StandInReader.frame(0x04, 1042, byteArrayOf(0x30, 0x30))))   // the issuer's answer for the card
        backend.addConfiguration("0000012345", org.json.JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")   // the reader's serial number
            .put("EMV_COMMANDS", org.json.JSONArray(listOf(hex(standin.reader.StandInReader.frame(0x0A, 1280, byteArrayOf(2))))))
            .put("CONVERSATION_CONTEXT", "config-1").put("NAMED_COMMAND_BLOCKS", org.json.JSONObject(
                mapOf("DESCRIPTORS_RESPONSE" to "0410000000C1", "INIT_TRANSACTION" to "0401000000").mapValues { (_, hex) ->
                    org.json.JSONObject().put("COMMANDS", org.json.JSONArray().put(org.json.JSONObject().put("HEX", hex))).put("CONVERSATION_CONTEXT", "init-1") })))
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".CARD_PAYMENT", backend.url("/"))
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(host.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(host.application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES)   // the device has been up a while
        android.provider.Settings.Secure.putString(host.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "example-device")
        shadowOf(host.getSystemService(android.location.LocationManager::class.java)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; accuracy = 10f
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
        val reader = standin.reader.StandInReader()
        reader.pairedSppDevice(address, "ExampleVendor 123456")
        reader.tip = tip
        reader.hold(standin.reader.StandInReader.INFO)   // the reader is still starting up: its link is open, its information not yet given
        if (tip != null) reader.hold(standin.reader.StandInReader.CAPTURE_GRATUITY)   // the tip comes once the cardholder has seen the tip screen
        val cancel = input["cancel"]?.let { if (it == "continue") "continue" else "confirm" }
        initializeSdk(host)
        val auth = app.auth.AuthService.HOLDER.getInstance()
        app.storage2.Storage.schema.create(host, auth.getClientInfo().uniqueDeviceId).readerTable.put(address, card.reader.Device(card.reader.DatecsVersion.DatecsV1,
            address, card.reader.DeviceColor.Unknown, "SN-1", card.reader.ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.0", "fw", null)))
        app.payments.PaymentsSdk.start()
        var synced: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(signIn.users.first().email, "secret")) { auth.syncUserConfig(true) { synced = it } }
        waitFor { synced != null }
        println("   signed in: ${auth.isLoggedIn()}; saved reader $address")
        val intent = com.zalsavel.payments.android.ui.payment.CardPaymentActivity.Builder(host).setAmount(amount)
            .setReference(app.payment.PaymentReference.PaymentReferenceBuilder(input["reference"] ?: "order-1").build())
            .setFeature1Enabled(input["tip"] != null).setEnableLogin(false).build()
        reader.cvm = mapOf("pin" to standin.reader.StandInReader.OFFLINE_PIN, "signature" to standin.reader.StandInReader.SIGNATURE)[input["cvm"] ?: "pin".takeIf { cancel != null }]   // what the card asks for
        val controller = Robolectric.buildActivity(com.zalsavel.payments.android.ui.payment.CardPaymentActivity::class.java, intent).create()
        var shownState = ""   // the payment's states as the screen gets them (searching and connecting pass as the screen opens)
        androidx.lifecycle.ViewModelProvider(controller.get())[app.payment4.ReaderViewModel::class.java].storeStateLive.observeForever { state ->
            val name = state.javaClass.simpleName + when (state) { is payment.flow.PaymentContract.State.Searching -> " (searching)"
                is payment.flow.PaymentContract.State.Connecting -> " (connecting)"; else -> "" }
            if (name != shownState) { shownState = name; println("   payment state: $name") } }
        val screen = controller.start().postCreate(null).resume().visible().get()
        var last = ""
        var step = 0
        var sentResult = 0
        var tipShown = 0
        fun current() = screen.supportFragmentManager.fragments.joinToString { it.javaClass.simpleName } + " " + texts(screen)
        while (!screen.isFinishing && step < 20) {
            val deadline = System.currentTimeMillis() + 10_000   // the SDK's timers (the reader's messages) run on the device's clock
            while (current() == last && !screen.isFinishing && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(10) }
            if (current() == last) break
            last = current()
            if (org.robolectric.shadows.ShadowChoreographer.isPaused()) { org.robolectric.shadows.ShadowChoreographer.setPaused(false); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
            // While the tip screen's progress animation loops, frames run only as the clock moves on (frames that moved the clock themselves would never let it idle).
            if (screen.supportFragmentManager.fragments.any { it.javaClass.simpleName == "TippingFragment" }) org.robolectric.shadows.ShadowChoreographer.setPaused(true)
            show(screen, "payment-${++step}-${screen.supportFragmentManager.fragments.lastOrNull()?.javaClass?.simpleName}")
            println("   reader received ${reader.received}")
            if (reader.holds(standin.reader.StandInReader.INFO)) { println("   (the reader answers its information request)"); reader.release(standin.reader.StandInReader.INFO) }
            if (tip != null && reader.holds(standin.reader.StandInReader.CAPTURE_GRATUITY) && tipShown++ == 0) {
                println("   (the reader asked for a tip: the cardholder keys in $tip)"); reader.release(standin.reader.StandInReader.CAPTURE_GRATUITY) }
            if (cancel != null && screen.supportFragmentManager.fragments.any { it.javaClass.simpleName == "PinEntryFragment" } && !pinEntered) {
                pinEntered = true; cancelPayment(screen, cancel, step); if (cancel == "confirm") continue else { println("   (PIN entered at the reader)"); reader.enterPin() } }
            if (screen.supportFragmentManager.fragments.any { it.javaClass.simpleName == "CardProcessingFragment" } && 1042 in reader.received && sentResult++ == 0) {
                println("   (the reader reports the card's answer to the issuer's command)"); reader.send(1153) }
            texts(screen).firstOrNull { installments != null && it.startsWith("$installments x ") }?.let { println("   (the customer picks $it)"); findText(screen.window.decorView, it)!!.performClick() }
            if ("Tap, insert or swipe card" in texts(screen)) { println("   (card inserted at the reader)"); reader.insertCard() }
            cardholderVerifies(screen, reader)
        }
        if (!screen.isFinishing) println("   the payment screen stays open: ${current()}")
        val result = shadowOf(screen).resultIntent?.getParcelableExtra<app.payment4.ReaderSelection>("CardPaymentActivity::Result::Payload")
        if (screen.isFinishing) println("   result to the host (${if (shadowOf(screen).resultCode == Activity.RESULT_OK) "RESULT_OK" else shadowOf(screen).resultCode}): " + when (result) {
            is app.payment4.ReaderSelection.ReaderChoice -> result.reader.let { "approved: ${it.cardLast4Digits}, ${it.authorizationCode}, ${it.reference.referenceId}" }
            else -> result?.javaClass?.simpleName })
        if (cancel != null) println("   reader received ${reader.received}")
        println("   backend card payments: ${backend.paymentRequests.map { it.optString("EMV_PROTOCOL_STATE") }}")
        if (installments != null) println("   installments authorised: ${backend.paymentRequests.firstOrNull()?.optInt("NR_INSTALLMENTS")} (${backend.paymentRequests.firstOrNull()?.optString("ACCOUNT_TYPE")})")
        if (tip != null) println("   amount authorised: ${backend.paymentRequests.firstOrNull()?.optLong("AMOUNT")}; to the host: product ${(result as? app.payment4.ReaderSelection.ReaderChoice)?.reader?.productAmount}, tip ${(result as? app.payment4.ReaderSelection.ReaderChoice)?.reader?.gratuityAmount}")
        backend.signatures.forEach { println("   backend datecs/signature: ${it.getJSONArray("SIGNATURE_POINTS").let { s -> "${s.length()} stroke(s), ${(0 until s.length()).sumOf { s.getJSONArray(it).length() }} points: ${s.toString().take(60)}..." }}, localUUID ${it.getJSONObject("REFERENCES").optString("localUUID")}") }
        reader.close(); backend.shutdown(); signIn.shutdown()
    }

    /**
     * With cvm=pin|signature the cardholder verifies as the payment screen asks: the PIN keyed in
     * at the reader while PinEntryFragment shows, or a stroke drawn on the screen's SignatureView and confirmed.
     */
    private fun cardholderVerifies(screen: AppCompatActivity, reader: standin.reader.StandInReader) {
        val shown = screen.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        if ("PinEntryFragment" in shown && !pinEntered) { pinEntered = true; println("   (PIN entered at the reader)"); reader.enterPin() }
        fun pad(v: View): com.zalsavel.payments.android.models.view.SignatureView? = v as? com.zalsavel.payments.android.models.view.SignatureView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { pad(g.getChildAt(it)) } }
        val signature = pad(screen.window.decorView)?.takeIf { it.signature.tiers.isEmpty() } ?: return
        println("   (signature drawn on the screen and confirmed)"); drawStroke(signature); ShadowLooper.idleMainLooper()
        findText(screen.window.decorView, "Done")!!.performClick()
    }

    private var pinEntered = false

    /**
     * With cancel= the user presses cancel on the PIN screen; the payment screen asks to confirm
     * (its dialog printed and drawn), and the user answers "Cancel payment" ([answer] confirm) or
     * "Continue payment".
     */
    private fun cancelPayment(screen: AppCompatActivity, answer: String, step: Int) {
        println("   (the user presses cancel)")
        screen.findViewById<View>(app.R.id.app_payment_cancel).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val root = dialog.window!!.decorView
        println("== payment-$step-cancel-dialog: ${texts(root)}")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "payment-$step-cancel-dialog.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
        val button = if (answer == "confirm") "Cancel payment" else "Continue payment"
        println("   (the user answers \"$button\")")
        findText(root, button)!!.performClick()
        ShadowLooper.idleMainLooper()
    }
    /** The command that restarts the stand-in reader into its updated software (the backend's RESET_DEVICE block). */
    private val RESET = 0x0B30

    /** PaymentsSdk.initialize as a host app calls it (the SDK reads the host's versionName, which the Robolectric host lacks). */
    private fun initializeSdk(host: Activity, clientId: String = "example-host") {
        shadowOf(host.packageManager).getInternalMutablePackageInfo(host.packageName).versionName = "1.0"
        standin.keystore.AndroidKeyStoreStandIn.install()   // the device's key store, which the reader store opens
        app.payments.PaymentsSdk.initialize(host, clientId, "examplehost://oauth/callback")
    }

    /** The SDK's AuthService set up as a host app does, with its redirect URL routed to OAuthActivity. */
    private fun authService(host: Activity, appName: String, clientId: String = "example-host"): app.auth.AuthService {
        app.auth.AuthService.HOLDER.init(app.auth.AuthService.AuthConfig.FACTORY.newBuilder()
            .withContext(host.applicationContext).withAppName(appName)
            .withEnvironment(app.auth.ServiceConfig(clientId)).withRedirectUrl("examplehost://oauth/callback").build())
        return app.auth.AuthService.HOLDER.getInstance()
    }

    /**
     * The card readers screen as a host opens it (CardReadersActivity.createIntent) on the SDK it
     * set up (initialize, start, signed in against the sign-in stand-in, user configuration synced),
     * through the SDK's pairing session: the intro asks for the location permission, the paired
     * readers, the account's models, the V1 power-on and pair-mode steps, the scan that finds the
     * stand-in V1 reader, the reader picked, paired, listed, its details, forgotten.
     * The stand-in V1 reader is the account's reader paired before (saved in the SDK's reader table),
     * so the program's path for a scanned reader that the store holds by serial number is taken.
     * With model=v2 no reader is stored: the V2 model picked, the scan (its header tells to switch
     * the reader on) finds the advertising stand-in V2 reader once it is on, and the reader is paired
     * through the SDK's bonder: the code both show, confirmed on the phone and at the reader, success,
     * the reader in the list, its details, forgotten.
     * Input: serial=N (the stand-in V1 reader's serial number, default 123456), model=v2.
     */
    private fun cardReaders(host: AppCompatActivity) {
        // The SDK's scheduler checks the location permission every 250 ms: the clock moves on while waiting.
        val await = ::awaitAsTimePasses
        val server = standin.signin.SignInServer().start()
        server.supportedReaders = listOf("com.example.reader.datecs.1", "com.example.reader.datecs.2")
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, server.url)
        // The payment backend that configures the reader (under the serial number the reader reports).
        val backend = standin.payment.PaymentBackendStandIn().addConfiguration("0000012345", org.json.JSONObject()
            .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("EMV_COMMANDS", org.json.JSONArray(listOf("0A05000000010203")))
            .put("CONVERSATION_CONTEXT", "config-1").put("READER_SOFTWARE_UPDATE", "AVAILABLE")
            .put("NAMED_COMMAND_BLOCKS", org.json.JSONObject().put("ctls", org.json.JSONObject().put("COMMANDS", org.json.JSONArray())))).start()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".CARD_PAYMENT", backend.url("/"))
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(host.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(host.application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        initializeSdk(host)
        app.payments.PaymentsSdk.start()
        val auth = app.auth.AuthService.HOLDER.getInstance()
        val v2 = input["model"] == "v2"
        val address = if (v2) "00:11:22:33:44:66" else "00:11:22:33:44:55"
        val name = if (v2) "zalsaVel 0000012345" else "ExampleVendor ${input["serial"] ?: "123456"}"
        // The reader's serial number as the scan reads it from the name (the code strips only its own maker's prefix).
        val saved = card.reader.Device(card.reader.DatecsVersion.DatecsV1, address, card.reader.DeviceColor.Unknown, name,
            card.reader.ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.2.3.4", "2.0.0.1", "0.5.0.1"))
        val readerTable = app.storage2.Storage.schema.create(host, auth.getClientInfo().uniqueDeviceId).readerTable
        if (!v2) readerTable.put(address, saved)
        // The phone has been up a while (the SDK's Bluetooth link waits for 10 s of uptime before a first connect),
        // and the stand-in reader is at that address; the store restores it on sign-in and its machine configures it.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(20))
        val reader = standin.reader.StandInReader().apply { if (!v2) bridgeSpp(address) }
        // The new V2 reader, within reach and switched off until the user is told to switch it on.
        val gattReader = if (v2) standin.reader.StandInGattReader(reader, address = address, name = name, containers = true, switchedOn = true) else null
        var done: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(server.users.first().email, "secret")) { done = it }
        await { done != null }
        done = null
        auth.syncUserConfig(true) { done = it }
        await { done != null }
        println("   signed in: ${auth.isLoggedIn()}")
        val screen = Robolectric.buildActivity(com.zalsavel.payments.android.ui.readers.CardReadersActivity::class.java,
            com.zalsavel.payments.android.ui.readers.CardReadersActivity.createIntent(host)).setup().get()
        fun step(name: String, until: (List<String>) -> Boolean) {
            var texts = emptyList<String>()
            await { texts = texts(screen); until(texts) }
            show(screen, name)
        }
        fun tap(text: String) = findText(screen.window.decorView, text)!!.performClick()
        step("readers-1-intro") { "OK" in it }
        tap("OK")
        println("   asked for ${shadowOf(screen).lastRequestedPermission.requestedPermissions.toList()}: allowed")
        shadowOf(host.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (gattReader != null) return cardReadersV2(screen, gattReader, name, readerTable, ::step, ::tap).also {
            println("   backend configuration requests ${backend.configurationRequests.map { it.optString("READER_SERIAL_NUMBER") + " " + it.optString("EMV_PROTOCOL_STATE") }}")
            app.payments.PaymentsSdk.stop(); reader.close(); backend.shutdown(); server.shutdown() }
        step("readers-2-list") { "DatecsV1" in it }
        tap("DatecsV1")
        step("readers-3-models") { "Card Reader" in it }
        tap("Card Reader")
        step("readers-4-power-on") { "Continue" in it }
        tap("Continue")
        step("readers-5-pair-mode") { "Press and hold the Bluetooth button until the light blinks blue." in it }
        tap("Continue")
        step("readers-6-scan") { "Looking for card readers" in it }
        await { android.bluetooth.BluetoothAdapter.getDefaultAdapter().isDiscovering }
        standin.reader.discoverV1Reader(host, address, name)
        step("readers-7-found") { name in it }
        tap(name)
        step("readers-8-paired") { "Card reader paired" in it }
        step("readers-9-list") { "Card reader paired" !in it && "DatecsV1" in it }
        tap(name)
        step("readers-10-details") { "Forget" in it }
        println("   configured from the backend: the reader was sent commands ${reader.received} (information, configuration start, the backend's command); " +
            "backend configuration requests ${backend.configurationRequests.map { it.optString("READER_SERIAL_NUMBER") + " " + it.optString("EMV_PROTOCOL_STATE") }}")
        tap("Forget")
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("   dialog: ${texts(dialog.window!!.decorView)}")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // No reader is left, so the session offers the account's models again.
        step("readers-11-forgotten") { name !in it && "Card Reader" in it }
        println("   stored readers: ${readerTable.getAll().map { it.first }}")
        app.payments.PaymentsSdk.stop()
        reader.close(); backend.shutdown(); server.shutdown()
    }

    /**
     * With model=v2, from the intro on: no reader is stored, so the account's models are offered;
     * the V2 model picked, the scan's header tells to switch the reader on, the advertising stand-in
     * V2 reader is found once on, picked, paired through the SDK's bonder (the code both show,
     * confirmed on the phone and at the reader), listed, its details opened and forgotten.
     */
    private fun cardReadersV2(screen: AppCompatActivity, reader: standin.reader.StandInGattReader, name: String,
            readerTable: app.storage2.ReaderTable, step: (String, (List<String>) -> Boolean) -> Unit, tap: (String) -> Boolean) {
        val serial = name.substringAfter(' ')
        val uiState = { androidx.lifecycle.ViewModelProvider(screen).get(app.reader3.PaymentViewModel::class.java).state.value }
        step("readers-2-models") { "Card Reader 2" in it }
        tap("Card Reader 2")
        step("readers-3-power-on") { "Looking for card readers" in it }
        awaitAsTimePasses { android.bluetooth.BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.isNotEmpty() } == true }
        reader.advertise(powerOn = false)
        println("   reader advertising, switched off: listed ${serial in texts(screen)}")
        println("   (the reader is switched on)")
        step("readers-4-found") { reader.advertise(powerOn = true); serial in it }
        tap(serial)
        step("readers-5-connecting") { "Connecting to the card reader…" in it || uiState() is app.readers.ReaderScreen.UiState.OtherState }
        step("readers-6-code") { uiState() is app.readers.ReaderScreen.UiState.OtherState }
        println("   reader shows code ${reader.pairing.shownCode}; the phone confirmed it (${uiState()?.javaClass?.simpleName}: confirm at the reader)")
        println("   (the person at the reader accepts the code)")
        reader.pressConfirm(true)
        step("readers-7-paired") { "Card reader paired" in it }
        step("readers-8-list") { "Card reader paired" !in it && "Paired" in it }
        println("   stored readers: ${readerTable.getAll().map { "${it.first} ${it.second.model} ${it.second.serialNumber}" }}")
        val keys = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        fun key() = (keys.getEntry("${reader.device.address}:KEY", null) as? java.security.KeyStore.SecretKeyEntry)?.secretKey?.encoded
        println("   key kept in the device's key store: ${key()?.size} bytes, the reader's: ${key().contentEquals(reader.pairing.key)}; link encrypted: ${reader.pairing.linkKey != null}")
        tap(readerTable.getAll().single().second.serialNumber)
        step("readers-9-details") { "Forget" in it }
        println("   the reader was sent commands ${reader.reader.received}")
        tap("Forget")
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("   dialog: ${texts(dialog.window!!.decorView)}")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The list without the reader (the details screen also names the model): the session gets the Forget once the
        // reader thread is through the configuration's location lookup, which waits for the clock to move on.
        step("readers-10-forgotten") { "Forget" !in it && "Paired" !in it && "Card Reader 2" in it }
        if ("Forget" in texts(screen) || "Paired" in texts(screen)) println("   readers-10-forgotten: the reader is still listed after 10 s")
        println("   stored readers: ${readerTable.getAll().map { it.first }}; key left in the key store (the SDK offers no removal): ${key() != null}")
    }

    /**
     * A reader software update with its notification, on the SDK set up as a host does
     * (initialize, start, signed in against the sign-in stand-in): the account's saved stand-in V1
     * reader restored and connected; its configuration (`datecs/config` on the payment backend
     * stand-in) offers an update, whose descriptors the reader is asked for; the idle reader switches
     * to updating, the update's batch comes from `datecs/readersoftware/update` and runs on the reader
     * (the notification shows its progress), the reader restarts into it and is connected and
     * configured again, and the notification goes. Input: outcome=failed (the backend has no update
     * for the reader: the update fails).
     */
    private fun readerUpdate(host: AppCompatActivity) {
        val serial = "0000012345"   // as the stand-in reader reports it
        val command = { number: Int -> org.json.JSONObject().put("HEX", "%04X".format(number) + "00000001") }
        val block = { context: String, numbers: List<Int> -> org.json.JSONObject().put("CONVERSATION_CONTEXT", context).put("COMMANDS", org.json.JSONArray(numbers.map(command))) }
        val signIn = standin.signin.SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
        val backend = standin.payment.PaymentBackendStandIn().addConfiguration(serial, org.json.JSONObject()
            .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("EMV_COMMANDS", org.json.JSONArray(listOf("0A05000000010203")))
            .put("CONVERSATION_CONTEXT", "config-1").put("READER_SOFTWARE_UPDATE", "AVAILABLE")
            .put("NAMED_COMMAND_BLOCKS", org.json.JSONObject().put("SOFTWARE_UPDATE", block("update-descriptors", listOf(0x0B10)))
                .put("RESET_DEVICE", block("reset", listOf(RESET))))).start()
        // The update: one batch of four commands for the reader (none with outcome=failed).
        if (input["outcome"] != "failed") backend.addUpdate(serial, listOf((1..4).map { n ->
            standin.reader.StandInReader.frame(0x0B, 0x0B20 + n, byteArrayOf(n.toByte())).joinToString("") { "%02X".format(it) } }))
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".CARD_PAYMENT", backend.url("/"))
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(host.application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        // The host is the app's launcher activity (the screen a tap on the SDK's notification returns to).
        val launcher = android.content.ComponentName(host, HostActivity::class.java)
        shadowOf(host.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(host.packageManager).addIntentFilterForActivity(launcher, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
            .apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
        // The system binds the SDK's update notification service when the SDK asks.
        val service = Robolectric.buildService(reader.update.UpdateNotificationService::class.java).create().get()
        shadowOf(host.application).setComponentNameAndServiceForBindService(
            android.content.ComponentName(host, reader.update.UpdateNotificationService::class.java), service.onBind(android.content.Intent()))
        initializeSdk(host)
        app.payments.PaymentsSdk.start()
        val auth = app.auth.AuthService.HOLDER.getInstance()
        val address = "00:11:22:33:44:55"
        app.storage2.Storage.schema.create(host, auth.getClientInfo().uniqueDeviceId).readerTable.put(address, card.reader.Device(card.reader.DatecsVersion.DatecsV1,
            address, card.reader.DeviceColor.Unknown, "ExampleVendor 123456", card.reader.ReaderFlags(true, true, true, false, false),
            card.reader.ReaderSoftwareInfo(1, "1.2.3.4", "2.0.0.1", "0.5.0.1")))
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(20))   // the phone has been up a while
        val reader = standin.reader.StandInReader().apply { bridgeSpp(address); resetCommand = RESET }
        var done: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(signIn.users.first().email, "secret")) { auth.syncUserConfig(true) { done = it } }
        waitFor { done != null }
        println("   signed in: ${auth.isLoggedIn()}; saved reader $address")
        // The notifications the SDK posts, as they come (the ongoing one is the bound service's foreground notification).
        val notifications = shadowOf(host.getSystemService(android.app.NotificationManager::class.java))
        var shown: android.app.Notification? = null
        var unbound = 0
        fun describe(n: android.app.Notification) = "\"${n.extras.getString(android.app.Notification.EXTRA_TITLE)}\" \"${n.extras.getString(android.app.Notification.EXTRA_TEXT)}\"" +
            " progress ${n.extras.getInt(android.app.Notification.EXTRA_PROGRESS)}/${n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX)}" +
            (if (n.extras.getBoolean(android.app.Notification.EXTRA_PROGRESS_INDETERMINATE)) " (indeterminate)" else "") +
            (if (n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0) ", ongoing" else "")
        fun watch() {
            val foreground = shadowOf(service).lastForegroundNotification
            if (foreground != null && foreground !== shown) { shown = foreground; println("   notification: ${describe(foreground)}") }
            if (shadowOf(host.application).unboundServiceConnections.size > unbound) { unbound++
                service.onUnbind(android.content.Intent())   // the system unbinds the service from its last client
                println("   notification dismissed (the SDK unbound the service: foreground notification ${shadowOf(service).isForegroundStopped.let { if (it) "removed" else "kept" }})") }
        }
        fun until(what: () -> String, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 20_000
            // The SDK's timers run on the device's clock, which moves on as the host waits.
            while (!condition() && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); watch(); Thread.sleep(1) }
            println("   ${if (condition()) "" else "(not seen) "}${what()}")
        }
        until({ "reader restored, configured (update offered) and its update descriptors read: reader received ${reader.received}" }) { 0x0B10 in reader.received }
        until({ "update asked from the backend: ${backend.updateRequests.map { "${it.optString("EMV_PROTOCOL_STATE")} ${it.optString("READER_SERIAL_NUMBER")} ${it.optJSONArray("RESPONSE_PAYLOADS")?.length()} answer(s)" }}" }) { backend.updateRequests.isNotEmpty() }
        if (input["outcome"] == "failed") {
            until({ "the backend has no update for the reader: the update failed, notification dismissed" +
                if (shown == null) " before the service showed it" else "" }) { unbound > 0 }
        } else {
            until({ "update's commands run on the reader, then the reset: reader received ${reader.received}" }) { RESET in reader.received }
            val configured = backend.configurationRequests.size
            until({ "reader restarted into the update, connected, configured again (no update offered) and ready: reader received ${reader.received}, backend configuration " +
                "${backend.configurationRequests.drop(configured).map { it.optString("READER_SERIAL_NUMBER") + " " + it.optString("EMV_PROTOCOL_STATE") }}" }) {
                backend.configurationRequests.size > configured && unbound > 0 && reader.received.drop(reader.received.indexOf(RESET) + 1).count { it == 1281 } >= 2 }
            println("   backend update requests: ${backend.updateRequests.map { "${it.optString("CONVERSATION_CONTEXT")}: ${it.optJSONArray("RESPONSE_PAYLOADS")?.length()} answer(s)" }}")
        }
        ShadowLooper.idleMainLooper(); watch()
        notifications.allNotifications.forEach { println("   in the notification shade: ${describe(it)}") }
        // A tap on the update notification opens the SDK's UpdateNotificationActivity, which starts the screens it names.
        shown?.contentIntent?.let { tap ->
            val activity = Robolectric.buildActivity(com.zalsavel.payments.android.readers.update.UpdateNotificationActivity::class.java,
                shadowOf(tap).savedIntent).create().get()
            println("   notification tapped: UpdateNotificationActivity started " +
                "${generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action }.toList()}" + if (activity.isFinishing) ", finished" else "")
        } ?: shown?.let { println("   the notification has no tap action (the host has no launch activity for the SDK to return to)") }
        println("   reader received ${reader.received}")
        app.payments.PaymentsSdk.stop()
        reader.close(); backend.shutdown(); signIn.shutdown()
    }

    /**
     * The requirements screen (RequirementsFragment from the SDK's builder, for a payment) on the
     * requirements store that PaymentsSdk.initialize binds, on a device where nobody is signed in,
     * the location permission is not given and location and Bluetooth are off. Each unmet
     * requirement, in the store's order, is met as the user would: signed in on the sign-in
     * stand-in's login page, the permission allowed, location and Bluetooth switched on.
     */
    private fun requirementsCheck(host: AppCompatActivity) {
        val signIn = standin.signin.SignInServer().start()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        val bluetooth = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
        val location = shadowOf(host.getSystemService(android.location.LocationManager::class.java))
        bluetooth.setEnabled(false)
        location.setLocationEnabled(false)
        shadowOf(host.application).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        initializeSdk(host)
        app.payments.PaymentsSdk.start()
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var result: Int? = null
        screen.supportFragmentManager.setFragmentResultListener(requirements.RequirementsFragment.RESULT_TAG, screen) { _, bundle ->
            result = bundle.getInt(requirements.RequirementsFragment.RESULT_EXTRA_CODE) }
        screen.supportFragmentManager.beginTransaction().add(android.R.id.content, requirements.RequirementsFragment.RequirementsFragmentBuilder()
            .addRequirement(requirements.Requirement.FineLocationPermission).addRequirement(requirements.Requirement.LocationEnabled)
            .addRequirement(requirements.Requirement.BluetoothEnabled).setScope(app.network2.FlowType.Payment).build()).commitNow()
        val store = di.core.Component.INSTANCE.resolve(di.core.KeyTag(requirements.RequirementsViewModel::class.java), null)
        val outstanding = { (store.state.value as? requirements.RequirementsViewModel.RequirementsState.Unsatisfied)?.requirements ?: emptyList() }
        // The location provider looks at the permission every 250 ms: the clock moves on while waiting.
        val await = ::awaitAsTimePasses
        var handled: requirements.Requirement? = null
        for (step in 1..5) {
            await { outstanding().firstOrNull() != handled }
            val requirement = outstanding().firstOrNull() ?: break
            if (requirement == handled) { println("   still outstanding: $requirement"); break }
            handled = requirement
            println("   outstanding: ${outstanding()}")
            show(screen, "requirements-$step-$requirement")
            screen.findViewById<Button>(resources.R.id.requirements_button).performClick()
            ShadowLooper.idleMainLooper()
            when (requirement) {
                requirements.Requirement.Authentication -> browserSignIn(screen)
                requirements.Requirement.FineLocationPermission -> shadowOf(screen).lastRequestedPermission.let { request ->
                    println("   asked for ${request.requestedPermissions.toList()}: allowed")
                    shadowOf(host.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED)) }
                requirements.Requirement.LocationEnabled -> {
                    println("   opened ${shadowOf(screen).nextStartedActivity?.action}: location switched on")
                    location.setLocationEnabled(true) }
                requirements.Requirement.BluetoothEnabled -> {
                    println("   opened ${shadowOf(screen).nextStartedActivity?.action}: Bluetooth switched on")
                    bluetooth.setEnabled(true)   // the system tells apps, which Robolectric's adapter does not
                    host.sendBroadcast(android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON)) }
            }
        }
        await { result != null }
        show(screen, "requirements-done")
        println("   outstanding: ${outstanding()} (store: ${store.state.value.javaClass.simpleName})")
        println("   screen result: ${when (result) { requirements.RequirementsFragment.RESULT_CODE_OK -> "OK (satisfied)"
            requirements.RequirementsFragment.RESULT_CODE_CANCEL -> "cancelled"; else -> "none" }}")
        app.payments.PaymentsSdk.stop()
        signIn.shutdown()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun texts(activity: Activity) = texts(activity.window.decorView)

    /** The clickable view that shows [text] (the text itself or the row holding it). */
    private fun findText(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) {
            var v: View = view
            while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
            return v
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The SDK's AuthService against the sign-in stand-in, logged in as its first user. */
    private fun signedIn(host: Activity, server: standin.signin.SignInServer): app.auth.AuthService {
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, server.url)
        val auth = authService(host, "example-host")
        var loggedIn: Any? = null
        auth.loginAsync(app.auth.CredentialsSpec(server.users.first().email, "secret")) { loggedIn = it }
        waitFor { loggedIn != null }
        println("   signed in: ${auth.isLoggedIn()}")
        return auth
    }

    /** The browser side of the OAuth web flow that [from] started: login page, then the redirect back. */
    private fun browserSignIn(from: Activity) {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val oauth = Robolectric.buildActivity(com.zalsavel.android.auth.OAuthActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val connection = java.net.URL(shadowOf(oauth.get()).nextStartedActivity.data!!.toString()).openConnection() as java.net.HttpURLConnection
        connection.instanceFollowRedirects = false
        val callback = android.net.Uri.parse(connection.getHeaderField("Location"))
        println("   verified on the login page, callback: ${callback.scheme}://${callback.host}${callback.path}")
        oauth.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, callback))
    }

    /**
     * QR-code activation, payment and refund against the QR-code service stand-in.
     * Activation and payment run through the SDK's service client and transaction machine (their
     * screens are not in the build yet); the refund through its screen, PayPalQrcRefundActivity.
     * Input: method=PayPal|Venmo, item, amount, outcome=paid|cancelled|timeout, refund (none: all).
     */
    private fun qrJob(host: Activity, job: String, input: Map<String, String>) {
        val server = standin.qrc.QrcServiceStandIn()
        System.setProperty("qrc.server", server.baseUrl)   // the setting: https://qrc_service/... -> this machine
        val method = if (input["method"]?.startsWith("Venmo", true) == true) payments.model.PaymentMethod.Venmo else payments.model.PaymentMethod.PayPal
        val client = okhttp3.OkHttpClient(); val logger = app.platform.Logger2.create("ExampleHost")
        val service = app.model.PaymentService.EMPTY.createSession(method, java.util.UUID.randomUUID(), client, logger)
        val merchant = payments.model.Merchant(37.33, -121.89)
        if (job == "J13") { qrActivation(host, input, method, client, logger, server); System.clearProperty("qrc.server"); server.close(); return }
        fun <T> await(call: ((Any?) -> Unit) -> Unit): T { val q = LinkedBlockingQueue<Any?>(); call { q.put(it) }
            @Suppress("UNCHECKED_CAST") return (q.poll(10, TimeUnit.SECONDS) as com.zalsavel.android.core.data.result.Success<T>).value }
        // For payment and refund the merchant is activated at the service first
        val accepted = await<app.model.Stage> { cb -> service.onboard(merchant) { cb(it) } } as app.model.Stage.Error
        println("== $job $method activation requested; before sign-up: ${await<app.model.Mode> { cb -> service.getFromUrl(accepted.message) { cb(it) } }.javaClass.simpleName}")
        server.completeOnboarding(method.toString())
        println("   after sign-up: ${await<app.model.Mode> { cb -> service.getFromUrl(accepted.message) { cb(it) } }.javaClass.simpleName} (activated)")
        if (job == "J14") { qrPayment(host, input, method, client, logger, server); System.clearProperty("qrc.server"); server.close(); return }
        // Payment through the SDK's transaction machine and the session a screen follows
        val checkout = object : payments.model.Checkout() {
            override val items = listOf(object : CheckoutItem() {
                override val quantity: Long? = 1; override val description = input["item"] ?: "Coffee"
                override val price: Double? = (input["amount"] ?: "12.50").toDouble()
                override fun describeContents() = 0; override fun writeToParcel(d: android.os.Parcel, f: Int) = Unit })
            override val payments = emptyList<Payment>()
            override val summary: payments.model.PaymentRecord get() = throw UnsupportedOperationException()
            override val result: CheckoutResult get() = throw UnsupportedOperationException()
            override val timestamp = System.currentTimeMillis()
            override fun describeContents() = 0; override fun writeToParcel(d: android.os.Parcel, f: Int) = Unit }
        val location = object : app.core.StateHolder {
            override val state = app.state2.MutableStateFlow.create<app.core.StateHolder.State>(app.core.StateHolder.State.Failed)
            override val config = app.core.LocationFix(-121.89, 37.33, 5.0) }
        val machine = app.connection.createTransactionManager(app.connection.ConnectionMachine, method,
            app.connection.PaymentData(java.util.UUID.randomUUID(), java.util.Currency.getInstance("USD"), "Doe", checkout, "order-1"),
            object : app.timing.Scheduler { override fun resolve(delayMs: Long) = app.timing.Scheduler.Outcome.Idle },
            client, location, { _, new, event -> println("   transaction: $new ($event)") }, app.scheduler.Scheduler.create("qrc"), logger)
        val states = LinkedBlockingQueue<app.connection.QrAuthSession.QrAuthState>()
        machine.repository.state.addListener(app.state2.StateListener { states.put(it) }, app.scheduler.Scheduler.create("screen"))
        machine.dispatch(app.connection.ConnectionMachine.ConnectionEvent.StartEvent)
        fun next() = states.poll(10, TimeUnit.SECONDS)!!.also { println("   screen state: $it") }
        var state = next()
        while (state !is app.connection.QrAuthSession.QrAuthState.QrCodePayloadState) state = next()
        println("   QR code payload: ${state.payload}")
        val id = server.allPayments.single().id
        when (input["outcome"]) { "cancelled" -> server.cancelByBuyer(id); "timeout" -> server.expire(id); else -> { server.scan(id); server.pay(id) } }
        while (state !is app.connection.QrAuthSession.QrAuthState.CompletedState && state !is app.connection.QrAuthSession.QrAuthState.FailedState) state = next()
        println("   result: " + if (state is app.connection.QrAuthSession.QrAuthState.CompletedState) state.result else "failed ${(state as app.connection.QrAuthSession.QrAuthState.FailedState).error}")
        // The refund screen refunds the paid payment (refused above what was paid)
        if (job == "J15" && state is app.connection.QrAuthSession.QrAuthState.CompletedState) qrRefund(host, server, id)
        System.clearProperty("qrc.server"); server.close()
    }

    /**
     * The activation screen (PayPalQrcActivationActivity, or VenmoQrcActivationActivity with
     * method=Venmo) over the SDK's activation manager for a merchant whose account lists this
     * terminal: requirements met, the merchant taps "Set up", the service stand-in's sign-up
     * completes, the screen turns ready and "Done" closes it. QrcSdk is not in the build yet, so
     * the host binds what it would under the method: the activation scope and its tracking.
     */
    private fun qrActivation(host: Activity, input: Map<String, String>, method: payments.model.PaymentMethod, client: okhttp3.OkHttpClient,
                             logger: app.platform.Logger2, server: standin.qrc.QrcServiceStandIn) {
        val tag = method.toString()
        val registry = di.core.Component.INSTANCE.getRegistry()
        val userAgent = hostUserAgent(host)
        val analytics = app.analytics.Analytics.Builder(host).build()
        val merchant = app.auth3.MerchantSettings("u1", "Shop", "123", true, app.auth3.Region.EU, listOf(), app.auth3.CurrencyCode.USD, false, false,
            false, null, "en", false, null, listOf(), listOf(), null, null, 0L, 1, "en_US", app.auth3.Address.DE, setOf(), setOf(), null, null, "u1",
            "org-1", false, false, true, listOf(), true, "merchant@example.com", null, null, null)
        val account = app.auth3.UserConfigImpl(app.auth3.UserInfoData(app.auth3.CurrencyCode.USD, java.util.Locale.US, "Ann", "Shop",
            "merchant@example.com", setOf("terminal-1"), setOf(), "u1", "", app.auth3.Address.DE, "en", app.auth3.Region.EU, merchant, "en_US", mapOf()),
            "h1", "h2", app.auth3.TransactionConfig(mapOf<app.auth3.CurrencyCode, Map<String, app.auth3.Timestamps>>(), 0L, setOf()))
        val flags = mutableMapOf<String, Boolean>()
        val location = object : app.core.StateHolder {
            override val state = app.state2.MutableStateFlow.create<app.core.StateHolder.State>(app.core.StateHolder.State.Failed)
            override val config = app.core.LocationFix(-121.89, 37.33, 5.0) }
        val manager = app.payment.qr.QrcActivationManagerImpl({ uuid, _ -> app.model.PaymentService.EMPTY.createSession(method, uuid, client, logger) },
            object : app.prefs.FlagStore { override fun getFlag(key: String) = flags[key] ?: false
                override fun setFlag(key: String, value: Boolean): Boolean { flags[key] = value; return value } },
            location, app.state2.MutableStateFlow.create<app.auth3.Account?>(account), { true }, { false }, "terminal-1",
            app.scheduler.Scheduler.create("activation"), logger, { app.state2.MutableStateFlow.create(app.payment.qr.DismissTexts.State.Pending, it) })
        manager.state.addListener(app.state2.StateListener { println("   activation: $it") }, app.scheduler.Scheduler.create("print"))
        manager.dispatch(app.payment.qr.DismissTexts.Action.Stop)   // the manager follows the account from here
        registry.bind(di.core.KeyTag(app.payment.qr.ActivationScope::class.java, tag)) { _, _ -> manager.scope }
        registry.bind(di.core.KeyTag(payment.tracking.PaymentRequestBuilder::class.java, tag)) { _, p ->
            payment.tracking.PaymentRequestBuilder.createRequest(p.get(0, java.util.UUID::class.java), method, userAgent, analytics) }
        registry.bind(di.core.KeyTag(requirements.RequirementsViewModel::class.java)) { _, _ -> object : requirements.RequirementsViewModel {
            override val state = app.state2.MutableStateFlow.create<requirements.RequirementsViewModel.RequirementsState>(
                requirements.RequirementsViewModel.RequirementsState.Satisfied) } }
        val signIn = standin.signin.SignInServer().start()
        val auth = signedIn(host, signIn)
        registry.bind(di.core.KeyTag(app.authentication.Authenticator::class.java)) { _, _ -> app.payments.LoginPresenter(auth, app.scheduler.Scheduler.main(), analytics) }
        waitFor { manager.state.value is app.payment.qr.DismissTexts.State.Expired }
        val screenClass = if (method == payments.model.PaymentMethod.Venmo) com.zalsavel.android.qrc.venmo.ui.activation.VenmoQrcActivationActivity::class.java
            else com.zalsavel.android.qrc.paypal.ui.activation.PayPalQrcActivationActivity::class.java
        val screen = Robolectric.buildActivity(screenClass, android.content.Intent(host, screenClass)).setup().get()
        val button = { screen.findViewById<Button>(app.qrc.R.id.activation_continue) }
        waitFor { button() != null }
        show(screen, "J13")
        button().performClick()
        waitFor { manager.state.value is app.payment.qr.DismissTexts.State.Retrying }
        show(screen, "J13-activating")
        server.completeOnboarding(tag)
        waitFor { button().text == screen.getString(app.qrc.R.string.activation_done) }
        show(screen, "J13-ready")
        button().performClick()
        waitFor { screen.isFinishing }
        waitFor { flags.isNotEmpty() }
        println("   screen closed: ${screen.isFinishing}, acknowledged: $flags")
        signIn.shutdown()
    }

    /**
     * The payment screen (PayPalNortaDexActivity, VenmoNortaDexActivity, or VenmoPayPalNortaDexActivity
     * with method=VenmoPayPal) shows the total and the QR code of a payment the SDK's transaction manager
     * creates at the QR-code service stand-in; the buyer stand-in scans and pays (or cancels, or lets it
     * expire: outcome=...). QrcSdk is not in the build yet, so the host binds what it would under the
     * method ("PayPal", "Venmo"): the transaction manager over the signed-in account (a USD
     * merchant), the info-screen flag, the payment trackers, and, as for the refund, requirements and sign-in.
     */
    private fun qrPayment(host: Activity, input: Map<String, String>, method: payments.model.PaymentMethod, client: okhttp3.OkHttpClient,
                          logger: app.platform.Logger2, server: standin.qrc.QrcServiceStandIn) {
        val tag = method.toString()
        val screenClass = when (input["method"]) { "VenmoPayPal" -> com.zalsavel.android.qrc.paypal.ui.payment.VenmoPayPalNortaDexActivity::class.java
            "Venmo" -> com.zalsavel.android.qrc.venmo.ui.payment.VenmoNortaDexActivity::class.java
            else -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalNortaDexActivity::class.java }
        val registry = di.core.Component.INSTANCE.getRegistry()
        val userAgent = hostUserAgent(host)
        val analytics = app.analytics.Analytics.Builder(host).build()
        val scheduler = app.scheduler.Scheduler.main()
        val location = object : app.core.StateHolder {
            override val state = app.state2.MutableStateFlow.create<app.core.StateHolder.State>(app.core.StateHolder.State.Failed)
            override val config = app.core.LocationFix(-121.89, 37.33, 5.0) }
        fun <T> stub(type: Class<T>, values: Map<String, Any>): T = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
            values[m.name] ?: if (m.name == "toString") type.simpleName else null })
        val account = stub(app.auth3.Account::class.java, mapOf("getUserInfo" to stub(app.auth3.UserInfo::class.java,
            mapOf("getLastName" to "Doe", "getCurrency" to app.auth3.CurrencyCode.USD))))
        val qrcManager = app.connection.QrcTransactionManager({ data -> app.connection.createTransactionManager(app.connection.ConnectionMachine, method, data,
            object : app.timing.Scheduler { override fun resolve(delayMs: Long) = app.timing.Scheduler.Outcome.Idle },
            client, location, { _, new, event -> println("   transaction: $new ($event)") }, app.scheduler.Scheduler.create("qrc"), logger) },
            app.state2.MutableStateFlow.create<app.auth3.Account?>(account), scheduler, logger)
        qrcManager.dispatch(app.connection.QrcTransactionManagerInternal.Event.Start)
        val manager = app.connection.InternalTransactionManager(qrcManager, scheduler)
        val info = object : app.prefs.PaymentInfoSetting { var on = false
            override fun setEnabled(enabled: Boolean) { on = enabled }; override fun isEnabled() = on }
        registry.bind(di.core.KeyTag(app.connection.TransactionManagerInternal::class.java, tag)) { _, _ -> manager }
        registry.bind(di.core.KeyTag(app.prefs.PaymentInfoSetting::class.java, tag)) { _, _ -> info }
        registry.bind(di.core.KeyTag(payment.tracking.QrTracker::class.java, tag)) { _, p ->
            payment.tracking.QrTracker.createTracker(p.get(0, java.util.UUID::class.java), method, userAgent, analytics) }
        registry.bind(di.core.KeyTag(payment.tracking.ActivationRequestBuilder::class.java, tag)) { _, p ->
            payment.tracking.ActivationRequestBuilder.createRequest(p.get(0, java.util.UUID::class.java), method, userAgent, analytics) }
        registry.bind(di.core.KeyTag(requirements.RequirementsViewModel::class.java)) { _, _ -> object : requirements.RequirementsViewModel {
            override val state = app.state2.MutableStateFlow.create<requirements.RequirementsViewModel.RequirementsState>(
                requirements.RequirementsViewModel.RequirementsState.Satisfied) } }
        val signIn = standin.signin.SignInServer().start()
        val auth = signedIn(host, signIn)
        registry.bind(di.core.KeyTag(app.authentication.Authenticator::class.java)) { _, _ -> app.payments.LoginPresenter(auth, app.scheduler.Scheduler.main(), analytics) }
        val checkout = object : payments.model.Checkout() {
            override val items = listOf(object : CheckoutItem() {
                override val quantity: Long? = 1; override val description = input["item"] ?: "Coffee"
                override val price: Double? = (input["amount"] ?: "12.50").toDouble()
                override fun describeContents() = 0; override fun writeToParcel(d: android.os.Parcel, f: Int) = Unit })
            override val payments = emptyList<Payment>()
            override val summary: payments.model.PaymentRecord get() = throw UnsupportedOperationException()
            override val result: CheckoutResult get() = throw UnsupportedOperationException()
            override val timestamp = System.currentTimeMillis()
            override fun describeContents() = 0; override fun writeToParcel(d: android.os.Parcel, f: Int) = Unit }
        val intent = android.content.Intent(host, screenClass)
            .putExtra("KEY_QRC_CHECKOUT", checkout).putExtra("KEY_QRC_CHECKOUT_ID", java.util.UUID.randomUUID())
            .putExtra("KEY_QRC_REFERENCE_ID", "order-1")
        val screen = Robolectric.buildActivity(screenClass, intent).setup().get()
        val qrImage = { screen.findViewById<android.widget.ImageView>(qrc.R.id.qrcodeImage) }
        waitFor { qrImage()?.drawable != null }
        show(screen, "J14")
        val id = server.allPayments.single().id
        when (input["outcome"]) { "cancelled" -> server.cancelByBuyer(id); "timeout" -> server.expire(id); else -> { server.scan(id); server.pay(id) } }
        waitFor { screen.isFinishing }
        if (!screen.isFinishing) show(screen, "J14-result")
        val result = shadowOf(screen).resultIntent
        println("   result: ${result?.getParcelableExtra<android.os.Parcelable>("KEY_PAYMENT_RESULT")}, " +
            "${result?.getParcelableExtra<android.os.Parcelable>("RESULT_EXTRA_PAYLOAD_QRC")}")
        signIn.shutdown()
    }

    /**
     * PayPalQrcRefundActivity refunds the payment made under the reference "order-1", on the SDK
     * as a host sets it up: PaymentsSdk.initialize binds the refund's service side (over the SDK's
     * QR-code client), its flag store and tracking, the requirements store and the sign-in (the
     * SDK's login presenter over its AuthService, signed in against the sign-in stand-in; the refund
     * verifies the merchant through the web flow).
     */
    private fun qrRefund(host: Activity, server: standin.qrc.QrcServiceStandIn, id: String) {
        val signIn = standin.signin.SignInServer().start()
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY, signIn.url)
        // the account's QR-code service, which the SDK's client looks up by name, is the stand-in
        System.setProperty(app.auth.ServiceUrls.SERVER_PROPERTY + ".QRC_SERVICE", server.baseUrl)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(host.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(host.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        initializeSdk(host)
        app.payments.PaymentsSdk.start()
        signedIn(host, signIn)
        val intent = android.content.Intent(host, com.zalsavel.android.qrc.paypal.ui.refund.PayPalQrcRefundActivity::class.java)
            .putExtra("KEY_QRC_CHECKOUT_ID", java.util.UUID.randomUUID())
            .putExtra("KEY_QRC_PAYMENT_REFERENCE_ID", "order-1").putExtra("KEY_QRC_REFUND_REFERENCE_ID", "refund-1")
        input["refund"]?.let { intent.putExtra("KEY_QRC_AMOUNT", it.toLong()) }
        val refund = Robolectric.buildActivity(com.zalsavel.android.qrc.paypal.ui.refund.PayPalQrcRefundActivity::class.java, intent).setup().get()
        val confirm = { refund.findViewById<Button>(ui.R.id.confirm_refund_button) }
        waitFor { confirm()?.isEnabled == true }   // once the requirements are met and the payment is found
        show(refund, "J15")
        confirm().performClick()
        browserSignIn(refund)   // the refund verifies the merchant through the OAuth web flow
        waitFor { refund.isFinishing }
        println("   result: ${shadowOf(refund).resultIntent?.getParcelableExtra<android.os.Parcelable>("RESULT_EXTRA_PAYLOAD")}")
        server.payment(id).let { println("   service: payment ${it.id} refunded ${it.refunded} of ${it.amount}") }
        signIn.shutdown()
    }

    /**
     * A signature drawn on the SDK's SignatureView with touch events; prints the strokes the
     * view gives and whether it reports itself empty. Input: points=x,y;x,y;... (one stroke, in px).
     */
    private fun signature(host: Activity) {
        val view = com.zalsavel.payments.android.models.view.SignatureView(host)
        (host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
        view.setOnContentChangedListener { isEmpty: Boolean -> println("   signature view reports empty=$isEmpty") }
        ShadowLooper.idleMainLooper()
        drawStroke(view)
        view.signature.tiers.forEachIndexed { i, stroke -> println("   stroke ${i + 1}: ${stroke.size} points, " +
            stroke.take(3).joinToString { "(${it.first},${it.second} @${it.third}ms)" } + " ... " + stroke.takeLast(1).joinToString { "(${it.first},${it.second} @${it.third}ms)" }) }
        show(host, "signature")
    }

    /** One stroke drawn on [view] with touch events: points=x,y;x,y;... (in px), else a wave, sampled like a finger. */
    private fun drawStroke(view: View) {
        val points = input["points"]?.split(';')?.map { it.split(',').let { (x, y) -> x.toFloat() to y.toFloat() } }
            ?: (0..50).map { 60f + 12f * it to 300f + 120f * kotlin.math.sin(it / 4f) * (1f - it / 80f) }
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> android.view.MotionEvent.ACTION_DOWN; points.lastIndex -> android.view.MotionEvent.ACTION_UP
                else -> android.view.MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0L, 20L * i, action, x, y, 0))
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Waits as [waitFor] does, the device's clock moving on 100 ms at each look (for the SDK's timers). */
    private fun awaitAsTimePasses(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(5) }
    }

    /** The host app's user agent, as the SDK's requests carry it. */
    private fun hostUserAgent(host: Activity) = object : app.core.UserAgentInfo { override fun getUserAgent() = "example-host"; override fun getAppVersion() = "1"
        override fun getProductName() = "example-host"; override fun getSdkVersion() = "1"; override fun getAppPackage() = host.packageName }

    /** The SDK's state as the reader listeners read it: idle, no location fix. */
    private fun idleSdkState() = object : app.core.StateHolder { override val state = app.state2.MutableStateFlow.create<app.core.StateHolder.State>(app.core.StateHolder.State.Idle)
        override val config = null }

    /** The texts that the reader listeners send to the reader, from the host's resources. */
    private fun readerTexts(host: Activity) = object : card.reader.PaymentRequestFactory {
        override fun getString(category: card.reader.PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = host.getString(resId)
        override fun getStringByKey(category: card.reader.PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = key }

    /** Prints the texts and states of the activity's views and writes its picture. */
    private fun show(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName} \"${activity.title}\"")
        printViews(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("example.output", "example-output"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val state = listOfNotNull(
                "button".takeIf { view is Button },
                "disabled".takeIf { !view.isEnabled },
                "checked".takeIf { view is CompoundButton && view.isChecked },
            )
            println("   ${view.text}" + if (state.isEmpty()) "" else " $state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }

    /** The host app's own screen: it names the job that it starts. */
    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            title = "Example host"
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@HostActivity).apply { text = "Payments SDK example host" })
                addView(Button(this@HostActivity).apply { text = "Start ${System.getProperty("example.job", "host")}" })
            })
        }
    }
}
