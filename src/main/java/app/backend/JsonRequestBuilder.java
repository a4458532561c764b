package app.backend;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocationFix;
import app.core.UserAgentInfo;
import app.network.JsonFields;
import app.platform.DeviceInfo;

/**
 * Represents a JSON request builder.
 *
 * @property json The JSON object.
 */
public final class JsonRequestBuilder implements RequestBuilder
{
    private final JSONObject json;

    /**
     * Constructs a new JsonRequestBuilder instance with the given UserAgentInfo, DeviceInfo, and LocationFix instances.
     *
     * @param endpoint The UserAgentInfo instance.
     * @param device   The DeviceInfo instance.
     * @param location The LocationFix instance.
     */
    public JsonRequestBuilder(UserAgentInfo endpoint, DeviceInfo device, LocationFix location)
    {
        this.json = new JSONObject();

        // The three helpers write into the same object; fields set later by the with methods are
        // added on top.
        JsonFields.addUserAgent(json, endpoint);
        JsonFields.addLocation(json, location);
        JsonFields.addDeviceInfo(json, device);
    }

    /**
     * Returns the JSON object.
     *
     * @return The JSON object.
     */
    @Override
    public String toJson()
    {
        return json.toString();
    }

    /**
     * Puts the protocol state into the JSON object.
     *
     * @param state The protocol state.
     * @return The RequestBuilder object.
     */
    @Override
    public RequestBuilder withProtocolState(String state)
    {
        try
        {
            // putOpt skips a null state, so the field is left out or keeps an earlier value.
            json.putOpt("EMV_PROTOCOL_STATE", state);
            return this;
        } catch (JSONException e)
        {
            // Passed through unchecked; the throw keeps the compiler from requiring a return after
            // it.
            throw rethrow(e);
        }
    }

    /**
     * Puts the response payloads into the JSON object.
     *
     * @param payloads The response payloads.
     * @return The RequestBuilder object.
     */
    @Override
    public RequestBuilder withResponsePayloads(List<byte[]> payloads)
    {
        JsonFields.putByteList(json, "RESPONSE_PAYLOADS", payloads);

        return this;
    }

    /**
     * Puts the conversation context into the JSON object.
     *
     * @param string The conversation context.
     * @return The RequestBuilder object.
     */
    @Override
    public RequestBuilder withConversationContext(String string)
    {
        try
        {
            // put with null removes the key instead of writing JSON null, unlike putOpt in the
            // other setters.
            json.put("CONVERSATION_CONTEXT", string);
            return this;
        } catch (JSONException e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Puts the reader serial number into the JSON object.
     *
     * @param string The reader serial number.
     * @return The RequestBuilder object.
     */
    @Override
    public RequestBuilder withReaderSerialNumber(String string)
    {
        try
        {
            // A null serial number leaves the field out, as for the protocol state.
            json.putOpt("READER_SERIAL_NUMBER", string);
            return this;
        } catch (JSONException e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Returns the JSON object.
     *
     * @return The JSON object.
     */
    @Override
    public String toString()
    {
        return json.toString();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Generic erasure lets the checked JSONException escape without a throws clause.
        throw (T)thrown;
    }
}
