package com.dorririx.zmonitor2.model

// Um passo da sequência de preparação.
// Ex.: "Fritar com óleo — 3-4 min a 180°C"
data class PrepStep(
        val produto: String = "",       // Alimento ou artigo (pode ser vazio)
        val accao: String = "",         // Ação ("Grelhar", "Cozer", "Fritar"...)
        val temperatura: String = "",   // Temperatura ("180°C")
        val tempo: String = "",         // Tempo ("3-4 min")
        val observacoes: String = ""    // Notas ("Alho, pimentão, cebolinho")
) {
    // Um passo é considerado vazio se os campos principais estiverem em branco
    val isEmpty: Boolean
        get() = accao.isBlank() && temperatura.isBlank() && tempo.isBlank() && observacoes.isBlank()
}
