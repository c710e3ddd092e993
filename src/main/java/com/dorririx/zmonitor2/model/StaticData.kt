package com.dorririx.zmonitor2.model

import java.util.concurrent.CopyOnWriteArrayList

class StaticData {

    /** Configurações varias */
    class Configuration {
        @JvmField
        var PrintOrderNumberDigits: String? = "4"

        @JvmField
        var LevooRestaurantTable: Int? = 0

        @JvmField
        var LevooTakeawayTable: Int? = 0

        @JvmField
        var LevooDeliveryTable: Int? = 0

        /** Configuração para indicar a porta do http server */
        @JvmField
        var HttpPort: Int = 8080
    }

    @JvmField
    var configuration: Configuration? = null

    @JvmField
    var centers: CopyOnWriteArrayList<CentroProducao>? = null
    @JvmField
    var operators: CopyOnWriteArrayList<Operator>? = null
    @JvmField
    var users: CopyOnWriteArrayList<User>? = null
    @JvmField
    var zones: CopyOnWriteArrayList<Zona>? = null

    // Cache para nomes de operadores - evita recriar a cada chamada
    @Transient
    private var operatorNameCache: HashMap<Int?, String>? = null
    @Transient
    private var cachedOperators: CopyOnWriteArrayList<Operator>? = null

    /**
     * Extrai o nome do Operador a partir da Lista de nomes a partir do seu codigo
     * @param codigo Código do operador
     * @return Nome do Operador ou string vazia "" caso o operador não exista
     */
    fun getNomeEmpregado(codigo: Int): String {
        val ops = operators
        // Returns "" without touching the cache, so an old cache stays until a non-empty list is
        // set.
        if (ops == null || ops.isEmpty()) return ""

        // Reconstruir cache se a lista de operadores mudou
        if (operatorNameCache == null || cachedOperators !== ops) {
            operatorNameCache = HashMap()
            for (operator in ops) {
                // Null names are stored as ""; if two operators share a code, the last one in the
                // list wins.
                operatorNameCache!![operator.codigo] = operator.nome ?: ""
            }
            cachedOperators = ops
        }

        // Buscar do cache O(1) em vez de percorrer a lista O(n)
        return operatorNameCache?.get(codigo) ?: ""
    }
}
