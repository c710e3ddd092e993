/*
 * Declares each setting once as a typed preference object holding its stored key and default,
 * which the rest of the app reads through these members. The four lists allBool, allString,
 * allColor and allSize group the preferences by kind. Each named member sits in exactly one of
 * them, and the lists also carry a few keys with no member of their own, built inline.
 * internalKeys and nonExportableKeys are sets of key strings taken from those objects, so changing
 * a member's key carries into them. Keys do not always follow the member name or the "pref"
 * prefix, so code that reads a key by name must use the key string exactly as written here.
 */
package com.dorririx.zmonitor2.config

import com.dorririx.zmonitor2.util.KeyboardCommand

/** Every stored setting: key, kind and default, plus the catalogue lists used by export/import and Settings. */
object Prefs {
    // ── Connection ──
    val connectionMode = StringPref("prefConnectionMode", "2")
    val hostname = StringPref("prefHostname", "")
    val database = StringPref("prefDatabase", "zsrest_2016_0")
    val username = StringPref("prefUsername", "sa")
    /**
     * Kept out of exports and imports through nonExportableKeys, as is supervisorPin.
     */
    val pwd = StringPref("prefPwd", "CHANGE_ME_PASSWORD")

    // ── System ──
    val language = StringPref("prefLanguage", "")
    /**
     * Numbered choices such as this one are held as text in a StringPref, for example "2", not as
     * an Int in a SizePref.
     */
    val appTheme = StringPref("prefAppTheme", "2")
    val supervisorPin = StringPref("prefSupervisorPin", "")
    val readOnly = BoolPref("prefReadOnly", false)
    val allowCancelLine = BoolPref("prefAllowCancelLine", true)
    val allowTransferLine = BoolPref("prefAllowTransferLine", true)
    /**
     * allowChangeCentros and enableEsgotados start off, while the cancel, transfer, recover and
     * clear permissions start on.
     */
    val allowChangeCentros = BoolPref("prefAllowChangeCentros", false)
    val enableEsgotados = BoolPref("prefEnableEsgotados", false)
    val allowRecover = BoolPref("prefAllowRecover", true)
    val allowClear = BoolPref("prefAllowClear", true)
    val allowSendMessages = BoolPref("prefAllowSendMessages", false)
    val keyboardNavigation = BoolPref("prefKeyboardNavigation", false)

    // ── Grid ──
    val pedOrder = SizePref("prefPedOrder", 0)
    val numCols = SizePref("prefNumCols", -1)
    val sortOrder = SizePref("prefSortOrder", 0)
    val sortOrderLines = SizePref("prefSortOrderLines", 0)
    val groupBy = SizePref("prefGroupBy", 0)
    val tableGroupActions = BoolPref("prefTableGroupActions", false)
    /**
     * This is the Settings flag; the panel's current visibility is kept apart in
     * isSummaryPanelVisible, which is device state listed in internalKeys.
     */
    val showSummaryPanel = BoolPref("prefShowSummaryPanel", false)
    val showDeliveryOnTop = BoolPref("prefShowDeliveryOnTop", true)
    val showInfoOnBottom = BoolPref("prefShowInfoOnBottom", true)
    val showOnlyToday = BoolPref("prefShowOnlyToday", false)
    val showSuspended = BoolPref("prefShowSuspended", true)
    val showCancelledUntilDismissed = BoolPref("prefShowCancelledUntilDismissed", false)
    val backgroundLogo = StringPref("prefBackgroundLogo", "")

