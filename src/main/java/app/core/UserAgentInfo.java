/*
 * Exposes a composed user-agent string and its parts: app version, product name, SDK version and
 * package name.
 */
package app.core;

public interface UserAgentInfo {
    String getUserAgent();

    String getAppVersion();

    String getProductName();

    String getSdkVersion();

    String getAppPackage();

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }

    Companion Companion = UserAgentInfo.Companion.INSTANCE;
}
