/*
 * Reads a fixed set of styled attributes from a TypedArray once, during construction, into
 * properties and then recycles the array. Integer codes go through Position.fromValue and
 * InteractionMode.fromValue, so codes they cannot match become START and STATIC. Resource ids and
 * colors default to 0, and strings are null when absent. equals, hashCode and toString are based
 * on the wrapped array, not on the values that were read.
 */
package app.widget

import android.content.res.TypedArray
import app.contract.AttributeIds

/**
 * This class recycles the array it is given, so the caller must not read or recycle that array
 * afterwards.
 */
class OttoTotalAmountAttributes(private val attrsTypedArray: TypedArray) {
    /**
     * Unlike the other properties, position and interactionMode stay publicly settable after
     * construction.
     */
    var position: Position

    var interactionMode: InteractionMode

    var primaryResId: Int
        private set

    var secondaryResId: Int
        private set

    var title: String?
        private set

    var subtitle: String?
        private set

    var label: String?
        private set

    var hint: String?
        private set

    var caption: String?
        private set

    var description: String?
        private set

    var primaryColor: Int
        private set

    var secondaryColor: Int
        private set

    var accentColor: Int
        private set

    var header: String?
        private set

    var footer: String?
        private set

    var badge: String?
        private set

    var note: String?
        private set

    var summary: String?
        private set

    var suffix: String?
        private set

    var tag: String?
        private set

    var extra: String?
        private set

    init {
        try {
            // For example, a stored code of 1 gives END, while 7 matches no entry and gives START.
            position = Position.fromValue(this.attrsTypedArray.getInt(AttributeIds.position, Position.START.value))
            interactionMode = InteractionMode.fromValue(this.attrsTypedArray.getInt(AttributeIds.interactionMode, InteractionMode.STATIC.value))
            // 0 is returned when the attribute is missing and is never a valid resource id.
            primaryResId = this.attrsTypedArray.getResourceId(AttributeIds.primaryResId, 0)
            secondaryResId = this.attrsTypedArray.getResourceId(AttributeIds.secondaryResId, 0)
            title = this.attrsTypedArray.getString(AttributeIds.title)
            subtitle = this.attrsTypedArray.getString(AttributeIds.subtitle)
            label = this.attrsTypedArray.getString(AttributeIds.label)
            hint = this.attrsTypedArray.getString(AttributeIds.hint)
            caption = this.attrsTypedArray.getString(AttributeIds.caption)
            description = this.attrsTypedArray.getString(AttributeIds.description)
            // As an ARGB color, 0 is fully transparent.
            primaryColor = this.attrsTypedArray.getColor(AttributeIds.primaryColor, 0)
            secondaryColor = this.attrsTypedArray.getColor(AttributeIds.secondaryColor, 0)
            accentColor = this.attrsTypedArray.getColor(AttributeIds.accentColor, 0)
            header = this.attrsTypedArray.getString(AttributeIds.header)
            footer = this.attrsTypedArray.getString(AttributeIds.footer)
            badge = this.attrsTypedArray.getString(AttributeIds.badge)
            note = this.attrsTypedArray.getString(AttributeIds.note)
            summary = this.attrsTypedArray.getString(AttributeIds.summary)
            suffix = this.attrsTypedArray.getString(AttributeIds.suffix)
            tag = this.attrsTypedArray.getString(AttributeIds.tag)
            extra = this.attrsTypedArray.getString(AttributeIds.extra)
        } finally {
            // This runs even if a read throws, so the array is recycled before the exception
            // leaves the constructor; every read must stay above this point.
            this.attrsTypedArray.recycle()
        }
    }

    /**
     * Two instances are equal only when their wrapped arrays compare equal, even if every value
     * read from them matches.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is OttoTotalAmountAttributes &&
            attrsTypedArray == other.attrsTypedArray

    override fun hashCode(): Int = this.attrsTypedArray.hashCode()

    override fun toString(): String = "OttoTotalAmountAttributes(attrsTypedArray=${attrsTypedArray})"
}
