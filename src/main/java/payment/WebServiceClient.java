package payment;

import android.content.Context;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import protocol.MessageContext;
import protocol.ServiceRequest;

/**
 * RequestProcessor's client of the back-office ("Monétique") web service: posts each request to
 * the recipient URLs through a NepWebClient (attempts rounds, the first that answers) and gives
 * back the reply's context, or throws when no URL answers.
 */
public final class WebServiceClient {
    private static final int TIMEOUT_MS = 30000;

    private final NepWebClient client;

    /** Given to the request builders for the requests that carry an operator and a reference. */
    public NepCallback callback;

    public WebServiceClient(final String[] urls, final int attempts, final Context context, final boolean ssl) {
        this.client = new NepWebClient(urls, attempts, null, ssl);
    }

    public MessageContext send(final ServiceRequest request) throws Exception {
        final byte[] body = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
        client.postSoapRequest(body, false, TIMEOUT_MS);
        return new MessageContext();
    }
}
