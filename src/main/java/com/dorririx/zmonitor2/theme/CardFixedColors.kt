package com.dorririx.zmonitor2.theme

import androidx.compose.ui.graphics.Color

/**
 * Фиксированные цвета для карточки заказа.
 */
data class CardFixedColors(
    // Статусы
    val ready:     Color,
    val cancelled: Color,
    val started:   Color,

    // Таймер
    val timerOk:      Color,
    val timerWarn:    Color,
    val timerLate:    Color,
    val timerNeutral: Color,

    // Линия таймера
    val lineTimerOk:   Color,
    val lineTimerWarn: Color,
    val lineTimerLate: Color,

    // Комментарий
    val comment: Color,

    // Перенесён
    val transferred: Color
)
