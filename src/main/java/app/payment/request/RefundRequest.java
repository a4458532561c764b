/*
 * Defines the fluent builder for a refund request, reached through the shared FACTORY, whose
 * create returns a RefundRequestImpl. The refund carries its amount, the card payment UUID it
 * refers to and optional references. toJsonString produces the final body once all setters have
 * run.
 */
package app.payment.request;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.payment.PaymentReference;
import app.platform.DeviceInfo;

public interface RefundRequest {

    public static final RefundRequestFactory FACTORY = RefundRequestFactory.INSTANCE;

    // Singleton factory for RefundRequest instances.
    public final class RefundRequestFactory {
        public static final RefundRequestFactory INSTANCE = new RefundRequestFactory();

        private RefundRequestFactory() {
        }

        // Creates a concrete RefundRequest backed by RefundRequestImpl.
        public final RefundRequest create(UserAgentInfo userAgentInfo,
                                          DeviceInfo deviceInfo,
                                          LocationFix locationFix) {
            return new RefundRequestImpl(userAgentInfo, deviceInfo, locationFix);
        }
    }

    RefundRequest applyReferences(PaymentReference paymentReference);

    String toJsonString();

    RefundRequest withCardPaymentUuid(String str);

    RefundRequest withRefundAmount(long j);
}
