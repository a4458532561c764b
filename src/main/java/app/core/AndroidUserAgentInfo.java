/*
 * Builds a user-agent string once, in the constructor, from the app's label, version name and
 * package, a fixed SDK version and device details, and exposes it with its parts through
 * UserAgentInfo getters. The constructor reads package data from the PackageManager and fills a
 * template by replacing its placeholders. The private helpers shorten and clean the app-derived
 * fields using the two regexes held by UserAgentInfoFactory. API level, model and locale come from
 * the supplied DeviceInfo and are inserted without cleaning.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.platform.DeviceInfo;

import kotlin.text.StringsKt;

import java.text.Normalizer;

public final class AndroidUserAgentInfo implements UserAgentInfo {
    private final String userAgent;
    private final String appVersion;
    private final String productName;
    private final String sdkVersion;
    private final String appPackage;
    private final DeviceInfo deviceInfo;

    /**
     * Decomposes characters to NFD so accents become separate combining marks, then deletes those
     * marks; for example "é" becomes "e".
     */
    private final String stripDiacritics(CharSequence sequence) {
        String nd = Normalizer.normalize(sequence, Normalizer.Form.NFD);

        return UserAgentInfoFactory.getCombiningMarkPattern().replace(nd, "");
    }

    /**
     * Order matters: truncation runs first, so the limit counts characters of the undecomposed
     * text. Diacritics are stripped before invalid characters are replaced, so "Café!!" becomes
     * "Cafe?" rather than "Caf?".
     */
    private final String truncateAndSanitize(CharSequence sequence, int length) {
        return this.replaceInvalidChars(this.stripDiacritics(truncate(sequence, length)));
    }

    /**
     * Each run of disallowed characters collapses into a single "?", so "é!!" taken together
     * yields one "?".
     */
    private final String replaceInvalidChars(CharSequence sequence) {
        return UserAgentInfoFactory.getInvalidCharPattern().replace(sequence, "?");
    }

    /**
     * Keeps at most the first length characters; shorter input is returned whole.
     */
    private final String truncate(CharSequence sequence, int length) {
        return StringsKt.take(sequence, length).toString();

    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public String getAppVersion() {
        return this.appVersion;
    }

    @Override
    public String getProductName() {
        return this.productName;
    }

    @Override
    public String getSdkVersion() {
        return this.sdkVersion;
    }

    @Override
    public String getAppPackage() {
        return this.appPackage;
    }

    public AndroidUserAgentInfo(Context context, String productName, DeviceInfo deviceInfo) throws PackageManager.NameNotFoundException {
        this.productName = productName;
        this.deviceInfo = deviceInfo;

        if ("1.30.1".length() == 0) {
            throw new AssertionError("Build is broken. Check that versionCode and versionName are properly set");
        }

        this.sdkVersion = "1.30.1";
        this.appPackage = context.getApplicationContext().getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);

        // The version name must exist because it feeds both getAppVersion and the template.
        if (packageInfo == null || packageInfo.versionName == null) {
            throw new AssertionError();
        }

        this.appVersion = packageInfo.versionName;
        CharSequence appName = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        // Falls back to the package name when the label is null.
        if (appName == null) {
            appName = this.getAppPackage();
        }

        // Placeholders are replaced one at a time and case-sensitively. App name is cut to 48
        // characters, version to 12 and package to 64; only the app name also loses diacritics.
        String agent = StringsKt.replace("{appName} {appVersion} AppId: {appPackage} SDK/1.30.1 (Android {deviceApiLevel}, {deviceModel}, {deviceLocale})", "{appName}", this.truncateAndSanitize(appName, 48), false);
        agent = StringsKt.replace(agent, "{appVersion}", this.replaceInvalidChars(this.truncate(this.getAppVersion(), 12)), false);
        agent = StringsKt.replace(agent, "{appPackage}", this.replaceInvalidChars(this.truncate(this.getAppPackage(), 64)), false);
        agent = StringsKt.replace(agent, "{deviceApiLevel}", deviceInfo.getApiLevelText(), false);
        String model = deviceInfo.getModel();
        // A null model is written as "Unknown".
        agent = StringsKt.replace(agent, "{deviceModel}", model == null ? "Unknown" : model, false);
        agent = StringsKt.replace(agent, "{deviceLocale}", deviceInfo.getLocale(), false);
        this.userAgent = agent;
    }
}
