/*
 * Builds a request body as a JSON object that the JsonFields helpers fill with user-agent and
 * device data, and serializes it on demand.
 */
package app.payment3;

import org.json.JSONObject;

import app.core.UserAgentInfo;
import app.platform.DeviceInfo;
import app.network.JsonFields;

public final class JsonRequestBody implements RequestBody{

    private final JSONObject json;

    /**
     * The fields are added once, here; each asString call serializes the same object again.
     */
    public JsonRequestBody(UserAgentInfo clientInfo, DeviceInfo deviceInfo) {
        JSONObject json = new JSONObject();
        JsonFields.addUserAgent(json, clientInfo);
        JsonFields.addDeviceInfo(json, deviceInfo);
        this.json = json;
    }

    @Override
    public String asString() {
        return json.toString();
    }
}
