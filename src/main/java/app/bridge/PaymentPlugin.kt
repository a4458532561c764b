/*
 * Bridges a Flutter method channel to a payment client, in both directions. Flutter calls arrive
 * in onMethodCall, which starts work on the client and saves the channel Result for that kind of
 * call. The client's callbacks later answer that saved Result with a PluginResult map, and most of
 * them then set it back to null. UI requests go the other way: onUiRequest sends a JSON
 * description to Flutter, then blocks its calling thread until an answer is posted or a timeout
 * passes, with lock shared with postUIRequestResult. onAttachedToEngine must run before any call,
 * and onAttachedToActivity before any UI request.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.util.Log
import app.client.AbstractHandler
import app.context.AllPosClient
import app.interaction.ClientCallback
import app.interaction.DisplayMessage
import app.interaction.MessageType
import app.model.Attachment
import app.model.AuthRequest
import app.model.CurrencyInfo
import app.model.GlobalStatus
import app.model.LoginResponse
import app.model.MessageCategory
import app.model.ResponseMessage
import app.model.TerminalInfoResponse
import app.model.TransactionRequest
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.util.logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import payment.TransactionType

/** PaymentPlugin */
class PaymentPlugin: FlutterPlugin, MethodCallHandler, ClientCallback, ActivityAware {

  /**
   * Created and started in onAttachedToEngine, and used by every method-call branch, so any use
   * before engine attachment throws an uninitialized lateinit exception.
   */
  lateinit var nepClient: AbstractHandler
  private lateinit var channel : MethodChannel

