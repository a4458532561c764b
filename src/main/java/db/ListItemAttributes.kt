/*
 * Reads every OttoListItemComponent attribute into properties in one pass during construction. The
 * four enum attributes go through their fromCode, which turns absent or unknown codes into a
 * default. Texts and content descriptions are null when absent. Colours and icon drawables are
 * read as ints, and text appearances and custom layouts become nullable ids. Only the type,
 * horizontal mode and leading alignment are var, so a component can change them after reading; the
 * rest are fixed.
 */
package db

import android.content.res.TypedArray
import app.payments.R

/**
 * The OttoListItemComponent attributes, read once; the TypedArray is recycled afterwards. An absent
 * text appearance or custom layout is null, an absent colour or icon 0.
 */
class ListItemAttributes(attrs: TypedArray) {
    /**
     * Absent gives INTERACTIVE, and so does an unknown code such as 7, because fromCode falls back
     * to INTERACTIVE.
     */
    var listItemType: ListItemType
    var listItemHorizontalMode: ListItemHorizontalMode
    /**
     * Defaults to 5 when absent; the value is kept as given, with no range check.
     */
    val horizontalWeight: Float
    val leadingIconSize: ListItemIconSize
    var leadingContainerAlignment: ListItemAlignment
    val leadingText: String?
    val leadingPrimaryText: String?
    val leadingSecondaryText: String?
    val trailingPrimaryText: String?
    val trailingSecondaryText: String?
    val leadingIconContentDescription: String?
    val leadingTextContentDescription: String?
    val leadingPrimaryTextContentDescription: String?
    val leadingSecondaryTextContentDescription: String?
    val trailingPrimaryTextContentDescription: String?
    val trailingSecondaryTextContentDescription: String?
    val trailingIconContentDescription: String?
    val groupContentDescription: String?
    val leadingIconTint: Int
    /**
     * Each colour is 0 when absent, so a colour set to fully transparent black (also 0) reads the
     * same as no colour.
     */
    val leadingTextColor: Int
    val leadingPrimaryTextColor: Int
    val leadingSecondaryTextColor: Int
    val trailingPrimaryTextColor: Int
    val trailingSecondaryTextColor: Int
    val trailingIconTint: Int
    /**
     * Drawable ids stay 0 when absent, unlike the text appearances and custom layouts below, which
     * turn 0 into null.
     */
    val leadingIconDrawable: Int
    val trailingIconDrawable: Int
    val leadingPrimaryTextAppearance: Int?
    val leadingPrimaryCustomLayout: Int?
    val leadingSecondaryTextAppearance: Int?
    val leadingSecondaryCustomLayout: Int?
    val trailingPrimaryTextAppearance: Int?
    val trailingPrimaryCustomLayout: Int?
    val trailingSecondaryTextAppearance: Int?
    val trailingSecondaryCustomLayout: Int?

