/*
 * Reports the outcome of JSON-RPC calls as monitoring events, but only for URLs that contain the
 * API address held by ReaderModuleCoreState. Callers either pass a raw JSON response, from which
 * an error code is pulled out, or pass that code directly. Both paths end in logCubeResult, which
 * turns the status, exception class and error code into a string map and sends it as an INFO or
 * ERROR event through the monitoring logger taken from the core state.
 */
package com.fenvevo.merchant.reader.monitoring;

import com.fenvevo.base.analytics.monitoring.LogType;
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.network.parser.JsonHelperFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

public class JsonRpcCallResultLogger {

  private final PythiaMonitoringLogger mPythiaMonitoringLogger;

  @Inject
  public JsonRpcCallResultLogger() {
    // The monitoring logger is looked up once here, so the core state must already hold it when
    // this object is built; every later call reuses this reference.
    mPythiaMonitoringLogger = ReaderModuleCoreState.Instance().get(PythiaMonitoringLogger.class);
  }

  public void logCubeResultFromJsonResponse(String url,
                                            Integer httpStatusCode,
                                            JSONObject request,
                                            Class<? extends Exception> error,
                                            JSONObject jsonResponse) {
    // Checked before parsing, so responses from other URLs are never parsed; logCubeResult checks
    // again because it is also public.
    if (!shouldLogCubeCallResult(url)) {
      return;
    }

    Integer errorCode = null;

    // If the error value is not an object, such as JSON null, getJSONObject throws. That and any
    // parse failure are swallowed, leaving errorCode null, so only the status and the exception
    // decide success.
    if (jsonResponse != null && jsonResponse.has("error")) {
      try {
        JSONObject errorObject = jsonResponse.getJSONObject("error");

        errorCode = JsonHelperFactory.getParser().parse(
            errorObject, com.fenvevo.merchant.reader.serverdriven.model.Error.class
        ).getCode();
      } catch (Exception ignored) { }
    }

    logCubeResult(url,
        httpStatusCode,
        request,
        error,
        errorCode
    );
  }

  public void logCubeResult(String url,
      Integer httpStatusCode, JSONObject request,
      Class<? extends Exception> error,
      Integer errorCode) {
    if (!shouldLogCubeCallResult(url)) {
      return;
    }

    // Every condition must hold: status 200 with no exception but a parsed error code 7 gives
    // success false, error_reason 7 and an ERROR event.
    boolean success = (httpStatusCode != null && httpStatusCode == 200 && error == null && errorCode == null);

    String method = "n/a";

    // A request without a string method keeps n/a rather than failing the log.
    if (request.has("method")) {
      try {
        method = request.getString("method");
      } catch (Exception ignored) { }
    }

    Map<String, String> attributes = new HashMap<>();
    attributes.put("method", method);
    attributes.put("success", success ? "true" : "false");
    attributes.put("http_status_code", httpStatusCode == null ? "n/a" : String.valueOf(httpStatusCode));
    attributes.put("error_domain", error == null ? "n/a" : error.getSimpleName());
    attributes.put("error_reason", errorCode == null ? "n/a" : errorCode.toString());
    // The login flag is read on every call, so a change in it shows up in the next event.
    attributes.put("login_version", ReaderModuleCoreState.Instance().get(IdentityAuthLoginFeatureFlag.class).isEnabled() ? "app_auth" : "cube");
    attributes.put("app_version", "4.0.3");

    LogType type = success ? LogType.INFO : LogType.ERROR;

    PythiaLogEvent logEvent = new PythiaLogEvent(type, "Cube Call Result", attributes);
    mPythiaMonitoringLogger.logReaderEvent(logEvent);
  }

  private boolean shouldLogCubeCallResult(String url) {
    // Plain substring match: any URL containing the API address, including longer paths under it,
    // is logged.
    return url.contains(ReaderModuleCoreState.getApiTriangleUrl());
  }
}
