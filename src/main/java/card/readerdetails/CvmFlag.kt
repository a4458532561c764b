package card.readerdetails

import card.reader.CardReader

/**
 * A reader with the on-device CVM flag the V2 reader reports (33431 on, 33432 off); its card
 * status, update result and session are the reader's.
 */
class CvmFlaggedReader(reader: CardReader, val cvmActive: Boolean) : CardReader by reader {
    override fun toString(): String = "CardReader($status, cvmActive=$cvmActive)"
}

/** This reader with the on-device CVM flag set or cleared. */
fun CardReader.withCvmActive(active: Boolean): CardReader =
    CvmFlaggedReader(this, active)
