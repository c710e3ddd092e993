package com.dorririx.zmonitor2.util

/**
 * Constantes e regras do canal de retirada do totem (`#SOK`).
 */
object KioskSms {
    /**
     * Integrador cujos pedidos trazem o número do pager em `idExterno`.
     */
    private const val INTEGRADOR_PAGER = "PAGER"

    /**
     * `app_id` dos pedidos vindos do totem.
     */
    const val APP_ID = -1

    /**
     * Canal que identifica os pedidos do totem.
     */
    const val CHANNEL = "#SOK"

    /**
     * Origem que identifica este app.
     */
    const val ORIGIN = "ZSMONITOR"

    /** Evento enviado quando o pedido não é take-away. */
    const val EVENT_READY = "READY"

    /**
     * Evento enviado para pedido take-away.
     */
    const val EVENT_DELIVERED = "DELIVERED"

    /**
     * Prefixo do código de retirada (ex.: `K 112`).
     */
    private const val PICKUP_PREFIX = "K "

    /** Código de retirada para o número do pedido: `K <n>`. */
    fun pickupCodeFor(numero: Int): String = "$PICKUP_PREFIX$numero"

    /**
     * Extrai o número do pedido de um `pick_up_code` no formato `K <n>`. 0
     * se o código não tiver esse formato (ou estiver vazio/inválido).
     */
    fun kitchenNumberOf(pickUpCode: String?): Int {
        // Null and surrounding blanks are tolerated. The prefix is case-sensitive, so "k 112" and
        // "K112" both give 0.
        val s = pickUpCode?.trim().orEmpty()
        if (!s.startsWith(PICKUP_PREFIX)) return 0
        // Blanks after the prefix are trimmed, so "K  7" gives 7. Zero and negative numbers give
        // 0.
        return s.substring(PICKUP_PREFIX.length).trim().toIntOrNull()
            ?.takeIf { it > 0 } ?: 0
    }

    /** Evento a enviar na confirmação: [EVENT_DELIVERED] quando `isTakeAway`. */
    fun eventFor(isTakeAway: Boolean): String =
        if (isTakeAway) EVENT_DELIVERED else EVENT_READY

    /**
     * Código a exibir a partir do pick_up do pedido e do pager: `K 112`,
     * `K 112 (pager 42)` ou `pager 42`.
     */
    fun buildCode(pickUpCode: String, pager: Int): String {
        val k = pickUpCode.trim()
        return when {
            // Without a pager, the trimmed pick-up code is returned as is, even when it is empty.
            pager <= 0 -> k
            k.isEmpty() -> "pager $pager"
            else -> "$k (pager $pager)"
        }
    }

    /**
     * Extrai o pager do pedido: somente quando o integrador é
     * [INTEGRADOR_PAGER] e `idExterno` traz um número inteiro positivo;
     * senão 0.
     */
    fun pagerOf(idExterno: String?, integrador: String?): Int {
        // The integrador match ignores case. A null integrador never matches and gives 0.
        if (!integrador.equals(INTEGRADOR_PAGER, ignoreCase = true)) return 0
        return idExterno?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 0
    }
}
