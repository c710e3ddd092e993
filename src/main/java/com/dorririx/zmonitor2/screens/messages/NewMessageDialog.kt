/*
 * Shows a two-step dialog for sending a message to chosen production centres: the first step picks
 * centres, and the second step writes the text. NewMessageDialog holds the selected codes, the
 * draft text and the current step in remembered state. It swaps CentroPicker and MessageComposer
 * on the step flag and feeds both from the same state, so going back and forth keeps the selection
 * and the draft. Sending hands the chosen codes and the trimmed text to onSend.
 */
package com.dorririx.zmonitor2.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

/**
 * Caps the draft length. The same constant truncates input in onTextChange and is the denominator
 * of the composer's counter, so the two always agree.
 */
const val MESSAGE_MAX_CHARS = 500

/**
 * Dialog para enviar uma mensagem aos centros de produção.
 *
 * Passo 1 – seleção de centros.
 * Passo 2 – composição do texto.
 */
@Composable
fun NewMessageDialog(
    centros: List<CentroProducao>,
    onSend: (List<Int>, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Codes are built with Set plus and minus, which keep insertion order. The list later given to
    // onSend therefore follows the order in which centres were ticked, or the centros order after
    // select-all.
    var selectedIds by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var messageText by remember { mutableStateOf("") }
    // False shows the picker and true shows the composer. This flag only changes on Next and Back,
    // and sending leaves it unchanged.
    var showMessageStep by remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        ZsDialogScaffold(
            title = stringResource(R.string.messageNewTitle),
            onDismiss = onDismiss,
            maxWidth = 520.dp
        ) {
            // Only one step is in composition at a time. Leaving step 2 disposes MessageComposer,
            // but the draft survives because it lives in messageText here.
            if (!showMessageStep) {
                CentroPicker(
                    centros = centros,
                    selected = selectedIds,
                    onToggle = { codigo ->
                        selectedIds = if (codigo in selectedIds) selectedIds - codigo
                        else selectedIds + codigo
                    },
                    onToggleAll = { all ->
                        selectedIds = if (all) centros.map { it.codigo }.toSet() else emptySet()
                    },
                    modifier = Modifier.weight(1f, fill = false)
                )
                ZsPrimaryButton(
                    text = stringResource(R.string.messageNext),
                    onClick = { showMessageStep = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp),
                    enabled = selectedIds.isNotEmpty()
                )
            } else {
                // Names follow centros order, not selection order, and fall back to the numeric
                // code. For example, centros [1 "Corte", 2 null] with {2, 1} selected gives
                // "Corte, 2".
                val names = centros.filter { it.codigo in selectedIds }
                    .joinToString(", ") { it.descricao ?: it.codigo.toString() }
                MessageComposer(
                    recipients = names,
                    text = messageText,
                    onTextChange = { messageText = it.take(MESSAGE_MAX_CHARS) }
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ZsSecondaryButton(
                        text = stringResource(R.string.messageBack),
                        onClick = { showMessageStep = false },
                        modifier = Modifier.weight(1f).height(48.dp)
                    )
                    ZsPrimaryButton(
                        text = stringResource(R.string.messageSend),
                        onClick = { onSend(selectedIds.toList(), messageText.trim()) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = messageText.isNotBlank()
                    )
                }
            }
        }
    }
}

@Composable
private fun CentroPicker(
    centros: List<CentroProducao>,
    selected: Set<Int>,
    onToggle: (Int) -> Unit,
    onToggleAll: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty check keeps an empty centros list from counting as all selected, since 0 == 0
    // would otherwise tick the box. The check compares counts, so it holds when every listed code
    // is in the set.
    val allSelected = centros.isNotEmpty() && selected.size == centros.size
    Text(
        text = stringResource(R.string.messagePickCentros),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        modifier = Modifier.padding(bottom = 6.dp)
    )
    // Select / deselect all
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggleAll(!allSelected) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = allSelected,
            onCheckedChange = onToggleAll,
            colors = CheckboxDefaults.colors(
                checkedColor = Color.White,
                uncheckedColor = Color.Gray,
                checkmarkColor = Color.Black
            )
        )
        Text(
            text = stringResource(R.string.SelectAllNone),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        centros.forEach { centro ->
            // White is treated as "no colour"; unparsable values are ignored
            val hex = centro.color?.takeIf { it != "#FFFFFF" }
            val tint = if (hex != null)
                // parseColor throws on formats it does not accept. The catch turns that into null,
                // so such a centre gets no tint and no dot instead of crashing composition.
                try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Exception) { null }
            else null
            // The modifier order matters here. clip comes first so both backgrounds and the click
            // ripple take the rounded shape. The 18% tint is drawn over the base surface colour.
            // Padding comes after clickable, so the padded area is still tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .then(if (tint != null) Modifier.background(tint.copy(alpha = 0.18f)) else Modifier)
                    .clickable { onToggle(centro.codigo) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = centro.codigo in selected,
                    onCheckedChange = { onToggle(centro.codigo) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.Gray,
                        checkmarkColor = Color.Black
                    )
                )
                // The dot and its spacer appear only for a parsed, non-white colour. Untinted rows
                // start their text right after the checkbox.
                if (tint != null) {
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(tint)
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = centro.descricao ?: centro.codigo.toString(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun MessageComposer(
    recipients: String,
    text: String,
    onTextChange: (String) -> Unit
) {
    val focus = remember { FocusRequester() }
    // With a Unit key, this runs once each time the composer enters composition, which is every
    // time step 2 is shown. It runs after the focusRequester modifier below is attached, so the
    // field gets focus and typing can start at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Text(
        text = stringResource(R.string.messageTo, recipients),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(focus),
        label = { Text(stringResource(R.string.ZMonitor)) },
        maxLines = 6,
        minLines = 3
    )
    // Both this count and the cap in onTextChange count UTF-16 chars, so the counter never shows
    // more than 500/500.
    Text(
        text = "${text.length}/$MESSAGE_MAX_CHARS",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
    )
}
