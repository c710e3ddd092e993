/*
 * Builds the card for one order in three parts: a header coloured by the order's timer state, a
 * body of order details and lines, and an optional row of action buttons. OrderCard and
 * OrderCardInGroup only work out the keyboard focus, the header and action flags and the strip
 * colour, then hand everything to OrderCardBody. OrderCardBody calls OrderInfo and one OrderLine
 * per line. Colours come from the preferences when set, and from the theme or cardFixedColors
 * otherwise. Taps change no state here: each is passed out through the given callbacks or as a
 * MonitorAction.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.isCancelled
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.GridKeyboard
import com.dorririx.zmonitor2.screens.monitor.KeyboardFocusState
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import com.dorririx.zmonitor2.screens.monitor.TimerState
import com.dorririx.zmonitor2.screens.monitor.computeLineTimer
import com.dorririx.zmonitor2.screens.monitor.computeTimerState
import com.dorririx.zmonitor2.screens.monitor.computeTimerText
import com.dorririx.zmonitor2.screens.monitor.hasDeliveryDeadline
import com.dorririx.zmonitor2.theme.CardFixedColors
import com.dorririx.zmonitor2.theme.cardFixedColors
import com.dorririx.zmonitor2.theme.zsNumberStyle
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.Utils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One order on the monitor grid; its keyboard focus comes from [keyboard] by the order's key. */
@Composable
fun OrderCard(
    pedido: Pedido,
    serverDate: State<Date>,
    isTakeAway: Boolean,
    displayPrefs: DisplayPreferences,
    readOnly: Boolean,
    onOrderClick: () -> Unit,
    onReadyClick: () -> Unit,
    onCancelClick: () -> Unit,
    onTransferClick: () -> Unit,
    onAction: (MonitorAction) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: GridKeyboard? = null,
) {
    // The armed-delete key is tested before the focused key, so a card that is both shows the
    // delete state.
    val focus = when (pedidoKey(pedido, isTakeAway)) {
        keyboard?.deleteArmedKey -> KeyboardFocusState.DELETE_ARMED
        keyboard?.focusedKey -> KeyboardFocusState.FOCUSED
        else -> KeyboardFocusState.NONE
    }
    // Standalone cards always show their header; the action buttons also need showOptions and a
    // monitor that is not read-only.
    OrderCardBody(
        pedido, serverDate, isTakeAway, displayPrefs, focus, true, displayPrefs.showOptions && !readOnly,
        centroColorOf(pedido), onOrderClick, onReadyClick, onCancelClick, onTransferClick, onAction, modifier,
    )
}

/** An order inside a table group: focus and actions belong to the whole table. */
@Composable
fun OrderCardInGroup(
    pedido: Pedido,
    serverDate: State<Date>,
    selected: Boolean,
    preferences: DisplayPreferences,
    enabled: Boolean,
    isFirstOrderOfTable: Boolean,
    isMerged: Boolean,
    showTableHeader: Boolean,
    showCenterStrip: Boolean,
    onClick: () -> Unit,
    onReadyClick: () -> Unit,
    onCancelClick: () -> Unit,
    onTransferClick: () -> Unit,
    onAction: (MonitorAction) -> Unit,
    modifier: Modifier = Modifier,
    keyboard: GridKeyboard? = null,
) {
    // Inside a group, the selection decides focus: while the table is selected, any armed delete
    // gives every selected order the delete border, whichever key is armed.
    val focus = when {
        !selected -> KeyboardFocusState.NONE
        keyboard?.deleteArmedKey != null -> KeyboardFocusState.DELETE_ARMED
        else -> KeyboardFocusState.FOCUSED
    }
    // A table from one centre shows its centre strip once, on its first order.
    val strip = if (showCenterStrip && (isFirstOrderOfTable || !isMerged)) centroColorOf(pedido) else null
    // Take-away mode comes from Global here, not from a parameter, and the action row shows only
    // where the table header does.
    OrderCardBody(
        pedido, serverDate, Global.isTakeAway, preferences, focus, showTableHeader,
        showTableHeader && preferences.showOptions && enabled,
        strip, onClick, onReadyClick, onCancelClick, onTransferClick, onAction, modifier,
    )
}

