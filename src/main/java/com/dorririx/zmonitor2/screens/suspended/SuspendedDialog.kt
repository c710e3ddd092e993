/*
 * Shows a modal for a suspended bill panel. It has a header line, a scrolling box of the panel's
 * lines and one full-width button. SuspendedDialog builds the header text and wraps
 * ZsDialogScaffold in a Compose Dialog. It then shows either a notice or one SuspendedRow per
 * line. A dismiss request and the button both call the same onDismiss, so the caller decides when
 * the dialog goes away.
 */
package com.dorririx.zmonitor2.screens.suspended

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.screens.monitor.SuspendedLine
import com.dorririx.zmonitor2.screens.monitor.SuspendedPanel
import com.dorririx.zmonitor2.theme.cardFixedColors
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton

/**
 * Modal de conta suspensa: mostra a mesa e o centro no cabecalho e lista
 * as linhas do painel (produtos e comentarios), com uma unica acao
 * ("Ok") que fecha o dialog.
 */
@Composable
fun SuspendedDialog(
    panel: SuspendedPanel,
    onDismiss: () -> Unit,
) {
    val centro = panel.centroNome
    // A blank mesaLabel is dropped by takeIf, and a null centroNome is dropped by listOfNotNull.
    // For example, "12" and "Bar" give "12 · Bar", while a blank label with a null centroNome
    // gives "".
    val header = listOfNotNull(panel.mesaLabel.takeIf { it.isNotBlank() }, centro)
        .joinToString(" · ")

    Dialog(onDismissRequest = onDismiss) {
        ZsDialogScaffold(
            title = stringResource(R.string.suspendedTitle),
            onDismiss = onDismiss,
            modifier = Modifier.testTag("Suspended_Dialog"),
            maxWidth = 560.dp,
        ) {
            // When both parts were dropped, the header is skipped entirely, so no empty Text
            // leaves its 10dp bottom gap.
            if (header.isNotEmpty()) {
                Text(
                    text = header,
                    fontSize = 15.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // weight(1f, fill = false) lets the box shrink to short content but take only the
            // leftover space when content is long, so the scroll happens here and the button stays
            // visible. Padding comes after verticalScroll, so it scrolls with the lines. Clip
            // comes before background, so the background gets the rounded shape.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .heightIn(min = 80.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
            ) {
                // Loading is checked first, so any lines already in the panel stay hidden until
                // loading is false.
                when {
                    panel.loading -> SuspendedNotice(stringResource(R.string.suspendedLoading))
                    panel.linhas.isEmpty() -> SuspendedNotice(stringResource(R.string.suspendedEmpty))
                    else -> panel.linhas.forEach { SuspendedRow(it) }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                ZsPrimaryButton(
                    text = stringResource(R.string.ok),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                )
            }
        }
    }
}

@Composable
private fun SuspendedRow(line: SuspendedLine) {
    // The comentario flag alone picks the style; every other line is a bold 22sp product line with
    // no indent.
    if (line.comentario) {
        // Comentarios: indentados, em italico e na cor de comentario.
        Text(
            text = line.texto,
            fontSize = 18.sp,
            fontStyle = FontStyle.Italic,
            color = cardFixedColors().comment,
            modifier = Modifier.padding(start = 24.dp),
        )
    } else {
        Text(
            text = line.texto,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Shared by the loading and empty notices so both use the same muted 18sp style.
 */
@Composable
private fun SuspendedNotice(text: String) {
    Text(text, fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
