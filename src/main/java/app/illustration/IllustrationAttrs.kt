/*
 * Reads an illustration type and colour from a styled attribute array once, at construction, and
 * recycles the array right away. Each value falls back to CERTIFICATES or DEFAULT when its
 * attribute is absent.
 */
package app.illustration

import android.content.res.TypedArray
import app.resources.AttributeIds

class IllustrationAttrs(private val attrs: TypedArray) {

    var type = IllustrationType.CERTIFICATES
        private set
    var color = CardColor.DEFAULT
        private set

    init {
        try {
            type = IllustrationType.fromId(attrs.getInt(AttributeIds.illustrationType, type.id))
            color = CardColor.fromId(attrs.getInt(AttributeIds.illustrationColor, color.id))
        } finally {
            attrs.recycle()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality and hash use only the wrapped array, never the resolved type or color.
        return other is IllustrationAttrs && attrs == other.attrs
    }

    override fun hashCode(): Int = attrs.hashCode()

    override fun toString(): String {
        return "OttoIllustrationAttr(attrsTypedArray=$attrs)"
    }
}
