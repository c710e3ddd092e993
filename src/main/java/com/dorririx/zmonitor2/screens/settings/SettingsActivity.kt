/*
 * Hosts the Compose settings screen and carries out the side effects its view model asks for.
 * Events from SettingsViewModel are collected in lifecycleScope, and each one opens a color
 * dialog, a toast, or a system document or ringtone picker. Each picker uses its own result
 * launcher registered as a field. Export, import and ringtone results go back to the view model as
 * a Uri or string. Wallpaper and logo picks are copied into filesDir, their paths are written to
 * the default shared preferences, and then refreshPreferences is called, as it also is on every
 * resume.
 */
package com.dorririx.zmonitor2.screens.settings

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.hideNavigation

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Jetpack Compose based Settings screen. Reacts to the events emitted by
 * [SettingsViewModel] by showing the color picker, toasts and the various
 * document and ringtone pickers.
 */
class SettingsActivity : AppCompatActivity(), ColorPickerDialogListener {

    // Injected by Koin.
    private val settingsViewModel: SettingsViewModel by viewModel()

    /**
     * Registered in a field initializer, so registration happens before the activity starts, which
     * the Activity Result API requires. The picked file becomes background_logo.png under the key
     * prefBackgroundLogo.
     */
    private val wallpaperPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleFilePick(result.resultCode, result.data, "background_logo.png", "prefBackgroundLogo")
    }

    /**
     * Same flow as the wallpaper picker, using client_logo.png and prefClientLogo. Because the
     * file name is fixed, a new pick overwrites the previous copy.
     */
    private val logoPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleFilePick(result.resultCode, result.data, "client_logo.png", "prefClientLogo")
    }

    private val settingsExportPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            // A cancelled or empty export result is dropped silently: the view model hears
            // nothing, and no preference is touched.
            if (result.resultCode == RESULT_OK && uri != null) {
                settingsViewModel.onExportFileChosen(uri)
            }
        }

    private val settingsImportPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data
            // As with export, only an OK result that carries a Uri reaches the view model.
            if (result.resultCode == RESULT_OK && uri != null) {
                settingsViewModel.onImportFileChosen(uri)
            }
        }

    private val ringtonePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Null when the result has no data or no picked-URI extra; that null also ends up as the
        // empty value.
        val picked =
            result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
        val default = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The default notification sound is stored as an empty value
        val value = if (picked != null && picked != default) picked.toString() else ""
        settingsViewModel.onRingtoneChosen(value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavigation()

        // The collection runs in lifecycleScope, so it is cancelled with the activity. Each event
        // subtype maps to exactly one UI action.
        settingsViewModel.events
            .onEach { event ->
                when (event) {
                    is SettingsViewModel.SettingsEvent.ShowColorPicker ->
                        ColorPickerDialog.newBuilder()
                            .setColor(event.currentColor)
                            .setDialogId(event.dialogId)
                            .show(this)
                    is SettingsViewModel.SettingsEvent.PickWallpaper -> {
                        // Launching can throw, for example ActivityNotFoundException when no app
                        // handles the intent. Here a failure is only logged, with no message to
                        // the user.
                        try {
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            // Any MIME type is accepted for the wallpaper, while the logo picker
                            // below limits the choice to images.
                            intent.type = "*/*"
                            wallpaperPicker.launch(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching wallpaper picker", e)
                        }
                    }
                    is SettingsViewModel.SettingsEvent.PickLogo -> {
                        try {
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "image/*"
                            logoPicker.launch(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching logo picker", e)
                        }
                    }
                    is SettingsViewModel.SettingsEvent.ShowToast ->
                        Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show()
                    is SettingsViewModel.SettingsEvent.CreateSettingsFile -> {
                        try {
                            // CREATE_DOCUMENT lets the user choose where a new XML file goes, with
                            // event.suggestedName offered as the file name.
                            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "text/xml"
                            intent.putExtra(Intent.EXTRA_TITLE, event.suggestedName)
                            settingsExportPicker.launch(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching settings export picker", e)
                            // Unlike the wallpaper and logo pickers, a launch failure here is
                            // reported back, so the view model can react.
                            settingsViewModel.onFilePickerUnavailable()
                        }
                    }
                    is SettingsViewModel.SettingsEvent.PickSettingsFile -> {
                        try {
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "*/*"
                            settingsImportPicker.launch(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching settings import picker", e)
                            settingsViewModel.onFilePickerUnavailable()
                        }
                    }
                    is SettingsViewModel.SettingsEvent.PickRingtone -> {
                        try {
                            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, event.title)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            // An empty stored value stands for the default sound, so no existing
                            // Uri is passed and the picker starts with nothing preselected.
                            val current = event.currentUri.takeIf { it.isNotEmpty() }
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current?.let(Uri::parse))
                            ringtonePicker.launch(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching ringtone picker", e)
                        }
                    }
                }
            }
            .launchIn(lifecycleScope)

        setContent {
            ZsMonitorTheme {
                // The screen gets the shared view model plus two callbacks: one opens
                // PrinterManagerActivity, the other closes this activity.
                ScreenSettings(
                    viewModel = settingsViewModel,
                    onNavigateToPrinterManager = {
                        startActivity(Intent(this, PrinterManagerActivity::class.java))
                    },
                    onFinish = { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigation()
        // Runs on every resume, so the screen is refreshed after returning from the printer
        // manager or from a picker.
        settingsViewModel.refreshPreferences()
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        // dialogId is the one set from the ShowColorPicker event, which lets the view model tell
        // which color setting was picked.
        settingsViewModel.onColorSelected(dialogId, color)
    }

    /**
     * Dismissing the dialog without choosing a color changes nothing.
     */
    override fun onDialogDismissed(dialogId: Int) {}

    /** Wallpaper/logo picker result: copy the picked file into app storage
     *  and store its absolute path as the preference value; a cancelled
     *  pick clears the preference. */
    private fun handleFilePick(resultCode: Int, data: Intent?, fileName: String, prefKey: String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // An OK result with null data matches neither branch, so the preference is kept, although
        // the refresh at the end still runs.
        if (resultCode == RESULT_OK && data?.data != null) {
            try {
                val uri = data.data!!
                val inputStream = contentResolver.openInputStream(uri)
                // When no stream can be opened, nothing is written and the old preference value
                // stays.
                if (inputStream != null) {
                    val file = File(filesDir, fileName)
                    // The nested use blocks close both streams even when a read or write throws,
                    // before the catch clears the path.
                    inputStream.use { FileOutputStream(file).use { outputStream ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        // The loop stops once read returns -1 at end of stream. For example, a
                        // 2500-byte file is written as 1024, 1024 and then 452 bytes.
                        while (inputStream.read(buffer).also { length = it } > 0) {
                            outputStream.write(buffer, 0, length)
                        }
                    } }
                    // The path is stored only after the whole copy has finished.
                    pref.edit().putString(prefKey, file.absolutePath).apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling file pick result", e)
                // A copy that broke off leaves a cut file behind, so the stored path is cleared.
                pref.edit().putString(prefKey, "").apply()
            }
        } else if (resultCode == RESULT_CANCELED) {
            pref.edit().putString(prefKey, "").apply()
        }
        // Reached on every path (success, failure, cancel or no data), so the screen always shows
        // the current preference values.
        settingsViewModel.refreshPreferences()
    }

    companion object {
        private const val TAG = "SettingsActivity"
    }
}
