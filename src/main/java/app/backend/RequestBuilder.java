/*
 * Declares a fluent builder for backend request bodies. Each with... method adds one field and
 * returns a builder so that calls can be chained, and toJson renders the finished text. The nested
 * factory, reached through the factory constant, always creates the JSON-backed builder, already
 * seeded with user agent, location and device data.
 */
package app.backend;

import java.util.List;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.platform.DeviceInfo;

/**
 * Request builder interface.
 */
public interface RequestBuilder
{
    public abstract String toJson();

    /**
     * Returns a builder so that further with... calls can follow before toJson.
     */
    public abstract RequestBuilder withProtocolState(String state);

    public abstract RequestBuilder withResponsePayloads(List<byte[]> payloads);

    public abstract RequestBuilder withConversationContext(String context);

    public abstract RequestBuilder withReaderSerialNumber(String number);

    /**
     * Request builder factory.
     */
    final class RequestBuilderFactory
    {
        public static final RequestBuilderFactory INSTANCE = new RequestBuilderFactory();

        private RequestBuilderFactory()
        {
        }

        public final RequestBuilder create(final UserAgentInfo endpoint,
                                           final DeviceInfo device,
                                           final LocationFix location)
        {
            // Each call constructs a fresh builder, so field values from one request never leak
            // into another.
            return new JsonRequestBuilder(endpoint, device, location);
        }
    }

    /**
     * Factory.
     */
    public static final RequestBuilderFactory factory = RequestBuilderFactory.INSTANCE;
}
