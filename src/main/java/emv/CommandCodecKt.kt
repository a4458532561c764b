/*
 * Converts reader commands into outgoing frames and reads typed values out of incoming frames.
 * buildCommand picks a numeric frame code for each command type and fills the payload through the
 * private encoders below, or passes record-style commands to buildReadRecord. Each parser walks
 * the frame's TLV entries through frame.keys, calling next() until it returns null, and acts only
 * on the tags it knows. lazyApply turns that reader into a sequence. correctCheckDigit rewrites
 * frames with code 1029 and recomputes their checksum.
 */
package emv

import app.backend.UpdateOutcome
import app.reader.ErrorCode
import payment.datecs.Payload
import app.payment.CardInputMode
import app.payment.IndexedItem
import app.payment.OptionSelection
import app.payment.ReaderEvent
import app.payment.SessionEvent
import app.payment.VerificationMethod
import card.reader.Command
import card.reader.Level2
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Record
import app.reader.session.ReaderConfigurationEvent
import app.statemachine.CheckValueMessage
import app.statemachine.CloseCode
import app.statemachine.ConfirmationMessage
import statemachine.FlaggedPublicKeyMessage
import app.statemachine.NonceMessage
import app.statemachine.PaymentEntry
import app.statemachine.NonceRequest
import app.statemachine.PublicKeyMessage
import tlv.TlvEntry
import tlv.checksum
import java.nio.charset.Charset

/**
 * Both public-key branches use code 2049 and differ only in the first payload byte set by
 * wrapWithFlag. Because is-checks run in order, the first matching type wins. Any command type not
 * listed throws IllegalArgumentException.
 */
fun buildCommand(command: Command, flags: Short): Frame =
    when (command) {
        is NonceRequest -> FrameBuilder(flags, 2052)
            .build()

        is NonceMessage -> FrameBuilder(flags, 2050)
            .setPayload(command.data)
            .build()

        is PublicKeyMessage -> FrameBuilder(flags, 2049)
            .setPayload(wrapWithFlag(false, command.publicKey))
            .build()

        is FlaggedPublicKeyMessage -> FrameBuilder(flags, 2049)
            .setPayload(wrapWithFlag(true, command.data))
            .build()

        is ConfirmationMessage -> FrameBuilder(flags, 2051)
            .setPayload(command.macTag)
            .build()

        is PaymentEntry -> FrameBuilder(flags, 1180)
            .setPayload(command.value)
            .build()

        is CheckValueMessage -> FrameBuilder(flags, 2053)
            .setPayload(encodeKcv(command.data, command.isInitializationKey()))
            .build()

        is Payload.PayloadSingle -> buildReadRecord(command.data, flags)

        is ReaderEvent.ReaderTransactionEvent -> FrameBuilder(flags, 1031)
            .setPayload(byteArrayOf(command.amount.toByte()))
            .build()

        is SessionEvent.SessionFailed ->
            FrameBuilder(flags, 1281)
                .setPayload(encodeText(command.reason, align = 3))
                .build()

        is CloseCode -> FrameBuilder(flags, 259)
            .setPayload(byteArrayOf(0, 1))
            .build()

        is ReaderConfigurationEvent.BatchCommand -> buildReadRecord(command.command, flags)

        is UpdateOutcome.CommandOutcome -> buildReadRecord(command.command, flags)

        is ErrorCode ->
            FrameBuilder(flags, 257)
                .buildTagRequest()
                .build()

        is OptionSelection -> buildReadRecord(command.option, flags)

        else -> throw IllegalArgumentException("Unsupported command ${command.javaClass.simpleName}")
    }

/**
 * A valid record is sent as its raw bytes. Otherwise its first two bytes give the frame code, and
 * the same bytes go to setPayload with 5 as the second argument.
 */
fun buildReadRecord(record: Record.RecordBuilder, flags: Short): Frame =
    if (record.isValid()) record.toBytes().let { Frame.FACTORY.create(it, 0, it.size) } else {
        val fullPayload = record.toBytes()
        // Infix operators of equal precedence group left to right, so this is (b0 and 0xFF) shl 8
        // or b1. For example, bytes 0x04 0x07 give 1031.
        val line = (fullPayload[0].toInt() and 0xFF shl 8) or (fullPayload[1].toInt() and 0xFF)
        FrameBuilder(flags, line)
            .setPayload(fullPayload, 5)
            .build()
    }

/**
 * Produces 5 bytes: a key-type byte (0x00 for an initialization key, 0x12 otherwise), the length
 * 3, then the three KCV bytes. For example, AA BB CC for a non-initialization key gives 12 03 AA
 * BB CC.
 */
