package app.feedback.ui

import android.graphics.Bitmap
import android.graphics.Color
import app.qr.toErrorLevel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import tc.TransactionResponse

/**
 * The QR-code bitmaps of one payment screen (NortaDexViewModel.loadBitmap): each content and size
 * is drawn once, black modules on white, with medium error correction; content that cannot be
 * encoded gives null.
 */
internal class BitmapCache {

    private val bitmaps = mutableMapOf<Pair<String, Int>, Bitmap>()

    fun load(content: String, size: Int): Bitmap? = synchronized(bitmaps) {
        bitmaps[content to size] ?: encode(content, size)?.also { bitmaps[content to size] = it }
    }

    fun clear() = synchronized(bitmaps) { bitmaps.clear() }

    private fun encode(content: String, size: Int): Bitmap? {
        if (size <= 0) return null
        val matrix = try {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.ERROR_CORRECTION to toErrorLevel(TransactionResponse.Medium), EncodeHintType.MARGIN to 1))
        } catch (e: WriterException) {
            return null
        }
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
