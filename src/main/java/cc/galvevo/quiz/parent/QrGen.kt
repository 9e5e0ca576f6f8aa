/*
 * Turns a text string into a square black-and-white QR code Bitmap with ZXing. The writer returns
 * a BitMatrix already scaled to the requested size, and each cell is copied into an ARGB pixel
 * array that fills the bitmap in one setPixels call.
 */
package cc.galvevo.quiz.parent

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrGen {
    fun bitmap(text: String, size: Int = 640): Bitmap {
        // Medium error correction, a one-module quiet zone and UTF-8 text are requested; a
        // WriterException is rethrown as an unchecked RuntimeException.
        val bm: BitMatrix = try {
            QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, size, size,
                hashMapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1,
                    EncodeHintType.CHARACTER_SET to "UTF-8"
                )
            )
        } catch (e: WriterException) { throw RuntimeException(e) }
        val w = bm.width; val h = bm.height
        val px = IntArray(w * h)
        for (y in 0 until h) {
            // o is the start of row y in the row-major array, e.g. row 2 of a 640-wide matrix
            // starts at index 1280.
            val o = y * w
            for (x in 0 until w) px[o + x] = if (bm.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }
}
