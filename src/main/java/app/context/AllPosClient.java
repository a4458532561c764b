/*
 * Runs a host's requests against a NEP terminal through NepLib, one at a time on a single-thread
 * executor, each as a "PosRequest" with a fresh message id. A receiver thread, started by start,
 * polls the library's proxy, turns each "PosResponse" into the response object for its type and
 * hands it to the callback, and answers each "EftRequest" with an "EftResponse" carrying the
 * callback's answer. pendingResponse holds the failure to report if the current request stays
 * unanswered; sends set it, responses and failed sends clear it, and the WatchDog reaches it
 * through the static accessors. Building and sending messages is synchronized on nepLib so both
 * threads never interleave.
 */
package app.context;

import android.content.Context;
import app.client.AbstractHandler;
import app.interaction.ClientCallback;
import app.interaction.DisplayMessage;
import app.interaction.MessageType;
import app.model.AuthRequest;
import app.model.GlobalStatus;
import app.model.LoginResponse;
import app.model.MessageCategory;
import app.model.ResponseMessage;
import app.model.TerminalInfoResponse;
import app.model.TransactionRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import payment.BlockProtocol;
import payment.DebugLogger;
import payment.MessageProxy;
import payment.NepLib;
import payment.NepMessage;
import payment.WatchDog;

/**
 * The NEP client: runs the host's requests against a NEP terminal through the NEP library
 * (NepLib), one at a time on its own thread, as "PosRequest" messages; the terminal's
 * "PosResponse" messages end them through the callback, and its "EftRequest" UI requests are put
 * to the callback and answered with an "EftResponse". A WatchDog gives the host the pending
 * failure of a login or transaction when the terminal falls silent.
 */
public final class AllPosClient extends AbstractHandler {
    public static final String VERSION = "1.30.1";

    public final ClientCallback callback;
    private final NepLib nepLib = new NepLib();
    /**
     * One thread, so requests run strictly in submission order; being a daemon it does not keep
     * the process alive.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor(r -> daemon(r, "AllPosClient"));
    /**
     * Only the static accessors used by the WatchDog read and write this; volatile because they
     * run on another thread.
     */
    private volatile boolean threadRunning;
    /**
     * The failure object (a LoginResponse or ResponseMessage) for the request in flight, or null;
     * volatile because the executor, receiver and WatchDog threads all touch it.
     */
    private volatile Object pendingResponse;
    /**
     * Incremented under this object's lock before use, so successive requests carry ids 1, 2, 3
     * and so on.
     */
    private int messageId;

    public AllPosClient(final ClientCallback callback, final Logger logger, final Context context, final boolean ssl) {
        this.callback = callback;
        DebugLogger.setDelegate(logger);
        // These are static, so creating another client replaces the context, callback, proxy flag
        // and BlockProtocol terminal for every client in the process.
        NepLib.appContext = context;
        NepLib.callback = callback;
        NepLib.useProxy = ssl;
        BlockProtocol.terminal = this;
    }

