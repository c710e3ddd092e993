/*
 * Builds the monitor screen's top bar: a tappable connection-status indicator, a clock that ticks
 * every second, a row of order-type filter chips with counts, and the action buttons. Callers
 * first turn their order list into chips with buildTypeChips. It groups orders by orderTypeKey and
 * colours each chip from DisplayPreferences. Those chips, the selected key and the permission
 * flags then go to MonitorTopBar, which builds the action list from the flags and measures its
 * width. When the actions would not fit, it moves them into a dropdown and hides the clock's date.
 * Chip, status and action taps are only reported through callbacks, and the selected chip key is
 * owned by the caller.
 */
package com.dorririx.zmonitor2.screens.monitor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.monitor.ConnectionStatus
import com.dorririx.zmonitor2.screens.monitor.DisplayPreferences
import com.dorririx.zmonitor2.screens.monitor.MonitorAction
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.theme.zsNumberStyle
import com.dorririx.zmonitor2.util.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/** Chave estável do chip "todos". */
const val CHIP_ALL = "all"

/** Largura fixa da área (relógio + separador + chips), para decidir o colapso. */
private val TOP_BAR_FIXED_WIDTH = 290.dp
/**
 * Width set aside for each action icon when deciding whether the actions fit inline. The sum
 * counts one of these per entry returned by topBarActions.
 */
private val TOP_BAR_ACTION_WIDTH = 48.dp

/** Chave estável do tipo de pedido consoante a `mesa`. */
fun orderTypeKey(pedido: Pedido): String = when {
    // The branches are checked in order and the first match wins, so a mesa value accepted by
    // several Utils checks gets the earliest key. Anything matched by none of them falls into the
    // generic "mesas" bucket. ZSROI orders are split by their integrador, trimmed and uppercased,
    // so "take out " and "TAKE OUT" share the key "zsroi:TAKE OUT".
    Utils.isMesaTakeaway(pedido.mesa) -> "takeaway"
    Utils.isMesaDelivery(pedido.mesa) -> "delivery"
    Utils.isMesaZSROI(pedido.mesa) -> "zsroi:${pedido.integrador.trim().uppercase()}"  // por plataforma
    Utils.isMesaDineIn(pedido.mesa) -> "dinein"
    else -> "mesas"
}

/** Cor de destaque de cada tipo de pedido (configurável). `null` = neutro (usa a cor primária). */
private fun chipAccent(key: String, prefs: DisplayPreferences): Color? = when (key) {
    "takeaway" -> Color(prefs.orderTakeawayColor)
    "delivery" -> Color(prefs.orderDeliveryColor)
    "dinein" -> Color(prefs.orderDineInColor)
    "zsroi:DINE IN" -> Color(prefs.orderZSROIDineInColor)
    "zsroi:TAKE OUT" -> Color(prefs.orderZSROITakeOutColor)
    else -> if (key.startsWith("zsroi:")) Color(prefs.orderZSROIColor) else null
}

/**
 * Monta os chips (com contagem real por tipo): "todos" + um por tipo presente.
 * `mesas` usa o nome configurado do local ([tablesLabel]).
 */
fun buildTypeChips(
    orders: List<Pedido>,
    allLabel: String,
    tablesLabel: String,
    prefs: DisplayPreferences,
): List<OrderTypeChip> {
    // LinkedHashMap keeps first-appearance order, so the type chips follow the order in which each
    // type first shows up in orders. For keys [takeaway, mesas, takeaway] the result is all(3),
    // takeaway(2), mesas(1).
    val counts = LinkedHashMap<String, Int>()   // chave -> contagem (ordem de aparição)
    for (pedido in orders) counts[orderTypeKey(pedido)] = (counts[orderTypeKey(pedido)] ?: 0) + 1
    // The "all" chip always comes first and counts every order, so an empty list still yields one
    // chip, keyed CHIP_ALL, with count 0.
    val chips = mutableListOf(OrderTypeChip(CHIP_ALL, allLabel, orders.size))

    for ((key, count) in counts) {
        val label = when {
            key == "takeaway" -> "Takeaway"
            key == "delivery" -> "Delivery"
            key == "dinein" -> "Dine-In"
            key == "mesas" -> tablesLabel
            // Chip ZSROI por plataforma: nome da plataforma em title case;
            // "ZSROI" se a plataforma vier vazia.
            key.startsWith("zsroi:") -> {
                // Example: "zsroi:TAKE OUT" becomes "take out", then "Take Out". An empty
                // integrador leaves the key "zsroi:", which formats to an empty string and so
                // falls back to "ZSROI".
                key.removePrefix("zsroi:")
                    .lowercase()
                    .split(" ")
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }
                    .ifBlank { "ZSROI" }
            }
            else -> key
        }
        // color comes from chipAccent and is null for "mesas", which makes TypeFilterChip use the
        // theme's primary colour instead.
        chips.add(OrderTypeChip(key = key, label = label, count = count, color = chipAccent(key, prefs)))
    }
    return chips
}

