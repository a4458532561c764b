package card.readerdetails

import card.reader.CardReader

/** This reader with on-device cardholder verification marked active or not; status, update result and battery stay. */
fun CardReader.withCvmActive(active: Boolean): CardReader = CvmActiveReader(this, active)

/** A reader and whether on-device cardholder verification is active on it. */
class CvmActiveReader(private val reader: CardReader, val isCvmActive: Boolean) : CardReader by reader {
    override fun toString(): String = "CardReader(${reader.status}, cvmActive=$isCvmActive)"
}
