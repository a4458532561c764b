/*
 * Declares the session contract: tracking a LoginState, reading the access token, storing
 * OAuthTokens per account, logging in or out with Result outcomes, and selecting an account by
 * client id.
 */
package app.auth;

import com.zalsavel.android.core.data.result.Result;

import java.util.List;

import app.auth3.OAuthTokens;
import kotlin.Unit;

public interface AuthSession {

  void setState(LoginState state);

  boolean isLoggedIn();

  String getAccessToken();

  void updateSession(LoginState state, OAuthTokens config, boolean updateAccessToken);

  Result<Unit, Throwable> logOut();

  Result<Unit, Throwable> loginUser(OAuthTokens config, boolean purgeSession);

  List<OAuthTokens> getAccounts();

  void selectAccount(String clientId);
}