/**
 * Shared body of both card kinds; the callers differ only in how they derive focus, the header
 * flag, the actions flag and the strip colour.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrderCardBody(
    pedido: Pedido,
    serverDate: State<Date>,
    isTakeAway: Boolean,
    prefs: DisplayPreferences,
    focus: KeyboardFocusState,
    showHeader: Boolean,
    showActions: Boolean,
    stripColor: Color?,
    onClick: () -> Unit,
    onReadyClick: () -> Unit,
    onCancelClick: () -> Unit,
    onTransferClick: () -> Unit,
    onAction: (MonitorAction) -> Unit,
    modifier: Modifier,
) {
    val fixed = cardFixedColors()
    val now = serverDate.value
    // A colour preference of 0 falls back to the theme; for example, cardTextColor 0 gives
    // onSurface.
    val text = colorOr(prefs.cardTextColor, MaterialTheme.colorScheme.onSurface)
    val secondary = colorOr(prefs.cardTextSecondaryColor, MaterialTheme.colorScheme.onSurfaceVariant)
    val comment = colorOr(prefs.cardTextCommentColor, fixed.comment)
    // NONE gives a null border, so Card keeps its default look; the two keyboard states both draw
    // 3 dp, in primary or in the cancelled colour.
    val border = when (focus) {
        KeyboardFocusState.FOCUSED -> BorderStroke(3.dp, MaterialTheme.colorScheme.primary)
        KeyboardFocusState.DELETE_ARMED -> BorderStroke(3.dp, fixed.cancelled)
        KeyboardFocusState.NONE -> null
    }
    Card(onClick = onClick, modifier = modifier, border = border) {
        // Draws a 4 dp strip across the top only when a centre colour is known.
        stripColor?.let { Box(Modifier.fillMaxWidth().height(4.dp).background(it)) }

        // The header background follows the order's timer state, and its text colour is
        // Utils.getContrastColor of that background.
        val headerBg = when (computeTimerState(pedido, now)) {
            TimerState.GREEN -> fixed.timerOk
            TimerState.YELLOW -> fixed.timerWarn
            TimerState.RED -> fixed.timerLate
        }
        val headerFg = Color(Utils.getContrastColor(headerBg.toArgb()))
        Row(
            Modifier.fillMaxWidth().background(headerBg).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (prefs.showNumPed) {
                Text("#" + orderNumberText(pedido, isTakeAway), color = headerFg, fontSize = prefs.sizePedNum.sp,
                    fontWeight = FontWeight.Bold, style = zsNumberStyle)
            }
            // The table label needs the header, showTable and a non-zero mesa; otherwise an empty
            // Text still takes the weight, which keeps the timer at the right end.
            val table = if (showHeader && prefs.showTable && pedido.mesa != 0)
                Utils.mesaLabel(pedido, " ", if (prefs.showTableName) pedido.nomeMesa else "", prefs.showSubconta) else ""
            Text(table, Modifier.weight(1f), color = headerFg, fontSize = prefs.sizeTableNum.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (prefs.showTimer) {
                Text(computeTimerText(pedido, now), color = headerFg, fontSize = prefs.sizeTimer.sp, style = zsNumberStyle)
            }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            if (showHeader) OrderInfo(pedido, prefs, secondary, comment)
            if (prefs.showDetails) {
                // agruparQtd picks the grouped lines over the raw ones.
                val lines = if (prefs.agruparQtd) pedido.groupedpedidosext else pedido.pedidosext
                val first = lines.firstOrNull()
                // The suspended count is read from the first line only: 1 shows "1 suspenso", and
                // 3 shows "3 suspensos".
                if (prefs.showSuspended && first != null && first.suspensos > 0) {
                    Text(
                        "${first.suspensos} " + if (first.suspensos > 1) "suspensos" else "suspenso",
                        Modifier.clickable { onAction(MonitorAction.SuspendedClicked(pedido, first)) },
                        color = fixed.started, fontSize = prefs.sizePedLine.sp,
                    )
                }
                lines.forEach { ext -> OrderLine(ext, pedido, prefs, now, isTakeAway, fixed, text, secondary, comment, onAction) }
            }
        }

        if (showActions) {
            // A narrow card wraps its buttons onto more rows; each label keeps one line.
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.End) {
                // Transfer and cancel appear only outside take-away mode, each behind its own
                // permission; the third button is always shown, labelled as delivered in take-away
                // mode and as ready otherwise.
                if (!isTakeAway && prefs.allowTransferLine) {
                    TextButton(onClick = onTransferClick) { Text(stringResource(R.string.titleTransferir), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                if (!isTakeAway && prefs.allowCancelLine) {
                    TextButton(onClick = onCancelClick) { Text(stringResource(R.string.cancel), color = fixed.cancelled, maxLines = 1) }
                }
                TextButton(onClick = onReadyClick) {
                    Text(stringResource(if (isTakeAway) R.string.btnPedDelivered else R.string.ServiceReady),
                        fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/** Waiter, people, delivery time, zone, client data and notes, each as the preferences allow. */
