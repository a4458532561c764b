/*
 * Tests three list adapters by creating and binding their view holders directly, without a
 * `RecyclerView` or layout pass. The update-row test checks how the progress bar, message and
 * action button follow each `Updating` item's values. The model-list test checks the row order
 * (header, models, buy button) and that model and buy clicks reach their callbacks. The
 * option-list test checks the header-then-option layout, the shortened title, the hidden accessory
 * and that a click passes the option's id.
 */
package app.reader3

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.resources.ViewIds
import card.reader.DatecsVersion
import card.reader.DeviceColor
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderListAdaptersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)
    /**
     * This parent is used only to create view holders; it is never attached to a window.
     */
    private val parent = FrameLayout(context)

    /**
     * This is the reader state that the update row must pass back on a click, compared by identity
     * below.
     */
    private val reader = CardReaderState.Connected(
        CardReaderState.Reader(
            "Examplepay 123", DatecsVersion.DatecsV2, DeviceColor.White, "123",
            CardReaderState.Features(false), CardReaderState.VersionInfo("1.0", "2", null)
        ),
        UpdateState.Pending
    )

    @Test
    fun updatingRowShowsProgressOrSpinnerAndHidesTheButtonWhenNotClickable() {
        val clicked = mutableListOf<CardReaderState>()
        val adapter = ReaderInfoAdapter(inflater) { clicked.add(it) }
        // The first item is determinate at 37 with its button shown. The second gives -1 with its
        // button hidden, so it should show a spinner and no action.
        adapter.setItems(listOf(
            ReaderInfoAdapter.ItemType.Updating(37, "37%", android.R.color.black, 0, null, "Reader", true, reader),
            ReaderInfoAdapter.ItemType.Updating(-1, "Installing", android.R.color.black, 0, null, "Reader", false, reader)
        ))

        val first = bind(adapter, 0)
        val bar = first.findViewById<ProgressBar>(ViewIds.reader_update_progress)
        assertFalse(bar.isIndeterminate)
        assertEquals(37, bar.progress)
        assertEquals("Reader", first.findViewById<TextView>(ViewIds.reader_info_title).text.toString())
        // For this item the message view is hidden.
        assertEquals(View.GONE, first.findViewById<TextView>(ViewIds.reader_update_message).visibility)
        first.findViewById<Button>(ViewIds.reader_info_action).performClick()
        // The click hands back the exact `CardReaderState` held by the item.
        assertSame(reader, clicked.single())

        val second = bind(adapter, 1)
        assertTrue(second.findViewById<ProgressBar>(ViewIds.reader_update_progress).isIndeterminate)
        assertEquals(View.GONE, second.findViewById<Button>(ViewIds.reader_info_action).visibility)
    }

    @Test
    fun modelListHasAHeaderEachModelAndTheBuyButtonLast() {
        val picked = mutableListOf<DatecsVersion>()
        var buyClicks = 0
        // The lambda counts presses of the buy button row.
        val adapter = ReaderListAdapter(inflater) { buyClicks++ }
        adapter.setItems(listOf(
            ReaderListAdapter.ListItem(DatecsVersion.DatecsV2, { picked.add(it) }, 0, android.R.string.ok, android.R.string.cancel, null, null),
            ReaderListAdapter.ListItem(DatecsVersion.DatecsV1, { picked.add(it) }, 0, android.R.string.ok, android.R.string.cancel, null, null)
        ))

        // Two models yield four rows: header (type 0), each model (type 2) and the buy button last
        // (type 1).
        assertEquals(4, adapter.itemCount)
        assertEquals(listOf(0, 2, 2, 1), (0 until 4).map(adapter::getItemViewType))
        // Position 2 is the second model, `DatecsV1`, because the header takes position 0.
        bind(adapter, 2).performClick()
        assertEquals(listOf(DatecsVersion.DatecsV1), picked)
        bind(adapter, 3).findViewById<Button>(ViewIds.actionButton).performClick()
        assertEquals(1, buyClicks)
    }

    @Test
    fun optionRowDropsTheVendorPrefixAndPassesItsId() {
        val clicked = mutableListOf<String>()
        val adapter = OptionListAdapter(inflater) { clicked.add(it) }
        // The option's title starts with a vendor word that the row is expected to drop.
        adapter.setItems(listOf(
            OptionListAdapter.OptionItem("reader-1", "Acmepay Reader 1", 0, android.R.string.ok, Color.RED, android.R.string.cancel, null, null, "paired")
        ))

        // A single option yields a header of type 0 followed by its row of type 1.
        assertEquals(listOf(0, 1), (0 until 2).map(adapter::getItemViewType))
        val row = bind(adapter, 1)
        // Only the part after the leading word is shown, "Reader 1".
        assertEquals("Reader 1", row.findViewById<TextView>(ViewIds.optionTitle).text.toString())
        assertEquals(View.GONE, row.findViewById<ImageView>(ViewIds.optionAccessory).visibility)
        row.performClick()
        // A click on the row passes the option's id, not its title.
        assertEquals(listOf("reader-1"), clicked)
    }

    /**
     * Does what a `RecyclerView` would do for one position: it creates a holder of that position's
     * view type, binds it and returns its view.
     */
    private fun bind(adapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>, position: Int): View {
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }
}
