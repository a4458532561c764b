package auth

import app.http.Response
import com.zalsavel.android.core.data.result.Result

/**
 * The mobile configuration of the user that holds an access token: for each service name, its
 * addresses in order of preference. Every HTTP answer, error statuses included, comes back as a Success.
 */
interface MobileService {
    fun getMobileConfig(accessToken: String): Result<Response<Map<String, List<String>>?>, Throwable>
}
