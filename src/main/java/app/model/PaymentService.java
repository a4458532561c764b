/*
 * Declares asynchronous payment operations whose outcomes arrive only through a Kotlin Function1
 * callback, which receives a Result holding either the operation's success type or a Throwable.
 * Every method is void, so callers must not expect a value on return. A private singleton Empty
 * type is also exposed as the EMPTY constant.
 */
package app.model;

import com.zalsavel.android.core.data.result.Result;

import java.util.Currency;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import payments.model.Checkout;
import payments.model.Merchant;

public interface PaymentService {
    /**
     * Interface constant pointing at the single Empty instance.
     */
    Empty EMPTY = Empty.INSTANCE;

    void createPayment(Checkout checkout,
                       Merchant merchant,
                       Currency presentationCurrency,
                       Function1<? super Result<? extends Request,
                               ? extends Throwable>, Unit> callback);

    void refundPayment(String paymentId, long paymentTotal,
                       Function1<? super Result<? extends Event,
                               ? extends Throwable>, Unit> callback);

    void onboard(Merchant merchant,
                 Function1<? super Result<? extends Stage, ? extends Throwable>, Unit> callback);

    void deletePayment(String paymentId,
                       Function1<? super Result<? extends Phase,
                               ? extends Throwable>, Unit> callback);

    /**
     * Looks up a payment by an SDK-side reference string rather than by the payment id that refund
     * and delete take.
     */
    void getPayment(String sdkPaymentReference,
                    Function1<? super Result<? extends Command,
                            ? extends Throwable>, Unit> callback);

    void postToUrl(String url,
                   Function1<? super Result<? extends Update, ? extends Throwable>, Unit> callback);

    void getFromUrl(String url, Function1<? super Result<? extends Mode, ? extends Throwable>, Unit> callback);

    /**
     * The constructor is private and the only instance is created in the static initializer, so
     * every reference to Empty is the same object.
     */
    final static class Empty {
        public static final Empty INSTANCE;
        static {
            INSTANCE = new Empty();
        }

        private Empty() {
        }
    }

}
