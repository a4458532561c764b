/*
 * Maps each grant type to the lowercase string that getValue returns; TOKEN carries
 * "refresh_token" rather than its own name.
 */
package app.auth;

public enum GrantType {

  AUTHORIZATION_CODE("authorization_code"),
  TOKEN("refresh_token"),
  PASSWORD("password"),
  ONE_TIME_TOKEN("one_time_token"),
  ADMIN("admin");

  private final String value;

  GrantType(final String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }
}
