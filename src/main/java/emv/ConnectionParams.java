package emv;

import card.reader.Level2;
import card.reader.ReaderFlags;
import card.reader.ReaderSoftwareInfo;

/**
 * Holds the connection settings. All fields are final and set only in the constructor, and no
 * argument is checked for null.
 */
public final class ConnectionParams {

    private final String name;
    private final ReaderFlags config;
    private final ReaderSoftwareInfo key;
    private final Level2 credentials;

    public ConnectionParams(String name, ReaderFlags config, ReaderSoftwareInfo key, Level2 credentials) {
        this.name = name;
        this.config = config;
        this.key = key;
        this.credentials = credentials;
    }

    public final Level2 getCredentials() {
        return credentials;
    }

    public final ReaderFlags getConfig() {
        return config;
    }

    public final String getName() {
        return name;
    }

    public final ReaderSoftwareInfo getKey() {
        return key;
    }
}
