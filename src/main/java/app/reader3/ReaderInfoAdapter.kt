/*
 * Feeds a RecyclerView with reader-detail rows of three kinds: label/value detail lines, a reader
 * header with an icon and an optional hint, and an update-progress header. Callers hand over a
 * complete list of ItemType values through setItems. Each item's numeric type picks the layout in
 * onCreateViewHolder, and onBindViewHolder casts the item back to the matching subclass for its
 * holder. The click callback given at construction is passed into both header holders, which call
 * it with the row's reader state when their action button is tapped.
 */
package app.reader3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds2
import app.resources.ViewIds
import app.textscale.safelySetText
import app.view.setAccessibleTouchTarget
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.ui.components.listitem.OttoListItemComponent

/**
 * inflater builds every row layout; onItemClick receives the CardReaderState carried by a
 * clickable header row.
 */
class ReaderInfoAdapter(
  private val inflater: LayoutInflater,
  private val onItemClick: (CardReaderState) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Replaced as a whole by setItems, and starts empty, so a fresh adapter shows no rows.
   */
  private var items: List<ItemType> = emptyList()

  override fun getItemCount() = items.size

  /**
   * The ItemType's type number is what onCreateViewHolder switches on, so the two mappings must
   * agree: 0 detail, 1 presentation, 2 updating.
   */
  override fun getItemViewType(position: Int) = items[position].type

  /**
   * Relies on holder and item agreeing: a holder made for type 1 must only be bound to a type-1
   * item at that position, or the cast throws ClassCastException.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
    is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
    is UpdatingViewHolder -> holder.bind(items[position] as ItemType.Updating, onItemClick)
    is InfoPresentationViewHolder -> holder.bind(items[position] as ItemType.InfoPresentation, onItemClick)
    else -> Unit
  }

  /**
   * Any view type outside 0..2 throws AssertionError, so a new ItemType subclass also needs a
   * branch here.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
    0 -> DetailTextViewHolder(inflater.inflate(LayoutIds2.item_reader_detail, parent, false))
    1 -> InfoPresentationViewHolder(inflater.inflate(LayoutIds2.item_reader_presentation, parent, false))
    2 -> UpdatingViewHolder(inflater.inflate(LayoutIds2.item_reader_updating, parent, false))
    else -> throw AssertionError()
  }

  fun setItems(items: List<ItemType>) {
    this.items = items
    // Rebinds every row on each call, with no per-item change detection.
    notifyDataSetChanged()
  }

  /**
   * Each subclass fixes its type number in its constructor; these numbers are the adapter's view
   * types.
   */
  sealed class ItemType(val type: Int) {
    class DetailText(@StringRes val labelRes: Int, val value: String) : ItemType(0)
    /**
     * showHint drives both the hint text and the badge; clickable decides whether the action
     * button is shown.
     */
    class InfoPresentation(
      @DrawableRes val iconRes: Int,
      val text: String,
      val clickable: Boolean,
      val reader: CardReaderState,
      val showHint: Boolean
    ) : ItemType(
      1
    )

    /**
     * progress is a bar value, or -1 for an indeterminate bar; a null messageRes hides the message
     * line.
     */
    class Updating(
      val progress: Int,
      val title: String,
      @ColorRes val tintColor: Int,
      @DrawableRes val iconRes: Int,
      @StringRes val messageRes: Int?,
      val subtitle: String,
      val clickable: Boolean,
      val reader: CardReaderState
    ) : ItemType(2)
  }

  /**
   * Binds the update header: icon, two text lines, a tinted progress bar, an optional message line
   * and an optional action button.
   */
  class UpdatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val icon = itemView.findViewById<ImageView>(ViewIds.reader_update_icon)
    private val title = itemView.findViewById<TextView>(ViewIds.reader_info_title)
    private val subtitle = itemView.findViewById<TextView>(ViewIds.reader_update_subtitle)
    private val progressBar = itemView.findViewById<ProgressBar>(ViewIds.reader_update_progress)
    private val percentText = itemView.findViewById<TextView>(ViewIds.reader_update_message)
    private val actionButton = itemView.findViewById<Button>(ViewIds.reader_info_action)

    // The applied color is remembered in a view tag so the drawables are only tinted when it changes.
    private fun tintProgress(progressBar: ProgressBar, tintColor: Int) {
      val tintColorTag = ViewIds.tint_color_tag
      // The tag holds the color resource id; for two binds in a row with the same id, the first
      // finds no tag and tints, and the second returns here.
      if (tintColor == progressBar.getTag(tintColorTag)) {
        return
      }

      val color = ContextCompat.getColor(progressBar.context, tintColor)
      // Wrapping through DrawableCompat lets setTint apply on older platform drawables as well.
      val progressDrawable = DrawableCompat.wrap(progressBar.progressDrawable)
      val indeterminateDrawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)

      DrawableCompat.setTint(progressDrawable, color)
      DrawableCompat.setTint(indeterminateDrawable, color)

      // Stored only after both drawables are tinted, so the skip check matches what is on screen.
      progressBar.setTag(tintColorTag, tintColor)
    }

    fun bind(
      item: ItemType.Updating,
      onItemClick: (CardReaderState) -> Unit
    ) {
      actionButton.setAccessibleTouchTarget()
      icon.setImageResource(item.iconRes)
      title.text = item.subtitle
      subtitle.text = item.title
      tintProgress(progressBar, item.tintColor)
      if (item.clickable) {
        actionButton.visibility = View.VISIBLE
        // The listener is reset on every bind, so a recycled view reports the reader of its
        // current item, not an earlier one.
        actionButton.setOnClickListener {
          onItemClick(item.reader)
        }
      } else {
        actionButton.visibility = View.GONE
      }
      // -1 means no known progress: Installing passes -1 and gets a spinning bar, while
      // Downloading at 43 sets the bar to 43.
      if (item.progress != -1) {
        progressBar.isIndeterminate = false
        progressBar.progress = item.progress
      } else if (!progressBar.isIndeterminate) {
        progressBar.isIndeterminate = true
      }
      // Copied to a local so the null check smart-casts it to a resource id.
      val messageRes = item.messageRes
      if (messageRes != null) {
        percentText.setText(messageRes)
        percentText.visibility = View.VISIBLE
      } else {
        percentText.visibility = View.GONE
      }
    }
  }

  /**
   * Binds the reader header row: icon, name, hint and badge, and an action button only when the
   * item is clickable.
   */
  class InfoPresentationViewHolder(view: View) : RecyclerView.ViewHolder(
    view
  ) {

    private val icon = itemView.findViewById<ImageView>(ViewIds.reader_info_icon)
    private val title = itemView.findViewById<TextView>(ViewIds.reader_info_title)
    private val subtitle = itemView.findViewById<TextView>(ViewIds.reader_info_hint)
    private val badge = itemView.findViewById<ImageView>(ViewIds.reader_info_badge)
    private val actionButton = itemView.findViewById<Button>(ViewIds.reader_info_action)

    fun bind(
      item: ItemType.InfoPresentation,
      onItemClick: (CardReaderState) -> Unit
    ) {
      actionButton.setAccessibleTouchTarget()
      icon.setImageResource(item.iconRes)
      title.text = item.text
      // The hint text and the badge share one flag, so both show only for rows built with showHint
      // true.
      subtitle.visibility = if (item.showHint) View.VISIBLE else View.GONE
      badge.visibility = if (!item.showHint) View.GONE else View.VISIBLE
      if (item.clickable) {
        actionButton.visibility = View.VISIBLE
        actionButton.setOnClickListener {
          onItemClick(item.reader)
        }
      } else {
        actionButton.visibility = View.GONE
      }
    }
  }

  /**
   * Binds one label/value pair into a list item component, resolving the label from its string
   * resource with the item view's context.
   */
  class DetailTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val listItem = itemView.findViewById<OttoListItemComponent>(ViewIds.reader_info_detail_item)

    fun bind(
      item: ItemType.DetailText
    ) {
      listItem.setLeadingPrimaryText(
        itemView.context.getString(item.labelRes)
      )
      listItem.setTrailingPrimaryText(item.value)
      listItem.trailingPrimaryTextView.safelySetText(item.value)
    }
  }
}
