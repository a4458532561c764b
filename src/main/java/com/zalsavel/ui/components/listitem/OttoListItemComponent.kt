package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import b9.AttributeIds
import b9.DimenRes
import b9.Id
import b9.Layout
import db.ListItemAlignment
import db.ListItemAttributes
import db.ListItemHorizontalMode
import db.ListItemIconSize
import db.ListItemType
import app.view.setSelectableItemBackground
import app.view.setVisibilityVisibleOrGone

/**
 * A list item that shows texts and icons in a leading part, a center part with a primary and a
 * secondary section, and a trailing part with a primary and a secondary section and an icon.
 *
 * The leading part shows an icon or a short text and is shown when either of them is set.
 *
 * The primary and secondary containers show themselves when a text or a custom layout is set in
 * them and hide when their text is empty and they have no custom view.
 *
 * The widths of the center and trailing parts follow the [ListItemHorizontalMode].
 */
class OttoListItemComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Custom view inflated into the leading primary container.
     */
    var leadingPrimaryCustomView: View? = null

    /**
     * Custom view inflated into the leading secondary container.
     */
    var leadingSecondaryCustomView: View? = null

    /**
     * Custom view inflated into the trailing primary container.
     */
    var trailingPrimaryCustomView: View? = null

    /**
     * Custom view inflated into the trailing secondary container.
     */
    var trailingSecondaryCustomView: View? = null

    private lateinit var componentAttributes: ListItemAttributes

    /**
     * Order matters: attributes are read before applyAttributes uses them, and the layout is
     * inflated before any setter runs, because every child-view property looks its view up by id
     * on each access.
     */
    init {
        loadAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    private fun loadAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, AttributeIds.OttoListItemComponent)
        componentAttributes = ListItemAttributes(typedArray)
    }

    private fun applyAttributes() {
        // The type is stored before the trailing icon is set, because the trailing icon is only
        // shown for INTERACTIVE items.
        listItemType = componentAttributes.listItemType

        applyHorizontalMode(
            componentAttributes.listItemHorizontalMode, componentAttributes.horizontalWeight
        )

        setLeadingIconSize(componentAttributes.leadingIconSize)
        setLeadingContainerAlignment(componentAttributes.leadingContainerAlignment)
        // The icon is set before the leading text. setLeadingText then makes the final container
        // decision, since the icon's visibility is known by that point.
        setLeadingIconDrawable(componentAttributes.leadingIconDrawable)

        setLeadingIconTint(componentAttributes.leadingIconTint)

        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextColor)

        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextColor)
        // The appearance is applied after the color, so a textColor in that style replaces the
        // color set on the line above.
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        // The text is set before the custom layout. The empty-text check hides the container
        // first, and inflating a layout then shows it again.
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)

        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextColor)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)

        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextColor)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)

        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextColor)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)

        setTrailingIconDrawable(componentAttributes.trailingIconDrawable)
        setTrailingIconTint(componentAttributes.trailingIconTint)


        // Content descriptions
        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)

        // The group description runs last, after the per-view descriptions. It marks the whole
        // item focusable.
        setGroupContentDescription(componentAttributes.groupContentDescription)
    }

    /**
     * A side counts when its primary container is VISIBLE and its secondary container has the same
     * visibility value as this list item itself.
     */
    private fun hasVisibleContainers(): Boolean {
        val hasVisibleLeading =
            (leadingPrimaryContainer.visibility == View.VISIBLE && leadingSecondaryContainer.visibility == visibility)

        val hasVisibleTrailing =
            (trailingPrimaryContainer.visibility == View.VISIBLE && trailingSecondaryContainer.visibility == visibility)

        return hasVisibleLeading || hasVisibleTrailing
    }

    /**
     * Updates the bottom constraints of the leading, center and trailing icon views to match the
     * currently visible containers.
     */
    fun applyConstraints() {
        // This reads the combined trailing container rather than the pair check above, so a
        // trailing side with only one inner container shown still counts here.
        val hasVisibleContainers = hasVisibleContainers()
        val hasVisibleTrailing = trailingPrimarySecondaryContainer.visibility == View.VISIBLE

        // The leading alignment is reapplied first because it clears and reconnects the leading
        // container's top and bottom. The set below is cloned afterwards, so it builds on that
        // result.
        setLeadingContainerAlignment(componentAttributes.leadingContainerAlignment)

        ConstraintSet().apply {
            // clone copies the current constraints of every child, so only the edges touched below
            // change. applyTo then writes the whole set back.
            clone(this@OttoListItemComponent)

            // With visible containers, the center bottom is released so its height follows its
            // content. Otherwise the leading container is pinned to both parent edges whatever its
            // alignment, and the center part is pinned to the parent bottom.
            if (hasVisibleContainers) {
                clear(Id.list_item_leading_primary_secondary_container, ConstraintSet.BOTTOM)
            } else {
                connect(	Id.list_item_leading_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP
                )
                connect(Id.list_item_leading_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                connect(	Id.list_item_leading_primary_secondary_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
            }

            // The trailing icon's bottom is freed only when both checks hold. In every other case
            // it is pinned to the parent bottom.
            if (hasVisibleContainers && hasVisibleTrailing) {
                clear(Id.list_item_trailing_icon_imageview, ConstraintSet.BOTTOM)
            } else {
                connect(	Id.list_item_trailing_icon_imageview, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
            }

            applyTo(this@OttoListItemComponent)
        }
    }

    /**
     * Sets the horizontal weights of the center and trailing parts. The weight is only used in
     * [ListItemHorizontalMode.CUSTOM], where the trailing part gets the rest of 10.
     */
    fun applyHorizontalMode(listItemHorizontalMode: ListItemHorizontalMode, weight: Float) {
        // Only the mode is stored, so the listItemHorizontalMode getter reflects it. The weight is
        // not kept.
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode

        ConstraintSet().apply {
            clone(this@OttoListItemComponent)

            when (listItemHorizontalMode) {
                ListItemHorizontalMode.FIXED -> {
                    // In every mode the two weights add up to 10. FIXED gives the center part 62%
                    // and the trailing part 38% of the shared width.
                    setHorizontalWeight(Id.list_item_leading_primary_secondary_container,6.2f)
                    setHorizontalWeight(Id.list_item_trailing_primary_secondary_container, 3.8f)
                }
                ListItemHorizontalMode.EVEN -> {
                    setHorizontalWeight(Id.list_item_leading_primary_secondary_container, 5f)
                    setHorizontalWeight(Id.list_item_trailing_primary_secondary_container, 5f)
                }
                ListItemHorizontalMode.CUSTOM -> {
                    setHorizontalWeight(Id.list_item_leading_primary_secondary_container, weight)
                    // A weight of 7 gives 7 and 3. Values outside 0..10 are passed through
                    // unchecked, so 12 gives the trailing part a weight of -2.
                    setHorizontalWeight(Id.list_item_trailing_primary_secondary_container, 10 - weight)
                }
            }
            applyTo(this@OttoListItemComponent)
        }
    }

    /**
     * Groups content description of the whole group for accessibility.
     */
    fun setGroupContentDescription(description: String?) {
        // Both parent containers are set back to AUTO before the group label is applied.
        leadingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        trailingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO

        // The item becomes focusable even when the description is null or empty. In that case the
        // previous contentDescription is left as it was.
        isFocusable = true
        if (!description.isNullOrEmpty()) {
            contentDescription = description
        }
    }

    /**
     * Leading container top and bottom constraints depend on the alignment configuration of the
     * leading container, given as a [ListItemAlignment].
     */
    fun setLeadingContainerAlignment(type: ListItemAlignment) {
        // The alignment is stored so applyConstraints can reapply it after later visibility
        // changes.
        componentAttributes.leadingContainerAlignment = type
        ConstraintSet().apply {
            clone(this@OttoListItemComponent)
            // Both edges are cleared first, so switching from MIDDLE to TOP or BOTTOM leaves no
            // stale link on the other side.
            clear(Id.list_item_leading_container, ConstraintSet.TOP)
            clear(Id.list_item_leading_container, ConstraintSet.BOTTOM)
            when (type) {
                ListItemAlignment.TOP -> {
                    connect(	Id.list_item_leading_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP
                    )
                }
                // Constraining both edges to the parent centers the container vertically, using
                // ConstraintLayout's default bias of 0.5.
                ListItemAlignment.MIDDLE -> {
                    connect(	Id.list_item_leading_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP
                    )
                    connect(Id.list_item_leading_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }
                ListItemAlignment.BOTTOM -> {
                    connect(
                        Id.list_item_leading_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                    )
                }
            }
            applyTo(this@OttoListItemComponent)
        }
    }

    /**
     * Set a drawable to the leading icon, show the view if the icon is set and hide it if not.
     * If there's no icon set but there's a text set, the leading container is still shown.
     */
    fun setLeadingIconDrawable(resourceId: Int) {
        // A resourceId of 0 clears the image and hides the icon. The container stays visible when
        // the leading text is not empty.
        leadingIconView.setImageResource(resourceId)
        leadingIconView.setVisibilityVisibleOrGone(resourceId != 0)
        leadingContainer.setVisibilityVisibleOrGone(
            resourceId != 0 || !leadingTextView.text.isNullOrEmpty()
        )
    }

    /**
     * Sets the width and height of the leading icon from the given size.
     */
    fun setLeadingIconSize(type: ListItemIconSize) {
        // The same size is used for width and height, so the icon stays square.
        val size = when (type) {
            ListItemIconSize.SD -> {
                resources.getDimensionPixelSize(DimenRes.list_item_icon_size_small)
            }
            ListItemIconSize.MD -> {
                resources.getDimensionPixelSize(DimenRes.list_item_icon_size_medium)
            }
            ListItemIconSize.LG -> {
                resources.getDimensionPixelSize(DimenRes.list_item_icon_size_large)
            }
        }
        leadingIconView.layoutParams.width = size
        leadingIconView.layoutParams.height = size
    }

    /**
     * Set a color to the leading icon tint.
     */
    fun setLeadingIconTint(color: Int) {
        // A color of 0 counts as unset and keeps the current tint. As a result, a fully
        // transparent color cannot be applied through this method.
        if (color != 0) {
            ImageViewCompat.setImageTintList(leadingIconView, ColorStateList.valueOf(color))
        }
    }

    /**
     * Inflate a layout into the primary container of the leading part and show the container.
     */
    fun setLeadingPrimaryCustomLayout(resourceId: Int?) {
        // Both null and 0 mean no layout, and nothing is removed. Each call adds one more child to
        // the container.
        if (resourceId != null && resourceId != 0) {
            val inflater = LayoutInflater.from(	context	)
            // With a non-null root, LayoutInflater.inflate attaches the new views to that root and
            // returns the root. This property therefore holds the container, not the inflated
            // child.
            this@OttoListItemComponent.leadingPrimaryCustomView =
                inflater.inflate(resourceId, leadingPrimaryContainer
                )
            leadingPrimaryContainer.setVisibilityVisibleOrGone(true)
            applyConstraints()
        }
    }

    /**
     * Set text appearance to the primary leading text
     */
    fun setLeadingPrimaryTexAppearance(style: Int?) {
        // A null style keeps the current appearance.
        if (style != null) TextViewCompat.setTextAppearance(leadingPrimaryTextView, style)
    }

    /**
     * Set text to the primary leading text container. If the container text is set, the container
     * will automatically be shown if not it will be hidden. Same goes to the leading primary
     * secondary container because it's parent of the primary and container secondary container
     */
    fun setLeadingPrimaryText(text: String?) {
        leadingPrimaryTextView.text = text
        // A null or empty text hides the text view.
        leadingPrimaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())

        // The container stays visible while a custom view exists, even with empty text.
        leadingPrimaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingPrimaryCustomView != null)
        // This reads the inner containers after they were updated above, so the parent is shown
        // while either of them is visible.
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(leadingPrimaryContainer.visibility == View.VISIBLE || leadingSecondaryContainer.visibility == View.VISIBLE)

        // Container visibility may have changed, so the bottom constraints are recomputed.
        applyConstraints()
    }

    /**
     * Set color to the primary leading text container.
     */
    fun setLeadingPrimaryTextColor(color: Int) {
        if (color != 0) {
            leadingPrimaryTextView.setTextColor(color)
        }
    }

    /**
     * Inflate a layout into the secondary container of the leading part and show the container.
     */
    fun setLeadingSecondaryCustomLayout(resourceId: Int?) {
        if (resourceId != null && resourceId != 0) {
            val inflater = LayoutInflater.from(context)
            this@OttoListItemComponent.leadingSecondaryCustomView =
                inflater.inflate(resourceId, leadingSecondaryContainer)
            leadingSecondaryContainer.setVisibilityVisibleOrGone(true)
            applyConstraints()
        }
    }

    /**
     * Set text appearance to the secondary leading text
     */
    fun setLeadingSecondaryTexAppearance(style: Int?) {
        if (style != null) TextViewCompat.setTextAppearance(leadingSecondaryTextView, style)
    }

    /**
     * Set text to the secondary leading text container. If the container text is set, the container
     * will automatically be shown if not it will be hidden. Same goes to the leading primary
     * secondary container because it's parent of the primary and container secondary container
     */
    fun setLeadingSecondaryText(text: String?) {
        leadingSecondaryTextView.text = text
        leadingSecondaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        // The secondary container stays visible while a custom view exists, even with empty text.
        leadingSecondaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingSecondaryCustomView != null)
        // This runs after the inner container was updated, so the parent matches the current state
        // of both inner containers.
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(
            leadingPrimaryContainer.visibility == View.VISIBLE || leadingSecondaryContainer.visibility == View.VISIBLE
        )
        applyConstraints()
    }

    /**
     * Set color to the secondary leading text container.
     */
    fun setLeadingSecondaryTextColor(color: Int) {
        if (color != 0) leadingSecondaryTextView.setTextColor(color)
    }

    /**
     * Set leading text. If the text is set, leading container is automatically shown. If there's no
     * leading icon or text set, the leading container will be hidden.
     */
    fun setLeadingText(text: String?) {
        leadingTextView.text = text
        // A null or empty text hides the text view.
        leadingTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        // The container stays visible while the leading icon is visible.
        leadingContainer.setVisibilityVisibleOrGone(
            !text.isNullOrEmpty() || leadingIconView.visibility == View.VISIBLE
        )
    }

    /**
     * Set leading text color.
     */
    fun setLeadingTextColor(color: Int) {
        if (color != 0) {
            leadingTextView.setTextColor(color)
        }
    }

    /**
     * List item type is used for setting background for interactive modes and padding top down for
     * overall list item.
     */
    var listItemType: ListItemType
        get() = componentAttributes.listItemType
        set(listItemType) {
            componentAttributes.listItemType = listItemType
            // Dimensions are read from resources on every assignment.
            val horizontalPadding = resources.getDimensionPixelSize(DimenRes.list_item_horizontal_padding)
            val listItemInteractivePaddingTopDown = resources.getDimensionPixelSize(DimenRes.list_item_interactive_padding_top_down)
            val listItemInteractiveMinHeight = resources.getDimensionPixelSize(DimenRes.list_item_interactive_min_height)
            val listItemCompactMinHeight = resources.getDimensionPixelSize(DimenRes.list_item_compact_min_height)
            when (listItemType) {
                ListItemType.INTERACTIVE -> {
                    // INTERACTIVE uses the horizontal padding on all four sides and a selectable
                    // background.
                    minHeight = listItemInteractiveMinHeight
                    setPadding(
                        horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding
                    )
                    setSelectableItemBackground()
                }
                ListItemType.COMPACT -> {
                    // COMPACT keeps the horizontal padding at the sides and uses the top-down
                    // padding vertically. The background is not changed here.
                    minHeight = listItemCompactMinHeight
                    setPadding(
                        horizontalPadding,
                        listItemInteractivePaddingTopDown,
                        horizontalPadding,
                        listItemInteractivePaddingTopDown
                    )
                }
            }
        }

    fun setTrailingIconDrawable(resourceId: Int) {
        // The icon is only shown for INTERACTIVE items. A resourceId of 0 or any other type leaves
        // the icon exactly as it was, so this method never hides it.
        if (componentAttributes.listItemType == ListItemType.INTERACTIVE) {
            if (resourceId != 0) {
                trailingIconView.setImageResource(resourceId)
                trailingIconView.setVisibilityVisibleOrGone(true)
                applyConstraints()
            }
        }
    }

    fun setTrailingIconTint(color: Int) {
        // A color of 0 counts as unset and keeps the current tint.
        if (color != 0) {
            ImageViewCompat.setImageTintList(trailingIconView, ColorStateList.valueOf(color))
        }
    }

    /**
     * Inflate a layout into the primary container of the trailing part and show the container.
     */
    fun setTrailingPrimaryCustomLayout(resourceId: Int?) {
        // Both null and 0 mean no layout. The stored value is the container returned by inflate,
        // and each call adds another child.
        if (resourceId != null && resourceId != 0) {
            val inflater = LayoutInflater.from(context)
            this@OttoListItemComponent.trailingPrimaryCustomView =
                inflater.inflate(resourceId, trailingPrimaryContainer)
            trailingPrimaryContainer.setVisibilityVisibleOrGone(true)
            applyConstraints()
        }
    }

    /**
     * Set text appearance to the primary trailing text
     */
    fun setTrailingPrimaryTexAppearance(style: Int?) {
        if (style != null) TextViewCompat.setTextAppearance(trailingPrimaryTextView, style)
    }

    /**
     * Set text to the primary trailing text container. If the container text is set, the container
     * will automatically be shown if not it will be hidden. Same goes to the trailing primary
     * secondary container because it's parent of the primary and container secondary container
     */
    fun setTrailingPrimaryText(text: String?) {
        // A null or empty text hides the text view. The container stays visible while a custom
        // view exists.
        trailingPrimaryTextView.text = text
        trailingPrimaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())

        trailingPrimaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingPrimaryCustomView != null)
        // This runs after the primary container was updated, so the parent reflects both inner
        // containers.
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(trailingPrimaryContainer.visibility == View.VISIBLE || trailingSecondaryContainer.visibility == View.VISIBLE)

        applyConstraints()
    }

    /**
     * Set color to the primary trailing text container.
     */
    fun setTrailingPrimaryTextColor(color: Int) {
        if (color != 0) {
            trailingPrimaryTextView.setTextColor(color)
        }
    }

    /**
     * Inflate a layout into the secondary container of the trailing part and show the container.
     */
    fun setTrailingSecondaryCustomLayout(resourceId: Int?) {
        // Both null and 0 mean no layout. The stored value is the container returned by inflate.
        if (resourceId != null && resourceId != 0) {
            val inflater = LayoutInflater.from(context)
            this@OttoListItemComponent.trailingSecondaryCustomView =
                inflater.inflate(resourceId, trailingSecondaryContainer)
            trailingSecondaryContainer.setVisibilityVisibleOrGone(true)
            applyConstraints()
        }
    }

    /**
     * Set text appearance to the secondary trailing text
     */
    fun setTrailingSecondaryTexAppearance(style: Int?) {
        if (style != null) TextViewCompat.setTextAppearance(trailingSecondaryTextView, style)
    }

    /**
     * Set text to the secondary trailing text container. If the container text is set, the container
     * will automatically be shown if not it will be hidden. Same goes to the trailing primary
     * secondary container because it's parent of the primary and container secondary container
     */
    fun setTrailingSecondaryText(text: String?) {
        // A null or empty text hides the text view. The container stays visible while a custom
        // view exists.
        trailingSecondaryTextView.text = text
        trailingSecondaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())

        trailingSecondaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingSecondaryCustomView != null)
        // This is evaluated after the secondary container was updated above.
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(trailingPrimaryContainer.visibility == View.VISIBLE || trailingSecondaryContainer.visibility == View.VISIBLE)

        applyConstraints()
    }

    /**
     * Set color to the secondary trailing text container.
     */
    fun setTrailingSecondaryTextColor(color: Int) {
        if (color != 0) {
            trailingSecondaryTextView.setTextColor(color)
        }
    }

    /**
     * A null drawable clears the image and hides the icon. The container stays visible when the
     * leading text is not empty.
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        leadingIconView.setImageDrawable(drawable)
        leadingIconView.setVisibilityVisibleOrGone(drawable != null)
        leadingContainer.setVisibilityVisibleOrGone(drawable != null || !leadingTextView.text.isNullOrEmpty())
    }

    fun setTrailingIconDrawable(drawable: Drawable?) {
        // The icon is only shown for INTERACTIVE items. A null drawable leaves the current icon
        // and its visibility untouched.
        if (componentAttributes.listItemType == ListItemType.INTERACTIVE) {
            if (drawable != null) {
                trailingIconView.setImageDrawable(drawable)
                trailingIconView.setVisibilityVisibleOrGone(true)
                applyConstraints()
            }
        }
    }

    /**
     * Read-only here; the mode changes through applyHorizontalMode.
     */
    val listItemHorizontalMode: ListItemHorizontalMode
        get() = componentAttributes.listItemHorizontalMode

    private fun inflateLayout(context: Context?) {
        // With this view as root, the layout's children are attached directly to this
        // ConstraintLayout. That lets the ConstraintSet calls and findViewById address them by id.
        inflate(context, Layout.list_item_component, this)
    }


    /**
     * These lookups are not cached. Each access searches the hierarchy again, and the result is
     * only non-null after inflateLayout has run.
     */
    val leadingContainer: View
        get() = findViewById(Id.list_item_leading_container)

    val leadingIconView: ImageView
        get() = findViewById(Id.list_item_leading_icon_imageview)

    val leadingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(Id.list_item_leading_primary_container)

    val leadingPrimarySecondaryContainer: ConstraintLayout
        get() = findViewById(Id.list_item_leading_primary_secondary_container)

    val leadingPrimaryTextView: TextView
        get() = findViewById(Id.list_item_leading_primary_text_textview)

    val leadingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(Id.list_item_leading_secondary_container)

    val leadingSecondaryTextView: TextView
        get() = findViewById(Id.list_item_leading_secondary_text_textview)

    val leadingTextView: TextView
        get() = findViewById(Id.list_item_leading_text_textview)

    val trailingIconView: ImageView
        get() = findViewById(Id.list_item_trailing_icon_imageview)

    val trailingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(Id.list_item_trailing_primary_container)

    val trailingPrimarySecondaryContainer: View
        get() = findViewById(Id.list_item_trailing_primary_secondary_container)

    val trailingPrimaryTextView: TextView
        get() = findViewById(Id.list_item_trailing_primary_text_textview)

    val trailingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(Id.list_item_trailing_secondary_container)

    val trailingSecondaryTextView: TextView
        get() = findViewById(Id.list_item_trailing_secondary_text_textview)

    /**
     * Sets the content description for leading icon.
     * This is used for the accessibility label for this view.
     */
    fun setLeadingIconContentDescription(description: String?) {
        leadingIconView.contentDescription = description
    }

    /**
     * Sets the content description for leading primary text.
     * This is used for the accessibility label for this view.
     */
    fun setLeadingPrimaryTextContentDescription(description: String?) {
        leadingPrimaryTextView.contentDescription = description
    }

    /**
     * Sets the content description for leading secondary text.
     * This is used for the accessibility label for this view.
     */
    fun setLeadingSecondaryTextContentDescription(description: String?) {
        leadingSecondaryTextView.contentDescription = description
    }

    /**
     * Sets the content description for leading text.
     * This is used for the accessibility label for this view.
     */
    fun setLeadingTextContentDescription(description: String?) {
        leadingTextView.contentDescription = description
    }

    /**
     * Sets the content description for trailing icon.
     * This is used for the accessibility label for this view.
     */
    fun setTrailingIconContentDescription(description: String?) {
        trailingIconView.contentDescription = description
    }

    /**
     * Sets the content description for trailing primary text
     * This is used for the accessibility label for this view.
     */
    fun setTrailingPrimaryTextContentDescription(description: String?) {
        trailingPrimaryTextView.contentDescription = description
    }

    /**
     * Sets the content description for trailing secondary text
     * This is used for the accessibility label for this view.
     */
    fun setTrailingSecondaryTextContentDescription(description: String?) {
        trailingSecondaryTextView.contentDescription = description
    }
}
