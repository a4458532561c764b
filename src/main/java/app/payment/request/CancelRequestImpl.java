/*
 * Builds the cancel request body as two mutable JSON objects. The top-level one is filled at
 * construction with user agent, location and device fields. A separate references object is
 * attached under REFERENCES only when toJsonString runs. Every setter mutates this instance and
 * returns it, so one instance collects all fields.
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

public final class CancelRequestImpl implements CancelRequest {

    /**
     * Holds localUUID and whatever PaymentReference.populateJson writes; a key written twice keeps
     * the last value.
     */
    private final JSONObject referencesJson;

    private final JSONObject requestJson;

    public CancelRequestImpl(UserAgentInfo entity, DeviceInfo deviceInfo, LocationFix locationFix) {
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
            // The same object is re-attached on each call, so changes made to the references after
            // one toJsonString still appear in the next.
            this.requestJson.put("REFERENCES", this.referencesJson);
            return this.requestJson.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.CancelRequest
    public CancelRequest withReaderIdentifier(String str) {
        try {
            // putOpt skips a null identifier, so READER_IDENTIFIER is simply left out of the body.
            this.requestJson.putOpt("READER_IDENTIFIER", str);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.CancelRequest
    public CancelRequest applyReferences(PaymentReference paymentReference) {
        paymentReference.populateJson(this.referencesJson);
        return this;
    }

    @Override // app.payment.request.CancelRequest
    public CancelRequest withLocalUuid(UUID uuid) {
        try {
            this.referencesJson.put("localUUID", uuid.toString());
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The RuntimeException return type lets callers write throw sneakyThrow(e), which ends the
        // catch block for the compiler, while the unchecked cast lets the checked JSONException
        // escape as it is.
        throw (E) throwable;
    }
}
