/*
 * Renders a string as a QR code Bitmap. ZXing encodes the text into a BitMatrix at the requested
 * size, using UTF-8 and the given quiet-zone margin. Each module is turned into a black or white
 * pixel in a row-major int array, and that array is copied into an ARGB_8888 bitmap.
 */
package com.xd.sdk.payment.utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import java.util.EnumMap

import kotlin.jvm.JvmStatic

/**
 * @description: the utils for QRCode
 */
internal object QRCodeUtils {

    /**
     * generate QRCode bitmap
     *
     * @param url qrcode url
     * @param width qrcode view width
     * @param height qrcode view height
     * @param margin qrcode margin
     */
    @JvmStatic
    fun generateQRCode4CNPay(
        url: String,
        width: Int,
        height: Int,
        margin: Int? = 0
    ): Bitmap? {

        val hints = EnumMap<EncodeHintType, Any?>(EncodeHintType::class.java).apply {
            this[EncodeHintType.CHARACTER_SET] = "UTF-8"
            // The default margin 0 asks ZXing for no quiet zone around the code.
            this[EncodeHintType.MARGIN] = margin
        }

        return try {
            val matrix = MultiFormatWriter().encode(
                url
                , BarcodeFormat.QR_CODE,
                width,
                height,
                hints
            )

            // Sizes are taken from the matrix rather than the arguments, because ZXing can return
            // a larger matrix than requested when the code needs more room.
            val h = matrix.height
            val w = matrix.width

            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                // Pixel (x, y) is stored at y * w + x, which matches the stride w passed to
                // setPixels; with w = 200, pixel (3, 2) is index 403.
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }

            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (e: WriterException) {
            null
        }
    }
}
