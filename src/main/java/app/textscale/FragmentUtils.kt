package app.textscale

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Screen helpers for spoken feedback.
 */
object FragmentUtils {

    /** Moves the screen reader's focus to the view, so it is read next. */
    @JvmStatic
    fun requestAccessibilityFocus(view: View) {
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    }

    /** Has the screen reader speak the text; nothing happens while no accessibility service is on. */
    @JvmStatic
    fun announce(manager: AccessibilityManager, text: CharSequence) {
        if (!manager.isEnabled) return
        @Suppress("DEPRECATION")
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.text.add(text)
        manager.sendAccessibilityEvent(event)
    }
}

/** Moves the screen reader's focus to this view and, if asked, reads its description out. */
fun View.focusForAccessibility(announce: Boolean) {
    FragmentUtils.requestAccessibilityFocus(this)
    if (announce) contentDescription?.let { announceForAccessibility(it) }
}

/** Gives this view the description, then moves the focus to it as [focusForAccessibility] does. */
fun View.focusWithDescription(description: String, announce: Boolean) {
    contentDescription = description
    focusForAccessibility(announce)
}
