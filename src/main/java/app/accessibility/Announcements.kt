package app.accessibility

import android.view.accessibility.AccessibilityManager
import app.textscale.FragmentUtils

/** Has the screen reader speak the text; nothing happens while no accessibility service is on. */
fun AccessibilityManager.announceForAccessibility(text: CharSequence) = FragmentUtils.announce(this, text)
