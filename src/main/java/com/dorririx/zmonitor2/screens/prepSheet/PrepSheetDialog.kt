/*
 * Shows one product's preparation sheet in a dialog. The layout follows the screen orientation.
 * PrepSheetDialog sizes the dialog from the screen's dp dimensions. It then places PrepSheetPhoto,
 * only when hasPhoto is true, next to or above PrepSheetBody. PrepSheetBody picks a loading
 * notice, an empty notice or a scrolling list of PrepStepRow, and each row renders its non-blank
 * fields through PrepField. All content comes from the PrepSheetPanel passed in; the only state
 * kept locally is the scroll position and the image painter.
 */
package com.dorririx.zmonitor2.screens.prepSheet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.PrepStep
import com.dorririx.zmonitor2.screens.monitor.PrepSheetPanel
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold

// Passo a passo de preparação.
//  • Em LANDSCAPE: foto à esquerda + passos à direita.
//  • Em PORTRAIT: foto em cima + passos por baixo.
//  • Sem fotografia: só os passos.
@Composable
fun PrepSheetDialog(
    panel: PrepSheetPanel,
    onDismiss: () -> Unit,
) {
    // Altura como fracção da altura do ecrã; a orientação decide o layout.
    val configuration = LocalConfiguration.current
    // The comparison is strict, so a square screen counts as portrait.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    // For example, a landscape screen 800dp high gives 800 × 0.86 = 688dp of fixed height, and a
    // portrait screen 1280dp high gives 1280 × 0.82 = 1049.6dp as the maximum.
    val height = (configuration.screenHeightDp * (if (isLandscape) HEIGHT_LANDSCAPE else HEIGHT_PORTRAIT)).dp
    // Turning off the platform default width lets the fillMaxWidth fraction below be taken against
    // the whole window instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A blank or whitespace-only product name falls back to the generic sheet title.
        ZsDialogScaffold(
            title = panel.produto.takeIf { it.isNotBlank() } ?: stringResource(R.string.prepSheetTitle),
            onDismiss = onDismiss,
            modifier = Modifier
                .fillMaxWidth(if (isLandscape) WIDTH_LANDSCAPE else WIDTH_PORTRAIT)
                // LANDSCAPE: altura fixa.
                // PORTRAIT: o conteúdo define o tamanho, até à altura máxima.
                .then(
                    if (isLandscape) Modifier.height(height)
                    else Modifier.heightIn(max = height)
                )
                .testTag("PrepSheet_Dialog"),
        ) {
            // This subtitle is always shown, so when the product name is blank it repeats the
            // title.
            Text(
                text = stringResource(R.string.prepSheetTitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            // In landscape, weight(1f) gives the Row all the height left under the subtitle, so
            // the photo and the steps both stretch to the fixed dialog height.
            if (isLandscape) {
                // LANDSCAPE: foto à esquerda + passos à direita.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // Without a photo the body holds the only weight in the Row, so it takes the
                    // full width.
                    if (hasPhoto(panel)) {
                        // After the 14dp spacer, the width is split 0.44 to 0.56 between photo and
                        // steps.
                        PrepSheetPhoto(panel, Modifier.weight(PHOTO_WEIGHT).fillMaxHeight())
                        Spacer(Modifier.width(14.dp))
                    }
                    PrepSheetBody(panel, Modifier.weight(STEPS_WEIGHT).fillMaxHeight())
                }
            } else {
                // PORTRAIT: foto em cima + passos por baixo
                Column(
                    modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The enclosing Column uses weight(1f, fill = false), so it may shrink to its
                    // content but never grows past the space left under the maximum height; this
                    // lets short sheets produce a short dialog.
                    if (hasPhoto(panel)) {
                        // The photo has a fixed 240dp height, so only the steps below it compete
                        // for the remaining space.
                        PrepSheetPhoto(panel, Modifier.fillMaxWidth().height(PHOTO_TOP_HEIGHT))
                        Spacer(Modifier.height(10.dp))
                    }
                    // Because the parent column is bounded by the maximum height, the
                    // verticalScroll in the body gets a finite height and scrolls when the steps
                    // overflow.
                    PrepSheetBody(panel, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * This is true when a decoded bitmap is present or the URL has non-whitespace text; the bitmap
 * alone is enough even if the URL is null.
 */
private fun hasPhoto(panel: PrepSheetPanel): Boolean =
    panel.photo != null || !panel.photoUrl.isNullOrBlank()

// Altura da fotografia quando fica por cima dos passos (portrait).
private val PHOTO_TOP_HEIGHT = 240.dp

/**
 * The bitmap takes precedence over the URL. ContentScale.Fit keeps the aspect ratio, so the
 * container background shows around images that do not match the box.
 */
@Composable
private fun PrepSheetPhoto(panel: PrepSheetPanel, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .testTag("PrepSheet_Photo"),
        contentAlignment = Alignment.Center,
    ) {
        val desc = stringResource(R.string.prepSheetPhoto)
        val bitmap = panel.photo
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = desc,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Coil loads the URL asynchronously. Until the image arrives the painter draws
            // nothing, so only the box background is visible.
            panel.photoUrl != null -> {
                val painter = rememberAsyncImagePainter(panel.photoUrl)
                Image(
                    painter = painter,
                    contentDescription = desc,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Loading is checked first, so an empty step list that is still loading shows the loading text,
 * not the empty message.
 */
@Composable
private fun PrepSheetBody(panel: PrepSheetPanel, modifier: Modifier = Modifier) {
    when {
        panel.loading -> PrepSheetNotice(
            text = stringResource(R.string.prepSheetLoading),
            modifier = modifier,
        )
        panel.steps.isEmpty() -> PrepSheetNotice(
            text = stringResource(R.string.prepSheetEmpty),
            modifier = modifier,
        )
        else -> Column(
            // Só faz scroll se os passos não couberem.
            modifier = modifier.verticalScroll(rememberScrollState()).testTag("PrepSheet_Steps"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Displayed numbers are one-based: the step at index 0 is shown as 1.
            panel.steps.forEachIndexed { index, step ->
                PrepStepRow(index + 1, step)
            }
        }
    }
}

// Passo numerado + campos SÓ quando têm valor.
@Composable
private fun PrepStepRow(number: Int, step: PrepStep) {
    // The row is a fixed 28dp circular number badge, a 12dp gap, and a weighted column that takes
    // the remaining width for the fields.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Only the action is emphasised, at 18sp bold. Each field is skipped when blank, so a
            // step whose fields are all blank shows just its number badge.
            PrepField(R.string.prepSheetAccao, step.accao, emphasize = true)
            PrepField(R.string.prepSheetProduto, step.produto)
            PrepField(R.string.prepSheetTemperatura, step.temperatura)
            PrepField(R.string.prepSheetTempo, step.tempo)
            PrepField(R.string.prepSheetObservacoes, step.observacoes)
        }
    }
}

// Linha rótulo/valor; não mostra nada quando o valor está em branco.
@Composable
private fun PrepField(labelRes: Int, value: String, emphasize: Boolean = false) {
    // An early return on blank or whitespace-only text emits nothing, not even the 2dp vertical
    // padding.
    if (value.isBlank()) return
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        // The fixed 104dp label width lines up the values of every field in a column; longer
        // labels wrap inside that width.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier.width(104.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (emphasize) 18.sp else 16.sp,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Holds the loading and empty messages at a minimum height of 90dp. fillMaxWidth is chained after
 * the caller's modifier, so these notices always span the available width.
 */
@Composable
private fun PrepSheetNotice(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .heightIn(min = 90.dp)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
    }
}

/**
 * The 1280×800 size makes the width larger than the height, so the preview takes the landscape
 * branch; with no photo, the steps span the full width.
 */
@Preview(name = "PrepSheet — Landscape", widthDp = 1280, heightDp = 800, showBackground = true)
@Composable
private fun PrepSheetDialogLandscapePreview() {
    ZsMonitorTheme {
        PrepSheetDialog(
            panel = PrepSheetPanel(
                codigo = 0,
                produto = "Vazia grelhada",
                loading = false,
                photo = null,
                photoUrl = null,
                steps = PREVIEW_STEPS,
            ),
            onDismiss = {},
        )
    }
}

/**
 * The 800×1280 size takes the portrait branch, where the dialog height follows the three steps up
 * to 82% of the screen height.
 */
@Preview(name = "PrepSheet — Portrait", widthDp = 800, heightDp = 1280, showBackground = true)
@Composable
private fun PrepSheetDialogPortraitPreview() {
    ZsMonitorTheme {
        PrepSheetDialog(
            panel = PrepSheetPanel(
                codigo = 0,
                produto = "Vazia grelhada",
                loading = false,
                photo = null,
                photoUrl = null,
                steps = PREVIEW_STEPS,
            ),
            onDismiss = {},
        )
    }
}

/**
 * Each sample step passes a different set of fields, so the previews show PrepField hiding omitted
 * values according to PrepStep's defaults. The last note contains a line break to show multi-line
 * values.
 */
internal val PREVIEW_STEPS = listOf(
    PrepStep(
        produto = "Vazia limpa",
        accao = "Temperar e deixar repousar",
        tempo = "10 min",
        observacoes = "Sal grosso e alho laminado",
    ),
    PrepStep(
        accao = "Grelhar",
        temperatura = "220º",
        tempo = "6 min",
        observacoes = "Virar a meio do tempo",
    ),
    PrepStep(
        produto = "Guarnição do dia",
        accao = "Empratar",
        observacoes = "Carne ao centro, guarnição à direita.\nMolho à parte.",
    ),
)

/**
 * These are fractions of the window width, made possible by usePlatformDefaultWidth = false.
 */
private const val WIDTH_LANDSCAPE = 0.86f
private const val WIDTH_PORTRAIT = 0.95f
// LANDSCAPE — altura fixa, fracção da altura do ecrã.
private const val HEIGHT_LANDSCAPE = 0.86f
// PORTRAIT — altura MÁXIMA; o conteúdo define o tamanho.
private const val HEIGHT_PORTRAIT = 0.82f
// Divisão da largura em landscape: foto à esquerda, passos à direita.
private const val PHOTO_WEIGHT = 0.44f
/**
 * The two weights add up to 1, but a Row uses only their ratio, so keep the pair in proportion
 * when changing either one.
 */
private const val STEPS_WEIGHT = 0.56f
