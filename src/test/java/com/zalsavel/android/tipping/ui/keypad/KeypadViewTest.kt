/*
 * Checks KeypadView in an AppCompat-themed context. A shared listener records each press as its
 * digit, or as its type name when it has no digit. The tests switch modes and actions, then check
 * the labels, visibility, content descriptions, click and enabled states, and the decimal key's
 * label under a German locale.
 */
package com.zalsavel.android.tipping.ui.keypad

import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.payments.R
import keypad.KeyPress
import keypad.KeyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class KeypadViewTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light)
    private val presses = mutableListOf<String>()
    private val keypad = KeypadView(context).apply {
        // Elvis fallback: a digit key records "7", while a key with no digit records its type,
        // e.g. "DECIMAL".
        setKeyPadPressListener { key: KeyPress -> presses += "${key.digit ?: key.type}" }
    }

    private fun key(id: Int): View = keypad.findViewById(id)

    @Test
    fun keysSendTheirDigitOrTypeAndTheActionFollowsTheMode() {
        key(R.id.key7).performClick()
        key(R.id.key0).performClick()
        key(R.id.modeDecimal).performClick()
        // With no action set the button sends ADD; once it is set to BACK it sends BACK, gains the
        // "Back" description and hides the plus image.
        key(R.id.actionButton).performClick()
        keypad.setAction(KeypadView.KeypadAction.BACK)
        key(R.id.actionButton).performClick()
        assertEquals(listOf("7", "0", "DECIMAL", "ADD", "BACK"), presses)
        assertEquals("Back", keypad.findViewById<View>(R.id.actionImage).contentDescription)
        assertEquals(View.GONE, keypad.findViewById<View>(R.id.actionPlusImage).visibility)

        // DOUBLE_ZERO mode hides the decimal key and shows a key labelled "00" that sends
        // DOUBLE_ZERO.
        keypad.setKeypadMode(KeypadView.KeypadMode.DOUBLE_ZERO)
        assertEquals(View.GONE, key(R.id.modeDecimal).visibility)
        assertEquals("00", key(R.id.modeDoubleZero).findViewById<TextView>(R.id.label).text)
        key(R.id.modeDoubleZero).performClick()
        assertEquals(KeyType.DOUBLE_ZERO.name, presses.last())

        // NONE leaves the action button INVISIBLE rather than GONE.
        keypad.setAction(KeypadView.KeypadAction.NONE)
        assertEquals(View.INVISIBLE, key(R.id.actionButton).visibility)
    }

    @Test
    fun disabledKeypadTakesNoTaps() {
        // Disabling the keypad makes its digit keys and its action button unclickable.
        keypad.isEnabled = false
        assertFalse(key(R.id.key5).isClickable)
        assertFalse(key(R.id.actionButton).isClickable)

        keypad.isEnabled = true
        // setActionEnabled leaves the digit keys clickable and disables only the action button.
        keypad.setActionEnabled(false)
        assertTrue(key(R.id.key5).isClickable)
        assertFalse(key(R.id.actionButton).isEnabled)
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun decimalKeyShowsTheLocaleSeparator() {
        // The JVM default locale is changed for this view and restored in finally, so later tests
        // see the previous one.
        val previous = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try {
            val german = KeypadView(context)
            assertEquals(",", german.findViewById<View>(R.id.modeDecimal).findViewById<TextView>(R.id.label).text)
        } finally {
            java.util.Locale.setDefault(previous)
        }
    }
}
