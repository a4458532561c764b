/*
 * Checks that ItemSource calls its feature supplier only once Android accessibility is on. With
 * the AccessibilityManager shadow disabled, items is empty and the supplier is never invoked.
 * After the manager is enabled with one service registered, items returns the supplier's list
 * unchanged.
 */
package app.payment2

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import org.robolectric.RuntimeEnvironment
import card.reader.AccessibilityFeature
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's accessibility modes are offered only while Android accessibility is on. */
@RunWith(RobolectricTestRunner::class)
class AccessibilityItemsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Counts calls to the supplier lambda, so the test can show that a disabled manager never
     * reaches it.
     */
    private var asked = 0
    private val source = ItemSource.create(context) { asked++; listOf(AccessibilityFeature.HighContrast, AccessibilityFeature.Speech) }

    @Test
    fun featuresAreListedOnlyWithAccessibilityOn() {
        val manager = shadowOf(context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        manager.setEnabled(false)
        assertEquals(emptyList<AccessibilityFeature>(), source.items)
        assertEquals(0, asked)

        manager.setEnabled(true)
        // Registers one enabled service alongside setEnabled(true), so both signals the manager
        // exposes report accessibility on.
        manager.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo()))
        assertEquals(listOf(AccessibilityFeature.HighContrast, AccessibilityFeature.Speech), source.items)
    }
}
