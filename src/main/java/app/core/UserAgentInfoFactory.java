/*
 * Holds the two regexes used to clean user-agent text and creates an AndroidUserAgentInfo with the
 * default platform's DeviceInfo.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import app.platform.DeviceInfo;
import app.platform.Platform;

import kotlin.text.Regex;

public final class UserAgentInfoFactory {
    /**
     * Matches runs of characters other than ASCII letters, digits, space, dot, hyphen and
     * underscore.
     */
    private static final Regex invalidCharPattern = new Regex("[^A-Za-z0-9 .\\-_]+");
    /**
     * Matches runs of Unicode nonspacing marks, which are the accents left as separate characters
     * after NFD.
     */
    private static final Regex combiningMarkPattern = new Regex("\\p{Mn}+");

    public static final Regex getInvalidCharPattern() {
        return invalidCharPattern;
    }

    public static final Regex getCombiningMarkPattern() {
        return combiningMarkPattern;
    }

    public static final UserAgentInfo create(UserAgentInfo.Companion companion, Context context, String productName) throws PackageManager.NameNotFoundException {
        DeviceInfo deviceInfo = Platform.DEFAULT.getDeviceInfo();
        return new AndroidUserAgentInfo(context, productName, deviceInfo);
    }
}
