/*
 * Pairs each login action with the lowercase string that getValue returns.
 */
package app.auth;

public enum LoginAction {

  LOGIN("login"),
  VERIFY("verify");

  private final String value;

  LoginAction(final String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }
}
