/*
 * Parses a JSON payment response into a ParsedResponse. parse tokenizes the text and requires a
 * top-level object with RESPONSE_CODE. It then reads the optional PAYLOAD object and passes it to
 * the installment and gratuity helpers, each of which returns null when its keys are absent. Any
 * JSONException raised along the way, including one from a helper, is rethrown as an IOException
 * with the cause attached.
 */
package app.payment3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ResponseParserImpl implements ResponseParser {

    private final ParsedResponse.Installment parseInstallment(JSONObject json) throws JSONException {
        JSONObject installmentConfigJSON;
        // Each key is checked with isNull before it is read, so a missing or JSON-null
        // INSTALLMENT_CONFIG, MIN_AMOUNT or OPTIONS yields null rather than an exception. A value
        // of the wrong type still throws JSONException.
        if (json != null && !json.isNull("INSTALLMENT_CONFIG") && !(installmentConfigJSON = json.getJSONObject(
                "INSTALLMENT_CONFIG")).isNull(
                "MIN_AMOUNT") && !installmentConfigJSON.isNull(
                "OPTIONS")) {
            JSONArray optionsJson = installmentConfigJSON.getJSONArray("OPTIONS");
            // Copies each array entry by index into a list and then into an int array. For OPTIONS
            // [3, 6, 12] the result is {3, 6, 12}, and an empty array gives an empty one.
            Iterable indices = RangesKt.until(0, optionsJson.length());
            Collection optionList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();

            while (iterator.hasNext()) {
                int index = ((IntIterator) iterator).nextInt();
                optionList.add(optionsJson.getInt(index));
            }

            int[] options = CollectionsKt.toIntArray(optionList);
            int minAmount = installmentConfigJSON.getInt("MIN_AMOUNT");

            return new ParsedResponse.Installment(options, minAmount);
        } else {
            return null;
        }
    }

    private final ParsedResponse.Gratuity parseGratuity(JSONObject gratuityJSON) throws JSONException {
        // All three keys must be present and non-null; otherwise no gratuity section is reported
        // at all.
        if (gratuityJSON != null && !gratuityJSON.isNull("GRATUITY_TYPE") && !gratuityJSON.isNull(
                "GRATUITY_MIN_PA_VERSION") && !gratuityJSON.isNull(
                "GRATUITY_CURRENCY_EXPONENT")) {
            ParsedResponse.Gratuity gratuity = new ParsedResponse.Gratuity(gratuityJSON.getString("GRATUITY_TYPE"),
                    gratuityJSON.getString("GRATUITY_MIN_PA_VERSION"),
                    gratuityJSON.getString("GRATUITY_CURRENCY_EXPONENT"));
            return gratuity;
        } else {
            return null;
        }
    }


    @Override
    public ParsedResponse parse(String response) throws IOException {
        try {
            Object value = (new JSONTokener(response)).nextValue();
            // A top-level array or scalar is treated like malformed text and reported with the raw
            // response in the message.
            JSONObject json = (JSONObject) (value instanceof JSONObject ? value : null);
            if (json != null) {

                if (!json.has("RESPONSE_CODE")) {
                    throw new IOException("RESPONSE_CODE field is missed");
                } else {
                    int code = json.getInt("RESPONSE_CODE");
                    // PAYLOAD is optional: when it is missing or not an object this is null, and
                    // both helpers then return null.
                    JSONObject payloadJson = json.optJSONObject("PAYLOAD");
                    // The flag stays false unless the key exists; a present value that is not a
                    // boolean throws, which becomes the syntax error below.
                    boolean accountTypeSelection = payloadJson != null && payloadJson.has("ACCOUNT_TYPE_SELECTION") && payloadJson.getBoolean(
                            "ACCOUNT_TYPE_SELECTION");

                    ParsedResponse.Installment installment = this.parseInstallment(payloadJson);
                    ParsedResponse.Gratuity gratuity = this.parseGratuity(payloadJson);
                    
                    ParsedResponse parsedResponse = new ParsedResponse(
                            code,
                            accountTypeSelection,
                            gratuity,
                            installment);
                    return parsedResponse;

                }
            } else {
                String message = "Invalid response [" + response + ']';
                throw new IOException(message);
            }
        } catch (JSONException e) {
            throw new IOException("Syntax error", e);
        }
    }

}
