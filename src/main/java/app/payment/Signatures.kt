package app.payment

import app.platform.Logger2
import card.reader.DatecsVersion

internal object Signatures {
    private val logger by lazy {
        TransactionLoggerHolder.getTransactionLogger(Logger2.LogTags)
            .withTag("ReaderSignatureCollector")
    }

    /**
     * The three supported Datecs models share one folder. Any other version throws AssertionError.
     */
    fun getSignatureFolder(version: DatecsVersion): String = when (version) {
        DatecsVersion.DatecsV1, DatecsVersion.DatecsV2, DatecsVersion.DatecsTouchV1 -> "datecs/signature"

        else -> throw AssertionError("Not supported model $version")
    }

    /**
     * The companion argument is ignored. Every caller gets the same lazily created logger.
     */
    fun getLogger(companion: Logger2.Companion): Logger2 {
        return logger
    }
}
