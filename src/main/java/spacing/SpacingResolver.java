/*
 * Maps a reader version and a device color to one of the singleton SpacingProvider instances.
 * Version ordinal 0 gives CompactSpacing and ordinal 2 gives WideSpacing. For ordinal 1, the color
 * ordinal decides: 2 gives NormalSpacing, 3 gives RelaxedSpacing, and any other value gives
 * StandardSpacing. Reordering either enum would change the result.
 */
package spacing;

import card.reader.DatecsVersion;
import card.reader.DeviceColor;

import kotlin.NoWhenBranchMatchedException;

public final class SpacingResolver {
    // The second reader version is further told apart by its color
    public static final SpacingProvider resolve(DatecsVersion version, DeviceColor deviceColor) {
        int ordinal = version.ordinal();
        if (ordinal == 0) {
            return CompactSpacing.INSTANCE;
        }
        if (ordinal != 1) {
            if (ordinal == 2) {
                return WideSpacing.INSTANCE;
            }
            throw new NoWhenBranchMatchedException();
        }
        int ordinal2 = deviceColor.ordinal();
        return ordinal2 != 2 ? ordinal2 != 3 ? StandardSpacing.INSTANCE : RelaxedSpacing.INSTANCE : NormalSpacing.INSTANCE;
    }
}