@Composable
private fun OrderInfo(pedido: Pedido, prefs: DisplayPreferences, secondary: Color, comment: Color) {
    // Each entry pairs a text with its font size, and the order of the adds is the order on
    // screen; table transfers reuse the delivery size.
    val info = buildList {
        if (prefs.showEmp && pedido.nomeEmpregado.isNotBlank()) add(pedido.nomeEmpregado to prefs.sizeEmp)
        if (prefs.showPessoasMesa && pedido.pessoas > 0) add("${pedido.pessoas} pax" to prefs.sizePessoasMesa)
        if (prefs.showDeliver && hasDeliveryDeadline(pedido)) {
            // The delivery time shows as HH:mm in the device locale.
            add(stringResource(R.string.capDeliverAt) + " " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(pedido.entrega) to prefs.sizeDeliver)
        }
        if (pedido.transferTables.isNotEmpty()) add(stringResource(R.string.tableTransfers) + " " + pedido.transferTables to prefs.sizeDeliver)
        if (prefs.showZona && pedido.zonaNome.isNotBlank()) add(pedido.zonaNome to prefs.sizeZona)
        if (prefs.showClientName && pedido.nomeCliente.isNotBlank()) add(pedido.nomeCliente to prefs.sizeClientName)
        if (prefs.showClientContact && pedido.contactoCliente.isNotBlank()) add(pedido.contactoCliente to prefs.sizeClientContact)
        if (prefs.showDeliveryAddress && pedido.entregaMorada.isNotBlank()) add(pedido.entregaMorada to prefs.sizeDeliveryAddress)
        if (prefs.showDeliveryCity && pedido.entregaLocalidade.isNotBlank()) add(pedido.entregaLocalidade to prefs.sizeDeliveryCity)
        if (prefs.showOrderNum && pedido.referenciaEncomenda.isNotBlank()) add(pedido.referenciaEncomenda to prefs.sizeOrderNumber)
    }
    info.forEach { (value, size) -> Text(value, color = secondary, fontSize = size.sp) }
    if (prefs.showObs && pedido.observacoes.isNotBlank()) {
        Text(pedido.observacoes.trim(), color = comment, fontSize = prefs.sizePedObs.sp)
    }
}