    // ── Cards ──
    val sizePedNum = SizePref("prefSizePedNum", 18)
    /**
     * Card text sizes are whole numbers held in SizePref, and most of them start at 18.
     */
    val sizeTimer = SizePref("prefSizeTimer", 18)
    val sizeEmpregado = SizePref("prefSizeEmpregado", 18)
    val sizeTableNum = SizePref("prefSizeTableNum", 18)
    val sizePedZona = SizePref("prefSizePedZona", -1)
    val sizePedPessoasMesa = SizePref("prefSizePedPessoasMesa", -1)
    val sizeDeliver = SizePref("prefSizeDeliver", 18)
    val sizeClientName = SizePref("prefSizeClientName", -1)
    val sizeClientContact = SizePref("prefSizeClientContact", -1)
    val sizeDeliveryAddress = SizePref("prefSizeDeliveryAddress", -1)
    val sizeDeliveryCity = SizePref("prefSizeDeliveryCity", -1)
    val sizeOrderNumber = SizePref("prefSizeOrderNumber", -1)
    val sizePedLine = SizePref("prefSizePedLine", 18)
    val sizePedParent = SizePref("prefSizePedParent", 18)
    val sizePedObs = SizePref("prefSizePedObs", 18)
    /**
     * SizePref also carries counts and delays, not only sizes: this digit count starts at 5, and
     * so does animateNewOrdersDelay below.
     */
    val numDigitsOrder = SizePref("prefNumDigitsOrder", 5)
    val orderNumberDigitsDigitalSign = SizePref("prefOrderNumberDigitsDigitalSign", 0)
    val animateNewOrdersDelay = SizePref("prefAnimateNewOrdersDelay", 5)
    val groupQty = BoolPref("prefGroupQty", false)
    val groupQtyExceptWeighed = BoolPref("prefGroupQtyExceptWeighed", true)
    val hideQtyIfOnlyOne = BoolPref("prefHideQtyIfOnlyOne", false)
    val lineTimer = BoolPref("prefLineTimer", false)
    val showPrepSheet = BoolPref("prefShowPrepSheet", true)
    val initLine = BoolPref("prefInitLine", false)
    val showPedidoOptions = BoolPref("prefShowPedidoOptions", false)
    val useSubcontas = BoolPref("prefUseSubcontas", false)
    val showTableName = BoolPref("prefShowTableName", true)
    /**
     * Stored as a packed ARGB Int, with 0 as the default for the three card text colours.
     */
    val cardTextColor = ColorPref("prefCardTextColor", 0)
    val cardTextSecondaryColor = ColorPref("prefCardTextSecondaryColor", 0)
    val cardTextCommentColor = ColorPref("prefCardTextCommentColor", 0)
    /**
     * 0xFFFF4500 is a Long literal in Kotlin because it exceeds Int.MAX_VALUE; toInt keeps the
     * same 32 bits as an ARGB Int, here -47872 with alpha 0xFF.
     */
    val orderZSROIColor = ColorPref("prefOrderZSROIColor", 0xFFFF4500.toInt())
    val orderZSROIDineInColor = ColorPref("prefOrderZSROIDineInColor", 0xFF1E90FF.toInt())
    val orderZSROITakeOutColor = ColorPref("prefOrderZSROITakeOutColor", 0xFF8A2BE2.toInt())
    val orderTakeawayColor = ColorPref("prefOrderTakeawayColor", 0xFFDC143C.toInt())
    val orderDeliveryColor = ColorPref("prefOrderDeliveryColor", 0xFF32CD32.toInt())
    val orderDineInColor = ColorPref("prefOrderDineInColor", 0xFFFCBA03.toInt())

    // ── Take-away ──
    val takeAway = BoolPref("prefTakeAway", false)
    val takeAwayCentrosEnable = BoolPref("prefTakeAwayCentrosEnable", false)
    val showCentrosCount = BoolPref("prefShowCentrosCount", false)
    val enableAutoPrint = BoolPref("prefEnableAutoPrint", false)
    val enableDeliverWithoutReady = BoolPref("prefEnableDeliverWithoutReady", true)
    val showUntilSetAllReady = BoolPref("prefShowUntilSetAllReady", false)
    val finishInfoOrderLines = BoolPref("prefFinishInfoOrderLines", false)

