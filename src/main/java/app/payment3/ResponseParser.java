/*
 * Contract for turning a raw response string into a ParsedResponse or failing with IOException;
 * the shared factory constant returns a new ResponseParserImpl on each create call.
 */
package app.payment3;

import java.io.IOException;

public interface ResponseParser {

    public final static ResponseParserFactory factory = ResponseParserFactory.INSTANCE;

    public ParsedResponse parse(String response) throws IOException;

    public final static class ResponseParserFactory {

        public static final ResponseParserFactory INSTANCE = new ResponseParserFactory();

        private ResponseParserFactory() {
        }

        public final ResponseParser create() {
            return new ResponseParserImpl();
        }
    }
}
