/*
 * Declares a fluent builder for the JSON body of a card-payment request, where each setter returns
 * the builder so calls can be chained before build() produces the text. FACTORY hands out the one
 * Factory instance, whose create method returns a new EmvRequestBuilderImpl seeded with user
 * agent, device and location data.
 */
package app.payment.request;

import java.util.Currency;
import java.util.List;
import java.util.UUID;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.payment.PaymentReference;
import app.payment.TransactionType;
import app.platform.DeviceInfo;

public interface EmvRequestBuilder {

    Factory FACTORY = Factory.INSTANCE;

    EmvRequestBuilder setReaderIdentifier(String identifier);

    EmvRequestBuilder addReferences(PaymentReference reference);

    /**
     * Returns the finished request as a JSON string.
     */
    String build();

    EmvRequestBuilder setProtocolState(String protocolState);

    EmvRequestBuilder setLocalUuid(UUID uuid);

    EmvRequestBuilder setResponsePayloads(List<byte[]> payloads);

    EmvRequestBuilder setConversationContext(String context);

    EmvRequestBuilder setAmount(long amount);

    EmvRequestBuilder setInstallments(int count, TransactionType type);

    EmvRequestBuilder setDescriptorsResponse(List<byte[]> response);

    EmvRequestBuilder setCurrency(Currency currency);

    EmvRequestBuilder setGratuityAmount(long amount);

    public final static class Factory {
        public static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        /**
         * Each call returns a fresh builder, so separate requests never share JSON state.
         */
        public final EmvRequestBuilder create(UserAgentInfo userAgent, DeviceInfo deviceInfo, LocationFix locationFix) {
            return new EmvRequestBuilderImpl(userAgent, deviceInfo, locationFix);
        }
    }

}
