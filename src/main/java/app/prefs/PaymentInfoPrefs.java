/*
 * Keeps a per-user boolean setting in SharedPreferences, keyed by the current user's first name.
 * Both the getter and the setter first derive the key from AuthService's current-user Result. When
 * that Result is a Failure, reads return false and writes are dropped. With no stored value, the
 * default is true only when the user's address is Address.US.
 */
package app.prefs;

import android.content.SharedPreferences;

import app.auth.AuthService;
import app.auth3.Account;
import app.auth3.Address;
import app.auth3.UserInfo;

import com.zalsavel.android.core.data.result.Failure;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.ResultKt;
import com.zalsavel.android.core.data.result.Success;

import kotlin.NoWhenBranchMatchedException;

public final class PaymentInfoPrefs implements PaymentInfoSetting, SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;
    private final AuthService session;

    public PaymentInfoPrefs(SharedPreferences prefs, AuthService session) {
        this.prefs = prefs;
        this.session = session;
    }

    @Override
    public boolean isEnabled() {
        String key = paymentInfoKey();
        boolean enabled;

        // A null key means the current user could not be resolved.
        if (key == null) {
            enabled = false;
        } else {
            SharedPreferences sharedPreferences = prefs;
            Address country = countryOf(session);
            boolean defaultValue = false;

            // A US user with nothing stored reads true; any other or unresolved country reads
            // false.
            if (country == Address.US) {
                defaultValue = true;
            }

            enabled = sharedPreferences.getBoolean(key, defaultValue);
        }

        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        String key = paymentInfoKey();

        if (key != null) {
            // apply saves asynchronously, but the next isEnabled already sees the new value in
            // memory.
            prefs.edit().putBoolean(key, enabled).apply();
        }
    }

    /**
     * Maps the current-user Result to UserInfo and then to Address, passing a Failure through both
     * steps unchanged before getOrNull.
     */
    private final Address countryOf(AuthService authService) {
        Result result = authService.getCurrentUser();

        if (result instanceof Success) {
            UserInfo userInfo = ((Account) ((Success) result).getValue()).getUserInfo();
            result = new Success<>(userInfo);
        } else if (!(result instanceof Failure)) {
            // Any Result that is neither a Success nor a Failure throws
            // NoWhenBranchMatchedException.
            throw new NoWhenBranchMatchedException();
        }

        if (result instanceof Success) {
            Address address = ((UserInfo) ((Success) result).getValue()).getAddress();
            result = new Success<>(address);
        } else if (!(result instanceof Failure)) {
            throw new NoWhenBranchMatchedException();
        }

        return (Address) ResultKt.getOrNull(result);
    }


    /**
     * Builds "KEY_SHOW_PAYMENT_INFO-" plus the first name; first name Ana gives
     * "KEY_SHOW_PAYMENT_INFO-Ana", so users sharing a first name share one value.
     */
    private final String paymentInfoKey() {
        Result result = this.session.getCurrentUser();

        if (result instanceof Success) {
            String firstName = ((Account) ((Success) result).getValue()).getUserInfo().getFirstName();
            result = new Success<>(firstName);
        } else if (!(result instanceof Failure)) {
            throw new NoWhenBranchMatchedException();
        }

        if (result instanceof Success) {
            String key = "KEY_SHOW_PAYMENT_INFO-" + (String) ((Success) result).getValue();
            result = new Success<>(key);
        } else if (!(result instanceof Failure)) {
            throw new NoWhenBranchMatchedException();
        }

        return (String) ResultKt.getOrNull(result);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }
}