/** Ações da barra, consoante o modo do monitor e as permissões. */
@Composable
private fun topBarActions(
    isClientScreen: Boolean,
    isLocked: Boolean,
    canClearRequests: Boolean,
    canSelectProduction: Boolean,
    canSendMessage: Boolean,
): List<TopBarAction> = buildList {
    // The order of these additions is the order of the inline icons and of the overflow menu
    // entries. With isLocked true, only three entries remain: recover, settings, and either the
    // client monitor (client screen) or the summary (other screens).
    if (isClientScreen) add(TopBarAction(MonitorAction.OpenClientMonitor, R.drawable.ic_appbar_client_screen, stringResource(R.string.ClientMonitor)))
    if (canSendMessage && !isLocked) add(TopBarAction(MonitorAction.OpenNewMessage, R.drawable.ic_appbar_message, stringResource(R.string.messageNew)))
    if (!isClientScreen && canSelectProduction && !isLocked) add(TopBarAction(MonitorAction.OpenSelectCentros, R.drawable.ic_appbar_centros, stringResource(R.string.SelectProduction)))
    if (!isLocked) add(TopBarAction(MonitorAction.OpenDesbloquear, R.drawable.ic_appbar_unlock, stringResource(R.string.action_unlock)))
    // Recover and settings are added unconditionally, so the list is never empty.
    add(TopBarAction(MonitorAction.OpenRecuperar, R.drawable.ic_appbar_recover, stringResource(R.string.actionRecuperar)))
    if (!isClientScreen) add(TopBarAction(MonitorAction.OpenSummary, R.drawable.ic_appbar_summary, stringResource(R.string.action_resumo)))
    if (canClearRequests && !isLocked) add(TopBarAction(MonitorAction.ClearOrders, R.drawable.ic_appbar_clear, stringResource(R.string.ClearRequests)))
    add(TopBarAction(MonitorAction.OpenSettings, R.drawable.ic_appbar_settings, stringResource(R.string.action_settings)))
}