private fun encodeKcv(kcv: ByteArray, isInitializationKey: Boolean): ByteArray {
    require(kcv.size == 3) { "KCV must be exact 3 bytes length" }
    return ByteArray(kcv.size + 2).apply {
        this[0] = if (isInitializationKey) 0x00 else 0x12
        this[1] = kcv.size.toByte()
        System.arraycopy(kcv, 0, this, 2, kcv.size)
    }
}

/**
 * Used only for ErrorCode commands, whose payload is this fixed seven-byte sequence.
 */
private fun FrameBuilder.buildTagRequest(): FrameBuilder =
    setPayload(byteArrayOf(0xC3.toByte(), 0xC2.toByte(), 0xCC.toByte(), 0xC1.toByte(), 0xC9.toByte(), 0xCA.toByte(), 0xC7.toByte()))

/**
 * Builds a 6-byte header followed by the encoded text. The header holds postFeed as 1 or 0, align,
 * mode, a zero, the computed left offset and another zero.
 */
fun encodeText(text: String, postFeed: Boolean = true, align: Byte = 2, mode: Byte = 0): ByteArray {
    // Mode 0 counts 8 per line and mode 1 counts 16. Any other mode fails with AssertionError.
    val modeMask = when (mode.toInt()) {
        0 -> 8
        1 -> 16
        else -> throw AssertionError("Unknown text size")
    }
    // Only text longer than 20 characters that also contains a space gets line breaks inserted.
    val fixedText = if (text.length > 20 && text.contains(" "))
        insertLineBreaks(text) else text
    val lines = fixedText.count { it == '\n' } + 1
    // The offset centres the lines in 32 units. Two lines in mode 0 give (32 - 16) / 2 = 8. Three
    // lines in mode 1 give -8, which is stored as the byte 0xF8.
    val leftOffset = (32 - modeMask * lines) / 2
    val data = fixedText.toByteArray(charset("Windows-1252"))
    // 6-byte header followed by the Windows-1252 text
    val payload = ByteArray(6 + data.size)
    payload[0] = if (postFeed) 1 else 0
    payload[1] = align
    payload[2] = mode
    payload[3] = 0
    payload[4] = leftOffset.toByte()
    payload[5] = 0
    System.arraycopy(data, 0, payload, 6, data.size)
    return payload
}

/**
 * Replaces spaces with newlines. For example, "aaaa bbbb cccc dddd eeee ffff" (29 characters)
 * starts at index 20, an 'e', steps back to the space at 19, and becomes "aaaa bbbb cccc
 * dddd\neeee ffff". The next search would start at 39, which is past the end.
 */
fun insertLineBreaks(text: String): String {
    var resultText = text
    var lastBreak = -1
    var notifyPos = 20
    // Each break is searched backwards from 20 characters after the previous one
    while (notifyPos < text.length) {
        // Steps back to the nearest space at or before notifyPos that lies after the last break.
        while (notifyPos > lastBreak && text[notifyPos] != ' ') notifyPos--
        if (notifyPos <= lastBreak) break
        // Swapping one character for one character keeps indices in text and resultText aligned,
        // so the search can keep reading the unmodified text.
        resultText = StringBuilder(resultText).replace(notifyPos, notifyPos + 1, "\n").toString()
        lastBreak = notifyPos
        notifyPos += 20
    }
    return resultText
}

/**
 * Lays out the payload as the flag byte (1 or 0), a constant 1, a one-byte length, then the data.
 */
private fun wrapWithFlag(modularLogic: Boolean, data: ByteArray): ByteArray {
    val wrapped = ByteArray(data.size + 3)
    wrapped[0] = if (modularLogic) 1 else 0
    wrapped[1] = 1
    wrapped[2] = data.size.toByte()
    System.arraycopy(data, 0, wrapped, 3, data.size)
    return wrapped
}

/**
 * The first tag 0x08 entry of exactly one byte decides the result: values 1–5 map to methods and
 * anything else maps to Unknown. A 0x08 entry of another size is skipped. If there is no matching
 * entry, the result is Unknown.
 */
fun parseCvmMethod(frame: Frame): VerificationMethod {
    val reader = frame.keys
    var tlv = reader.next()
    while (tlv != null) {
        if (tlv.tag == 0x08L && tlv.size == 1) {
            return when (tlv[0].toInt()) {
                1 -> VerificationMethod.OfflinePin
                2 -> VerificationMethod.OnlinePin
                3 -> VerificationMethod.Signature
                4 -> VerificationMethod.NoCvm
                5 -> VerificationMethod.OnDevice
                else -> VerificationMethod.Unknown
            }
        }
        tlv = reader.next()
    }
    return VerificationMethod.Unknown
}

/**
 * Any repeated tag overwrites the earlier value. Entries with unexpected sizes are ignored,
 * leaving the defaults (null, 0 or Level2.Unknown) in place.
 */
