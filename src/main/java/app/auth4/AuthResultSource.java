package app.auth4;

import app.auth3.AuthData;

import com.zalsavel.android.core.data.result.Result;

import base.Unit;

import functions.BooleanCallback;

public interface AuthResultSource {
    /**
     * The callback receives either the auth data or the failure as a Result.
     */
    void subscribe(BooleanCallback<? super Result<AuthData, ? extends Throwable>, Unit> call);
}
