/*
 * Settings rows, all drawn through the private SettingsRow, which lays out title, summary and an
 * optional trailing slot and handles clicks and the disabled look. Each public item first resolves
 * its alias parameters, taking the first non-null of each pair or group. It then hands SettingsRow
 * a title, summary, click action and trailing content. The list and text items keep only their
 * dialog's open state or draft locally. The chosen value leaves through a callback, and the row
 * keeps showing the old value until the caller passes in the new one.
 */
package com.dorririx.zmonitor2.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.colorOverrideOrNull
import com.dorririx.zmonitor2.ui.components.ZsPrimaryButton
import com.dorririx.zmonitor2.ui.components.ZsSecondaryButton

// The sections name the same parameter differently (summary/description, onCheckedChange/onChange…);
// the alias parameters below take either name.

/** Common row: title, optional summary, optional trailing content; greyed and inert when disabled. */
@Composable
private fun SettingsRow(
    title: String,
    summary: String?,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) = Row(
    modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
        .alpha(if (enabled) 1f else 0.4f)
        .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // weight(1f) lets the texts take the remaining width, so the trailing content stays at the end
    // edge however short the title is.
    Column(Modifier.weight(1f)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        // An empty summary is skipped like null, so no blank line is left under the title.
        if (!summary.isNullOrEmpty()) Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // The trailing content sits inside the row and shares its alpha, so it greys out too when
    // disabled. A trailing control with its own click handler takes its own taps.
    trailing()
}

/**
 * Capped at 220dp and kept to one line with an ellipsis, so a long value cannot squeeze the title
 * column.
 */
@Composable
private fun ValueText(text: String) = Text(
    text, Modifier.widthIn(max = 220.dp).padding(start = 8.dp), color = MaterialTheme.colorScheme.primary,
    fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
)

@Composable
fun SettingsSwitchItem(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit = {},
    enabled: Boolean = true,
    description: String? = null,
    onChange: ((Boolean) -> Unit)? = null,
) {
    // onChange wins over onCheckedChange. A tap on the row and a flip of the switch both send the
    // opposite of checked, and the switch moves only once the caller passes the new value.
    val change = onChange ?: onCheckedChange
    SettingsRow(title, summary ?: description, enabled, onClick = { change(!checked) }) {
        Switch(checked, change, enabled = enabled)
    }
}

/** Shows the label of the current value; a tap opens the choices. Labels and values pair by index. */
@Composable
fun SettingsListItem(
    title: String,
    options: List<String>? = null,
    values: List<String>? = null,
    currentValue: String? = null,
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    entries: List<String>? = null,
    entryValues: List<String>? = null,
    labels: List<String>? = null,
    items: List<String>? = null,
    selectedValue: String? = null,
    selected: String? = null,
    onValueSelected: ((String) -> Unit)? = null,
    onSelect: ((String) -> Unit)? = null,
) {
    // The first non-null of options, entries, labels and items names the choices. With none given
    // the list is empty and the dialog shows no rows.
    val names = options ?: entries ?: labels ?: items.orEmpty()
    // Without values the names double as values. zip stops at the shorter list, so 3 names with 2
    // values give only 2 choices.
    val choices = names.zip(values ?: entryValues ?: names)
    val current = currentValue ?: selectedValue ?: selected
    val change = onValueSelected ?: onSelect ?: onValueChange
    var open by remember { mutableStateOf(false) }
    SettingsRow(title, null, enabled, onClick = { open = true }) {
        // The row shows the name paired with the current value, else the raw value, else an empty
        // string. With names A, B and values 1, 2, current 2 shows B and current 9 shows 9.
        ValueText(choices.firstOrNull { it.second == current }?.first ?: current.orEmpty())
    }
    // The dialog has only a cancel button; picking a row closes the dialog and reports the value
    // in one step.
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { ZsSecondaryButton(stringResource(R.string.cancel), { open = false }) },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                choices.forEach { (name, value) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { open = false; change(value) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the row's clickable takes the tap. Every choice whose
                        // value equals current is marked, so repeated values mark more than one
                        // row.
                        RadioButton(value == current, null)
                        Text(name, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}

/**
 * onClick defaults to an empty lambda, so the row is always clickable even when neither action nor
 * onClick is given. action wins over onClick, and the title falls back to label, then to empty.
 */
@Composable
fun SettingsActionItem(
    title: String? = null,
    summary: String? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    description: String? = null,
    label: String? = null,
    action: (() -> Unit)? = null,
) = SettingsRow(title ?: label.orEmpty(), summary ?: description, enabled, modifier, action ?: onClick)

/** A colour of 0 means "no override": the default label stands in for the swatch and reset is hidden. */
@Composable
fun SettingsColorItem(
    title: String,
    colorValue: Int,
    onClick: () -> Unit = {},
    colorThemeTitle: String? = null,
    onResetColor: (() -> Unit)? = null,
    onPick: (() -> Unit)? = null,
    defaultLabel: String? = null,
    onReset: (() -> Unit)? = null,
) {
    // A null here means no override: the summary shows the default text, the reset icon is hidden,
    // and the swatch is transparent with only its outline.
    val color = colorValue.colorOverrideOrNull()
    val defaultText = colorThemeTitle ?: defaultLabel
    val reset = onResetColor ?: onReset
    SettingsRow(title, if (color == null) defaultText else null, onClick = onPick ?: onClick) {
        // Reset appears only when there is a colour to reset and a reset callback; defaultText
        // serves as its content description.
        if (color != null && reset != null) IconButton(reset) { Icon(Icons.Filled.Refresh, defaultText, tint = MaterialTheme.colorScheme.onSurface) }
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(color?.let { Color(it) } ?: Color.Transparent)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
        )
    }
}

/**
 * Shows [value] (masked for passwords) and edits it in a dialog. When [currentValue] is given,
 * [value] is only the text shown and [currentValue] is what gets edited.
 */
@Composable
fun SettingsTextItem(
    title: String,
    summary: String? = null,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    numbersOnly: Boolean = false,
    description: String? = null,
    singleLine: Boolean = false,
    currentValue: String? = null,
    numericOnly: Boolean = false,
    maxLength: Int = Int.MAX_VALUE,
) {
    // Either flag turns on digits-only input.
    val digits = numbersOnly || numericOnly
    // null means the dialog is closed; any other value is the draft being edited.
    var editing by remember { mutableStateOf<String?>(null) }
    // The draft starts from currentValue when it is given, else from value.
    SettingsRow(title, summary ?: description, onClick = { editing = currentValue ?: value }) {
        // Masking uses value's length, one bullet per character, so "abcd" shows four bullets.
        // With currentValue set, value is shown unmasked.
        ValueText(if (isPassword && currentValue == null) "•".repeat(value.length) else value)
    }
    // Each keystroke keeps only digits when digits is on, then cuts the text to maxLength: with
    // maxLength 4, typing 12a345 leaves 1234. OK closes the dialog and sends the draft, while
    // cancel or dismiss drops it without a callback. Password and digit fields are forced to one
    // line.
    editing?.let { text ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = { ZsPrimaryButton(stringResource(R.string.ok), { editing = null; onValueChange(text) }) },
            dismissButton = { ZsSecondaryButton(stringResource(R.string.cancel), { editing = null }) },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    text,
                    { editing = (if (digits) it.filter(Char::isDigit) else it).take(maxLength) },
                    singleLine = singleLine || isPassword || digits,
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (digits) KeyboardType.Number else if (isPassword) KeyboardType.Password else KeyboardType.Text
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}

/** Expandable group; disabled (or without its header action) it neither toggles nor shows content. */
@Composable
fun SettingsSubSection(
    title: String,
    expanded: Boolean = false,
    onToggle: () -> Unit,
    enabled: Boolean = true,
    isExpanded: Boolean? = null,
    showHeaderAction: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Without the header action the section is inert even when enabled.
    val active = enabled && showHeaderAction
    // isExpanded wins over expanded, but an inactive section stays closed whatever either says:
    // enabled false with expanded true shows no content.
    val open = active && (isExpanded ?: expanded)
    // takeIf gives null when the section is inactive, so the row gets no clickable at all.
    SettingsRow(title, null, enabled, onClick = onToggle.takeIf { active }) {
        if (showHeaderAction) Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, tint = MaterialTheme.colorScheme.onSurface)
    }
    // Content is indented 12dp under its header.
    if (open) Column(Modifier.padding(start = 12.dp)) { content() }
}

/**
 * There is no onClick, so the row is read-only text with its value at the end.
 */
@Composable
fun SettingsInfoItem(title: String, value: String) = SettingsRow(title, null) { ValueText(value) }

@Composable
fun SettingsCategoryHeader(
    title: String,
    onBack: () -> Unit,
    versionLabel: String? = null,
    backTestTag: String? = null,
) = Row(
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).padding(4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The test tag is added only when backTestTag is given.
    IconButton(onBack, backTestTag?.let { Modifier.testTag(it) } ?: Modifier) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.GoBack), tint = MaterialTheme.colorScheme.onSurface)
    }
    // weight(1f) pushes the version label to the end edge.
    Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    versionLabel?.let { Text(it, Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
}

@Composable
fun SettingsCategoryItem(
    title: String,
    summary: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = SettingsRow(title, summary, enabled, modifier, onClick) {
    // The chevron has no content description and no click of its own; the row's onClick handles
    // the tap.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