fun parseAppInfo(frame: Frame): ConnectionParams {
    var serialNumber: String? = null
    var engineVersion: Long = 0
    var level2ReaderSpecs: Level2 = Level2.Unknown
    var releaseName: String? = null
    var firmwareVersion: String? = null
    var readerFlags: ReaderFlags? = null
    var bluetoothVersion: String? = null
    val reader = frame.keys
    var tlv = reader.next()
    while (tlv != null) {
        when (tlv.tag) {
            3L -> {
                // Reads the four bytes as an unsigned big-endian number in decimal, zero-padded to
                // 10 digits. For example, 00 00 30 39 gives "0000012345".
                if (tlv.size == 4) serialNumber = (((tlv[0].toLong() and 0xFFL) shl 24) or
                        ((tlv[1].toLong() and 0xFFL) shl 16) or
                        ((tlv[2].toLong() and 0xFFL) shl 8) or
                        (tlv[3].toLong() and 0xFFL)).toString(10).padStart(10, '0')
            }

            1L -> {
                if (tlv.size == 4) {
                    releaseName = "${tlv[0].toInt() and 0xFF}.${tlv[1].toInt() and 0xFF}.${tlv[2].toInt() and 0xFF}.${tlv[3].toInt() and 0xFF}"
                    engineVersion = ((tlv[0].toLong() and 0xFFL) shl 24) or
                            ((tlv[1].toLong() and 0xFFL) shl 16) or
                            ((tlv[2].toLong() and 0xFFL) shl 8) or
                            (tlv[3].toLong() and 0xFFL)
                }
            }

            9L -> {
                if (tlv.size == 4) firmwareVersion = "${tlv[0].toInt() and 0xFF}.${tlv[1].toInt() and 0xFF}.${tlv[2].toInt() and 0xFF}.${tlv[3].toInt() and 0xFF}"
            }

            10L -> {
                // The first byte is left out when it is zero, and there is no dot after it or
                // between the last two bytes. So 00 05 01 02 gives "5.12", and 01 05 01 02 gives
                // "15.12".
                if (tlv.size == 4) bluetoothVersion = "${if (tlv[0] != 0.toByte()) (tlv[0].toInt() and 0xFF) else ""}${tlv[1].toInt() and 0xFF}.${tlv[2].toInt() and 0xFF}${tlv[3].toInt() and 0xFF}"
            }

            7L ->
                if (tlv.size > 1)
                    // The second byte becomes the boolean argument and the first byte becomes the
                    // integer argument.
                    level2ReaderSpecs = Level2.create(tlv[1].toInt() != 0, tlv[0].toInt())

            12L ->
                if (tlv.size > 1)
                    // Only bits 0x10 and 0x01 of the second byte are read. The remaining three
                    // arguments are always true, false and false.
                    readerFlags = ReaderFlags(
                        tlv[1].toInt() and 0x10 == 0x10,
                        tlv[1].toInt() and 0x01 == 0x01,
                        true,
                        false,
                        false)

            else -> Unit
        }
        tlv = reader.next()
    }
    // Software info needs both tag 1 and tag 9. If either is missing, the info is null even when a
    // Bluetooth version was read.
    return ConnectionParams(
        serialNumber,
        readerFlags,
        if (releaseName != null && firmwareVersion != null)
            ReaderSoftwareInfo(
                engineVersion,
                releaseName,
                firmwareVersion,
                bluetoothVersion)
        else null,
        level2ReaderSpecs)
}

/**
 * Walks tag 0x6F entries, then the 0xA5 entries nested inside them, and turns each into one
 * record. All sequences are lazy, so the reading and the index counting happen during the sort and
 * toList.
 */
