/*
 * Defines the fluent builder for a reversal request, created through the shared FACTORY as a
 * ReversalRequestImpl holding user agent, device and location data. Beyond the references and
 * local UUID, it can carry a reader identifier and a reversal reason. Each setter returns a
 * builder, and toJsonString is the last call.
 */
package app.payment.request;

import java.util.UUID;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.payment.PaymentReference;
import app.platform.DeviceInfo;

public interface ReversalRequest {

    public static final ReversalRequestFactory FACTORY = ReversalRequestFactory.INSTANCE;

    // Singleton factory for ReversalRequest instances.
    public final class ReversalRequestFactory {
        public static final ReversalRequestFactory INSTANCE = new ReversalRequestFactory();

        private ReversalRequestFactory() {
        }

        // Creates a concrete ReversalRequest instance backed by the default impl.
        public final ReversalRequest create(UserAgentInfo userAgentInfo,
                                            DeviceInfo deviceInfo,
                                            LocationFix locationFix) {
            return new ReversalRequestImpl(userAgentInfo, deviceInfo, locationFix);
        }
    }

    ReversalRequest applyReferences(PaymentReference paymentReference);

    String toJsonString();

    ReversalRequest withLocalUuid(UUID uuid);

    ReversalRequest withReaderIdentifier(String str);

    ReversalRequest withReversalReason(String str);
}
