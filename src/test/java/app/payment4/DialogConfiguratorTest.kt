/*
 * Shows the AlertDialog that DialogConfigurator builds on a freshly set-up activity and checks its
 * text, buttons and back handling. The first lambda records "cancel" and the second records
 * "confirm". The tests show that the negative button, labelled Cancel payment, runs the second
 * lambda, and the positive button, labelled Continue payment, runs the first; either one closes
 * the dialog.
 */
package app.payment4

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.payments.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Leaving a payment: the cancel dialog's "Cancel payment" button confirms, "Continue payment" only closes it. */
@RunWith(RobolectricTestRunner::class)
class DialogConfiguratorTest {

    /**
     * Names of the callbacks run, in order; JUnit creates a new test instance per test, so the
     * list starts empty in each.
     */
    private val calls = mutableListOf<String>()

    private fun showDialog(): AlertDialog {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = DialogConfigurator.configure(AlertDialog.Builder(activity, R.style.PaymentsAlertDialogTheme),
            { calls.add("cancel") }, { calls.add("confirm") }).create()
        // Shown before returning, so getButton and findViewById find the dialog's views.
        dialog.show()
        return dialog
    }

    @Test
    fun cancelPaymentButtonConfirms() {
        val dialog = showDialog()
        val button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Cancel payment", button.text.toString())
        button.performClick()
        // Runs any click handling posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("confirm"), calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun continuePaymentButtonOnlyCloses() {
        val dialog = showDialog()
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Continue payment", button.text.toString())
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dialogAsksAndCannotBeDismissedByBack() {
        val dialog = showDialog()
        assertEquals("Do you want to cancel this payment?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Back leaves the dialog showing and calls neither callback.
        dialog.onBackPressed()
        assertEquals(emptyList<String>(), calls)
        assertEquals(true, dialog.isShowing)
    }
}
