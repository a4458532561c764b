package interceptors

import app.core.UserAgentInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the host app and SDK on each request: X-App-Package, X-App-Version, X-Sdk-Version and
 * X-Device-Id (the product name, which is the unique device id).
 */
class UserAgentInfoInterceptor(private val userAgentInfo: UserAgentInfo) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder()
            .header("X-App-Package", userAgentInfo.appPackage)
            .header("X-App-Version", userAgentInfo.appVersion)
            .header("X-Sdk-Version", userAgentInfo.sdkVersion)
            .header("X-Device-Id", userAgentInfo.productName)
            .build())
}
