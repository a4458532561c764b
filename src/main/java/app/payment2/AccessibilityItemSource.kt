/*
 * Exposes accessibility features as items only while the system accessibility manager is enabled
 * and at least one service of any feedback type is enabled; otherwise items is empty.
 */
package app.payment2

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import card.reader.AccessibilityFeature

class AccessibilityItemSource(
	private val context: Context,
	private val provider: () -> List<AccessibilityFeature>,
) : ItemSource {
	private val isAccessibilityEnabled: Boolean
		get() {
			val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
			val services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
			return manager.isEnabled && services.isNotEmpty()
		}

	/**
	 * Checked on every read, so the provider runs only while accessibility is on.
	 */
	override val items: List<AccessibilityFeature>
		get() = if (isAccessibilityEnabled) provider() else emptyList()
}