/** One order line: start button, quantity and description in the colour of its state, and the line timer. */
@Composable
private fun OrderLine(
    ext: Pedidoext,
    pedido: Pedido,
    prefs: DisplayPreferences,
    now: Date,
    isTakeAway: Boolean,
    fixed: CardFixedColors,
    text: Color,
    secondary: Color,
    comment: Color,
    onAction: (MonitorAction) -> Unit,
) {
    val status = ext.status
    val informative = ext.tipoCentro == TipoCentro.INFORMATIVO
    // The checks run top down, so READY wins over the rest: an informative line that is ready gets
    // the ready colour, not the secondary one.
    val color = when {
        status == OrderStatus.READY -> fixed.ready
        status.isCancelled() -> fixed.cancelled
        status == OrderStatus.STARTED_TIMER -> fixed.started
        status == OrderStatus.DELIVERED || status == OrderStatus.FINISHED || informative -> secondary
        else -> text
    }
    // QTY_FORMAT drops trailing zeros and keeps up to three decimals, so 2.0 shows "2" and 0.25
    // shows "0.25"; a quantity of exactly 1.0 shows nothing when hideSingleQty is set.
    val qty = if (ext.qtd == 1.0 && prefs.hideSingleQty) "" else QTY_FORMAT.format(ext.qtd)
    // A top-level line with a consumption id but a zero consumed quantity shows "?" instead of its
    // quantity, and tapping it sends QtyClicked.
    val unknownQty = ext.idCons > 0 && ext.qtdCons == 0.0 && ext.parentId == 0
    // Child lines, those with a positive parentId, are indented 12 dp.
    Row(
        Modifier.fillMaxWidth().padding(start = if (ext.parentId > 0) 12.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The start arrow appears only on in-progress lines that are not informative, and only
        // when showLineInit is on.
        if (prefs.showLineInit && status == OrderStatus.IN_PROGRESS && !informative) {
            Text("\u25B6 ", Modifier.clickable { onAction(MonitorAction.StartProductionClicked(ext, pedido.pedidosext)) },
                color = fixed.started, fontSize = prefs.sizePedLine.sp)
        }
        // Informative lines name their primary centre after the description; a CANCELLED_POS line
        // is bold and a CANCELLED_MON line is struck through.
        Text(
            (if (unknownQty) "?" else qty) + " " + ext.descricao.orEmpty() +
                if (informative) " (" + Global.getCentroNome(ext.centro_primario) + ")" else "",
            Modifier.weight(1f).then(if (unknownQty) Modifier.clickable { onAction(MonitorAction.QtyClicked(ext)) } else Modifier),
            color = color,
            fontSize = prefs.sizePedLine.sp,
            fontWeight = if (status == OrderStatus.CANCELLED_POS) FontWeight.Bold else FontWeight.Normal,
            textDecoration = if (status == OrderStatus.CANCELLED_MON) TextDecoration.LineThrough else null,
        )
        if (prefs.showPrepSheet && ext.hasPrepSheet) {
            Text(" \u2139", Modifier.clickable { onAction(MonitorAction.PrepSheetClicked(ext)) }, color = secondary,
                fontSize = prefs.sizePedLine.sp)
        }
        // Line timers need both lineTimer and showTimer; a null from computeLineTimer shows no
        // timer, and in take-away mode the timer is not clickable.
        if (prefs.lineTimer && prefs.showTimer) {
            computeLineTimer(ext, pedido, now)?.let { timer ->
                Spacer(Modifier.width(4.dp))
                Text(
                    "[${timer.text}]",
                    if (isTakeAway) Modifier else Modifier.clickable { onAction(MonitorAction.LineTimerClicked(ext, pedido.pedidosext)) },
                    color = when (timer.state) {
                        TimerState.GREEN -> fixed.lineTimerOk
                        TimerState.YELLOW -> fixed.lineTimerWarn
                        TimerState.RED -> fixed.lineTimerLate
                    },
                    fontSize = prefs.sizeTimer.sp,
                    fontWeight = FontWeight.Bold,
                    style = zsNumberStyle,
                )
            }
        }
    }
    // A null or blank comment shows nothing; otherwise each of its lines becomes its own indented
    // Text.
    ext.comentario?.trim()?.takeIf { it.isNotEmpty() }?.lines()?.forEach {
        Text(it, Modifier.padding(start = 24.dp), color = comment, fontSize = prefs.sizePedLine.sp)
    }
}

private val QTY_FORMAT = DecimalFormat("0.###")

/** Take-away numbers keep their last [Global.OrderNumberDigits] digits. */
private fun orderNumberText(pedido: Pedido, isTakeAway: Boolean): String {
    val txt = pedido.numero.toString()
    val digits = Global.OrderNumberDigits
    // For example, numero 123456 with 4 digits shows 3456; a non-positive digit count, a shorter
    // number or an order outside take-away mode keeps the full number.
    return if (isTakeAway && digits > 0 && txt.length > digits) txt.substring(txt.length - digits) else txt
}

/**
 * Null, empty or unparseable colour text gives null, so no strip is drawn; parseColor accepts
 * forms such as "#RRGGBB".
 */
private fun centroColorOf(pedido: Pedido): Color? =
    pedido.centroColor?.takeIf { it.isNotEmpty() }?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }

/**
 * A stored 0 selects the fallback, and any other value is used as ARGB; for example,
 * 0xFFFF0000.toInt() gives opaque red.
 */
private fun colorOr(value: Int, fallback: Color): Color = if (value == 0) fallback else Color(value)
