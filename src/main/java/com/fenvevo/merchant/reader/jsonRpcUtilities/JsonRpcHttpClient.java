package com.fenvevo.merchant.reader.jsonRpcUtilities;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON-RPC requests over HTTP and logs each call's result.
 */
public class JsonRpcHttpClient {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  private final OkHttpClient mHttpClient;

  @Inject
  AnalyticsTracker mAnalyticsTracker;

  @Inject
  CrashTracker mCrashTracker;

  @Inject
  JsonRpcCallResultLogger mJsonRpcCallResultLogger;

  @Inject
  DeviceInformation mDeviceInformation;

  @Inject
  public JsonRpcHttpClient(OkHttpClient httpClient) {
    mHttpClient = httpClient;
  }

  /**
   * Returns the response object, which may hold an "error" instead of a "result". A call that
   * fails or answers no JSON is reported to the crash tracker and thrown.
   */
  public JSONObject call(String url, JSONObject request) throws IOException, JSONException {
    Request httpRequest = new Request.Builder()
        .url(url)
        .post(RequestBody.create(request.toString(), JSON))
        .build();
    try (Response response = mHttpClient.newCall(httpRequest).execute()) {
      ResponseBody body = response.body();
      JSONObject jsonResponse = new JSONObject(body == null ? "" : body.string());
      mJsonRpcCallResultLogger.logCubeResultFromJsonResponse(url, response.code(), request, null, jsonResponse);
      return jsonResponse;
    } catch (IOException | JSONException e) {
      mJsonRpcCallResultLogger.logCubeResult(url, null, request, e.getClass(), null);
      mCrashTracker.logException(e);
      throw e;
    }
  }
}
