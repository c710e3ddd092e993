/*
 * Renders the recover-orders screen from one UiState snapshot and reports every tap or keystroke
 * through callbacks. It keeps no screen state of its own beyond the chip row's scroll position.
 * RecoverOrdersContent stacks three parts: filter chips that are skipped in take-away, a search
 * field, and a body that is either a spinner, an empty message or a lazy list of RecoverOrderCard
 * rows. Each card uses StatusBadge for its state labels and parseColorOrNull to turn the order's
 * centre colour string into a tint and a dot. The function extends ColumnScope so that each body
 * branch can take weight(1f) and fill the height the parent column leaves over.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsColors
import com.dorririx.zmonitor2.theme.zsNumberStyle

/**
 * Contenido de la pantalla de recuperar comandas.
 *
 *  - Fila de chips filtros (Todos / Completados / Eliminados). Cada chip = etiqueta + badge
 *    numerico en circulo del color semantico. Ocultos si [isTakeAway].
 *  - Campo de busqueda.
 *  - Lista de comandas. Cada item muestra numero, referencia externa, badges de estado
 *    (Eliminado / Completado), hora y mesa + centro.
 */
@Composable
fun ColumnScope.RecoverOrdersContent(
    state: RecoverOrdersViewModel.UiState,
    onFilter: (RecoverOrdersViewModel.Filter) -> Unit,
    onQuery: (String) -> Unit,
    onItemClick: (RecoverOrdersViewModel.OrderItem) -> Unit,
    onInfoClick: (RecoverOrdersViewModel.OrderItem) -> Unit
) {
    // Chips de filtro: ocultos en take-away.
    if (!state.isTakeAway) {
        // The chips scroll sideways rather than being squeezed, so long translated labels on the
        // three chips stay on one line each.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The All badge counts state.items rather than visibleItems, so its number does not
            // change while a query is typed. The other two counts come precomputed from the state.
            RecoverFilterChip(
                text = stringResource(R.string.recoverFilterAll),
                count = state.items.size,
                color = MaterialTheme.colorScheme.primary,
                selected = state.filter == RecoverOrdersViewModel.Filter.ALL,
                onClick = { onFilter(RecoverOrdersViewModel.Filter.ALL) },
                testTag = "RecoverOrders_FilterAll"
            )
            // A tap only reports the filter through onFilter. The highlight moves only once the
            // caller supplies a new state whose filter matches this chip.
            RecoverFilterChip(
                text = stringResource(R.string.btnCompletos),
                count = state.completedCount,
                color = ZsColors.actionGreen,
                selected = state.filter == RecoverOrdersViewModel.Filter.COMPLETED,
                onClick = { onFilter(RecoverOrdersViewModel.Filter.COMPLETED) },
                testTag = "RecoverOrders_FilterCompleted"
            )
            RecoverFilterChip(
                text = stringResource(R.string.btnEliminados),
                count = state.deletedCount,
                color = ZsColors.actionRed,
                selected = state.filter == RecoverOrdersViewModel.Filter.DELETED,
                onClick = { onFilter(RecoverOrdersViewModel.Filter.DELETED) },
                testTag = "RecoverOrders_FilterDeleted"
            )
        }
        // This spacer sits inside the take-away check, so in take-away the search field starts
        // flush at the top.
        Spacer(Modifier.height(8.dp))
    }

    // Barra de busqueda.
    OutlinedTextField(
        value = state.query,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth().testTag("RecoverOrders_Search"),
        placeholder = { Text(stringResource(R.string.buscarComanda)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (state.query.isNotEmpty()) {
                // The clear button is shown only while there is text. It sends an empty string
                // through onQuery, the same path as typing, so the caller's handler is the only
                // place the query changes.
                IconButton(onClick = { onQuery("") }, modifier = Modifier.testTag("RecoverOrders_SearchClear")) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        },
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        )
    )

    Spacer(Modifier.height(8.dp))

    // Lista de comandas. Lazy para no materializar filas fuera del viewport.
    val visible = state.visibleItems
    // Branch order matters. Loading is checked first, so the spinner wins even while visible is
    // empty, and the list is reached only when not loading and at least one item is visible.
    when {
        // weight(1f) makes the body fill the height left below the search field. This modifier
        // exists only because the function runs in ColumnScope.
        state.isLoading -> Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.Reloading),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
            }
        }

        // The message depends on isFiltered. A filter or query that matches nothing shows
        // recoverNoMatch, and an unfiltered empty list shows recoverEmpty.
        visible.isEmpty() -> {
            // No hay comandas o el filtro/busqueda no encontro nada.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("RecoverOrders_Empty"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(if (state.isFiltered) R.string.recoverNoMatch else R.string.recoverEmpty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp)
                )
            }
        }

        else -> LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("RecoverOrders_List"),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // items(visible) emits one card per visible order. Each click lambda captures its own
            // item, so the callbacks receive the exact order that was tapped.
            items(visible) { item ->
                RecoverOrderCard(
                    item = item,
                    isTakeAway = state.isTakeAway,
                    onClick = { onItemClick(item) },
                    onInfoClick = { onInfoClick(item) }
                )
            }
        }
    }
}

