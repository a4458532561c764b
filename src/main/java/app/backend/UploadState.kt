/*
 * Upload progress reported as an UpdateResult. Preparing always reports 0.0, and InProgress
 * reports the files sent so far as a percentage of the update's records.
 */
package app.backend

import app.update.UpdateResult
import card.reader.Record

internal sealed class UploadState : UpdateResult {
    companion object {
        /** The V2 machine's form of InProgress: the files sent so far, the update's records and its request. */
        fun InProgress(progress: List<ByteArray>, currentTransactionNumber: List<Record>, currentTransactionProgress: BackendRequest): InProgress =
            InProgress(files = progress, records = currentTransactionNumber, request = currentTransactionProgress)
    }

    class Preparing(
        val files: List<ByteArray>,
        val request: BackendRequest,
    ) : UploadState(), UpdateResult.Progress {
        override val progress: Double = 0.0

        override fun toString(): String {
            return "Preparing"
        }
    }

    class InProgress(
        val files: List<ByteArray>,
        val records: List<Record>,
        val request: BackendRequest,
    ) : UploadState(), UpdateResult.Progress {
        /**
         * Worked as a percentage of counts: 3 files for 4 records gives 75.0. Because the division
         * is on doubles, zero records gives NaN or Infinity instead of throwing.
         */
        override val progress: Double = (files.size * 100.0) / records.size

        override fun toString(): String {
            return "InProgress ${files.size}/${records.size}"
        }
    }
}
