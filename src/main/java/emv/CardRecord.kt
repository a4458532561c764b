package emv

import app.payment.IndexedItem

/**
 * One card application: its index, its name, and num, the priority that orders the list.
 */
class CardRecord(private val index: Int, private val name: String, val num: Int) : IndexedItem {
    override fun getIndex(): Int = index
    override fun getName(): String = name
}
