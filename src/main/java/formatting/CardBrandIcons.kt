package formatting

import res.R

/**
 * The icon shown next to a card's digits for its brand.
 */
object CardBrandIcons {
    fun iconFor(brand: String): Int = R.drawable.ic_card_brand
}
