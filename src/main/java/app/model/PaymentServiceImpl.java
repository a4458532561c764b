/*
 * Implements PaymentService over OkHttp. Each operation builds an okhttp3.Request against the
 * configured baseUrl, a fixed refund host or a caller-given URL, then enqueues it on the shared
 * client with a small per-operation Callback. On a transport IOException that Callback hands the
 * caller a Failure. Otherwise it passes the raw Response to a QrcMappersKt mapper that produces
 * the typed Result. Request bodies are org.json objects converted by QrcMappersKt.toRequestBody,
 * and the callbacks run on OkHttp's dispatcher threads rather than on the caller's thread.
 */
package app.model;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;

import java.io.IOException;
import java.util.Currency;

import org.json.JSONObject;

import app.network2.FlowType;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import payments.model.Checkout;
import payments.model.CheckoutJson;
import payments.model.Merchant;

public final class PaymentServiceImpl implements PaymentService {
    private final String baseUrl;
    /**
     * Sent as the "type" field of the onboarding body; when it is null, putOpt leaves the field
     * out.
     */
    private final String type;
    /**
     * Shared by all calls, so any interceptors configured on this client apply to every request
     * made here.
     */
    private final OkHttpClient client;

    /**
     * Completes deletePayment by mapping the response with mapCapture into a Phase result.
     */
    public static final class DeleteCallback implements Callback {
        public final Function1<? super Result<Phase, ? extends Throwable>, Unit> callback;

        /**
         * The raw Function1 cast lets a Failure whose value type is not inferred as Phase reach
         * the typed callback; the cast is unchecked at compile time, and the same pattern is
         * repeated in each callback below.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            // onResponse also receives HTTP error statuses; distinguishing them is left to the
            // mapper, and the Response is handed over without being closed here.
            this.callback.invoke(QrcMappersKt.mapCapture(response));
        }

        public DeleteCallback(Function1<? super Result<Phase, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes getFromUrl by mapping the response with mapSubscribe into a Mode result.
     */
    public static final class FetchCallback implements Callback {
        public final Function1<? super Result<Mode, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapSubscribe(response));
        }

        public FetchCallback(Function1<? super Result<Mode, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes postToUrl by mapping the response with mapMessage into an Update result.
     */
    public static final class PostCallback implements Callback {
        public final Function1<? super Result<Update, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapMessage(response));
        }

        public PostCallback(Function1<? super Result<Update, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes getPayment in two steps: mapMessage produces an intermediate result, which mapSend
     * then converts into a Command result.
     */
    public static final class GetPaymentCallback implements Callback {
        public final Function1<? super Result<Command, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapSend(QrcMappersKt.mapMessage(response)));
        }

        public GetPaymentCallback(Function1<? super Result<Command, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes onboard by mapping the response with mapCreate into a Stage result.
     */
    public static final class OnboardCallback implements Callback {
        public final Function1<? super Result<Stage, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapCreate(response));
        }

        public OnboardCallback(Function1<? super Result<Stage, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes refundPayment by mapping the response with mapRefund into an Event result.
     */
    public static final class RefundCallback implements Callback {
        public final Function1<? super Result<Event, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapRefund(response));
        }