    init {
        // Every read happens inside this try, because once recycle runs in finally the TypedArray
        // must not be read again; finally recycles it even when a read throws.
        try {
            // The default passed to getInt is INTERACTIVE.code (0), so a missing attribute yields
            // INTERACTIVE.
            listItemType = ListItemType.fromCode(attrs.getInt(R.styleable.OttoListItemComponent_listItemType, ListItemType.INTERACTIVE.code))
            // A missing attribute gives code 0, which is FIXED.
            listItemHorizontalMode = ListItemHorizontalMode.fromCode(attrs.getInt(R.styleable.OttoListItemComponent_listItemHorizontalMode, ListItemHorizontalMode.FIXED.code))
            horizontalWeight = attrs.getFloat(R.styleable.OttoListItemComponent_horizontalWeight, 5f)
            // A missing attribute gives code 1, which is MD.
            leadingIconSize = ListItemIconSize.fromCode(attrs.getInt(R.styleable.OttoListItemComponent_leadingIconSize, ListItemIconSize.MD.code))
            // A missing attribute gives code 1, which is MIDDLE.
            leadingContainerAlignment = ListItemAlignment.fromCode(attrs.getInt(R.styleable.OttoListItemComponent_leadingContainerAlignment, ListItemAlignment.MIDDLE.code))
            // getString returns null when the attribute is not set, which is why all these text
            // properties are nullable.
            leadingText = attrs.getString(R.styleable.OttoListItemComponent_leadingText)
            leadingPrimaryText = attrs.getString(R.styleable.OttoListItemComponent_leadingPrimaryText)
            leadingSecondaryText = attrs.getString(R.styleable.OttoListItemComponent_leadingSecondaryText)
            trailingPrimaryText = attrs.getString(R.styleable.OttoListItemComponent_trailingPrimaryText)
            trailingSecondaryText = attrs.getString(R.styleable.OttoListItemComponent_trailingSecondaryText)
            leadingIconContentDescription = attrs.getString(R.styleable.OttoListItemComponent_leadingIconContentDescription)
            leadingTextContentDescription = attrs.getString(R.styleable.OttoListItemComponent_leadingTextContentDescription)
            leadingPrimaryTextContentDescription = attrs.getString(R.styleable.OttoListItemComponent_leadingPrimaryTextContentDescription)
            leadingSecondaryTextContentDescription = attrs.getString(R.styleable.OttoListItemComponent_leadingSecondaryTextContentDescription)
            trailingPrimaryTextContentDescription = attrs.getString(R.styleable.OttoListItemComponent_trailingPrimaryTextContentDescription)
            trailingSecondaryTextContentDescription = attrs.getString(R.styleable.OttoListItemComponent_trailingSecondaryTextContentDescription)
            trailingIconContentDescription = attrs.getString(R.styleable.OttoListItemComponent_trailingIconContentDescription)
            groupContentDescription = attrs.getString(R.styleable.OttoListItemComponent_groupContentDescription)
            // A tint of 0 is what an unset colour yields here.
            leadingIconTint = attrs.getColor(R.styleable.OttoListItemComponent_leadingIconTint, 0)
            leadingTextColor = attrs.getColor(R.styleable.OttoListItemComponent_leadingTextColor, 0)
            leadingPrimaryTextColor = attrs.getColor(R.styleable.OttoListItemComponent_leadingPrimaryTextColor, 0)
            leadingSecondaryTextColor = attrs.getColor(R.styleable.OttoListItemComponent_leadingSecondaryTextColor, 0)
            trailingPrimaryTextColor = attrs.getColor(R.styleable.OttoListItemComponent_trailingPrimaryTextColor, 0)
            trailingSecondaryTextColor = attrs.getColor(R.styleable.OttoListItemComponent_trailingSecondaryTextColor, 0)
            trailingIconTint = attrs.getColor(R.styleable.OttoListItemComponent_trailingIconTint, 0)
            // 0 is never a valid resource id, so 0 safely stands for no icon.
            leadingIconDrawable = attrs.getResourceId(R.styleable.OttoListItemComponent_leadingIconDrawable, 0)
            trailingIconDrawable = attrs.getResourceId(R.styleable.OttoListItemComponent_trailingIconDrawable, 0)
            // takeIf turns an unset id (0) into null, so callers test for null rather than 0.
            leadingPrimaryTextAppearance = attrs.getResourceId(R.styleable.OttoListItemComponent_leadingPrimaryTextAppearance, 0).takeIf { it != 0 }
            leadingPrimaryCustomLayout = attrs.getResourceId(R.styleable.OttoListItemComponent_leadingPrimaryCustomLayout, 0).takeIf { it != 0 }
            leadingSecondaryTextAppearance = attrs.getResourceId(R.styleable.OttoListItemComponent_leadingSecondaryTextAppearance, 0).takeIf { it != 0 }
            leadingSecondaryCustomLayout = attrs.getResourceId(R.styleable.OttoListItemComponent_leadingSecondaryCustomLayout, 0).takeIf { it != 0 }
            trailingPrimaryTextAppearance = attrs.getResourceId(R.styleable.OttoListItemComponent_trailingPrimaryTextAppearance, 0).takeIf { it != 0 }
            trailingPrimaryCustomLayout = attrs.getResourceId(R.styleable.OttoListItemComponent_trailingPrimaryCustomLayout, 0).takeIf { it != 0 }
            trailingSecondaryTextAppearance = attrs.getResourceId(R.styleable.OttoListItemComponent_trailingSecondaryTextAppearance, 0).takeIf { it != 0 }
            trailingSecondaryCustomLayout = attrs.getResourceId(R.styleable.OttoListItemComponent_trailingSecondaryCustomLayout, 0).takeIf { it != 0 }
        } finally {
            // Returns the TypedArray to the system's pool; nothing may read from it after this
            // call.
            attrs.recycle()
        }
    }
}
