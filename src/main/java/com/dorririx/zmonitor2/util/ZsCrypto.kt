package com.dorririx.zmonitor2.util

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Utilitários de cifra: a decifra curta usada para o Serial Number de licença
 * e um HMAC-SHA256 em hex.
 */
object ZsCrypto {
    /** Chave por omissão de [shortDecrypt], usada para decifrar o Serial Number. */
    const val LICENCE_KEY = 170

    private const val C1 = 180234790
    private const val C2 = 97432081

    private const val HMAC_ALGORITHM = "HmacSHA256"

    /** Codepage ANSI (windows-1252); ISO-8859-1 se não estiver disponível. */
    private val ANSI: Charset = runCatching { Charset.forName("windows-1252") }
        .getOrDefault(Charsets.ISO_8859_1)

    /**
     * Decifra curta com chave de 16 bits: cada byte de saída é o byte de
     * entrada XOR o byte alto da chave, e a chave evolui a partir do byte
     * cifrado. Dados são binários arbitrários, portanto bitwise sobre Byte,
     * não um codec de texto.
     */
    fun shortDecrypt(input: ByteArray, seed: Int = LICENCE_KEY): ByteArray {
        var i = seed and 0xFFFF
        val output = ByteArray(input.size)
        for (index in input.indices) {
            val incomingUnsigned = input[index].toInt() and 0xFF
            output[index] = ((i ushr 8) and 0xFF xor incomingUnsigned).toByte()
            i = (incomingUnsigned + i) * C1 + C2
            i = i and 0xFFFF
        }
        return output
    }

    /** Converte uma string hex (ex.: "0A1B2C") em bytes. Retorna null se o
     *  input não for hex válido. */
    fun hexToBytes(hex: String): ByteArray? {
        val byteCount = hex.length / 2
        val result = ByteArray(byteCount)
        for (hexPair in 0 until byteCount) {
            val hexIndex = hexPair * 2
            val byteHex = hex.substring(hexIndex, hexIndex + 2)
            result[hexPair] = byteHex.toIntOrNull(16)?.toByte() ?: return null
        }
        return result
    }

    /** Decifra um serial number hex-encoded com a chave [LICENCE_KEY].
     *  Retorna o texto decifrado (em Windows-1252). null se `encryptedHex`
     *  estiver em branco, não for hex válido ou não tiver bytes. */
    fun decodeSerial(encryptedHex: String?): String? {
        if (encryptedHex.isNullOrBlank()) return null
        val encryptedBytes = hexToBytes(encryptedHex.trim()) ?: return null
        if (encryptedBytes.isEmpty()) return null
        return String(shortDecrypt(encryptedBytes), ANSI)
    }

    private const val HEX_DIGITS = "0123456789ABCDEF"

    /**
     * HMAC-SHA256 do [payload] com [secret] como chave, em hex MAIÚSCULO.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha256Hex(payload: String, secret: String): String {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(
            SecretKeySpec(
                secret.toByteArray(StandardCharsets.UTF_8),
                HMAC_ALGORITHM,
            ),
        )
        return mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte ->
                val signed = byte.toInt() and 0xFF
                "${HEX_DIGITS[signed ushr 4]}${HEX_DIGITS[signed and 0x0F]}"
            }
    }
}