  private lateinit var context: Context
  private var terminal: AuthRequest? = null
  private var lastResponse : ResponseMessage? = null
  private var paymentType: TransactionType? = null
  private var currentRequest: DisplayMessage? = null
  private var pendingInput: String? = null
  /**
   * Set only by the login branch and passed to every TransactionRequest, so it is null until a
   * login call has parsed the currency arguments.
   */
  private var currency: CurrencyInfo? = null
  /**
   * Pending channel results, one per kind of asynchronous call; only the latest Result for each
   * kind is kept, so a second call before the callback replaces the first.
   */
  private var loginResult: Result? = null
  private var transactionResult: Result? = null
  private var terminalInfoResult: Result? = null
  private var offlineResult: Result? = null
  private val timeHandlerEvent = "timeHandlerEvent"
  /**
   * Answer posted by Flutter for a blocking UI request; onUiRequest resets it to null at the start
   * of each request and returns it after waiting.
   */
  private var uiResponse : String? = null
  /**
   * Monitor shared by onUiRequest, which waits on it, and postUIRequestResult, which notifies it.
   */
  private val lock = Object()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val messenger = flutterPluginBinding.binaryMessenger
    // The Dart side must use the same channel name for calls to reach this handler.
    channel = MethodChannel(messenger, "nepting_payment")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    val logger = Logger.getLogger("my.logger")
    // The plugin passes itself as the ClientCallback, so the client's results come back through
    // the on… overrides below.
    nepClient = AllPosClient(this, logger, context, true)
    nepClient.start()
  }

  /**
   * Dispatches on the method name, and unknown names get notImplemented. The argument casts throw
   * if a key is missing or has another type, and only IOException from the login branch is caught
   * here.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "login") {
      Log.d("onMethodCall", "startService") ;
      try {
        // The Result is saved before login so that both the IOException handler and onLoginEnded
        // can answer it.
        loginResult = result
        val args = call.arguments as HashMap<*, *>
        val server1 = args["neptingUrl"] as String
        val serverList = arrayOf(server1)
        val merchantId = args["merchantId"] as String
        val ipAddress = args["ipAddress"] as String
        val terminalType = args["terminalType"] as Int
        val alphaCode = args["alphaCode"] as String
        val fraction = args["fraction"] as Int
        val numericalCode = args["numericalCode"] as Int
        // The currency is kept for later startTransaction calls rather than sent with the login.
        currency = CurrencyInfo(alphaCode, fraction, numericalCode)

        val loginRequest = AuthRequest(merchantId, serverList, Attachment.FIRST_ALIVE, ipAddress)
        terminal = loginRequest
        loginRequest.setPrimaryOptionEnabled(false)
        loginRequest.setSecondaryOptionEnabled(false)
        loginRequest.setTerminalType(terminalType)

        nepClient.login(loginRequest)
      } catch (e: IOException) {
        loginResult?.error("1", e.toString(), null)
        loginResult = null
      }
    } else if (call.method == "getVersion") {
      result.success(nepClient.getVersion())
    } else if (call.method == "fetchOfflineTransactionList") {
      nepClient.fetchOfflineTransactionList()
      // The count comes back through onOfflineTransactionsCount, which answers and clears this
      // Result.
      offlineResult = result
    } else if (call.method == "logoff"){
      nepClient.logoff()
      result.success(null)
    }else if (call.method == "terminalInformation") {
      nepClient.getTerminalInformation()
      terminalInfoResult = result
    } else if(call.method == "startUIRequest") {
      Log.d("onMethodCall", "startUIRequest") ;
      val args = call.arguments as HashMap<*, *>
      // The match on the enum name is exact and case-sensitive; an unknown name leaves actionType
      // null, and DisplayMessage is built with it.
      val actionType = enumValues<MessageType>().firstOrNull { it.name == args["actionType"] as String }
      val message = args["message"] as String
      val uiRequest: DisplayMessage = DisplayMessage(actionType, message)
      nepClient.startUIRequest(uiRequest)
      result.success(null)
    } else if(call.method == "postUIRequestResult") {
      Log.d("onMethodCall", "postUIRequestResult") ;
      val args = call.arguments as HashMap<*, *>
      // The answer is stored before notify so that the woken onUiRequest reads it. If no thread is
      // waiting, the notify has no effect and the value stays until the next onUiRequest resets
      // it.
      uiResponse = args["result"] as String
      synchronized(lock) {
        lock.notify()
      }
      Log.d("onMethodCall", "postUIRequestResult after notify "+uiResponse) ;
      result.success(null)
    } else if(call.method == "abort"){
      Log.d("onMethodCall", "abort") ;
      nepClient.abort()
      result.success(null)
    } else if (call.method == "startTransaction") {
      Log.d("onMethodCall", "startTransaction") ;
      val args = call.arguments as HashMap<*, *>
      val type = args["type"] as String
      Log.d("onMethodCall", "Payment type : "+type)
      // As with actionType, an unmatched name makes paymentType null.
      paymentType = enumValues<TransactionType>().firstOrNull { it.name == type }
      // The standard codec delivers Dart ints that fit in 32 bits as Int and larger ones as Long,
      // so the Int cast only accepts amounts in 32-bit range.
      val amount = (args["amount"] as Int).toLong()
      val forceCall = args["forceCall"] as Boolean
      val merchantTransactionId = args["merchantTransactionId"] as String
      val transactionRequest = TransactionRequest(
        paymentType,
        amount,
        currency,
        forceCall,
        merchantTransactionId
      )
      val cashierId = args["cashierId"] as String
      transactionRequest.setCashierId(cashierId)
      // adviceId is read only for ADVICE_DEBIT; for other types the argument is ignored.
      if (paymentType == TransactionType.ADVICE_DEBIT) {
        val adviceId = args["adviceId"] as String
        transactionRequest.setAdviceId(adviceId)
      }
      nepClient.startTransaction(transactionRequest)
      transactionResult = result
    } else{
      result.notImplemented()
    }
  }

  /**
   * Answers a pending offline call with status true and the count under offlineTransactionsCount;
   * with no pending call, the count is dropped.
   */
  override fun onOfflineTransactionsCount(offlineTransactions: Int) {
    offlineResult?.let {
      val map = PluginResult(true, mapOf("offlineTransactionsCount" to offlineTransactions))
      it.success(map.toMap()) // Envoyer le Map vers Flutter
      offlineResult = null
    }
  }

  /**
   * Always records the response, but replies only when a transaction Result is pending and the
   * response is non-null; with a null response nothing is sent.
   */
  override fun onTransactionEnded(response: ResponseMessage?) {
    lastResponse = response
    transactionResult?.let { result ->
      if (response != null) {
        try {
          Log.d("transactionResponse", "transactionResponse :"+response)
          // Values go into the map as they are, so building or reading any of them can throw,
          // which is handled by the catch below.
          val plugin = PluginResult(true, mapOf(
            "globalStatus" to response.globalStatus.toString(),
            "extendedResultList" to response.extendedResultList,
            "authorizationCode" to response.authorizationCode,
            "merchantTicket" to response.merchantTicket,
            "customerTicket" to response.customerTicket,
            "handWrittenTicket" to response.handWrittenTicket,
            "smsTicket" to response.smsTicket,
            "maskedPan" to response.maskedPan,
            "cardEndOfValidity" to response.cardEndOfValidity,
            "localTransactionsCount" to response.localTransactionsCount,
            "merchantLabel" to response.merchantLabel,
            "initialDebitTransactionId" to response.initialDebitTransactionId,
            "dateTime" to response.dateTime,
            "scheme" to response.scheme,
            "aid" to response.aid,
            "applicationName" to response.applicationName,
            "amount" to response.amount,
            "tipsAmount" to response.tipsAmount,
            "adviceId" to response.adviceId,
            "entryMode" to response.entryMode,
            "testCard" to response.testCard,
            "localMode" to response.localMode,
            "trsRecorded" to response.trsRecorded,
          ))
          result.success(plugin.toMap())
        }catch (e: Exception){
          // CONSOLE LOG DE L'ERREUR
          val tag = "Erreur durant la creation de transactionResult : ${e.message}"
          println(tag)
          // A failure while building the map still answers the call, with status false and an
          // empty message.
          result.success(PluginResult(false, mapOf()).toMap())
        }
      }
    }
  }

  /**
   * Runs on the client's calling thread and may block it. The channel call is posted with
   * runOnUiThread because method channel invocations must happen on the platform main thread.
   */
  override fun onUiRequest(uiMessage: DisplayMessage?): String? {
    Log.d("callUIAction", "new message UIRequest "+uiMessage);
    // Cleared first so that an answer left over from an earlier request is not returned for this
    // one.
    uiResponse = null
    if (uiMessage != null) {
      activity.runOnUiThread {
        val map = mapOf(
          "message" to uiMessage.message,
          "messageCode" to uiMessage.messageCode?.toString(),
          "actionType" to uiMessage.actionType?.toString(),
          "labelList" to if (uiMessage.labelList == null) JSONArray() else JSONArray(uiMessage.labelList),
          "timeoutMS" to uiMessage.timeoutMS,
          "authenticationNeeded" to uiMessage.authenticationNeeded,
          "minLength" to uiMessage.minLength,
          "maxLength" to uiMessage.maxLength,
        )

        val jsonString = JSONObject(map).toString()

        channel.invokeMethod("UIRequest", jsonString)
      }
    }
    val actionType = uiMessage?.actionType
    Log.d("callUIAction", "actionType 2 "+actionType);
    // For these three types, waits on lock for up to timeoutMS milliseconds and returns
    // uiResponse, which stays null on timeout. A timeoutMS of 0 makes Object.wait block until
    // notified, and a null timeoutMS skips the wait.
    if (actionType == MessageType.QUESTION || actionType == MessageType.MENU || actionType == MessageType.KEYS_ENTRY) {
      // Wait until Flutter posts the answer or the request times out
      try {
        synchronized(lock) {
          uiMessage?.timeoutMS?.let { lock.wait(it) }
        }
        Log.d("callUIAction", "unlocked")
      } catch (e: Exception) {
        e.printStackTrace()
      }


      Log.d("callUIAction", "return resultPostUi response "+uiResponse+" question "+uiMessage?.message)
      return uiResponse


    }

    Log.d("callUIAction", "after while")
    currentRequest = uiMessage
    pendingInput = null
    // The number of 500 ms polls comes from integer division. For example, 3000 ms gives 6 polls,
    // 1200 ms gives 2 polls (1000 ms), and anything under 500 gives none.
    var loop = (uiMessage!!.timeoutMS / 500).toLong()
    if (uiMessage.actionType == MessageType.MESSAGE) {
      Log.d("callUIAction", "Display message action... " + uiMessage.message + " " + uiMessage.messageCode)
    }
    if (uiMessage.actionType == MessageType.QUESTION) {
      Log.d("callUIAction", "Display question action..." + uiMessage.message + " " + uiMessage.messageCode)
    } else if (uiMessage.actionType == MessageType.KEYS_ENTRY) {
      if (uiMessage.messageCode == MessageCategory.BT_DISCOVERY_QR_CODE_ENTRY) {
        Log.d("callUIAction", "Keys entry action for BT_DISCOVERY_QR_CODE_ENTRY...")
      } else {
        Log.d("callUIAction", "Display keys entry action...")
      }
    } else if (uiMessage.actionType == MessageType.MENU) {
      Log.d("callUIAction", "Display menu action...")
    } else {
      Log.e("callUIAction", "Unknown action " + uiMessage.actionType)
    }
    // Poll every 500 ms until an input arrives or the timeout is used up
    while (loop-- > 0 && pendingInput == null) {
      try {
        Thread.sleep(500)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }
    }
    // When authentication is required for a question, the input is kept only if it equals the
    // first label exactly; otherwise null is returned.
    if (uiMessage.authenticationNeeded!!) {
      if (uiMessage.actionType == MessageType.QUESTION) {
        if (pendingInput == null || !pendingInput!!.contentEquals(uiMessage.labelList!![0])) {
          // an input that does not pass the check is not returned
          pendingInput = null
        }
      } else {
        Log.d("callUIAction", "Authentication only for question for the moment")
      }
    }
    return pendingInput
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The cast throws if the host activity is not a FlutterActivity; onUiRequest needs this field
    // for runOnUiThread.
    activity = binding.activity as FlutterActivity
  }

  override fun onDetachedFromActivity() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity as FlutterActivity
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  /**
   * Answers a pending terminal-info call with status true and the terminal fields, or status false
   * and an empty map when the response is null, and clears the Result in both cases.
   */
  override fun onTerminalInformationEnded(response: TerminalInfoResponse?) {
    Log.d("TerminalInformation", response.toString())
    try {


      if (response != null) {

        Log.d("MyApp","succes getTerminalInformationEnded")
        val map = mapOf(
          "clientVersion" to response.clientVersion,
          "firmwareVersion" to response.firmwareVersion,
          "model" to response.model,
          "offlineTransactionsCount" to response.offlineTransactionsCount,
          "serialNumber" to response.serialNumber,
          "supplier" to response.supplier
        )

        terminalInfoResult?.let {
          it.success(PluginResult(true, map).toMap())
          terminalInfoResult = null
        }

      } else {
        Log.d("MyApp","error getTerminalInformationEnded")
        terminalInfoResult?.let {
          it.success(PluginResult(false, mapOf<String, Any>()).toMap())
          terminalInfoResult = null
        }
      }
    }catch (e: IOException) {
      terminalInfoResult?.let{
        it.success(PluginResult(false, mapOf<String, Any>()).toMap())
        terminalInfoResult = null
      }
    }
  }

  /**
   * The success and failure replies carry the same fields, and Flutter tells them apart only by
   * status, which is true only for GlobalStatus.SUCCESS.
   */
  override fun onLoginEnded(response: LoginResponse?) {
    Log.d("callUIAction", "new message loginEnded");

    if(response!!.globalStatus == GlobalStatus.SUCCESS) {
      Log.d("MyApp", "succes login");
      loginResult?.let {
        it.success(PluginResult(true, mapOf(
          "globalStatus" to response.globalStatus.toString(),
          "extendedResultList" to response.extendedResultList,
          "merchantLabel" to response.merchantLabel,
          "localTransactionCount" to response.localTransactionCount,
          "terminalSerialNumber" to response.terminalSerialNumber,
        )).toMap())
        loginResult = null
      }
    }else{
      Log.d("MyApp", "error login");
      loginResult?.let {
        Log.d("MyApp", "before send error");
        it.success(PluginResult(false, mapOf(
          "globalStatus" to response.globalStatus.toString(),
          "extendedResultList" to response.extendedResultList,
          "merchantLabel" to response.merchantLabel,
          "localTransactionCount" to response.localTransactionCount,
          "terminalSerialNumber" to response.terminalSerialNumber,
        )).toMap())
        loginResult = null
      }
    }
    var result = ""
    // Logs each extended result code returned by the login.
    for (error: Int in response.extendedResultList) {
      Log.d("MyApp","Error while login ended => $error")
      result += " | $error"
    }
  }

  /**
   * Set on attach and reattach, and read by onUiRequest; a UI request before the first attach
   * throws an uninitialized lateinit exception.
   */
  lateinit var activity: Activity
}
