package db

/** Vertical place of the leading container; code is the leadingContainerAlignment attribute value. */
enum class ListItemAlignment(val code: Int) {
    TOP(0), MIDDLE(1), BOTTOM(2);

    companion object {
        fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: MIDDLE
    }
}

/** How the center and trailing parts share the width; code is the listItemHorizontalMode attribute value. */
enum class ListItemHorizontalMode(val code: Int) {
    FIXED(0), EVEN(1), CUSTOM(2);

    companion object {
        fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: FIXED
    }
}

/** Leading icon size; code is the leadingIconSize attribute value. */
enum class ListItemIconSize(val code: Int) {
    SD(0), MD(1), LG(2);

    companion object {
        fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: MD
    }
}

/** Interactive items get a selectable background and a trailing icon; code is the listItemType attribute value. */
enum class ListItemType(val code: Int) {
    INTERACTIVE(0), COMPACT(1);

    companion object {
        fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: INTERACTIVE
    }
}
