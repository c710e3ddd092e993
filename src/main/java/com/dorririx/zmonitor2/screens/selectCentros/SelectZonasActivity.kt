/*
 * Shows the zonas as a selectable Compose screen and saves the user's choice. onCreate merges
 * Global.AllZonas with Global.SelectedZonas into the zonas state. Each callback replaces that
 * state with a new list and then calls updateGlobalZonas, which writes the selected subset to
 * Global.SelectedZonas and, as JSON, to shared preferences. Colour changes go through
 * ColorPickerDialog, and its result arrives in onColorSelected keyed by the zona's codigo.
 */
package com.dorririx.zmonitor2.screens.selectCentros

import android.graphics.Color
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.TopCurZonas
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.Global
import java.util.concurrent.CopyOnWriteArrayList

class SelectZonasActivity : AppCompatActivity(), ColorPickerDialogListener {
    private val gson = Gson()
    /**
     * This is Compose state, so assigning a new list recomposes the screen; updates therefore
     * replace the list rather than mutating it.
     */
    private var zonas by mutableStateOf<List<Zona>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_activity_select_zonas)
        zonas = buildZonasList()

        setContent {
            ZsMonitorTheme {
                ScreenSelectItems(
                    title = getString(R.string.title_activity_select_zonas),
                    items = zonas.map {
                        SelectableItem(
                            codigo = it.codigo,
                            descricao = it.descricao.orEmpty(),
                            color = it.color,
                            selected = it.selected,
                            showColorPicker = it.codigo > 0,
                        )
                    },
                    onToggle = { index ->
                        zonas = zonas.mapIndexed { itemIndex, zona ->
                            if (itemIndex == index) zona.copy(selected = !zona.selected) else zona
                        }
                        updateGlobalZonas()
                    },
                    onSelectAll = { selected ->
                        zonas = zonas.map { it.copy(selected = selected) }
                        updateGlobalZonas()
                    },
                    onColorPick = { index ->
                        val zona = zonas[index]
                        if (zona.codigo > 0) {
                            ColorPickerDialog
                                .newBuilder()
                                .setColor(Color.parseColor(zona.color))
                                .setDialogId(zona.codigo)
                                .show(this)
                        }
                    },
                    onDone = {
                        updateGlobalZonas()
                        finish()
                    },
                )
            }
        }
    }

    override fun onDestroy() {
        // Saving again here stores the last state even when the screen is left without onDone.
        updateGlobalZonas()
        super.onDestroy()
    }

    private fun buildZonasList(): List<Zona> {
        return buildZonaSelection(
            all = Global.AllZonas,
            selected = Global.SelectedZonas,
        )
    }

    private fun updateGlobalZonas() {
        // Each save is a full snapshot: the global list is replaced by a new CopyOnWriteArrayList,
        // and the same list is wrapped in TopCurZonas and stored under the key selectedZonas.
        val selectedZonas = selectedZonasToSave(zonas)
        Global.SelectedZonas = CopyOnWriteArrayList(selectedZonas)

        val temp = TopCurZonas()
        temp.zonas = selectedZonas
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.putString("selectedZonas", gson.toJson(temp))
        editor.apply()
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        // Masks off the alpha byte and formats the RGB as six hex digits, e.g. 0xFF12AB34 becomes
        // #12AB34.
        val newColor = String.format("#%06X", 0xFFFFFF and color)
        zonas = zonas.map { zona ->
            if (zona.codigo == dialogId) zona.copy(color = newColor) else zona
        }
        updateGlobalZonas()
    }

    override fun onDialogDismissed(dialogId: Int) {}
}
