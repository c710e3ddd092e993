package com.dorririx.zmonitor2.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import kotlin.math.max

/**
 * Prepara bytes de foto de produto para um Bitmap. Amostramos à descodificação
 * para evitar alocar bitmaps enormes. Bytes indescodificáveis devolvem null.
 */
object PrepPhoto {

    private const val TAG = "PrepPhoto"

    /** Maior dimensão (px) por omissão a que uma foto precisa de chegar. */
    const val MAX_PX = 1024

    /** Lê só as dimensões, amostra pela maior potência de 2 (≥1) que mantém a
     *  maior dimensão ≥ maxPx, e descodifica. null ⇒ formato não reconhecido. */
    fun decode(bytes: ByteArray?, maxPx: Int = MAX_PX): Bitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val longest = max(bounds.outWidth, bounds.outHeight)
            if (longest <= 0) {
                // Regista o tamanho para o diagnóstico num relance.
                Log.w(TAG, "foto do produto em formato não reconhecido (${bytes.size} bytes)")
                null
            } else {
                var sampleSize = 1
                while (longest / (sampleSize * 2) >= maxPx) sampleSize *= 2
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sampleSize },
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding product photo", e)
            null
        } catch (e: OutOfMemoryError) {
            // inJustDecodeBounds lê só cabeçalhos, mas uma foto malformada com
            // dimensões declaradas absurdas pode levar a decodificação completa
            // a alocações gigantes — tratado como “sem foto”.
            Log.e(TAG, "Out of memory decoding product photo (${bytes.size} bytes)", e)
            null
        }
    }
}
