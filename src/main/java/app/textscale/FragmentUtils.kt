package app.textscale

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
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

    /** Under a large font scale, brings the view's texts back to the size they have at scale 1.0. */
    @JvmStatic
    fun scaleText(view: View) {
        if (!FontScale.isLargeFontScale(view.context)) return
        val fontScale = view.resources.configuration.fontScale
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize / fontScale)
        if (view is ViewGroup) for (i in 0 until view.childCount) scaleText(view.getChildAt(i))
    }

    /** The action bar of the screen the context belongs to, if it has one. */
    @JvmStatic
    fun getToolbar(context: Context): ActionBar? = (context as? AppCompatActivity)?.supportActionBar

    @JvmStatic
    fun setTitle(toolbar: ActionBar?, title: String) {
        toolbar?.title = title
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
