/*
 * Defines the fluent builder for a sale request, reached through the shared FACTORY, whose create
 * returns a SaleRequestImpl. Besides references, local UUID and reader identifier, it records the
 * EMV protocol state and the signature outcome, either as points taken from a TierTable or as a
 * skipped flag. toJsonString yields the finished body.
 */
package app.payment.request;

import java.util.UUID;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.payment.PaymentReference;
import app.payment.TierTable;
import app.platform.DeviceInfo;

public interface SaleRequest {

    public static final SaleRequestFactory FACTORY = SaleRequestFactory.INSTANCE;

    // Singleton factory for SaleRequest instances.
    public final class SaleRequestFactory {
        public static final SaleRequestFactory INSTANCE = new SaleRequestFactory();

        private SaleRequestFactory() {
        }

        // Creates a concrete SaleRequest backed by SaleRequestImpl.
        public final SaleRequest create(UserAgentInfo userAgentInfo,
                                        DeviceInfo deviceInfo,
                                        LocationFix locationFix) {
            return new SaleRequestImpl(userAgentInfo, deviceInfo, locationFix);
        }
    }

    SaleRequest applyReferences(PaymentReference paymentReference);

    String toJsonString();

    SaleRequest withEmvProtocolState(String str);

    SaleRequest withLocalUuid(UUID uuid);

    SaleRequest withReaderIdentifier(String str);

    SaleRequest withSignaturePoints(TierTable tierTable);

    SaleRequest withSignatureSkipped();
}
