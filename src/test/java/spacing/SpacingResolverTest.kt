/*
 * Checks which model name and reader picture SpacingResolver picks for each reader version and
 * colour, reading the name as a string resource and the picture by its resource entry name.
 */
package spacing

import app.payments.R
import card.reader.DatecsVersion
import card.reader.DeviceColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpacingResolverTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun resolve(version: DatecsVersion, color: DeviceColor): Pair<String, String> {
        val provider = SpacingResolver.resolve(version, color)
        return context.getString(provider.modelName) to context.resources.getResourceEntryName(provider.readerImage)
    }

    @Test
    fun readerNameAndPictureFollowModelAndColour() {
        // V1 and Touch ignore the colour; only Card Reader 2 has one picture per colour.
        assertEquals("Card Reader" to "reader_v1", resolve(DatecsVersion.DatecsV1, DeviceColor.Ocean))
        assertEquals("Card Reader 2" to "reader_v2_black", resolve(DatecsVersion.DatecsV2, DeviceColor.Black))
        assertEquals("Card Reader 2" to "reader_v2_ocean", resolve(DatecsVersion.DatecsV2, DeviceColor.Ocean))
        // An Unknown colour on Card Reader 2 falls back to the white picture.
        assertEquals("Card Reader 2" to "reader_v2_white", resolve(DatecsVersion.DatecsV2, DeviceColor.Unknown))
        assertEquals("Card Reader Touch" to "reader_touch", resolve(DatecsVersion.DatecsTouchV1, DeviceColor.White))
        // White resolves to that same drawable id directly.
        assertEquals(R.drawable.reader_v2_white, SpacingResolver.resolve(DatecsVersion.DatecsV2, DeviceColor.White).readerImage)
    }
}
