package com.dorririx.zmonitor2.model

/**
 * password holds the MD5 hex of the password (32 chars when set).
 */
data class User(
    var nome: String? = null,
    var password: String? = null
)
