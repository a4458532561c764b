/*
 * Maps stored integer ids to card colours, each with a colour resource.
 */
package app.illustration

import app.resources.IdRes

enum class CardColor(val id: Int, val colorRes: Int) {
    DEFAULT(0, IdRes.defaultColor),
    MAGNETIC(1, IdRes.magneticColor),
    LILAC(2, IdRes.lilacColor),
    TURMERIC(3, IdRes.turmericColor),
    MINT(4, IdRes.mintColor),
    SALMON(5, IdRes.salmonColor);

    companion object {
        /**
         * Scans every entry; an unknown id, such as 9, yields DEFAULT.
         */
        fun fromId(id: Int): CardColor = CardColor.values().find {
                it.id == id
            } ?: CardColor.DEFAULT
    }
}