        public RefundCallback(Function1<? super Result<Event, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    /**
     * Completes createPayment with mapStart; the Request here is app.model's own type, not
     * okhttp3.Request, which is why the methods below spell out okhttp3.Request in full.
     */
    public static final class CreateCallback implements Callback {
        public final Function1<? super Result<Request, ? extends Throwable>, Unit> callback;

        @Override
        public void onFailure(Call call, IOException e) {
            ((Function1) this.callback).invoke(new Failure<>(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            this.callback.invoke(QrcMappersKt.mapStart(response));
        }

        public CreateCallback(Function1<? super Result<Request, ? extends Throwable>, Unit> callback) {
            this.callback = callback;
        }
    }

    @Override
    public void createPayment(Checkout checkout,
                              Merchant merchant,
                              Currency presentationCurrency,
                              Function1<? super Result<? extends Request,
                                      ? extends Throwable>, Unit> callback) {
        // Checkout, merchant and presentation currency are serialized together by CheckoutJson
        // into one JSON body, which is POSTed to baseUrl + "/payment".
        JSONObject options = CheckoutJson.toJson(checkout, merchant, presentationCurrency);
        RequestBody payload = QrcMappersKt.toRequestBody(options);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .method("POST", payload)
                .url(this.baseUrl + "/payment")
                .build();
        // enqueue returns at once, and the callback fires later on an OkHttp worker thread.
        this.client.newCall(request).enqueue(new CreateCallback(callback));
    }

    @Override
    public void refundPayment(String paymentId,
                              long paymentTotal,
                              Function1<? super Result<? extends Event,
                                      ? extends Throwable>, Unit> callback) {
        // org.json's put declares the checked JSONException, which the catch below passes to
        // sneakyThrow so that it escapes unwrapped.
        try {
            JSONObject options = new JSONObject();
            // The amount is sent as a bare JSON number, e.g. 1250 gives {"amount":1250}; its unit
            // is whatever the caller passes.
            options.put("amount", paymentTotal);
            RequestBody payload = QrcMappersKt.toRequestBody(options);
            okhttp3.Request onboardRequest = new okhttp3.Request.Builder()
                    .method("POST", payload)
                    .tag(FlowType.class, FlowType.Refund)
                    .url(HttpUrl.Companion.get("https://qrc_service" + "/payments/" + paymentId + "/refund"))
                    .build();
            this.client.newCall(onboardRequest).enqueue(new RefundCallback(callback));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onboard(Merchant merchant,
                        Function1<? super Result<? extends Stage,
                                ? extends Throwable>, Unit> callback) {
        try {
            JSONObject options = new JSONObject();
            // putOpt skips a null value, so missing coordinates leave the field out of the body
            // instead of sending null.
            options.putOpt("coordinates", CheckoutJson.coordinates(merchant));
            options.putOpt("type", this.type);
            RequestBody payload = QrcMappersKt.toRequestBody(options);
            okhttp3.Request onboardRequest = new okhttp3.Request.Builder()
                    .method("POST", payload)
                    .url(baseUrl + "/onboarding/onboard/self")
                    .build();
            this.client.newCall(onboardRequest).enqueue(new OnboardCallback(callback));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void deletePayment(String paymentId,
                              Function1<? super Result<? extends Phase,
                                      ? extends Throwable>, Unit> callback) {
        okhttp3.Request stopRequest = new okhttp3.Request.Builder()
                .method("DELETE", null)
                .url(this.baseUrl + "/payment/" + paymentId)
                .build();
        this.client.newCall(stopRequest).enqueue(new DeleteCallback(callback));
    }

    @Override
    public void getPayment(String sdkPaymentReference, Function1<? super Result<? extends Command,
            ? extends Throwable>, Unit> callback) {
        okhttp3.Request updateRequest = new okhttp3.Request.Builder()
                .method("GET", null)
                .url(HttpUrl.Companion.get(this.baseUrl + "/payment")
                                      .newBuilder()
                                      .addQueryParameter("sdkPaymentReference", sdkPaymentReference)
                                      .build()
                )
                .build();
        this.client.newCall(updateRequest).enqueue(new GetPaymentCallback(callback));
    }

    @Override
    public void postToUrl(String url,
                          Function1<? super Result<? extends Update,
                                  ? extends Throwable>, Unit> callback) {
        // An empty JSONObject is still sent, so this POST carries a {} body rather than none.
        JSONObject options = new JSONObject();
        RequestBody payload = QrcMappersKt.toRequestBody(options);
        okhttp3.Request updateRequest = new okhttp3.Request.Builder()
                .method("POST", payload)
                .url(url)
                .build();
        this.client.newCall(updateRequest).enqueue(new PostCallback(callback));
    }

    @Override
    public void getFromUrl(String url,
                           Function1<? super Result<? extends Mode,
                                   ? extends Throwable>, Unit> callback) {
        // The URL is used exactly as given; Builder.url throws IllegalArgumentException on a
        // malformed string, here and in postToUrl.
        okhttp3.Request updateRequest = new okhttp3.Request.Builder()
                .method("GET", null)
                .url(url)
                .build();
        this.client.newCall(updateRequest).enqueue(new FetchCallback(callback));
    }

    public PaymentServiceImpl(String baseUrl,
                              String type,
                              OkHttpClient client) {
        // Settings are stored without validation; baseUrl and type are read on each call, and the
        // client is shared by all of them.
        this.baseUrl = baseUrl;
        this.type = type;
        this.client = client;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler accepts the throw while
        // any Throwable, checked or not, escapes unchanged; the return type only exists so that
        // callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
