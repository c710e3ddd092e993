package com.dorririx.zmonitor2.screens.orderDetail

/**
 * Fracción del temporizador de una acción: parte del plazo que aún queda,
 * limitada a [0, 1].
 *
 * Es una función pura (sin Compose, sin `remember`): recibe el instante actual
 * como parámetro en vez de leer el reloj.
 *
 * Casos límite:
 * - Plazo vencido (`now >= deadline`) → `1.0`.
 * - Ventana degenerada (`deadline <= inicio`) → `1.0`: evita la división por cero.
 */
internal fun timerBarFraction(inicioMs: Long, deadlineMs: Long, nowMs: Long): Float {
    if (nowMs >= deadlineMs) return 1f
    val total = deadlineMs - inicioMs
    if (total <= 0L) return 1f
    // Start 0, deadline 10000, now 2500 gives 7500 / 10000 = 0.75; a now before the start would
    // exceed 1, hence coerceIn.
    return ((deadlineMs - nowMs).toFloat() / total.toFloat()).coerceIn(0f, 1f)
}
