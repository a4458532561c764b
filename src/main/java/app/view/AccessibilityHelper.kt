package app.view

import android.content.Context
import android.view.accessibility.AccessibilityManager

object AccessibilityHelper {

    /** True while an accessibility service (such as TalkBack) is on. */
    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        return manager?.isEnabled == true
    }

    /** True while a screen reader explores by touch. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        return manager?.isEnabled == true && manager.isTouchExplorationEnabled
    }
}
