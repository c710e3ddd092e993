package com.dorririx.zmonitor2.model

/**
 * Ficha de preparação de um produto: passos não-vazios e, opcionalmente, foto e URL da foto.
 */
class PrepSheet private constructor(
    val codigo: Int,
    val steps: List<PrepStep>,
    val photo: ByteArray?,
    val photoUrl: String?,
) {
    companion object {
        /** Constrói uma ficha com as partes não-vazias; devolve null se não houver passos não-vazios. */
        fun of(codigo: Int, steps: List<PrepStep>, photo: ByteArray? = null, photoUrl: String? = null): PrepSheet? {
            // Empty steps are dropped before the emptiness check. A list of only empty steps
            // therefore gives null.
            val s = steps.filterNot { it.isEmpty }
            if (s.isEmpty()) return null
            // An empty photo or a blank URL becomes null, and the URL is stored trimmed.
            val p = if (photo != null && photo.isNotEmpty()) photo else null
            val u = photoUrl?.trim()?.takeIf { it.isNotEmpty() }
            return PrepSheet(codigo, s, p, u)
        }
    }
}
