package com.dorririx.zmonitor2.screens.settings

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.BoolPref
import com.dorririx.zmonitor2.config.ColorPref
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.SettingsXml
import com.dorririx.zmonitor2.config.SizePref
import com.dorririx.zmonitor2.config.StringPref
import com.dorririx.zmonitor2.config.colorOverrideOrNull
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.ConfigProfile
import com.dorririx.zmonitor2.util.KeyBindings
import com.dorririx.zmonitor2.util.KeyboardCommand
import com.dorririx.zmonitor2.util.TerminalId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the modern Settings screen.
 *
 * Delegates all database test operations to [SettingsActions].
 */
class SettingsViewModel(
    private val applicationContext: Context,
    private val prefs: SharedPreferences,
    private val backup: SettingsBackupService,
    private val actions: SettingsActions = SettingsActions(applicationContext),
) : ViewModel() {

    /** One-shot events the Settings screen reacts to (toasts, pickers, dialogs). */
    sealed interface SettingsEvent {
        data class ShowToast(val message: String) : SettingsEvent

        /** Asks the UI to open the image picker for the background wallpaper. */
        data object PickWallpaper : SettingsEvent

        /** Asks the UI to open the image picker for the terminal logo. */
        data object PickLogo : SettingsEvent

        /**
         * Asks for a ringtone Uri from the system picker. The chosen Uri is written
         * back via [onRingtoneChosen].
         */
        data class PickRingtone(
            /** Currently selected sound Uri, or empty when none is set. */
            val currentUri: String,
            val title: String,
        ) : SettingsEvent

        /** Asks for a SAF destination Uri to export the XML settings file (CreateDocument). */
        data class CreateSettingsFile(val suggestedName: String) : SettingsEvent

        /** Asks for a SAF source Uri to import an XML settings file (OpenDocument). */
        data object PickSettingsFile : SettingsEvent

        /** Asks for the color-picker dialog to be shown. */
        data class ShowColorPicker(
            val key: String,
            val currentColor: Int,
            val dialogId: Int,
        ) : SettingsEvent
    }

    /** Which kind of profile picking the sheet is doing. */
    enum class ProfilePickerMode { GUARDAR, IMPORTAR }

    /** Profile picking sheet state: the mode plus the server listing once fetched. */
    data class ProfilePicker(val mode: ProfilePickerMode, val profiles: List<ConfigProfile>)

    data class UiState(
        val versionLabel: String = "",
        val terminalId: String = "",
        val usbDevices: List<DeviceEntry> = emptyList(),
        val bluetoothDevices: List<DeviceEntry> = emptyList(),
        val isTestingDb: Boolean = false,
        val isTestingPrinter: Boolean = false,
        val showPerformanceWarning: Boolean = false,
        /** Export/import in progress. */
        val isExporting: Boolean = false,
        val isImporting: Boolean = false,
        /** Non-null after a successful import — drives the result alert. */
        val importResult: SettingsXml.ImportSummary? = null,
        /** Non-null when the import was rejected; resolved to a localized alert message. */
        val importErrorRes: Int? = null,
        /** True when the imported printer isn't attached on this device (warning alert). */
        val importedPrinterMissing: Boolean = false,
        /** Shown once the language changes: it needs a restart to take effect everywhere. */
        val showLanguageRestart: Boolean = false,
        /** Profile picking sheet (null = closed). */
        val profilePicker: ProfilePicker? = null,
        val isProfileBusy: Boolean = false,
        /** Profile chosen in Guardar mode, pending overwrite confirmation. */
        val profileToOverwrite: ConfigProfile? = null,
        /** Profile pending delete confirmation. */
        val profileToDelete: ConfigProfile? = null,
        /** Name dialog for a new profile is open. */
        val isNamingProfile: Boolean = false,
        /** Current printer device type (USB=0 or BT=1). */
        val printerDeviceType: Int = PRINTER_TYPE_USB,
        /** Set of section keys for which the user expanded settings info. */
        val expandedSections: Set<String> = emptySet(),
    )

    /**
     * label is shown to the user. value is what is stored as the printer id and compared on
     * import.
     */
    data class DeviceEntry(val label: String, val value: String)

    // Pending-sound key: ringtone picker is launched via a one-shot round-trip from
    // the composable, so remember what we are editing.
    private var pendingRingtoneKey: String? = null

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // ── Reactive preference state (for Compose recomposition on pref change) ──
    private val boolState = mutableStateMapOf<String, Boolean>()
    private val stringState = mutableStateMapOf<String, String>()
    private val intState = mutableStateMapOf<String, Int>()

    /**
     * Missing keys read as false.
     */
    fun getBool(key: String) = boolState[key] ?: false
    fun setBool(key: String, value: Boolean) {
        // apply writes to disk in the background; the map is updated here so the UI reflects the
        // change at once.
        prefs.edit().putBoolean(key, value).apply()
        boolState[key] = value
    }

    // ── Typed accessors ──────────────────────────────
    // These delegate to the raw-key maps above.
    fun getBool(p: BoolPref) = getBool(p.key)
    fun setBool(p: BoolPref, value: Boolean) = setBool(p.key, value)

    fun getString(p: StringPref) = getString(p.key)
    fun setString(p: StringPref, value: String) = setString(p.key, value)

    fun getInt(p: ColorPref) = getInt(p.key)
    fun setInt(p: ColorPref, value: Int) = setInt(p.key, value)

    /**
     * The size is returned as the raw stored string, unparsed.
     */
    fun getSize(p: SizePref) = getString(p.key)

    fun requestRingtone(key: String, title: String) {
        // Only one request is remembered; a second call before the result replaces the key.
        pendingRingtoneKey = key
        _events.tryEmit(SettingsEvent.PickRingtone(getString(key), title))
    }

    fun onRingtoneChosen(uri: String) {
        // A result with no pending request is ignored. The key is cleared first, so a repeated
        // callback writes nothing.
        val key = pendingRingtoneKey ?: return
        pendingRingtoneKey = null
        setString(key, uri)
    }

    /**
     * Missing keys read as "".
     */
    fun getString(key: String) = stringState[key] ?: ""
    fun setString(key: String, value: String) {
        val editor = prefs.edit().putString(key, value)
        // The language is committed synchronously so it is on disk before the UI rebuilds.
        if (key == Prefs.language.key) editor.commit() else editor.apply()
        stringState[key] = value
        // The theme is applied the moment it changes.
        if (key == Prefs.appTheme.key) com.dorririx.zmonitor2.theme.ZsThemeController.apply(value)
        // The language is applied at once and a restart notice is shown.
        if (key == Prefs.language.key) {
            com.dorririx.zmonitor2.util.LocaleController.apply(value)
            _uiState.update { it.copy(showLanguageRestart = true) }
        }
        // Printer device type change → update UI state and the device lists
        // without a full preferences reload.
        if (key == "prefPrintDeviceType") {
            // A non-numeric value is treated as USB.
            val newType = value.toIntOrNull() ?: PRINTER_TYPE_USB
            _uiState.update { it.copy(printerDeviceType = newType) }
            // The lists are refreshed so the picker offers devices of the new type.
            refreshDevices()
        }
    }

    /**
     * Missing keys read as 0.
     */
    fun getInt(key: String) = intState[key] ?: 0
    fun setInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
        intState[key] = value
    }

    /**
     * With no collector attached, tryEmit drops the event. Once eight events are buffered behind a
     * slow collector, tryEmit returns false and the event is lost, so an event fired while the
     * screen isn't collecting is never shown.
     */
    private val _events = MutableSharedFlow<SettingsEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<SettingsEvent> = _events.asSharedFlow()

    /**
     * Property initialisers and this block run in textual order, so everything init touches (state
     * maps, _uiState, _events) must be declared above it. colorDialogIds, declared below, is not
     * yet set while init runs.
     */
    init {
        loadAllPreferences()
        refreshDevices()
        migrateConnectionMode()
    }

    /** Inject mock orders for manual testing. */
    fun injectMockOrders() {
        actions.injectMockOrders { msg -> _events.tryEmit(SettingsEvent.ShowToast(msg)) }
    }

    /** Clear mock orders from database. */
    fun clearMockOrders() {
        actions.clearMockOrders { msg -> _events.tryEmit(SettingsEvent.ShowToast(msg)) }
    }

    /** Resets the demo data. */
    fun resetDemoData() {
        actions.resetDemoData { msg -> _events.tryEmit(SettingsEvent.ShowToast(msg)) }
    }

    /** Maps preference key → color dialog ID. */
    private val colorDialogIds = mapOf(
        "prefOrderZSROIColor"                to 1,
        "prefOrderTakeawayColor"             to 2,
        "prefOrderDeliveryColor"             to 3,
        "prefOrderDineInColor"               to 4,
        "prefClientInProgressTextColor"      to 5,
        "prefClientReadyTextColor"           to 6,
        "prefClientInProgressBackgroundColor" to 7,
        "prefClientReadyBackgroundColor"     to 8,
        "prefClientInProgressHeaderBackgroundColor" to 9,
        "prefClientReadyHeaderBackgroundColor"      to 10,
        "prefClientInProgressHeaderTextColor"       to 11,
        "prefClientReadyHeaderTextColor"            to 12,
        "prefClientFooterBackgroundColor"           to 13,
        "prefOrderZSROIDineInColor"                 to 14,
        "prefOrderZSROITakeOutColor"                to 15,
        Prefs.cardTextColor.key                     to 16,
        Prefs.cardTextSecondaryColor.key            to 17,
        Prefs.clientFooterTextColor.key             to 18,
        Prefs.cardTextCommentColor.key              to 19,
    )

    /**
     * Inverse of colorDialogIds. Ids must stay unique; if two keys shared an id, only the later
     * entry would map back.
     */
    private val dialogIdToKey = colorDialogIds.entries.associate { (key, id) -> id to key }

    fun onColorSelected(dialogId: Int, color: Int) {
        // Unknown dialog ids are ignored.
        val key = dialogIdToKey[dialogId] ?: return
        setInt(key, color)
    }

    /**
     * Current key codes bound to [command], resolved for the UI. Read through the
     * reactive [stringState] so Compose observes the value and a binding added/removed
     * later recomposes this instantly.
     */
    fun keyCodesOf(command: KeyboardCommand): List<Int> {
        val pref = Prefs.keyBindings[command.name] ?: return emptyList()
        return KeyBindings.parseForUi(getString(pref), command)
    }

    /**
     * Binds [code] to [command], **unless** the code is already bound to any
     * command — a key belongs to at most one action. Returns the command the code
     * is already bound to (so the UI can report the conflict) or `null` when the
     * binding was added.
     */
    fun addKeyBinding(command: KeyboardCommand, code: Int): KeyboardCommand? {
        // A code of 0 is never stored because it would be read back as the empty marker.
        if (code == 0) return null // reserved as the "no binding" stored marker
        // One key = one action: refuse a code already bound anywhere.
        KeyboardCommand.values().firstOrNull { code in keyCodesOf(it) }?.let { return it }
        writeKeyCodes(command, keyCodesOf(command) + code)
        return null
    }

    /** Removes [code] from [command]'s recognized set; no-op when it isn't bound there. */
    fun removeKeyBinding(command: KeyboardCommand, code: Int) {
        // Removing the last code writes "0" rather than blank, so the command stays customised
        // with no key at all; only resetKeyBindings restores the default.
        writeKeyCodes(command, keyCodesOf(command).filterNot { it == code })
    }

    /**
     * Wipes every hardware key binding back to default: each command is stored as
     * the blank "no override" marker. The inverse of [keyBindingsCustomised].
     */
    fun resetKeyBindings() {
        // Writes go through setString, so the reactive map updates and keyBindingsCustomised turns
        // false at once.
        Prefs.keyBindings.values.forEach { key -> setString(key, "") }
    }

    /**
     * True when the user has customised at least one hardware binding — detected
     * from the stored custom codes being non-blank.
     */
    fun keyBindingsCustomised(): Boolean =
        Prefs.keyBindings.values.any { key -> getString(key).isNotBlank() }

    /**
     * Persists the full code list (writing `0` when empty — the "deliberately no
     * binding" marker). Shared by [addKeyBinding] and [removeKeyBinding].
     */
    private fun writeKeyCodes(command: KeyboardCommand, codes: List<Int>) {
        val key = Prefs.keyBindings[command.name] ?: return
        // For example, codes [29, 30] are stored as "29,30", and an empty list is stored as "0",
        // never as "".
        setString(key, if (codes.isEmpty()) "0" else codes.joinToString(","))
    }

    fun toggleSection(section: String) {
        _uiState.update { state ->
            val current = state.expandedSections.toMutableSet()
            if (section in current) current.remove(section) else current.add(section)
            state.copy(expandedSections = current)
        }
    }

    /**
     * This reads a snapshot of the flow, not Compose state, so callers only see a change when they
     * read uiState again.
     */
    fun isSectionExpanded(section: String): Boolean =
        section in _uiState.value.expandedSections

    fun requestColorPicker(key: String) {
        val dialogId = colorDialogIds[key] ?: return
        // Keys without a dialog id are ignored. When colorOverrideOrNull gives null, the picker
        // opens on opaque white.
        _events.tryEmit(SettingsEvent.ShowColorPicker(key, getInt(key).colorOverrideOrNull() ?: 0xFFFFFFFF.toInt(), dialogId))
    }

    fun resetColor(key: String) {
        // 0 is stored for a reset, which getInt also returns for a key never written.
        setInt(key, 0)
    }

    /** Pede à UI o seletor de imagem para o fundo. */
    fun requestWallpaperPick() {
        _events.tryEmit(SettingsEvent.PickWallpaper)
    }

    /** Pede à UI o seletor de imagem para o **logo** do terminal. */
    fun requestLogoPick() {
        _events.tryEmit(SettingsEvent.PickLogo)
    }

    /** Asks for a destination file, then serializes all settings into it. */
    fun requestExport() {
        _events.tryEmit(SettingsEvent.CreateSettingsFile(backup.suggestedFileName()))
    }

    /** Asks for a source file to import settings from. */
    fun requestImport() {
        _events.tryEmit(SettingsEvent.PickSettingsFile)
    }

    /** Destination Uri chosen for the export. */
    fun onExportFileChosen(uri: Uri) {
        // The flag is cleared only when the coroutine ends or by onFilePickerUnavailable.
        _uiState.update { it.copy(isExporting = true) }
        viewModelScope.launch {
            val messageRes = backup.exportTo(uri).fold(
                onSuccess = { R.string.prefExportDone },
                onFailure = { R.string.prefExportFailed },
            )
            _uiState.update { it.copy(isExporting = false) }
            _events.tryEmit(SettingsEvent.ShowToast(applicationContext.getString(messageRes)))
        }
    }

    /** Source Uri chosen for the import. Success shows a summary. */
    fun onImportFileChosen(uri: Uri) {
        _uiState.update { it.copy(isImporting = true) }
        viewModelScope.launch {
            val result = backup.importFrom(uri)
            // Reflect the freshly written values before checking the imported printer.
            loadAllPreferences()
            // Both reloads run before the fold, on failure too, because isImportedPrinterMissing
            // reads the device lists and printer type from _uiState.value.
            refreshDevices()
            result.fold(
                onSuccess = { summary ->
                    summary.rejected.forEach { Log.w(TAG, "Importação ignorou $it") }
                    _uiState.update {
                        it.copy(
                            isImporting = false,
                            importResult = summary,
                            importErrorRes = null,
                            importedPrinterMissing = isImportedPrinterMissing(summary.printDevice),
                        )
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Importação recusada: ${error.message}")
                    _uiState.update {
                        it.copy(isImporting = false, importResult = null, importErrorRes = importErrorMessage(error))
                    }
                },
            )
        }
    }

    fun dismissImportResult() {
        _uiState.update { it.copy(importResult = null, importErrorRes = null, importedPrinterMissing = false) }
    }

    fun dismissLanguageRestart() {
        _uiState.update { it.copy(showLanguageRestart = false) }
    }

    /** The SAF picker had no provider to open (no Files app). */
    fun onFilePickerUnavailable() {
        // Both flags are cleared because either picker may have been the one that failed to open.
        _uiState.update { it.copy(isExporting = false, isImporting = false) }
        _events.tryEmit(SettingsEvent.ShowToast(applicationContext.getString(R.string.prefBackupNoFilePicker)))
    }

    /** The imported printer ID isn't attached on this device. */
    private fun isImportedPrinterMissing(printDevice: String?): Boolean {
        // A blank printer id, or a printer type other than USB or Bluetooth, is never reported as
        // missing.
        if (printDevice.isNullOrBlank()) return false
        val state = _uiState.value
        if (state.printerDeviceType != PRINTER_TYPE_USB && state.printerDeviceType != PRINTER_TYPE_BT) return false
        val attached = state.usbDevices + state.bluetoothDevices
        // The match is on DeviceEntry.value, so the id must match exactly: "1208:514" for USB, the
        // MAC address for Bluetooth.
        return attached.none { it.value == printDevice }
    }

    /** Profiles need a hostname and a connection mode other than "1". */
    fun areProfilesAvailable(): Boolean =
        get(prefs, Prefs.hostname).isNotBlank() &&
            get(prefs, Prefs.connectionMode) != "1"

    /** Opens the picker in Guardar mode. */
    fun requestSaveProfile() = openProfilePicker(ProfilePickerMode.GUARDAR)

    fun requestImportProfile() = openProfilePicker(ProfilePickerMode.IMPORTAR)

    private fun openProfilePicker(mode: ProfilePickerMode) {
        _uiState.update { it.copy(isProfileBusy = true) }
        viewModelScope.launch {
            backup.listProfiles().fold(
                onSuccess = { profiles ->
                    _uiState.update {
                        it.copy(isProfileBusy = false, profilePicker = ProfilePicker(mode, profiles))
                    }
                },
                onFailure = {
                    // Listing failed: tell the operator.
                    Log.e(TAG, "Perfis indisponíveis: ${it.message}")
                    _uiState.update { state -> state.copy(isProfileBusy = false) }
                    toast(R.string.prefProfileListFailed)
                },
            )
        }
    }

    fun dismissProfilePicker() =
        _uiState.update {
            it.copy(profilePicker = null, profileToOverwrite = null, profileToDelete = null, isNamingProfile = false)
        }

    /** Opens the name dialog for a new profile. */
    fun startNamingProfile() = _uiState.update { it.copy(isNamingProfile = true) }

    fun cancelNamingProfile() = _uiState.update { it.copy(isNamingProfile = false) }

    /** A name was typed for a new profile: save the current settings under it. */
    fun onNewProfileName(nome: String, descricao: String) {
        val name = nome.trim()
        // Whitespace-only names are rejected. The description is passed on untrimmed.
        if (name.isEmpty()) {
            toast(R.string.prefProfileNameRequired)
            return
        }
        _uiState.update { it.copy(isNamingProfile = false) }
        saveProfile(name, descricao)
    }

    /**
     * One tap per row: Guardar overwrites the chosen profile after a confirmation,
     * Importar applies it at once.
     */
    fun onProfileChosen(profile: ConfigProfile) {
        // A tap with no picker open does nothing.
        when (_uiState.value.profilePicker?.mode) {
            ProfilePickerMode.GUARDAR -> _uiState.update { it.copy(profileToOverwrite = profile) }
            ProfilePickerMode.IMPORTAR -> importProfile(profile)
            null -> Unit
        }
    }

    /** Confirmed overwrite: saves under the chosen profile's name. */
    fun confirmOverwriteProfile(descricao: String) {
        // Cleared before saving so the confirmation closes even while the save is still running.
        val profile = _uiState.value.profileToOverwrite ?: return
        _uiState.update { it.copy(profileToOverwrite = null) }
        saveProfile(profile.nome, descricao)
    }

    fun dismissOverwriteProfile() = _uiState.update { it.copy(profileToOverwrite = null) }

    /** The delete action on a row asks for confirmation first. */
    fun requestDeleteProfile(profile: ConfigProfile) =
        _uiState.update { it.copy(profileToDelete = profile) }

    fun dismissDeleteProfile() = _uiState.update { it.copy(profileToDelete = null) }

    /** Confirmed delete: remove it, then refresh the open picker's list. */
    fun confirmDeleteProfile() {
        val profile = _uiState.value.profileToDelete ?: return
        _uiState.update { it.copy(isProfileBusy = true, profileToDelete = null) }
        viewModelScope.launch {
            val result = backup.deleteProfile(profile.id)
            val messageRes =
                if (result.isSuccess) R.string.prefProfileDeleted
                else R.string.prefProfileSaveFailed
            toast(messageRes)
            // Reopen the picker in the same mode to refresh its listing.
            val reopenMode = _uiState.value.profilePicker?.mode
            _uiState.update { it.copy(isProfileBusy = false) }
            // openProfilePicker sets the busy flag again until the fresh listing arrives.
            if (reopenMode != null) openProfilePicker(reopenMode)
        }
    }

    private fun saveProfile(nome: String, descricao: String) {
        _uiState.update { it.copy(isProfileBusy = true) }
        viewModelScope.launch {
            val result = backup.saveProfile(nome, descricao)
            val messageRes =
                if (result.isSuccess) R.string.prefProfileSaved
                else R.string.prefProfileSaveFailed
            // The picker closes whatever the result; only the toast tells success from failure.
            _uiState.update { it.copy(isProfileBusy = false, profilePicker = null) }
            toast(messageRes)
        }
    }

    private fun importProfile(profile: ConfigProfile) {
        _uiState.update { it.copy(isProfileBusy = true) }
        viewModelScope.launch {
            val result = backup.importProfile(profile.id)
            // As with file import, preferences and devices are reloaded before the result is read,
            // on failure too.
            loadAllPreferences()
            refreshDevices()
            result.fold(
                onSuccess = { summary ->
                    summary.rejected.forEach { Log.w(TAG, "Perfil ignorou $it") }
                    _uiState.update {
                        it.copy(
                            isProfileBusy = false,
                            profilePicker = null,
                            importResult = summary,
                            importErrorRes = null,
                            importedPrinterMissing = isImportedPrinterMissing(summary.printDevice),
                        )
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Perfil recusado: ${error.message}")
                    _uiState.update {
                        it.copy(
                            isProfileBusy = false,
                            profilePicker = null,
                            importResult = null,
                            importErrorRes = importErrorMessage(error),
                        )
                    }
                },
            )
        }
    }

    private fun toast(messageRes: Int) {
        _events.tryEmit(SettingsEvent.ShowToast(applicationContext.getString(messageRes)))
    }

    /**
     * Known import errors map to specific messages; any other error gets the generic invalid-file
     * message.
     */
    private fun importErrorMessage(error: Throwable): Int = when (error) {
        is SettingsXml.ImportError.IncompatibleFormat -> R.string.prefImportFailedFormat
        is SettingsXml.ImportError.WrongApp -> R.string.prefImportFailedApp
        is SettingsXml.ImportError.FileTooLarge -> R.string.prefImportFailedTooLarge
        is SettingsBackupService.ProfilesUnavailable -> R.string.prefProfileNoServer
        else -> R.string.prefImportFailedInvalid
    }

    // ─── Test Database connectivity ────────────────────────────────────────────

    fun testDatabase() {
        _uiState.update { it.copy(isTestingDb = true) }
        viewModelScope.launch {
            val ok = actions.testDatabase()
            _uiState.update { it.copy(isTestingDb = false) }
            // These two messages are fixed text, not resource strings.
            _events.tryEmit(SettingsEvent.ShowToast(if (ok) "Ligação com sucesso!" else "Falha na ligação!"))
        }
    }

    fun testPrimaryPrinter() {
        _uiState.update { it.copy(isTestingPrinter = true) }
        viewModelScope.launch {
            actions.testPrimaryPrinter()
            // The flag is cleared only after testPrimaryPrinter returns.
            _uiState.update { it.copy(isTestingPrinter = false) }
        }
    }

    fun showPerformanceWarning() { _uiState.update { it.copy(showPerformanceWarning = true) } }
    fun dismissPerformanceWarning() { _uiState.update { it.copy(showPerformanceWarning = false) } }

    fun refreshPreferences() {
        loadAllPreferences()
    }

    /**
     * putAll only adds or overwrites, so a key missing from the new maps keeps its old value in
     * the reactive state.
     */
    private fun loadAllPreferences() {
        // Carrega apenas as chaves que não estão em Prefs.internalKeys.
        val bools = Prefs.allBool
            .filterNot { it.key in Prefs.internalKeys }
            .associate { it.key to prefs.getBoolean(it.key, it.default) }
        val strings = Prefs.allString
            .filterNot { it.key in Prefs.internalKeys }
            .associate { it.key to (prefs.getString(it.key, it.default) ?: it.default) }
        // SizePref: lido como String, com o default convertido.
        val sizeStrings = Prefs.allSize.associate {
            // Sizes are stored as strings, so the numeric default is turned into text before the
            // read.
            it.key to (prefs.getString(it.key, it.default.toString()) ?: it.default.toString())
        }
        // On a key present in both maps, the size value wins because it is added last.
        val allStrings = strings + sizeStrings
        // Unlike bools and strings, sizes and colors are not filtered through Prefs.internalKeys.
        val ints = com.dorririx.zmonitor2.config.Prefs.allColor.associate { it.key to prefs.getInt(it.key, it.default) }

        val pInfo = try {
            @Suppress("DEPRECATION")
            val pi = applicationContext.packageManager.getPackageInfo(
                applicationContext.packageName, 0
            )
            val versionCode = PackageInfoCompat.getLongVersionCode(pi)
            val versionName = pi.versionName
            "ZSMonitor v$versionName" + "b$versionCode"
        } catch (e: PackageManager.NameNotFoundException) {
            "ZSMonitor"
        }

        // A missing or non-numeric type falls back to USB.
        val printerDeviceType = allStrings[Prefs.printDeviceType.key]?.toIntOrNull() ?: PRINTER_TYPE_USB

        // Populate reactive maps — triggers Compose recomposition
        boolState.putAll(bools)
        stringState.putAll(allStrings)
        intState.putAll(ints)

        _uiState.update {
            it.copy(
                versionLabel = pInfo,
                terminalId = TerminalId.get(prefs),
                printerDeviceType = printerDeviceType,
            )
        }
    }

    fun refreshDevices() {
        val usb = mutableListOf<DeviceEntry>()
        val usbManager = applicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager
        // Vendor and product ids are printed in decimal. Vendor 1208 and product 514 give label
        // "VID:1208 PID:514" and value "1208:514".
        usbManager?.deviceList?.values?.forEach { usb.add(DeviceEntry("VID:${it.vendorId} PID:${it.productId}", "${it.vendorId}:${it.productId}")) }

        val bt = mutableListOf<DeviceEntry>()
        try {
            val btManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = btManager?.adapter
            if (adapter != null) {
                 // Before Android 12 no runtime permission is needed to read bonded devices.
                 // Without the permission the Bluetooth list stays empty rather than failing.
                 val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || 
                     ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                 
                 if (hasPermission) {
                     adapter.bondedDevices?.forEach { device -> 
                         bt.add(DeviceEntry("${device.name} (${device.address})", device.address)) 
                     }
                 }
            }
        } catch (e: Exception) {
            // Any failure leaves the Bluetooth list empty; the USB list is still published.
            Log.e(TAG, "Error getting Bluetooth devices", e)
        }

        _uiState.update { it.copy(usbDevices = usb, bluetoothDevices = bt) }
    }

    private fun migrateConnectionMode() {
        // One-shot migration: the legacy mode "0" is rewritten as "2".
        val mode = prefs.getString("prefConnectionMode", "2")
            ?: "2"
        // Any value other than "0" is left untouched, so running this on every start is harmless.
        if (mode == "0") {
            setString("prefConnectionMode", "2")
        }
    }

    companion object {
        private const val TAG = "SettingsViewModel"
        private const val PRINTER_TYPE_USB = 0
        private const val PRINTER_TYPE_BT = 1
    }
}
