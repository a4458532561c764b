package card.reader

/**
 * What the backend returned for a reader's update descriptors; a CardReader carries the one it
 * was built from.
 */
interface UpdateResult
