/*
 * Lets a caller subscribe a callback that receives authentication Results holding either AuthData
 * or a Throwable.
 */
package app.auth4;

import app.auth3.AuthData;

import com.zalsavel.android.core.data.result.Result;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public interface AuthResultSource {
    void subscribe(Function1<? super Result<AuthData, ? extends Throwable>, Unit> call);
}
