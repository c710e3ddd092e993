/*
 * Keeps a checklist of items copied from Global.esgotados in a StateFlow, lets the UI toggle one
 * entry or all entries, and passes the checked ones to a replaceable unlock action. Each toggle
 * rebuilds the list and recomputes allChecked and hasCheckedItems, which unlockChecked relies on
 * to refuse a read-only state or an empty selection.
 */
package com.dorririx.zmonitor2.screens.unlockProducts

import android.content.Context
import androidx.lifecycle.ViewModel
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.util.Global
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UnlockProductsViewModel(
    private val applicationContext: Context,
    private val unlockAction: (Context, ArrayList<Esgotado>) -> Unit = { ctx, items ->
        RepositoryManager.desbloquearEsgotado(ctx, items)
    },
) : ViewModel() {

    data class UiState(
        val items: List<Esgotado> = emptyList(),
        val allChecked: Boolean = false,
        val hasCheckedItems: Boolean = false,
        val readOnly: Boolean = false,
    )

    enum class UnlockResult {
        SUCCESS,
        READ_ONLY,
        NO_SELECTION,
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // Every item starts unchecked whatever its stored flag, and a null Global.esgotados gives
        // an empty list; Global.ReadOnly is read only once, here.
        val items = Global.esgotados?.map { it.copy(checked = false) } ?: emptyList()
        _uiState.value = UiState(
            items = items,
            readOnly = Global.ReadOnly,
        )
    }

    fun toggleItem(index: Int) {
        _uiState.update { state ->
            val updated = state.items.toMutableList()
            // index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
            val item = updated[index]
            updated[index] = item.copy(checked = !item.checked)
            state.copy(
                items = updated,
                allChecked = updated.all { it.checked },
                hasCheckedItems = updated.any { it.checked },
            )
        }
    }

    fun toggleAll() {
        _uiState.update { state ->
            val allChecked = !state.allChecked
            val updated = state.items.map { it.copy(checked = allChecked) }
            state.copy(
                items = updated,
                allChecked = allChecked,
                hasCheckedItems = allChecked && updated.isNotEmpty(),
            )
        }
    }

    fun unlockChecked(): UnlockResult {
        val state = _uiState.value

        // Checked before selection, so a read-only state reports READ_ONLY even with nothing
        // checked.
        if (state.readOnly) {
            return UnlockResult.READ_ONLY
        }

        if (!state.hasCheckedItems) {
            return UnlockResult.NO_SELECTION
        }

        val selected = ArrayList(
            state.items.filter { it.checked }
        )
        // Runs on the caller's thread, and the state is left unchanged, so the items stay checked.
        unlockAction(applicationContext, selected)
        return UnlockResult.SUCCESS
    }
}
