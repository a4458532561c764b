/*
 * Supplies an Android Activity together with an integer request code for callers that need both.
 */
package app.auth;

import android.app.Activity;

public interface ActivityProvider {

    Activity getActivity();

    int getRequestCode();
}
