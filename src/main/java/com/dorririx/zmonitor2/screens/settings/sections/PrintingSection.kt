/*
 * Builds the printing part of the settings screen in Compose. Each control reads its preference by
 * key through the view model's getBool or getString and writes changes back through setBool or
 * setString. UiState supplies the device type, the discovered device lists, which subsections are
 * open and whether a printer test is running. A collapsible primary-printer block holds the
 * connection controls, which change with the device type, followed by cut options and a test
 * button. Below that block sit the order-printing switches and a link to the secondary-printer
 * screen, which goes through the supplied callback.
 */
package com.dorririx.zmonitor2.screens.settings.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.printer.PosPrinter
import com.dorririx.zmonitor2.screens.settings.SettingsActionItem
import com.dorririx.zmonitor2.screens.settings.SettingsListItem
import com.dorririx.zmonitor2.screens.settings.SettingsSubSection
import com.dorririx.zmonitor2.screens.settings.SettingsSwitchItem
import com.dorririx.zmonitor2.screens.settings.SettingsTextItem
import com.dorririx.zmonitor2.screens.settings.SettingsViewModel

/**
 * Takes both the view model and a UiState snapshot: the snapshot decides which controls appear,
 * while the view model performs each named read and write. The caller provides
 * onNavigateToPrinterManager, and this section only invokes it.
 */
