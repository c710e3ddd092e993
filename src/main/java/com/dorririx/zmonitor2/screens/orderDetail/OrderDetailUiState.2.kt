package com.dorririx.zmonitor2.screens.orderDetail

import com.dorririx.zmonitor2.util.KeyBindings

/**
 * Every field has a default, so an empty state exists before data arrives, with isLoaded false,
 * times at 0 and no lines. Only the cancel and transfer buttons default to visible. A null
 * focusedLine or deleteArmedLine means no line is selected.
 */
data class OrderDetailUiState(
    val title: String = "",
    val mesaLabel: String = "",
    val typeColorInt: Int? = null,
    val empregado: String = "",
    val inicioMs: Long = 0L,
    val fimMs: Long = 0L,
    val entregaMs: Long = 0L,
    val deadlineMs: Long = 0L,
    val clienteNome: String = "",
    val clienteContacto: String = "",
    val observations: String = "",
    val lines: List<OrderLineUiModel> = emptyList(),
    val mode: OrderDetailMode = OrderDetailMode.STANDARD,
    val allChecked: Boolean = false,
    // Button visibility
    val showCancelButton: Boolean = true,
    val showTransferButton: Boolean = true,
    val showEsgotadosButton: Boolean = false,
    val showInitButton: Boolean = false,
    val showPrintButton: Boolean = false,
    val showFinalizeButton: Boolean = false,
    val finishOnDeliver: Boolean = false,
    val hideSingleQty: Boolean = false,
    // Pedido data
    val pedidoNum: Int = 0,
    val pedidoImpressora: Int = 0,
    val pedidoMesa: Int = 0,
    val groupActions: Boolean = false,
    val isLoaded: Boolean = false,
    // Keyboard navigation
    val keyboardNavigation: Boolean = false,
    val focusedLine: Int? = null,
    val deleteArmedLine: Int? = null,
    val deleteArmedAtMs: Long = 0L,
    val keyBindings: KeyBindings = KeyBindings.DEFAULT,
)