    private static Thread daemon(final Runnable runnable, final String name) {
        final Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void start() {
        // Responses are only read once this receiver thread runs; requests submitted earlier still
        // run on the executor.
        daemon(new WatchDog(this), "AllPosClient-WatchDog").start();
        daemon(this::receive, "AllPosClient-Receiver").start();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void login(final AuthRequest request) {
        requests.execute(() -> {
            // Built up front so the same failure reaches the host whether the connection fails to
            // open or the Login fails to send.
            final LoginResponse failure = new LoginResponse(GlobalStatus.FAILURE, new ArrayList<>(), null, 0, null);
            final int opened;
            synchronized (nepLib) {
                opened = nepLib.init(request.getTerminalAddress());
            }
            // A result of zero or less from init reports the failure at once and sends no Login.
            if (opened <= 0) {
                dispatchToCallback(this, failure);
                return;
            }
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("MERCHANT_ID", request.getMerchantId());
            // The servers go as one field joined with "|", so ["a", "b"] is sent as "a|b".
            fields.put("SERVER_LIST", String.join("|", request.getServerList()));
            fields.put("ATTACHMENT", request.getAttachment().name());
            fields.put("TERMINAL_TYPE", Integer.toString(request.getTerminalType()));
            fields.put("PRIMARY_OPTION", request.isPrimaryOptionEnabled() ? "1" : "0");
            fields.put("SECONDARY_OPTION", request.isSecondaryOptionEnabled() ? "1" : "0");
            send("Login", fields, failure);
        });
    }

    @Override
    public void logoff() {
        requests.execute(() -> {
            // Sent with no failure object, so a failed Logoff is not reported; the library is
            // closed afterwards either way.
            send("Logoff", new LinkedHashMap<>(), null);
            synchronized (nepLib) {
                nepLib.close();
            }
        });
    }

    @Override
    public void getTerminalInformation() {
        requests.execute(() -> send("TerminalInformation", new LinkedHashMap<>(), null));
    }

    @Override
    public void fetchOfflineTransactionList() {
        requests.execute(() -> send("OfflineTransactionList", new LinkedHashMap<>(), null));
    }

    @Override
    public void startTransaction(final TransactionRequest request) {
        requests.execute(() -> {
            final Map<String, String> fields = new LinkedHashMap<>();
            // A null type is sent as an empty field rather than left out.
            fields.put("TRANSACTION_TYPE", request.getType() == null ? "" : request.getType().name());
            fields.put("AMOUNT", Long.toString(request.getAmount()));
            // The three currency fields go together, and only when a currency is given.
            if (request.getCurrency() != null) {
                fields.put("CURRENCY_ALPHA", request.getCurrency().getAlphaCode());
                fields.put("CURRENCY_FRACTION", Integer.toString(request.getCurrency().getFraction()));
                fields.put("CURRENCY_NUMERIC", Integer.toString(request.getCurrency().getNumericCode()));
            }
            fields.put("FORCE_CALL", request.getForceCall() ? "1" : "0");
            fields.put("MERCHANT_TRANSACTION_ID", request.getMerchantTransactionId());
            if (request.getCashierId() != null) {
                fields.put("CASHIER_ID", request.getCashierId());
            }
            if (request.getAdviceId() != null) {
                fields.put("ADVICE_ID", request.getAdviceId());
            }
            // A new failure per call, so each transaction's pending failure is its own object.
            send("Transaction", fields, failedTransaction());
        });
    }

    @Override
    public void startUIRequest(final DisplayMessage request) {
        requests.execute(() -> {
            final Map<String, String> fields = new LinkedHashMap<>();
            fields.put("ACTION_TYPE", request.getActionType() == null ? "" : request.getActionType().name());
            fields.put("TEXT", request.getMessage());
            send("UIRequest", fields, null);
        });
    }

    /** Asks the terminal to stop the running transaction, whose response then ends it. */
    @Override
    public void abort() {
        requests.execute(() -> send("Abort", new LinkedHashMap<>(), null));
    }

    /**
     * FAILURE status with every other field empty, zero or false.
     */
    private static ResponseMessage failedTransaction() {
        return new ResponseMessage(GlobalStatus.FAILURE, new ArrayList<>(), null, null, null, null, null, null, null,
                0, null, null, null, null, null, null, 0L, 0L, null, null, false, false, false);
    }

    /** Sends one PosRequest; failure (if any) is what the host gets should the terminal not answer. */
    private void send(final String type, final Map<String, String> fields, final Object failure) {
        final int sent;
        synchronized (nepLib) {
            sent = sendRequest(type, fields, failure);
        }
        // A failed send is logged and reported only for requests that carry a failure object, that
        // is Login and Transaction; for the others it is dropped without a log line.
        if (sent <= 0 && failure != null) {
            DebugLogger.instance.severe("AllPosClient " + type + " not sent: " + sent);
            // Cleared before dispatch so the failure is no longer pending once the host has it.
            pendingResponse = null;
            dispatchToCallback(this, failure);
        }
    }

    private int sendRequest(final String type, final Map<String, String> fields, final Object failure) {
        final long id = nepLib.createMessage();
        nepLib.setField(id, "MESSAGE_NAME", "PosRequest");
        nepLib.setField(id, "MESSAGE_TYPE", type);
        synchronized (this) {
            nepLib.setField(id, "MESSAGE_ID", Integer.toString(++messageId));
        }
        for (final Map.Entry<String, String> field : fields.entrySet()) {
            nepLib.setField(id, field.getKey(), field.getValue());
        }
        // Set before sendMessage so that a response arriving at once on the receiver thread clears
        // this failure rather than being followed by it.
        pendingResponse = failure;
        final int sent = nepLib.sendMessage(id);
        // The message is freed whatever sendMessage returned.
        nepLib.freeMessage(id);
        return sent;
    }

    /** Takes the terminal's messages from the proxy and deals with each. */
    private void receive() {
        while (true) {
            final MessageProxy proxy = nepLib.proxy;
            // While the library has no proxy, the loop waits 20 ms and looks again.
            if (proxy == null) {
                sleep(20);
                continue;
            }
            final NepMessage message = new NepMessage();
            // Any result other than 1 (nothing within the 100 ms wait included) just loops again;
            // the loop has no exit, so the thread runs until the process ends.
            if (proxy.receive(message, 100) != 1) {
                continue;
            }
            try {
                final String name = message.getField("MESSAGE_NAME");
                if ("EftRequest".equals(name)) {
                    answerUiRequest(message);
                } else if ("PosResponse".equals(name)) {
                    respond(message);
                } else {
                    DebugLogger.instance.severe("AllPosClient unexpected message " + name);
                }
            } catch (RuntimeException e) {
                DebugLogger.instance.severe("AllPosClient " + e);
            }
        }
    }

    private void answerUiRequest(final NepMessage request) {
        final List<String> labels = repeated(request, "LABEL");
        // A missing or unknown action type falls back to MESSAGE and an unknown message code to
        // UNKNOWN; missing timeout or lengths become 0, and no labels become null rather than an
        // empty array.
        final DisplayMessage display = new DisplayMessage(
                enumOf(MessageType.class, request.getField("ACTION_TYPE"), MessageType.MESSAGE),
                request.getField("TEXT"),
                number(request.getField("TIMEOUT")),
                "1".equals(request.getField("AUTHENTICATION_NEEDED")),
                labels.isEmpty() ? null : labels.toArray(new String[0]),
                enumOf(MessageCategory.class, request.getField("MESSAGE_CODE"), MessageCategory.UNKNOWN),
                (int) number(request.getField("MIN_LENGTH")),
                (int) number(request.getField("MAX_LENGTH")));
        // Waits for the host's answer on the receiver thread, so no other terminal message is read
        // until the callback returns.
        final String answer = callback.onUiRequest(display);
        synchronized (nepLib) {
            answerWith(request, answer);
        }
    }

    private void answerWith(final NepMessage request, final String answer) {
        final long id = nepLib.createMessage();
        nepLib.setField(id, "MESSAGE_NAME", "EftResponse");
        // Type and id are copied from the request so the terminal can match the answer to it.
        nepLib.setField(id, "MESSAGE_TYPE", request.getField("MESSAGE_TYPE"));
        nepLib.setField(id, "MESSAGE_ID", request.getField("MESSAGE_ID"));
        // With an answer, status "1" and the answer as RESULT; with null from the callback, status
        // "4" and no RESULT field.
        nepLib.setField(id, "GLOBAL_STATUS", answer != null ? "1" : "4");
        if (answer != null) {
            nepLib.setField(id, "RESULT", answer);
        }
        nepLib.sendMessage(id);
        nepLib.freeMessage(id);
    }

    private void respond(final NepMessage response) {
        final String type = response.getField("MESSAGE_TYPE");
        final GlobalStatus status = GlobalStatus.of(response.getField("GLOBAL_STATUS"));
        final List<Integer> codes = new ArrayList<>();
        for (final String code : repeated(response, "EXTENDED_RESULT")) {
            codes.add((int) number(code));
        }
        final Object result;
        if ("Login".equals(type)) {
            result = new LoginResponse(status, codes, response.getField("MERCHANT_LABEL"),
                    (int) number(response.getField("LOCAL_TRANSACTION_COUNT")), response.getField("TERMINAL_SERIAL_NUMBER"));
        } else if ("Transaction".equals(type)) {
            result = new ResponseMessage(status, codes, response.getField("AUTHORIZATION_CODE"),
                    response.getField("MERCHANT_TICKET"), response.getField("CUSTOMER_TICKET"),
                    response.getField("HANDWRITTEN_TICKET"), response.getField("SMS_TICKET"),
                    response.getField("MASKED_PAN"), response.getField("CARD_END_OF_VALIDITY"),
                    (int) number(response.getField("LOCAL_TRANSACTION_COUNT")), response.getField("MERCHANT_LABEL"),
                    response.getField("INITIAL_DEBIT_TRANSACTION_ID"), response.getField("DATE_TIME"),
                    response.getField("SCHEME"), response.getField("AID"), response.getField("APPLICATION_NAME"),
                    number(response.getField("AMOUNT")), number(response.getField("TIPS_AMOUNT")),
                    response.getField("ADVICE_ID"), response.getField("ENTRY_MODE"),
                    "1".equals(response.getField("TEST_CARD")), "1".equals(response.getField("LOCAL_MODE")),
                    "1".equals(response.getField("TRS_RECORDED")));
        } else if ("TerminalInformation".equals(type)) {
            // A non-success status reports null to the host straight away; with no result to
            // dispatch, pendingResponse is left as it is.
            result = status != GlobalStatus.SUCCESS ? null : new TerminalInfoResponse(
                    response.getField("CLIENT_VERSION"), response.getField("FIRMWARE_VERSION"), response.getField("MODEL"),
                    (int) number(response.getField("OFFLINE_TRANSACTIONS_COUNT")), response.getField("SERIAL_NUMBER"),
                    response.getField("SUPPLIER"));
            if (result == null) {
                callback.onTerminalInformationEnded(null);
            }
        } else if ("OfflineTransactionList".equals(type)) {
            // The count goes straight to the callback; like unknown types, this dispatches nothing
            // and leaves pendingResponse alone.
            callback.onOfflineTransactionsCount((int) number(response.getField("OFFLINE_TRANSACTIONS_COUNT")));
            result = null;
        } else {
            result = null;
        }
        if (result != null) {
            // Cleared first so the WatchDog no longer sees this request as pending once its
            // response is out.
            pendingResponse = null;
            dispatchToCallback(this, result);
        }
    }

    private static List<String> repeated(final NepMessage message, final String key) {
        final List<String> values = new ArrayList<>();
        // Reads the values at index 0, 1, 2 and on until the first null, so the list stops at the
        // first gap.
        for (String value; (value = message.getFieldAt(key, values.size())) != null; ) {
            values.add(value);
        }
        return values;
    }

    /**
     * Null, blank or non-numeric text gives 0: " 42 " gives 42, while "4a" and "" give 0.
     */
    private static long number(final String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Matches the constant name exactly, case included; a null or unknown name gives otherwise.
     */
    private static <E extends Enum<E>> E enumOf(final Class<E> type, final String name, final E otherwise) {
        for (final E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return otherwise;
    }

    private static void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    //------------------------------------------------ used by WatchDog

    public static void setThreadRunning(final AllPosClient client, final boolean running) {
        client.threadRunning = running;
    }

    public static boolean isThreadRunning(final AllPosClient client) {
        return client.threadRunning;
    }

    public static Object getPendingResponse(final AllPosClient client) {
        return client.pendingResponse;
    }

    /**
     * Stores whatever is passed as the pending response; passing null clears it.
     */
    public static void clearPendingResponse(final AllPosClient client, final Object response) {
        client.pendingResponse = response;
    }

    /** Gives a response to the callback method of its kind. */
    public static void dispatchToCallback(final AllPosClient client, final Object response) {
        // Any other object, null included, reaches no callback method.
        if (response instanceof LoginResponse) {
            client.callback.onLoginEnded((LoginResponse) response);
        } else if (response instanceof ResponseMessage) {
            client.callback.onTransactionEnded((ResponseMessage) response);
        } else if (response instanceof TerminalInfoResponse) {
            client.callback.onTerminalInformationEnded((TerminalInfoResponse) response);
        }
    }
}
