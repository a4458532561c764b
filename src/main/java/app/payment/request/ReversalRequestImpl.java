/*
 * Collects the reversal request body in two JSON objects. The top-level one is seeded at
 * construction with user agent, location and device fields and takes the reader identifier and the
 * reversal reason. A references object receives the local UUID and the PaymentReference fields and
 * is nested under REFERENCES when toJsonString runs. All setters change this instance in place and
 * return it.
 */
package app.payment.request;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.network.JsonFields;
import app.payment.PaymentReference;
import app.platform.DeviceInfo;

public final class ReversalRequestImpl implements ReversalRequest {

    private final JSONObject referencesJson;

    private final JSONObject requestJson;

    public ReversalRequestImpl(UserAgentInfo entity, DeviceInfo deviceInfo, LocationFix locationFix) {
        JSONObject jSONObject = new JSONObject();
        JsonFields.addUserAgent(jSONObject, entity);
        JsonFields.addLocation(jSONObject, locationFix);
        JsonFields.addDeviceInfo(jSONObject, deviceInfo);
        this.requestJson = jSONObject;
        this.referencesJson = new JSONObject();
    }

    @Override
    public String toJsonString() {
        try {
            // The references object is attached by reference each time, so fields added to it
            // after one call appear in the next.
            this.requestJson.put("REFERENCES", this.referencesJson);
            return this.requestJson.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.ReversalRequest
    public ReversalRequest withReaderIdentifier(String str) {
        try {
            this.requestJson.putOpt("READER_IDENTIFIER", str);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.ReversalRequest
    public ReversalRequest applyReferences(PaymentReference paymentReference) {
        // Writes into the same references object as withLocalUuid, so whichever call sets a shared
        // key last decides its value.
        paymentReference.populateJson(this.referencesJson);
        return this;
    }

    @Override // app.payment.request.ReversalRequest
    public ReversalRequest withLocalUuid(UUID uuid) {
        try {
            // A null uuid fails here with a NullPointerException rather than being skipped.
            this.referencesJson.put("localUUID", uuid.toString());
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.ReversalRequest
    public ReversalRequest withReversalReason(String str) {
        try {
            // putOpt leaves the key out when the reason is null, so an absent reason sends no
            // REVERSAL_REASON at all.
            this.requestJson.putOpt("REVERSAL_REASON", str);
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