fun parseCardRecords(frame: Frame): List<IndexedItem> {
    var index = 0
    // generateSequence with a next-function yields a sequence that can be iterated only once and
    // ends at the first null.
    return frame.keys.lazyApply { it.next() }
        .filter { tlv -> tlv.emvTag == 0x6FL }
        .flatMap { tlv2 ->
            tlv2.read().lazyApply { it.next() }
                .filter { it.emvTag == 0xA5L }
                .mapNotNull { tlv3 ->
                    var name: TlvEntry? = null
                    var value: TlvEntry? = null
                    var recordArg: TlvEntry? = null
                    // When no 0x87 entry is present, the value stays at Int.MAX_VALUE. Otherwise
                    // it is the low four bits of that entry's first byte.
                    var creditFlag = Int.MAX_VALUE
                    for (record in tlv3.read().lazyApply { it.next() }) {
                        when (record.emvTag) {
                            0x50L -> name = record
                            0x9F12L -> value = record
                            0x9F11L -> recordArg = record
                            0x87L -> creditFlag = record[0].toInt() and 0x0F
                        }
                    }
                    var decoded = recordArg?.let {
                        // The first byte of 0x9F11 selects the charset name, so a byte value of 1
                        // gives "ISO8859-1". If the lookup fails or there is no 0x9F12 entry, the
                        // 0x50 entry is decoded as ASCII instead.
                        runCatching { Charset.forName("ISO8859-${it[0]}") }.getOrNull()?.let { charset -> value?.toString(charset) }
                            ?: name?.toString(Charset.forName("ASCII"))
                    }
                    // This covers records that have no 0x9F11 entry at all.
                    if (decoded == null) decoded = name?.toString(Charset.forName("ASCII"))
                    // Records with no decodable name are dropped. The index increases only for
                    // kept records, so the indices stay consecutive in reading order.
                    decoded?.let {
                        CardRecord(index++,
                            decoded as String,
                            creditFlag
                        )
                    }
                }
        }
        .sortedWith(Comparator { item1: CardRecord, item2: CardRecord -> compareValues(item1.num, item2.num)
        })
        .toList()
}

/**
 * Only the first tag 0x02 entry is examined. If it is missing or not exactly 6 bytes long, the
 * result is -1.
 */
fun parseAmount(frame: Frame): Long {
    var paidAmount = -1L
    val reader = frame.keys
    val amountTLV = generateSequence { reader.next() }.firstOrNull { it.tag == 0x02L }
    if (amountTLV != null && amountTLV.size == 6) {
        var result = 0L
        // BCD encoded, two digits per byte
        for (v in amountTLV) {
            var value = v.toLong() and 0xFFL
            // Converts one packed byte to its two-digit value. For example, 0x45 gives 4 * 10 + 5
            // = 45, so 00 00 00 01 23 45 yields 12345. Nibbles above 9 are not rejected: 0x1A
            // gives 20.
            value = value / 0x10L * 10L + value % 0x10L
            result = result * 100L + value
        }
        paidAmount = result
    }
    return paidAmount
}

/**
 * The first one-byte tag 0x0F entry decides the mode. Values other than 0–2 throw
 * IllegalArgumentException.
 */
fun getPaymentMethod(frame: Frame, default: CardInputMode? = null): CardInputMode {
    val reader = frame.keys
    var tlv = reader.next()
    while (tlv != null) {
        if (tlv.tag == 0x0FL && tlv.size == 1) {
            return when (tlv[0].toInt()) {
                0 -> CardInputMode.Chip
                1 -> CardInputMode.Contactless
                2 -> CardInputMode.Swipe
                else -> throw IllegalArgumentException("Unknown payment method tag 0x${tlv[0].toInt()}")
            }
        }
        tlv = reader.next()
    }
    // With no matching entry, the default is returned. If the default is null, an AssertionError
    // is thrown instead.
    return default ?: throw AssertionError("No payment method in command $frame")
}

/**
 * Only the first byte of the first tag 0x14 entry is read. Values 0–2 map to attempt states, and
 * any other value or a missing entry gives None.
 */
fun parseCvmOutcome(frame: Frame): RetryState {
    val reader = frame.keys
    return generateSequence { reader.next() }
        .firstOrNull { it.tag == 0x14L }
        ?.let {  tlv ->
            when (tlv[0].toInt()) {
                0 -> RetryState.FirstAttempt
                1 -> RetryState.Retry
                2 -> RetryState.LastAttempt
                else -> RetryState.None
            }
        } ?: RetryState.None
}

fun bytesToString(frame: Frame): String =
    frame.byteList.let { 
        // Skips the first three bytes and maps each remaining byte to the character with the same
        // code from 0 to 255. For example, 0x41 gives 'A' and 0xE9 gives 'é'.
        it.drop(3).joinToString("") { byte -> (byte.toInt() and 0xFF).toChar().toString() } }

// Frames with command 1029 get their first byte cleared and the trailing checksum recomputed
fun correctCheckDigit(frame: Frame): Frame {
    // Frames with any other code are returned unchanged.
    if (frame.code == 1029) {
        val dataBackup = frame.data
        dataBackup[0] = 0
        // The checksum covers every byte except the last, which receives it. Clearing byte 0 first
        // makes the new sum include the zero.
        dataBackup[dataBackup.lastIndex] = dataBackup.checksum(length = dataBackup.lastIndex)
        // The result is a new frame built over the modified array, from position 0 to its full
        // size.
        return Frame.FACTORY.create(dataBackup, 0, dataBackup.size)
    }
    return frame
}

// Repeats f on the receiver until it returns null
fun <R, T : Any> R.lazyApply(f: (R) -> T?): Sequence<T> =
    generateSequence { f(this) }
