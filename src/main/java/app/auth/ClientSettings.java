/*
 * Exposes a client id, a base URL and a map of named UrlCursor services.
 */
package app.auth;

import java.util.Map;

import app.auth3.UrlCursor;

public interface ClientSettings {

  public abstract String getClientId();

  public abstract Map<String, UrlCursor> getServices();

  public abstract String getBaseUrl();
}