    // ── Client screen ──
    val launchClientScreen = BoolPref("prefLaunchClientScreen", true)
    /**
     * Held as text with a default of "0", like the other numbered choices.
     */
    val clientField = StringPref("prefClientField", "0")
    val clientNumberFrame = BoolPref("prefClientNumberFrame", false)
    val clientReadyAllLines = BoolPref("prefClientReadyAllLines", false)
    /**
     * Each of the ten client screen colours defaults to 0 and is also listed in
     * clientScreenColors.
     */
    val clientInProgressTextColor = ColorPref("prefClientInProgressTextColor", 0)
    val clientReadyTextColor = ColorPref("prefClientReadyTextColor", 0)
    val clientInProgressBackgroundColor = ColorPref("prefClientInProgressBackgroundColor", 0)
    val clientReadyBackgroundColor = ColorPref("prefClientReadyBackgroundColor", 0)
    val clientInProgressHeaderBackgroundColor = ColorPref("prefClientInProgressHeaderBackgroundColor", 0)
    val clientReadyHeaderBackgroundColor = ColorPref("prefClientReadyHeaderBackgroundColor", 0)
    val clientInProgressHeaderTextColor = ColorPref("prefClientInProgressHeaderTextColor", 0)
    val clientReadyHeaderTextColor = ColorPref("prefClientReadyHeaderTextColor", 0)
    val clientFooterBackgroundColor = ColorPref("prefClientFooterBackgroundColor", 0)
    val clientFooterTextColor = ColorPref("prefClientFooterTextColor", 0)

    // ── Printing ──
    val printEnable = BoolPref("prefPrintEnable", false)
    val printDeviceType = StringPref("prefPrintDeviceType", "0")
    val printDevice = StringPref("prefPrintDevice", "")
    /**
     * Kept under a key with an upper-case TCP, unlike the property name.
     */
    val tcpPrintDevice = StringPref("prefTCPPrintDevice", "")
    val serialPort = StringPref("prefSerialPort", "1")
    /**
     * The serial-port settings have their own Serial-suffixed keys, apart from the plain printBaud
     * group.
     */
    val printBaudSerial = StringPref("prefPrintBaudSerial", "115200")
    val printDatabitsSerial = StringPref("prefPrintDatabitsSerial", "8")
    val printStopbitsSerial = StringPref("prefPrintStopbitsSerial", "1")
    val printDriver = StringPref("prefPrintDriver", "0")
    val printBaud = StringPref("prefPrintBaud", "115200")
    val printDatabits = StringPref("prefPrintDatabits", "8")
    val printStopbits = StringPref("prefPrintStopbits", "1")
    val printParity = StringPref("prefPrintParity", "0")
    // The USB block of the settings screen writes the unsuffixed keys.
    val printDataBitsUsb = printDatabits
    /**
     * Both USB names are the same objects as printDatabits and printStopbits, so each reads and
     * writes one key, and listing the originals in allString covers them too.
     */
    val printStopBitsUsb = printStopbits
    val printCut = BoolPref("prefPrintCut", true)
    val printLinesBeforeCut = SizePref("prefPrintLinesBeforeCut", 5)
    val printMaxCharsLine = SizePref("prefPrintMaxCharsLine", 48)
    val printClientData = BoolPref("prefPrintClientData", false)
    val printOrderLinesFontSize = SizePref("prefPrintOrderLinesFontSize", 0)
    val printOrderCourses = BoolPref("prefPrintOrderCourses", false)
    val printInfoLines = BoolPref("prefPrintInfoLines", false)
    /**
     * Its key, SecondaryPrinters, has neither the pref prefix nor a lower-case first letter; keys
     * are used exactly as written.
     */
    val secondaryPrinters = StringPref("SecondaryPrinters", "")

