/*
 * Reads the header size once at construction. It falls back to DEFAULT when the attribute is
 * unset.
 */
package ui.sectionheader

import android.content.res.TypedArray
import app.contract.AttributeIds

/**
 * Section header component attributes
 */
internal data class SectionHeaderAttributes(private val attrsTypedArray: TypedArray) {
    /**
     * Size of the section header
     */
    var size : SectionSize = SectionSize.DEFAULT
        private set

    init {
        try {
            size = SectionSize.fromCode(attrsTypedArray.getInt(AttributeIds.SECTION_HEADER_SIZE, SectionSize.DEFAULT.code))
        } finally {
            // The recycle runs in finally, so the array is released even when reading fails.
            attrsTypedArray.recycle()
        }
    }
}
