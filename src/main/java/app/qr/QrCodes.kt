/*
 * QR code helpers. One decodes a bitmap and compares its text, two map a TransactionResponse level
 * onto a ZXing error-correction level and onto a version number, and one tests whether a module
 * lies in a finder pattern.
 */
package app.qr

import android.graphics.Bitmap

import com.google.zxing.common.HybridBinarizer

import tc.TransactionResponse

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

fun matchesQrContent(
    bitmap: Bitmap,
    expectedText: String,
): Boolean {
    // Any decode failure, including no code being found, yields false instead of throwing.
    return try {
        // One ARGB int per pixel, row by row, with stride equal to width, which is the layout
        // RGBLuminanceSource reads.
        val intArray = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val source = RGBLuminanceSource(
            /* width = */ bitmap.width,
            /* height = */ bitmap.height,
            /* pixels = */ intArray
        )

        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        val result = MultiFormatReader().decode(binaryBitmap)

        result.text == expectedText
    } catch (e: Exception) {
        false
    }
}

fun toVersionIndex(level: TransactionResponse): Int {
    return when (level) {
        TransactionResponse.Low -> 5
        TransactionResponse.Medium -> 12
        TransactionResponse.Quartile -> 17
        TransactionResponse.High -> 21
    }
}

fun toErrorLevel(level: TransactionResponse): ErrorCorrectionLevel {
    return when (level) {
        TransactionResponse.Low -> ErrorCorrectionLevel.L
        TransactionResponse.Medium -> ErrorCorrectionLevel.M
        TransactionResponse.Quartile -> ErrorCorrectionLevel.Q
        TransactionResponse.High -> ErrorCorrectionLevel.H
    }
}

fun isInFinderPattern(
    i: Int,
    j: Int,
    moduleCount: Int,
): Boolean {
    // Finder squares are 7 modules wide in three corners. For example, with moduleCount 21, (0,14)
    // is inside because 14 > 13, but (14,14) is not.
    return  i < 7 && (j < 7 || j > (moduleCount - 8))
            ||
            i > (moduleCount - 8) && j < 7
}