@Composable
fun MonitorTopBar(
    connectionStatus: ConnectionStatus,
    isClientScreen: Boolean,
    isLocked: Boolean,
    canClearRequests: Boolean,
    canSelectProduction: Boolean,
    canSendMessage: Boolean,
    chips: List<OrderTypeChip>,
    selectedChipKey: String,
    onChipSelected: (String) -> Unit,
    onStatusClick: () -> Unit,
    onAction: (MonitorAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The status colour is shared by the LED dot and the label text.
    val statusColor = when (connectionStatus) {
        ConnectionStatus.LOADING -> Color(0xFFFFC107)   // amarelo -> a ligar
        ConnectionStatus.OFFLINE -> Color(0xFFFF5252)   // vermelho -> offline
        ConnectionStatus.ONLINE -> Color(0xFF67C23A)    // verde -> online
        ConnectionStatus.SYNC_ERROR -> Color(0xFFFF9800)  // laranja -> erro de sincronização
    }
    // Only the sync-error label comes from a string resource; the other three are fixed texts.
    val statusLabel = when (connectionStatus) {
        ConnectionStatus.LOADING -> "A LIGAR"
        ConnectionStatus.OFFLINE -> "OFFLINE"
        ConnectionStatus.ONLINE -> "ONLINE"
        ConnectionStatus.SYNC_ERROR -> stringResource(R.string.monitorSyncErrorLed)
    }
    // The number of actions drives the overflow decision below and is rendered either as inline
    // icons or as menu entries.
    val actions = topBarActions(isClientScreen, isLocked, canClearRequests, canSelectProduction, canSendMessage)

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Example: with every permission on a non-client, unlocked screen there are 7 actions, so
        // the threshold is 290 + 48 × 7 = 626 dp, and any narrower bar collapses the actions into
        // the menu. The chips' width is not part of this sum; they scroll within whatever width is
        // left.
        val needsOverflow = maxWidth < TOP_BAR_FIXED_WIDTH + TOP_BAR_ACTION_WIDTH * actions.size
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Estado de ligação (clicável)
            Row(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.small)
                    .clickable { onStatusClick() }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(statusColor))   // bolinha LED
                Text(
                    statusLabel,
                    color = statusColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Separador vertical
            Box(
                Modifier
                    .padding(horizontal = 8.dp)
                    .width(1.dp)
                    .height(22.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )

            // The date is dropped whenever the actions collapse, freeing width on narrow bars.
            TopBarClock(showDate = !needsOverflow)

            // Chips de filtro por tipo (centrados, com contagem) — com scroll horizontal se não couberem
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Os chips só aparecem com 2+ tipos: com um só, o chip do tipo duplicaria o "todos".
                if (chips.size > 2) {
                    // chips includes the "all" entry, so size > 2 means at least two distinct
                    // types. With a single type, as in the compact preview, the row stays empty
                    // but still takes its weighted share of the width.
                    chips.forEach { chip ->
                        TypeFilterChip(
                            chip = chip,
                            selected = chip.key == selectedChipKey,
                            onClick = { onChipSelected(chip.key) },
                        )
                    }
                }
            }

            // Inline buttons and menu entries both send action.action through onAction, so the
            // caller receives the same events in either layout.
            if (needsOverflow) {
                TopBarOverflowMenu(actions, onAction)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    actions.forEach { action ->
                        IconButton(onClick = { onAction(action.action) }) {
                            TopBarActionIcon(action)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wide-layout preview: four chips, so the filter row is shown, and seven actions.
 */
@PreviewLightDark
@Composable
private fun MonitorTopBarPreview() {
    ZsMonitorTheme {
        MonitorTopBar(
            connectionStatus = ConnectionStatus.ONLINE,
            isClientScreen = false,
            isLocked = false,
            canClearRequests = true,
            canSelectProduction = true,
            canSendMessage = true,
            chips = listOf(
                OrderTypeChip(CHIP_ALL, "todos", 5),
                OrderTypeChip("mesas", "Mesas", 3),
                OrderTypeChip("takeaway", "Takeaway", 1),
                OrderTypeChip("delivery", "Delivery", 1),
            ),
            selectedChipKey = CHIP_ALL,
            onChipSelected = {},
            onStatusClick = {},
            onAction = {},
        )
    }
}

/**
 * Preview with only "all" plus one type, so the chip row renders empty.
 */
@PreviewLightDark
@Composable
private fun MonitorTopBarCompactPreview() {
    ZsMonitorTheme {
        MonitorTopBar(
            connectionStatus = ConnectionStatus.ONLINE,
            isClientScreen = false,
            isLocked = false,
            canClearRequests = true,
            canSelectProduction = true,
            canSendMessage = true,
            chips = listOf(
                OrderTypeChip(CHIP_ALL, "todos", 5),
                OrderTypeChip("mesas", "Mesas", 3),
            ),
            selectedChipKey = CHIP_ALL,
            onChipSelected = {},
            onStatusClick = {},
            onAction = {},
        )
    }
}

/**
 * Icons are tinted with onSurface unless the action keeps its original colours, in which case
 * Color.Unspecified leaves the drawable untinted.
 */
@Composable
private fun TopBarActionIcon(action: TopBarAction) {
    Icon(
        painter = painterResource(action.icon),
        contentDescription = action.label,
        modifier = Modifier.size(action.iconSize),
        tint = if (action.keepOriginalColors) Color.Unspecified else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Collapsed form of the actions: a single menu button whose dropdown lists every action with its
 * icon and label.
 */
@Composable
private fun TopBarOverflowMenu(
    actions: List<TopBarAction>,
    onAction: (MonitorAction) -> Unit,
) {
    // Open state is local and kept across recompositions by remember. It starts closed again
    // whenever the menu re-enters composition, for example after the bar widens and then narrows.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(painterResource(R.drawable.ic_appbar_menu), contentDescription = null)
        }
        // Tapping an item closes the menu before dispatching its action; tapping outside closes it
        // without any action.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label) },
                    onClick = { expanded = false; onAction(action.action) },
                    leadingIcon = { TopBarActionIcon(action) },
                )
            }
        }
    }
}

/**
 * Time and date start as empty strings and are filled on the effect's first pass, so the very
 * first frame can show a blank clock.
 */
@Composable
private fun TopBarClock(showDate: Boolean) {
    var timeText by remember { mutableStateOf("") }
    var dateText by remember { mutableStateOf("") }
    // Keyed on Unit, the loop starts once when the clock enters composition and is cancelled when
    // it leaves. The formatters are built once per run with the default locale read at that
    // moment.
    LaunchedEffect(Unit) {
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFmt = SimpleDateFormat("EEE dd MMM", Locale.getDefault())
        while (true) {
            val now = Date()
            timeText = timeFmt.format(now)
            // Any "." in the formatted day and month is removed before uppercasing. The date is
            // refreshed even while showDate is false, so it is current when it reappears.
            dateText = dateFmt.format(now).replace(".", "").uppercase(Locale.getDefault())
            // With a one-second tick, a change of minute shows up within about a second.
            delay(1_000)
        }
    }
    Text(
        text = timeText,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        style = zsNumberStyle,
    )
    if (showDate) {
        Text(
            text = dateText,
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

/**
 * Selected chips get a filled container and a bold label; unselected ones are transparent with the
 * variant text colour.
 */
@Composable
private fun TypeFilterChip(
    chip: OrderTypeChip,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val containerColor = if (selected) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent
    val contentColor = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // Cor de destaque do tipo (na contagem), visível mesmo sem seleção
    val accent = chip.color ?: MaterialTheme.colorScheme.primary

    Row(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .background(containerColor)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = chip.label,
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            softWrap = false,   // nunca quebrar os chips em 2 linhas
            maxLines = 1,
        )
        // Count badge: the accent at 25% alpha behind accent-coloured text, so the type colour
        // stays visible whether or not the chip is selected.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.25f))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        ) {
            Text(text = chip.count.toString(), color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, style = zsNumberStyle)
        }
    }
}