    // ── ZS ROI ──
    val zsroiKitchenAction = StringPref("prefZSROIKitchenAction", "0")
    val zsroiKitchenFirstLine = BoolPref("prefZSROIKitchenFirstLine", false)
    val zsroiDeliverAction = StringPref("prefZSROIDeliverAction", "0")
    /**
     * The default comes from BuildConfig at build time, and ZsroiApi appends orders/status to the
     * stored value with no separator in between.
     */
    val zsroiUrl = StringPref("prefZSROIUrl", com.dorririx.zmonitor2.BuildConfig.ZSROI_URL)

    // ── Sounds ──
    val beepNewOrder = BoolPref("prefBeepNewOrder", true)
    val beepReady = BoolPref("prefBeepReady", true)
    val beepDelivered = BoolPref("prefBeepDelivered", true)
    val beepCancelled = BoolPref("prefBeepCancelled", true)
    val beepOther = BoolPref("prefBeepOther", true)
    /**
     * There is one sound setting per beep flag above, each held as text.
     */
    val beepNewOrderSound = StringPref("prefBeepNewOrderSound", "")
    val beepReadySound = StringPref("prefBeepReadySound", "")
    val beepDeliveredSound = StringPref("prefBeepDeliveredSound", "")
    val beepCancelledSound = StringPref("prefBeepCancelledSound", "")
    val beepOtherSound = StringPref("prefBeepOtherSound", "")

    // ── Selections ──
    val selectedCentros = StringPref("selectedCentros", "")
    /**
     * Like selectedCentros, its key lacks the pref prefix.
     */
    val selectedZonas = StringPref("selectedZonas", "")

    // ── Internal state ──
    val firstRunSeeded = BoolPref("prefFirstRunSeeded", false)
    /**
     * This and the other boolean flags in this block, together with cachedLoginUsers and
     * terminalId, make up internalKeys: seven keys kept out of Settings and out of exports.
     */
    val clientColorsMigratedSentinel = BoolPref("prefClientColorsMigratedSentinel", false)
    val zonaMigratedZSROISplit = BoolPref("prefZonaMigratedZSROISplit", false)
    val zsroiInvoiceStatusAvailable = BoolPref("prefZSROIInvoiceStatusAvailable", false)
    val isSummaryPanelVisible = BoolPref("isSummaryPanelVisible", false)
    val cachedLoginUsers = StringPref("prefCachedLoginUsers", "")
    val terminalId = StringPref("prefTerminalId", "")

