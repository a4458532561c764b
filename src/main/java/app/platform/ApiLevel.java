package app.platform;

/**
 * Android releases that code checks for, with their API levels.
 */
public enum ApiLevel {
    Marshmallow(23),
    Oreo(26),
    Pie(28);

    private final int minApiLevel;

    ApiLevel(int minApiLevel) {
        this.minApiLevel = minApiLevel;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }
}
