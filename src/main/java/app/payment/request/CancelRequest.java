/*
 * Defines the fluent builder for a cancel request and exposes a shared factory as FACTORY, whose
 * create returns a CancelRequestImpl seeded with user agent, device and location data. Callers
 * chain the with and apply methods, each of which returns a builder, and call toJsonString last to
 * get the request body.
 */
package app.payment.request;

import java.util.UUID;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.payment.PaymentReference;
import app.platform.DeviceInfo;

public interface CancelRequest {

    public static final CancelRequestFactory FACTORY = CancelRequestFactory.INSTANCE;

    // Singleton factory for CancelRequest instances.
    public final class CancelRequestFactory {
        public static final CancelRequestFactory INSTANCE = new CancelRequestFactory();

        private CancelRequestFactory() {
        }

        // Builds a concrete CancelRequest backed by CancelRequestImpl.
        public final CancelRequest create(UserAgentInfo userAgentInfo,
                                          DeviceInfo deviceInfo,
                                          LocationFix locationFix) {
            return new CancelRequestImpl(userAgentInfo, deviceInfo, locationFix);
        }
    }

    CancelRequest applyReferences(PaymentReference paymentReference);

    String toJsonString();

    CancelRequest withLocalUuid(UUID uuid);

    CancelRequest withReaderIdentifier(String str);
}
