/*
 * Abstraction for a request body that can be serialized to a string, with a shared singleton
 * factory reached through the factory constant; create returns a JSON body built from user-agent
 * and device data.
 */
package app.payment3;

import app.core.UserAgentInfo;
import app.platform.DeviceInfo;

public interface RequestBody {

    public static final RequestBodyFactory factory = RequestBodyFactory.INSTANCE;

    public String asString();

    public final static class RequestBodyFactory {

        public static final RequestBodyFactory INSTANCE = new RequestBodyFactory();

        private RequestBodyFactory() {
        }

        public final RequestBody create(UserAgentInfo clientInfo, DeviceInfo deviceInfo) {
            return new JsonRequestBody(clientInfo, deviceInfo);
        }
    }
}