@Composable
fun PrintingSection(
    viewModel: SettingsViewModel,
    state: SettingsViewModel.UiState,
    onNavigateToPrinterManager: () -> Unit
) {
    // The branches below follow state.printerDeviceType, not the prefPrintDeviceType string the
    // list edits. So picking a new type changes the visible controls only once the state carries
    // the new value.
    val deviceType = state.printerDeviceType

    // A subsection opens when its key is in expandedSections and is flipped by toggleSection with
    // the same key. Both uses must spell "primaryPrinter" identically, or the block will not open
    // or close.
    SettingsSubSection(
        stringResource(id = R.string.pref_primary_printer),
        "primaryPrinter" in state.expandedSections,
        { viewModel.toggleSection("primaryPrinter") }
    ) {
        // Enable printing
        SettingsSwitchItem(
            stringResource(id = R.string.pref_print_Enable),
            if (viewModel.getBool("prefPrintEnable")) stringResource(id = R.string.prefPrintEnableSummaryOn)
            else stringResource(id = R.string.prefPrintEnableSummaryOff),
            viewModel.getBool("prefPrintEnable"),
            { viewModel.setBool("prefPrintEnable", it) }
        )

        // Device type (USB/Bluetooth/TCP/Serial)
        SettingsListItem(
            stringResource(id = R.string.pref_print_deviceType),
            stringArrayResource(id = R.array.DeviceType).toList(),
            stringArrayResource(id = R.array.DeviceTypeValues).toList(),
            viewModel.getString("prefPrintDeviceType"),
            { viewModel.setString("prefPrintDeviceType", it) }
        )

        // Device picker for USB or Bluetooth
        when (deviceType) {
            // USB and Bluetooth share one picker and differ only in the device list fed to it. Any
            // type other than 0, 1 or 2 gets no device control from this when.
            0, 1 -> {
                // Only 0 or 1 can reach this inner when, so the else branch always means 1 and
                // selects the Bluetooth list.
                val devices = when (deviceType) {
                    0 -> state.usbDevices
                    else -> state.bluetoothDevices
                }
                // Both device types store their choice under the same prefPrintDevice key. A USB
                // choice therefore stays stored after switching to Bluetooth and may match no
                // entry in the new list. The trailing flag is false when the chosen list is empty,
                // for example when no Bluetooth devices are known.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_device),
                    devices.map { it.label },
                    devices.map { it.value },
                    viewModel.getString("prefPrintDevice"),
                    { viewModel.setString("prefPrintDevice", it) },
                    devices.isNotEmpty()
                )
            }
            // Type 2 has no discovered list, so the target is typed as free text under
            // prefTCPPrintDevice.
            2 -> {
                SettingsTextItem(
                    stringResource(id = R.string.pref_TCPPrintDevice),
                    stringResource(id = R.string.pref_TCPPrintDevice_summary),
                    viewModel.getString("prefTCPPrintDevice"),
                    { viewModel.setString("prefTCPPrintDevice", it) }
                )
            }
        }

        // Serial definitions (only for serial type)
        if (deviceType == PosPrinter.TYPE_SERIAL) {
            // Nested inside the primary block with its own "serialPort" key, so it opens and
            // closes independently of its parent. It appears only while the parent is expanded and
            // the type matches PosPrinter.TYPE_SERIAL.
            SettingsSubSection(
                stringResource(id = R.string.pref_SerialDefinitions),
                "serialPort" in state.expandedSections,
                { viewModel.toggleSection("serialPort") }
            ) {
                // Labels and stored values come from separate arrays, which must have the same
                // length and order so that each label maps to its value.
                SettingsListItem(
                    stringResource(id = R.string.pref_SerialPort),
                    stringArrayResource(id = R.array.ScreenPorts).toList(),
                    stringArrayResource(id = R.array.ScreenPortsValues).toList(),
                    viewModel.getString("prefSerialPort"),
                    { viewModel.setString("prefSerialPort", it) }
                )
                // Baud rate passes the same array as labels and values, so the stored string is
                // exactly the text shown. The Serial-suffixed keys keep serial settings apart from
                // the USB ones below.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_baud),
                    stringArrayResource(id = R.array.BaudRate).toList(),
                    stringArrayResource(id = R.array.BaudRate).toList(),
                    viewModel.getString("prefPrintBaudSerial"),
                    { viewModel.setString("prefPrintBaudSerial", it) }
                )
                // Data bits likewise store the displayed text directly, under the serial-only key
                // prefPrintDatabitsSerial.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_databits),
                    stringArrayResource(id = R.array.Databits).toList(),
                    stringArrayResource(id = R.array.Databits).toList(),
                    viewModel.getString("prefPrintDatabitsSerial"),
                    { viewModel.setString("prefPrintDatabitsSerial", it) }
                )
                // Stop bits use a separate values array, so the stored string can differ from the
                // label shown.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_stopbits),
                    stringArrayResource(id = R.array.StopBits).toList(),
                    stringArrayResource(id = R.array.StopBitsValues).toList(),
                    viewModel.getString("prefPrintStopbitsSerial"),
                    { viewModel.setString("prefPrintStopbitsSerial", it) }
                )
            }
        }

        // USB definitions (only for USB type)
        if (deviceType == 0) {
            // Tests the literal 0, the same value the picker branch above treats as USB, so this
            // subsection and the USB device list always appear together.
            SettingsSubSection(
                stringResource(id = R.string.pref_UsbDefinitions),
                "usbDefs" in state.expandedSections,
                { viewModel.toggleSection("usbDefs") }
            ) {
                // The driver choice exists only for USB; the serial block has no equivalent key.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_driver),
                    stringArrayResource(id = R.array.Drivers).toList(),
                    stringArrayResource(id = R.array.DriverValues).toList(),
                    viewModel.getString("prefPrintDriver"),
                    { viewModel.setString("prefPrintDriver", it) }
                )
                // Stored under prefPrintBaud rather than prefPrintBaudSerial. Switching between
                // serial and USB therefore keeps both baud settings without either overwriting the
                // other.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_baud),
                    stringArrayResource(id = R.array.BaudRate).toList(),
                    stringArrayResource(id = R.array.BaudRate).toList(),
                    viewModel.getString("prefPrintBaud"),
                    { viewModel.setString("prefPrintBaud", it) }
                )
                // Reuses the Databits array for labels and values, matching the serial block but
                // writing to the USB key prefPrintDatabits.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_databits),
                    stringArrayResource(id = R.array.Databits).toList(),
                    stringArrayResource(id = R.array.Databits).toList(),
                    viewModel.getString("prefPrintDatabits"),
                    { viewModel.setString("prefPrintDatabits", it) }
                )
                // Same StopBits arrays as the serial block, written under prefPrintStopbits.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_stopbits),
                    stringArrayResource(id = R.array.StopBits).toList(),
                    stringArrayResource(id = R.array.StopBitsValues).toList(),
                    viewModel.getString("prefPrintStopbits"),
                    { viewModel.setString("prefPrintStopbits", it) }
                )
                // Parity is offered only in the USB block; the serial block has no parity list or
                // key. The remaining controls, the cut options, the test button and the
                // order-printing switches, show for every device type.
                SettingsListItem(
                    stringResource(id = R.string.pref_print_parity),
                    stringArrayResource(id = R.array.Parity).toList(),
                    stringArrayResource(id = R.array.ParityValues).toList(),
                    viewModel.getString("prefPrintParity"),
                    { viewModel.setString("prefPrintParity", it) }
                )
            }
        }

        // Cut after print
        SettingsSwitchItem(
            stringResource(id = R.string.pref_print_cut),
            stringResource(id = R.string.pref_print_cut_summary),
            viewModel.getBool("prefPrintCut"),
            { viewModel.setBool("prefPrintCut", it) }
        )

        // Lines before cut
        SettingsTextItem(
            stringResource(id = R.string.pref_print_linesbeforecut),
            stringResource(id = R.string.pref_print_linesbeforecut_summary),
            viewModel.getString("prefPrintLinesBeforeCut"),
            { viewModel.setString("prefPrintLinesBeforeCut", it) },
            numbersOnly = true
        )

        // Max chars per line
        SettingsTextItem(
            stringResource(id = R.string.pref_print_maxcharslines),
            value = viewModel.getString("prefPrintMaxCharsLine"),
            onValueChange = { viewModel.setString("prefPrintMaxCharsLine", it) },
            numbersOnly = true
        )

        // Test Primary Printer button
        SettingsActionItem(
            stringResource(id = R.string.pref_printertest),
            action = { viewModel.testPrimaryPrinter() },
            enabled = !state.isTestingPrinter
        )
    }

    // Print client data
    SettingsSwitchItem(
        stringResource(id = R.string.pref_PrintClientData),
        stringResource(id = R.string.pref_PrintClientDataSummary),
        viewModel.getBool("prefPrintClientData"),
        { viewModel.setBool("prefPrintClientData", it) }
    )

    // Order lines font size
    SettingsListItem(
        stringResource(id = R.string.pref_print_orderlines_fontsize),
        stringArrayResource(id = R.array.PrintFontSize).toList(),
        stringArrayResource(id = R.array.PrintFontSizeValues).toList(),
        viewModel.getString("prefPrintOrderLinesFontSize"),
        { viewModel.setString("prefPrintOrderLinesFontSize", it) }
    )

    // Print order courses
    SettingsSwitchItem(
        stringResource(id = R.string.pref_PrintOrderCourses),
        stringResource(id = R.string.pref_PrintOrderCoursesSummary),
        viewModel.getBool("prefPrintOrderCourses"),
        { viewModel.setBool("prefPrintOrderCourses", it) }
    )

    // Print informational lines
    SettingsSwitchItem(
        stringResource(id = R.string.pref_PrintInfoLines),
        stringResource(id = R.string.pref_PrintInfoLinesSummary),
        viewModel.getBool("prefPrintInfoLines"),
        { viewModel.setBool("prefPrintInfoLines", it) }
    )

    // Secondary printers
    SettingsActionItem(
        stringResource(id = R.string.pref_secondary_printers),
        action = onNavigateToPrinterManager
    )
}
