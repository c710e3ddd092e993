package com.dorririx.zmonitor2.screens.customerOrder

/**
 * Ids presentes em `current` que não estavam em `previous`.
 *
 * Primeira invocação (`previous == null`): retorna todos os ids de `current`.
 */
fun newlyReadyIds(previous: Set<String>?, current: Set<String>): Set<String> =
    if (previous == null) current else current - previous
