/*
 * Builds a JSON request text from two JSONObject instances: a top-level object filled by most
 * setters, and an extras object that build() nests under the REFERENCES key. The constructor seeds
 * the top-level object with user agent, device and location fields before any setter runs. Setters
 * may be called in any order and repeatedly; each one overwrites its key. Checked JSON exceptions
 * from put calls leave the setters unchanged through rethrowUnchecked, so callers see them without
 * a throws clause.
 */
package app.payment.request;

import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.core.HexKt;
import app.network.JsonFields;
import app.payment.PaymentReference;
import app.payment.TransactionType;
import app.platform.DeviceInfo;
import kotlin.collections.ArraysKt;

public final class EmvRequestBuilderImpl implements EmvRequestBuilder {

    /**
     * Top-level request object that build() serialises.
     */
    private final JSONObject json;
    /**
     * Holds references, the local UUID and the gratuity amount; it only reaches the output when
     * build() attaches it.
     */
    private final JSONObject extras;

    public EmvRequestBuilderImpl(UserAgentInfo userAgent, DeviceInfo deviceInfo, LocationFix locationFix) {
        JSONObject json = new JSONObject();
        JsonFields.addUserAgent(json, userAgent);
        JsonFields.addDeviceInfo(json, deviceInfo);
        JsonFields.addLocation(json, locationFix);
        this.json = json;
        this.extras = new JSONObject();
    }

    @Override
    public String build() {
        try {
            // Puts the same extras object under REFERENCES on each call, so a later build() also
            // shows any setter calls made in between.
            json.put("REFERENCES", extras);
            return json.toString();
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setInstallments(int installments, TransactionType transactionType) {
        try {
            // A count of 0 or 1 leaves NR_INSTALLMENTS absent, or keeps a value written by an
            // earlier call.
            if (installments > 1) {
                json.putOpt("NR_INSTALLMENTS", installments);
            }
            // The first two account types map to DEBIT and CREDIT, others leave the field unset
            int ordinal = transactionType.ordinal();
            // For any other ordinal the method writes nothing, so an ACCOUNT_TYPE set by an
            // earlier call remains.
            if (ordinal != 0) {
                if (ordinal == 1) {
                    json.put("ACCOUNT_TYPE", "CREDIT");
                }
            } else {
                json.put("ACCOUNT_TYPE", "DEBIT");
            }
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setDescriptorsResponse(List<byte[]> response) {
        // Joins the byte arrays in list order; for example [0x01, 0x02] followed by [0x03] gives
        // [0x01, 0x02, 0x03]. Each plus call returns a new array. An empty list leaves a
        // zero-length array to convert.
        byte[] descriptors = new byte[0];
        Iterator<byte[]> iterator = response.iterator();
        while (iterator.hasNext()) {
            descriptors = ArraysKt.plus(descriptors, iterator.next());
        }
        try {
            json.put("DESCRIPTORS_RESPONSE", HexKt.toHexString(descriptors, 0, descriptors.length));
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setReaderIdentifier(String identifier) {
        try {
            // With org.json, put with a null value removes the key, so a null identifier clears
            // any earlier one.
            json.put("READER_IDENTIFIER", identifier);
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder addReferences(PaymentReference reference) {
        reference.populateJson(extras);
        return this;
    }

    @Override
    public EmvRequestBuilder setProtocolState(String protocolState) {
        try {
            // putOpt writes nothing for a null value, so a null state leaves an earlier value in
            // place instead of removing it.
            json.putOpt("EMV_PROTOCOL_STATE", protocolState);
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setLocalUuid(UUID uuid) {
        try {
            // Stored in extras, so it appears inside REFERENCES and not at the top level.
            extras.put("localUUID", uuid.toString());
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setResponsePayloads(List<byte[]> payloads) {
        // Writes straight through JsonFields without the try block the other setters use.
        JsonFields.putByteList(json, "RESPONSE_PAYLOADS", payloads);
        return this;
    }

    @Override
    public EmvRequestBuilder setConversationContext(String context) {
        try {
            json.put("CONVERSATION_CONTEXT", context);
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setAmount(long amount) {
        try {
            // The long is boxed and so never null, which means putOpt always writes it.
            json.putOpt("AMOUNT", amount);
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setCurrency(Currency currency) {
        try {
            // Stores the currency code as text under a lower-case top-level key, for example "EUR"
            // for the euro.
            json.putOpt("currency", currency.getCurrencyCode());
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public EmvRequestBuilder setGratuityAmount(long amount) {
        try {
            // Goes into extras, so the gratuity ends up under REFERENCES next to the references
            // and the local UUID.
            extras.putOpt("gratuityAmount", amount);
            return this;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged, checked or not.
        // The RuntimeException return type is never produced; it only lets callers write throw
        // rethrowUnchecked(...) so their branches end.
        throw (T) thrown;
    }

}
