/*
 * Lets the user pick which centros to monitor and their colours. The working list sits in Compose
 * state, is built from Global on creation and is replaced by a new list on each toggle, select-all
 * or colour change, after which updateGlobalCentros writes it to Global and to default shared
 * preferences. Colour edits open a picker dialog keyed by codigo and return through
 * onColorSelected.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import android.graphics.Color
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.Global
import java.util.concurrent.CopyOnWriteArrayList

class SelectCentrosActivity : AppCompatActivity(), ColorPickerDialogListener {

    private val gson = Gson()
    /**
     * Each change assigns a new list so Compose sees it and recomposes the content.
     */
    private var centros by mutableStateOf(emptyList<CentroProducao>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_activity_select_centros)

        centros = buildCentrosList()

        setContent {
            ZsMonitorTheme {
                val title = getString(R.string.title_activity_select_centros)
                // Mapped to the UI item type on each recomposition; a null descricao shows as
                // empty text.
                val items = centros.map { centro ->
                    SelectableItem(
                        codigo = centro.codigo,
                        descricao = centro.descricao ?: "",
                        color = centro.color,
                        selected = centro.selected,
                        showColorPicker = true
                    )
                }

                // remember keeps one lambda across recompositions; it reads the centros property
                // at call time, so it still sees the latest list.
                val onToggleSelected = remember {
                    { index: Int ->
                        centros = centros.mapIndexed { i, centro ->
                            if (i == index) centro.copy(selected = !centro.selected) else centro
                        }

                        updateGlobalCentros()
                    }
                }

                val onSelectAll = remember {
                    { selectedAll: Boolean ->
                        centros = centros.map { it.copy(selected = selectedAll) }

                        updateGlobalCentros()
                    }
                }

                val onEditColor = remember {
                    { index: Int ->
                        val item = centros[index]
                        // parseColor expects the stored string in a form such as #RRGGBB and
                        // throws IllegalArgumentException otherwise.
                        val color: Int = Color.parseColor(item.color)
                        // Using codigo as dialog id lets onColorSelected find which centro the
                        // result belongs to.
                        ColorPickerDialog.newBuilder().setColor(color).setDialogId(item.codigo)
                            .show(this@SelectCentrosActivity)
                    }
                }

                val onExit = remember {
                    {
                        // Saves once more before closing, even if nothing changed.
                        updateGlobalCentros()

                        finish()
                    }
                }

                ScreenSelectItems(
                    title = title,
                    items = items,
                    onToggle = onToggleSelected,
                    onSelectAll = onSelectAll,
                    onColorPick = onEditColor,
                    onDone = onExit
                )
            }
        }
    }

    private fun buildCentrosList(): List<CentroProducao> {
        return buildCentroSelection(
            all = Global.AllCentros,
            selected = Global.SelectedCentros
        )
    }

    /**
     * Writes the same selection to Global and to preferences so both agree after each change.
     */
    private fun updateGlobalCentros() {
        val selected = selectedCentrosToSave(centros)

        // Update global with selected centros only
        Global.SelectedCentros = CopyOnWriteArrayList(selected)

        val prefs = TopCurCentros()
        prefs.centros = selected

        //   SharedPreferences
        val des = PreferenceManager.getDefaultSharedPreferences(this).edit()
        // Stored as the JSON of a TopCurCentros holding the list, under the selectedCentros key.
        des.putString("selectedCentros", gson.toJson(prefs))
        des.apply()
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        let {
            // Drops the alpha byte and pads to six hex digits; e.g. 0xFF00FF00 becomes #00FF00.
            val colorHex: String = String.format("#%06X", 0xFFFFFF and color)

            centros = centros.map {
                if (it.codigo == dialogId) it.copy(color = colorHex) else it
            }

            updateGlobalCentros()
        }
    }

    /**
     * Dismissal without a choice leaves colours unchanged.
     */
    override fun onDialogDismissed(dialogId: Int) {}
}