    /** Custom key codes per [KeyboardCommand] name: "" = defaults, "0" = disabled. */
    val keyBindings: Map<String, StringPref> = KeyboardCommand.entries.associate { c ->
        c.name to StringPref("prefKey" + c.name.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }, "")
    }

    /**
     * Shared by allColor, so each client colour is catalogued once, through this list.
     */
    val clientScreenColors: List<ColorPref> = listOf(
        clientInProgressTextColor, clientReadyTextColor, clientInProgressBackgroundColor, clientReadyBackgroundColor,
        clientInProgressHeaderBackgroundColor, clientReadyHeaderBackgroundColor, clientInProgressHeaderTextColor,
        clientReadyHeaderTextColor, clientFooterBackgroundColor, clientFooterTextColor,
    )

    // Keys the settings screens read by name without a member of their own are catalogued inline.
    val allBool: List<BoolPref> = listOf(
        readOnly, allowCancelLine, allowTransferLine, allowChangeCentros, enableEsgotados, allowRecover, allowClear,
        allowSendMessages, keyboardNavigation, BoolPref("prefRunOnStartup", false),
        tableGroupActions, showSummaryPanel, showDeliveryOnTop, showInfoOnBottom, showOnlyToday, showSuspended,
        showCancelledUntilDismissed, groupQty, groupQtyExceptWeighed, hideQtyIfOnlyOne, lineTimer, showPrepSheet,
        initLine, showPedidoOptions, useSubcontas, showTableName, takeAway, takeAwayCentrosEnable, showCentrosCount,
        enableAutoPrint, enableDeliverWithoutReady, showUntilSetAllReady, finishInfoOrderLines, launchClientScreen,
        clientNumberFrame, clientReadyAllLines, BoolPref("prefClientTime", true), BoolPref("prefClientShowDeliveryTimer", false),
        BoolPref("prefHideDeliverExpired", false), BoolPref("prefClientBeep", true), BoolPref("prefKioskMode", false),
        printEnable, printCut, printClientData, printOrderCourses, printInfoLines, zsroiKitchenFirstLine,
        beepNewOrder, beepReady, beepDelivered, beepCancelled, beepOther,
        firstRunSeeded, clientColorsMigratedSentinel, zonaMigratedZSROISplit, zsroiInvoiceStatusAvailable, isSummaryPanelVisible,
    )

    /**
     * keyBindings.values adds one StringPref per KeyboardCommand, its key built from the command
     * name split at underscores with each part capitalised: a name FOO_BAR gives prefKeyFooBar.
     * Inline entries such as prefClientLogo exist only here, so code reading them by key must use
     * the same key and default.
     */
    val allString: List<StringPref> = listOf(
        connectionMode, hostname, database, username, pwd, language, appTheme, supervisorPin, backgroundLogo, clientField,
        StringPref("prefClientLogo", ""), StringPref("prefClientInProgressTitle", ""), StringPref("prefClientReadyTitle", ""),
        StringPref("footerLabel", ""), StringPref("footerMessage", ""), StringPref("prefDeliverTimer", "0"),
        printDeviceType, printDevice, tcpPrintDevice, serialPort, printBaudSerial, printDatabitsSerial, printStopbitsSerial,
        printDriver, printBaud, printDatabits, printStopbits, printParity, secondaryPrinters,
        zsroiKitchenAction, zsroiDeliverAction, zsroiUrl,
        beepNewOrderSound, beepReadySound, beepDeliveredSound, beepCancelledSound, beepOtherSound,
        selectedCentros, selectedZonas, cachedLoginUsers, terminalId,
    ) + keyBindings.values

    /**
     * Nine card and order colours followed by the ten client colours, nineteen in all.
     */
    val allColor: List<ColorPref> = listOf(
        cardTextColor, cardTextSecondaryColor, cardTextCommentColor, orderZSROIColor, orderZSROIDineInColor,
        orderZSROITakeOutColor, orderTakeawayColor, orderDeliveryColor, orderDineInColor,
    ) + clientScreenColors

    /**
     * Twenty-eight integer settings; the two inline keys prefClientClockSize and
     * prefClientOrderNumberSize have no member of their own.
     */
    val allSize: List<SizePref> = listOf(
        pedOrder, numCols, sortOrder, sortOrderLines, groupBy, sizePedNum, sizeTimer, sizeEmpregado, sizeTableNum,
        sizePedZona, sizePedPessoasMesa, sizeDeliver, sizeClientName, sizeClientContact, sizeDeliveryAddress,
        sizeDeliveryCity, sizeOrderNumber, sizePedLine, sizePedParent, sizePedObs, numDigitsOrder,
        orderNumberDigitsDigitalSign, animateNewOrdersDelay, printLinesBeforeCut, printMaxCharsLine, printOrderLinesFontSize,
        SizePref("prefClientClockSize", -1), SizePref("prefClientOrderNumberSize", 30),
    )

    /** Device state, not shown in Settings. */
    val internalKeys: Set<String> = listOf(
        firstRunSeeded, clientColorsMigratedSentinel, zonaMigratedZSROISplit, zsroiInvoiceStatusAvailable, isSummaryPanelVisible,
    ).map { it.key }.toSet() + cachedLoginUsers.key + terminalId.key

    /** Never written to an export nor taken from an import: secrets and this device's own state. */
    val nonExportableKeys: Set<String> = internalKeys + pwd.key + supervisorPin.key
}
