package gravity;

/**
 * Util class for resolving gravity weights.
 */

public final class GravityWeights {
    /**
     * Returns the weight of the provided gravity value. The weight lies between
     * [0.0..1.0].
     *
     * @param gravity The gravity value.
     * @return The weight.
     */
    public static final float getGravityWeight(final int gravity) {
        return GravityWeights.computeGravityWeight(gravity);
    }

    private static final float computeGravityWeight(final int gravity) {
        // Only 0, 1 and 2 are accepted. The weight halves from 0 to 1 (0.75 to 0.375) and drops to
        // zero at 2. Any other value throws.
        switch (gravity) {
            case 0:
                return 0.75f;
            case 1:
                return 0.37500f;
            case 2:
                return 0.0f;

            default:
                throw new IllegalArgumentException("Unsupported gravity value " + gravity);
        }
    }
}
