/*
 * Assembles the refund request body in two JSON objects. The top-level one starts with user agent,
 * device and location fields and takes the amount and the card payment UUID. Reference fields
 * collect in a separate object that is nested under REFERENCES at serialization time. Setters
 * mutate this instance and return it for chaining.
 */
package app.payment.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.network.JsonFields;
import app.payment.PaymentReference;
import app.platform.DeviceInfo;

public final class RefundRequestImpl implements RefundRequest {

    private final JSONObject referencesJson;

    private final JSONObject requestJson;

    public RefundRequestImpl(UserAgentInfo entity, DeviceInfo deviceInfo, LocationFix locationFix) {
        JSONObject jSONObject = new JSONObject();
        JsonFields.addUserAgent(jSONObject, entity);
        JsonFields.addDeviceInfo(jSONObject, deviceInfo);
        JsonFields.addLocation(jSONObject, locationFix);
        this.requestJson = jSONObject;
        this.referencesJson = new JSONObject();
    }

    @Override
    public String toJsonString() {
        try {
            // The same references object is put again on every call, so later edits to the
            // references show up in the next call's output.
            this.requestJson.put("REFERENCES", this.referencesJson);
            return this.requestJson.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.RefundRequest
    public RefundRequest applyReferences(PaymentReference paymentReference) {
        paymentReference.populateJson(this.referencesJson);
        return this;
    }

    @Override // app.payment.request.RefundRequest
    public RefundRequest withRefundAmount(long j) {
        try {
            // The amount is stored as the given whole number; no sign check or unit conversion
            // happens here.
            this.requestJson.put("REFUND_AMOUNT", j);
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // app.payment.request.RefundRequest
    public RefundRequest withCardPaymentUuid(String str) {
        try {
            // Unlike putOpt, put with a null value removes any existing CARD_PAYMENT_UUID instead
            // of storing it.
            this.requestJson.put("CARD_PAYMENT_UUID", str);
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
