package com.dorririx.zmonitor2.db

import java.sql.ResultSet

/**
 * Ligação SQL usada pelo [SQLCachedRepository] (por omissão o seu SQLConnector, jTDS).
 * queryPrepared devolve null quando falhou e uma lista vazia quando não há linhas.
 */
interface SqlClient {
    fun connect(): Boolean
    fun close()
    fun isConnected(): Boolean
    fun query(sql: String): ResultSet?
    fun execute(sql: String)
    fun executePrepared(sql: String, params: List<Any?>): Boolean
    fun <T> queryPrepared(sql: String, params: List<Any?>, map: (ResultSet) -> T): List<T>?
}
