/*
 * Shows a checklist inside ZsDialogScaffold and reports every change upwards by row index. The
 * caller owns the items and must pass an updated list back before a checkbox changes. The
 * select-all box is derived from the items each time rather than stored. The OK button, the close
 * icon and a back press all end in onDone.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.ui.components.ZsDialogScaffold
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton

/** Checklist of centros or zonas; callbacks get the row index, the swatch opens the colour picker. */
@Composable
fun ScreenSelectItems(
    title: String,
    items: List<SelectableItem>,
    onToggle: (Int) -> Unit,
    onSelectAll: (Boolean) -> Unit,
    onColorPick: (Int) -> Unit,
    onDone: () -> Unit,
) {
    // all() is true on an empty list, so the isNotEmpty check keeps the box unchecked when there
    // is nothing to select. With 3 items and 2 of them selected the value is false, and a tap on
    // the row sends onSelectAll(true).
    val allSelected = items.isNotEmpty() && items.all { it.selected }
    ZsDialogScaffold(title = title, onDismiss = onDone, modifier = Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().clickable { onSelectAll(!allSelected) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = allSelected, onCheckedChange = onSelectAll)
            Text(stringResource(R.string.SelectAllNone), fontSize = 16.sp)
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Indexes are positions in this items list, not ids, so the caller has to look them up
            // in the same list it passed.
            itemsIndexed(items) { index, item ->
                Row(Modifier.fillMaxWidth().clickable { onToggle(index) }, verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox ignores its new value and calls onToggle just as the row does,
                    // so the caller decides how the item flips.
                    Checkbox(checked = item.selected, onCheckedChange = { onToggle(index) })
                    Text(item.descricao, Modifier.weight(1f), fontSize = 18.sp)
                    if (item.showColorPicker) {
                        // A colour that parseColor rejects shows as a white swatch instead of
                        // failing the row.
                        val color = runCatching { Color(android.graphics.Color.parseColor(item.color)) }.getOrDefault(Color.White)
                        // The swatch's own clickable takes its taps, so they open the colour
                        // picker without toggling the row.
                        Box(
                            Modifier.padding(8.dp).size(36.dp).background(color, MaterialTheme.shapes.small)
                                .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.small)
                                .clickable { onColorPick(index) }
                        )
                    }
                }
            }
        }
        ZsPrimaryButton(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), content = ComposableSingletons.okButtonText)
    }
}
