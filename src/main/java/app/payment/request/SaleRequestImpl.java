/*
 * Builds the sale request body in two JSON objects. The top-level one is seeded with user agent,
 * location and device fields and takes the reader identifier, the EMV protocol state and the
 * signature data. The references object takes the local UUID and the PaymentReference fields and
 * is nested under REFERENCES by toJsonString. Signature points are turned into nested JSON arrays
 * by a recursive helper before being stored. Each setter mutates this instance and returns it.
 */
package app.payment.request;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.network.JsonFields;
import app.payment.PaymentReference;
import app.payment.TierTable;
import app.platform.DeviceInfo;

public final class SaleRequestImpl implements SaleRequest {

    private final JSONObject referencesJson;

    private final JSONObject requestJson;

    public SaleRequestImpl(UserAgentInfo entity, DeviceInfo deviceInfo, LocationFix locationFix) {
        JSONObject jSONObject = new JSONObject();
        JsonFields.addUserAgent(jSONObject, entity);
        JsonFields.addLocation(jSONObject, locationFix);
        JsonFields.addDeviceInfo(jSONObject, deviceInfo);
        this.requestJson = jSONObject;
        this.referencesJson = new JSONObject();
    }

    // Nested lists and tuples become nested JSON arrays.
    private final <T> JSONArray toJsonArray(java.util.List<? extends T> list) {
        JSONArray jSONArray = new JSONArray();
        // Recursion follows every nested list or Triple, so [[1, 2], Triple(3, 4, 5)] becomes
        // [[1,2],[3,4,5]], and the depth is bounded only by the input.
        for (T t : list) {
            if (t instanceof java.util.List) {
                jSONArray.put(toJsonArray((java.util.List) t));
            } else if (t instanceof kotlin.Triple) {
                // Triple values pass through TuplesKt.toList and are then converted like a list.
                jSONArray.put(toJsonArray(kotlin.TuplesKt.toList((kotlin.Triple) t)));
            } else {
                // Any other element is passed to JSONArray.put as it is.
                jSONArray.put(t);
            }
        }
        return jSONArray;
    }

    @Override
    public String toJsonString() {
        try {
            // The same references object is re-attached on each call, so edits made after one
            // serialization appear in the next.
            this.requestJson.put("REFERENCES", this.referencesJson);
            return this.requestJson.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest withReaderIdentifier(String str) {
        try {
            // Uses put rather than putOpt, so a null identifier removes the key instead of being
            // skipped.
            this.requestJson.put("READER_IDENTIFIER", str);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest applyReferences(PaymentReference paymentReference) {
        paymentReference.populateJson(this.referencesJson);
        return this;
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest withEmvProtocolState(String str) {
        try {
            // A null state leaves EMV_PROTOCOL_STATE out of the body.
            this.requestJson.putOpt("EMV_PROTOCOL_STATE", str);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest withLocalUuid(UUID uuid) {
        try {
            this.referencesJson.put("localUUID", uuid.toString());
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest withSignaturePoints(TierTable tierTable) {
        try {
            // The tiers are converted afresh on each call, and a second call replaces the earlier
            // array.
            this.requestJson.putOpt("SIGNATURE_POINTS", toJsonArray(tierTable.getTiers()));
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.SaleRequest
    public SaleRequest withSignatureSkipped() {
        try {
            // Nothing here removes SIGNATURE_POINTS, so if both signature setters run, the body
            // carries the points and the skipped flag together.
            this.requestJson.put("SIGNATURE_SKIPPED", true);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