/**
 * Chip de filtro. Fila horizontal con etiqueta + numero en un circulo del color.
 * El chip activo lleva fondo surfaceContainerHighest.
 */
@Composable
private fun RecoverFilterChip(
    text: String,
    count: Int,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // Modifier order matters here. Clipping before background rounds the fill, and clickable
    // before padding makes the padding part of the touch area.
    Row(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selected chip is set apart by a bold weight and onSurface colour. Unselected chips
        // use normal weight and onSurfaceVariant.
        Text(
            text = text,
            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
        // Circulo con el numero.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(color.copy(alpha = 0.25f))
                .padding(horizontal = 7.dp, vertical = 1.dp)
        ) {
            // The count is drawn in the full semantic colour on a 25% alpha wash of that same
            // colour, so each chip's badge keeps its hue whether or not it is selected.
            Text(
                text = count.toString(),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                style = zsNumberStyle
            )
        }
    }
}

/**
 * Item de la lista:
 *  - Primera línea: [círculo color del centro] número · [referencia externa] · etiqueta estado si
 *    procede · hora a la derecha.
 *  - Segunda línea: mesa · centro.
 * Toda la tarjeta es pulsable; el botón de info solo aparece si hay `productDetails`.
 */
@Composable
internal fun RecoverOrderCard(
    item: RecoverOrdersViewModel.OrderItem,
    isTakeAway: Boolean,
    onClick: () -> Unit,
    onInfoClick: () -> Unit
) {
    // The result is null when the order has no colour or the string cannot be parsed. That single
    // null removes both the card tint and the leading dot below.
    val centroColor = parseColorOrNull(item.centroColor)
    val bg = MaterialTheme.colorScheme.surfaceContainerHigh
    // The card paints two backgrounds: opaque surfaceContainerHigh first, then the centre colour
    // at 14% alpha on top. The tint therefore blends over the surface colour, not over whatever
    // lies behind the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .then(if (centroColor != null) Modifier.background(centroColor.copy(alpha = 0.14f)) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("RecoverOrders_Card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Primera linea: indicador + numero + referencia externa + hora a la derecha.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 10dp dot and its 8dp gap are added together, so a card without a centre colour
            // starts directly with the number.
            if (centroColor != null) {
                Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(centroColor))
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = item.number,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                style = zsNumberStyle,
                modifier = Modifier.testTag("RecoverOrders_ItemNumber")
            )
            // The external reference is wrapped in brackets and shown only when non-empty. Its
            // spacer lives inside the same check, so an empty reference leaves no gap.
            if (item.externalId.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "[${item.externalId}]",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The weighted spacer absorbs the free width and pushes the badges and the time toward
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Badges de estado (eliminado / completado).
            if (item.isDeleted) {
                StatusBadge(text = stringResource(R.string.recoverStatusDeleted), color = ZsColors.actionRed)
            }
            // An order can carry both badges. The 4dp gap is added only when the deleted badge
            // already precedes this one.
            if (item.isCompleted) {
                if (item.isDeleted) Spacer(Modifier.width(4.dp))
                // The same green badge reads recoverStatusDelivered in take-away and
                // recoverStatusCompleted otherwise.
                StatusBadge(
                    text = stringResource(if (isTakeAway) R.string.recoverStatusDelivered else R.string.recoverStatusCompleted),
                    color = ZsColors.actionGreen
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = item.time,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                style = zsNumberStyle
            )
        }
        // Segunda linea: mesa · centro. Una sola linea, con elipsis si no cabe.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Blank parts are dropped before joining. For example, mesa "5" with centro "Bar"
            // shows "5 · Bar", mesa "5" with a blank centro shows just "5", and both blank gives
            // empty text. weight(1f) lets the text shrink and ellipsize instead of pushing the
            // info button off the row.
            Text(
                text = listOf(item.mesa, item.centro).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f).testTag("RecoverOrders_ItemDesc")
            )
            // Boton info: sólo se pinta si hay productDetails.
            if (item.productDetails.isNotEmpty()) {
                // The button is fixed at 40dp. Its tap goes only to onInfoClick and does not also
                // trigger the card's onClick.
                IconButton(
                    onClick = onInfoClick,
                    modifier = Modifier.size(40.dp).testTag("RecoverOrders_InfoBtn")
                ) {
                    Icon(Icons.Filled.Info, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Etiqueta de estado del item de la lista. */
@Composable
private fun StatusBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.22f))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        // The label is coloured with the badge colour over a 22% alpha wash and limited to one
        // line, so a long translation cannot grow the row's height.
        Text(text = text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Null or blank input returns null without calling the parser. Any other string goes to
 * android.graphics.Color.parseColor, whose ARGB int is wrapped in a Compose Color. For example,
 * "#FF0000" becomes opaque red, while a string the parser rejects raises IllegalArgumentException
 * and also yields null.
 */
private fun parseColorOrNull(hex: String?): Color? =
    if (hex.isNullOrBlank()) null else try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: IllegalArgumentException) { null }
