/*
 * Holds the two supported reader models. The getter returns the shared array itself, so a caller
 * that writes to it changes it for everyone.
 */
package app.reader2;

import card.reader.DatecsVersion;

/**
 * Supported reader models.
 */

public final class SupportedTypes {

    private static final DatecsVersion[] supportedTypes =
            new DatecsVersion[]{DatecsVersion.DatecsV2, DatecsVersion.DatecsV1};

    public static final DatecsVersion[] getSupportedTypes() {
        return supportedTypes;
    }
}
