/*
 * Drives order actions from the UI: it prints receipts for one order, a group of orders or a
 * transfer, then writes the resulting status back through the repository. Each print path reads
 * prefs and formats strings on the calling thread, shows a non-cancelable progress dialog, prints
 * on a single print executor, and returns to the UI thread through the Activity. There, a printer
 * error opens a dialog offering cancel, ignore or retry, depending on the path. Write-backs run on
 * the serial executor, and the ready paths hand the still-visible progress dialog on, so one modal
 * covers both printing and saving. Repository calls that do not print go straight to the serial or
 * parallel executor, and test hooks can replace the repository and all three executors.
 */
package com.dorririx.zmonitor2.db

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.printer.PrintService
import com.dorririx.zmonitor2.printer.ReceiptPrinting
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KioskSms
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Entry point for order actions: runs repository calls on background executors ([RepositoryFactory])
 * and wraps them in the print flow (progress dialog, printer-error dialog) using [OrderActions].
 */
object RepositoryManager {
    /**
     * Callback for the user list; [getUtilizadores] invokes it on a parallel-executor thread, not
     * on the UI thread.
     */
    interface OnGetUtilizadoresListener {
        fun OnGetUtilizadores(users: List<User>)
    }

    /**
     * Completion callback for order actions. Depending on the path, it is invoked on a
     * serial-executor thread or on the UI thread, and some failure branches never invoke it.
     */
    fun interface OnActionCompleteListener {
        fun OnActionComplete()
    }

    /**
     * Thin delegates to [RepositoryFactory], so Java callers can reach the shared repository and
     * executors through this object.
     */
    @JvmStatic fun getInstance(context: Context) = RepositoryFactory.getInstance(context)
    @JvmStatic val serialExecutor get() = RepositoryFactory.serialExecutor
    @JvmStatic val parallelExecutor get() = RepositoryFactory.parallelExecutor
    @JvmStatic fun destroy() = RepositoryFactory.destroy()

    // Test-only injection points.
    internal var repositorioParaTestes: IRepository? = null
    /**
     * Every repository call below goes through here, so an injected test repository replaces the
     * factory instance for all of them.
     */
    private fun repo(context: Context): IRepository = repositorioParaTestes ?: getInstance(context)
    internal var executorSerieParaTestes: Executor? = null
    internal var executorParaleloParaTestes: Executor? = null
    /**
     * Write-backs that must not overlap (ready, delete, finish, transfer) are queued here, so they
     * reach the repository in submission order.
     */
    private fun serialExecutor(): Executor = executorSerieParaTestes ?: serialExecutor
    /**
     * Used for independent calls (users, sold-out unlock, consumption quantity, clearing), which
     * carry no ordering guarantee relative to the serial queue.
     */
    private fun parallelExecutor(): Executor = executorParaleloParaTestes ?: parallelExecutor

    // Printing runs off the caller (UI) thread on a single worker, so prints run in request order.
    // Tests can inject their own executor here.
    internal var executorImpressaoParaTestes: Executor? = null
    /**
     * Created lazily, so the worker thread only starts on the first print when no test executor is
     * injected.
     */
    private val executorImpressao: Executor by lazy { Executors.newSingleThreadExecutor() }
    private fun printExecutor(): Executor = executorImpressaoParaTestes ?: executorImpressao

    // Print action label: "delivered" for take-away, "served" otherwise.
    private fun readyAction(context: Context) = context.getString(
        if (Global.isTakeAway) R.string.printActionDelivered else R.string.printActionServed
    )

    //region Public API: services

    fun servicePrint(context: Context, numero: Int, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?) {
        // Formatting happens before the order lookup, so the lines are built even when the lookup
        // below returns early.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val printlines = PrintService.formatPrintLines(
            pedidosext,
            prefs[Prefs.hideQtyIfOnlyOne],
            Global.isTakeAway,
            prefs[Prefs.printOrderCourses],
            prefs[Prefs.printInfoLines]
        )

        // The order is looked up with impressora 0 rather than a caller-supplied value; if the
        // adapter or the order is missing, the method returns without any dialog and without
        // calling the listener.
        val ped = Global.adapter?.getPedido(numero, 0) ?: return

        // Prefs and formatted strings are read here on the calling (UI) thread and handed to the
        // print executor.
        val printEnable = prefs[Prefs.printEnable]
        val finalmesa = ReceiptPrinting.formatTime(ped.inicio)
        val data = Date()
        // The timestamp is captured when the request is made, not when the print job actually runs
        // on the executor.
        val finalhora = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(data)
        val secondaryPrinters = ReceiptPrinting.selectSecondaryPrinters(Global.getSecondaryPrinters(context), ped)
        val shortTableName = ReceiptPrinting.mesaLabel(ped, prefs[Prefs.showTableName])

        // Modal progress dialog while printing; dismissed by the callback.
        val progressDialog = if (printEnable || secondaryPrinters.isNotEmpty()) {
            // The dialog is only built when some printer will be used, so `progressDialog` is null
            // exactly when printing is inactive.
            buildProgressDialog(context, context.getString(R.string.PrintingMsg)).also {
                showFullscreenProgressDialog(it, context)
            }
        } else {
            null
        }

        printExecutor().execute {
            // Holds the count that [ReceiptPrinting.printToAllPrinters] returns; if it throws, the
            // exception is logged and the count stays 0, so the branch below treats that case as
            // success.
            var printerrors = 0
            try {
                if (printEnable || secondaryPrinters.isNotEmpty()) {
                    printerrors += ReceiptPrinting.printToAllPrinters(
                        context, printEnable, secondaryPrinters, ped, shortTableName, finalmesa, finalhora, printlines
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error in servicePrint", e)
            }

            (context as Activity).runOnUiThread {
                // With printing inactive there is no dialog to dismiss, so the listener is called
                // straight away.
                if (!printEnable && secondaryPrinters.isEmpty()) {
                    listener?.OnActionComplete()
                    return@runOnUiThread
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing) progressDialog.dismiss()
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in servicePrint", e)
                }
                Log.d("log", "Print Errors : $printerrors")
                // On a printer error only an OK button is offered; neither a retry nor the
                // listener follows it, so the caller never hears of completion.
                if (printerrors > 0) {
                    val builder = printerErrorDialogBuilder(context)
                    builder.setPositiveButton(R.string.ok) { d, _ ->
                        if (d != null) {
                            try {
                                d.dismiss()
                            } catch (ex: Exception) {
                                android.util.Log.e("RepositoryManager", "Error dismissing error dialog in servicePrint", ex)
                            }
                        }
                    }
                    showFullscreenDialog(builder.create(), context)
                } else {
                    // Here the listener runs on the UI thread, after the progress dialog has been
                    // dismissed.
                    listener?.OnActionComplete()
                }
            }
        }
        // Logged on the calling thread right after queueing, before the print job has actually
        // run.
        Log.d("log", "PrintService Complete!")
    }

    @JvmStatic @JvmOverloads fun serviceReady(context: Context, numero: Int, impressora: Int, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?, operatorAction: Boolean = true) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // onlyChecked = false prints every line of the order; [serviceLinesReady] passes true to
        // print only the checked lines.
        val printlines = PrintService.formatReadyLines(
            pedidosext,
            prefs[Prefs.hideQtyIfOnlyOne],
            Global.isTakeAway,
            onlyChecked = false,
            Global.ShowUntilSetAllReady,
            prefs[Prefs.printOrderCourses],
            prefs[Prefs.printInfoLines]
        )
        val printClientData = prefs[Prefs.printClientData]
        val cprodname = PrintService.getCentroName(Global.AllCentros, impressora)

        val adapter = Global.adapter ?: return
        // A missing adapter or order ends the call silently: nothing is printed, nothing is
        // written back and the listener is not called.
        val ped = adapter.getPedido(numero, impressora) ?: return
        val printaction = readyAction(context)

        // Prefs and formatted strings are read here on the calling (UI) thread and handed to the
        // print executor.
        val printEnable = prefs[Prefs.printEnable]
        val finalmesa = ReceiptPrinting.formatTime(ped.inicio)
        val data = Date()
        val sdfDate = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        val finalhora = sdfDate.format(data)
        // Formatted from the same Date as `finalhora`, so both strings are identical.
        val printhora = sdfDate.format(data)
        val secondaryPrinters = ReceiptPrinting.selectSecondaryPrinters(Global.getSecondaryPrinters(context), ped)
        val shortTableName = ReceiptPrinting.mesaLabel(ped, prefs[Prefs.showTableName])

        // Modal progress dialog while printing (see servicePrint).
        val progressDialog = if (printEnable || secondaryPrinters.isNotEmpty()) {
            buildProgressDialog(context, context.getString(R.string.PrintingMsg)).also {
                showFullscreenProgressDialog(it, context)
            }
        } else {
            null
        }

        printExecutor().execute {
            var printerrors = 0
            try {
                if (printEnable || secondaryPrinters.isNotEmpty()) {
                    printerrors += ReceiptPrinting.printToAllPrinters(
                        context, printEnable, secondaryPrinters, ped, shortTableName, finalmesa, finalhora, printlines,
                        printaction, cprodname, printhora, printClientData
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error in serviceReady", e)
            }

            (context as Activity).runOnUiThread {
                try {
                    // When printing is inactive this block is skipped and control falls through to
                    // the write-back below, with a null progress dialog.
                    if (printEnable || secondaryPrinters.isNotEmpty()) {
                        Log.d("log", "Print Errors : $printerrors")
                        if (printerrors > 0) {
                            // The progress dialog is closed before the error prompt; the
                            // write-back triggered by Ignore then opens its own fresh wait dialog.
                            dismissProgress(progressDialog, "serviceReady")
                            val builder = printerErrorDialogBuilder(context)
                            // Cancel only closes the prompt: the order is not marked ready and the
                            // listener is not called.
                            builder.setNegativeButton(R.string.cancel) { d, _ ->
                                if (d != null) {
                                    try {
                                        d.dismiss()
                                    } catch (e: Exception) {
                                        android.util.Log.e("RepositoryManager", "Error dismissing cancel dialog in serviceReady", e)
                                    }
                                }
                            }
                            builder.setPositiveButton(R.string.ignore) { d, _ ->
                                if (d != null) {
                                    try {
                                        d.dismiss()
                                    } catch (e: Exception) {
                                        android.util.Log.e("RepositoryManager", "Error dismissing ignore dialog in serviceReady", e)
                                    }
                                }
                                // Ignore marks the order ready despite the printer error; no
                                // progress dialog is passed, so [waitDialog] builds a new one.
                                executeReadyAction(context, numero, impressora, pedidosext, listener, operatorAction)
                            }
                            builder.setNeutralButton(R.string.tryagain) { d, _ ->
                                if (d != null) {
                                    try {
                                        d.dismiss()
                                    } catch (e: Exception) {
                                        android.util.Log.e("RepositoryManager", "Error dismissing retry dialog in serviceReady", e)
                                    }
                                }
                                // Try again restarts the whole flow: it re-reads prefs, looks the
                                // order up again and reprints, and the write-back only happens
                                // once a print succeeds or the user ignores the error.
                                serviceReady(context, numero, impressora, pedidosext, listener, operatorAction)
                            }
                            showFullscreenDialog(builder.create(), context)
                            return@runOnUiThread
                        }
                    }
                    // Success (or printing disabled): hand the still-visible progress dialog on to
                    // the wait step.
                    executeReadyAction(context, numero, impressora, pedidosext, listener, operatorAction, progressDialog)
                } catch (e: Exception) {
                    // If building the dialogs or starting the write-back throws, the progress
                    // dialog is closed and the listener is not called.
                    android.util.Log.e("RepositoryManager", "Error in serviceReady onPostExecute", e)
                    dismissProgress(progressDialog, "serviceReady")
                }
            }
        }
        Log.d("log", "Request Complete!")
    }

    /** Marks the given order ready and shows the "please wait" modal until the backend call
     *  is done. Reuses [printing] (the still-visible progress dialog) when it comes from the print
     *  path; opens a fresh one otherwise. Dismissed on the UI thread once the write-back completes. */
    private fun executeReadyAction(context: Context, numero: Int, impressora: Int, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?, operatorAction: Boolean, printing: AlertDialog? = null) {
        // Must run on the UI thread, because it may build and show a dialog; every caller reaches
        // this from a UI-thread callback.
        val waitDialog = waitDialog(context, printing)

        serialExecutor().execute {
            // The status is written first; the order is then looked up again, so the Zsroi action
            // and the SMS event see the adapter's current state.
            actions(context).applyReadyStatus(numero, impressora, pedidosext)
            val adapterPedido = Global.adapter?.getPedido(numero, impressora)
            // Failures inside are logged and swallowed, so they do not stop the SMS event or the
            // listener.
            runZsroiActionOnReady(context, adapterPedido)
            // Only operator-triggered ready actions send the kiosk SMS event; the event type
            // depends on take-away mode.
            if (operatorAction) {
                actions(context).registerKioskSmsEvent(
                    numero,
                    pedidosext,
                    adapterPedido,
                    KioskSms.eventFor(Global.isTakeAway)
                )
            }
            (context as Activity).runOnUiThread {
                try {
                    if (waitDialog.isShowing) waitDialog.dismiss()
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in executeReadyAction", e)
                }
            }
            // Called on the serial-executor thread right after the dismiss is posted, so it can
            // run before the dialog has actually closed.
            listener?.OnActionComplete()
        }
    }

    /** Prints one grouped receipt for all [orders] and then marks every order ready (full order)
     *  in one batch. */
    fun serviceReadyGroup(context: Context, orders: List<Pedido>, listener: OnActionCompleteListener?) {
        // An empty group does nothing and never calls the listener.
        if (orders.isEmpty()) return
        // Lines of every order are flattened into one list; [printGroupReceipt] regroups them by
        // order number.
        val allLines = orders.flatMap { it.pedidosext }
        printGroupReceipt(
            context, orders, allLines, onlyChecked = false,
            retry = { serviceReadyGroup(context, orders, listener) },  // reprint first, like single Ready
            proceed = { printing -> executeReadyGroupAction(context, orders, listener, printing) }
        )
    }

    /** Batch counterpart of [serviceLinesReady] for several tables: prints one grouped receipt of the
     *  checked lines, then marks only [pedidosext] ready (not the whole orders; that is
     *  [serviceReadyGroup]). */
    fun serviceLinesReadyGroup(context: Context, orders: List<Pedido>, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?) {
        // An empty group is a no-op and the listener is not called.
        if (orders.isEmpty()) return
        printGroupReceipt(
            context, orders, pedidosext, onlyChecked = true,
            retry = { serviceLinesReadyGroup(context, orders, pedidosext, listener) },  // reprint first, like per-table
            proceed = { printing -> executeLinesReadyAction(context, pedidosext, listener, ped = null, printing) }
        )
    }

    /**
     * Shared "print the whole group as one receipt" step for the two group variants. Formats the
     * lines of [linhas] grouped by order number ([onlyChecked] limits them to the checked ones) and
     * prints them. On a printer error the user can retry ([retry]) or ignore; on success, ignore, or
     * when there is nothing to print, [proceed] runs with the still-visible progress dialog (or null).
     */
    private fun printGroupReceipt(
        context: Context,
        orders: List<Pedido>,
        linhas: List<Pedidoext>,
        onlyChecked: Boolean,
        retry: () -> Unit,
        proceed: (AlertDialog?) -> Unit
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // The trailing lambda builds each section header from the order number via the
        // printOrderSection string.
        val printlines = PrintService.formatGroupedReadyLines(
            PrintService.groupLinesByOrderNumber(linhas),
            prefs[Prefs.hideQtyIfOnlyOne],
            Global.isTakeAway,
            onlyChecked,
            Global.ShowUntilSetAllReady,
            prefs[Prefs.printOrderCourses],
            prefs[Prefs.printInfoLines]
        ) { n -> context.getString(R.string.printOrderSection, n.toString()) }

        val printEnable = prefs[Prefs.printEnable]
        // Secondary printers are chosen from all orders in the group, not from the single
        // representative order used below.
        val secondaryPrinters = ReceiptPrinting.selectSecondaryPrintersForOrders(Global.getSecondaryPrinters(context), orders)
        val printActive = printEnable || secondaryPrinters.isNotEmpty()

        // Nothing to print, or printing off: write back directly.
        if (printlines.isEmpty() || !printActive) {
            // With a null dialog, the write-back step shows its own wait dialog.
            proceed(null)
            return
        }

        // One receipt for the whole group: address the printers once from a representative order and
        // list the order numbers in the summary.
        val ped = orders.first()
        val printaction = readyAction(context)
        // A centro name is printed only when all orders share one impressora: impressora values
        // [3, 3] give distinct [3], so its name is used, while [3, 5] give two values and
        // therefore null.
        val cprodname = orders.map { it.impressora }.distinct().singleOrNull()
            ?.let { PrintService.getCentroName(Global.AllCentros, it) }
        val printClientData = prefs[Prefs.printClientData]

        val data = Date()
        // Uses the earliest start time in the group; the `?: ped.inicio` fallback is only reached
        // for an empty list, which the callers rule out.
        val finalmesa = ReceiptPrinting.formatTime(orders.minByOrNull { it.inicio }?.inicio ?: ped.inicio)
        val finalhora = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(data)
        val printhora = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(data)
        val shortTableName = ReceiptPrinting.mesaLabel(ped, prefs[Prefs.showTableName])
        // Lists the order numbers in the order of the grouped lines, e.g. sections for orders 12
        // and 15 give "12, 15".
        val tablesSummary = context.getString(
            R.string.printTableOrders,
            printlines.joinToString(", ") { it.numero.toString() }
        )

        val progressDialog = buildProgressDialog(context, context.getString(R.string.PrintingMsg)).also {
            showFullscreenProgressDialog(it, context)
        }

        printExecutor().execute {
            var printerrors = 0
            try {
                // The plain line text is passed as "", because the content travels in the grouped
                // `printlines` together with the summary.
                printerrors += ReceiptPrinting.printToAllPrinters(
                    context, printEnable, secondaryPrinters, ped, shortTableName, finalmesa, finalhora, "",
                    printaction, cprodname, printhora, printClientData,
                    printlines,
                    tablesSummary
                )
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error in printGroupReceipt", e)
            }

            (context as Activity).runOnUiThread {
                try {
                    Log.d("log", "Print Errors : $printerrors")
                    if (printerrors > 0) {
                        dismissProgress(progressDialog, "printGroupReceipt")
                        val builder = printerErrorDialogBuilder(context)
                        builder.setNegativeButton(R.string.cancel) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing cancel dialog in printGroupReceipt", e) } }
                        }
                        builder.setPositiveButton(R.string.ignore) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing ignore dialog in printGroupReceipt", e) } }
                            // Ignore writes back without a dialog, so the next step opens a fresh
                            // wait dialog.
                            proceed(null)
                        }
                        builder.setNeutralButton(R.string.tryagain) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing retry dialog in printGroupReceipt", e) } }
                            // Retry re-runs the caller's whole group flow, reformatting and
                            // reprinting before any write-back.
                            retry()
                        }
                        showFullscreenDialog(builder.create(), context)
                    } else {
                        // On success the progress dialog stays up and is handed on, so the
                        // write-back reuses it.
                        proceed(progressDialog)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error in printGroupReceipt onPostExecute", e)
                    dismissProgress(progressDialog, "printGroupReceipt")
                }
            }
        }
    }

    /** Marks every order in [orders] ready (full order each) in one batch, reusing the existing
     *  per-order write-back, then reports a single completion. Shows an interim wait dialog until done. */
    private fun executeReadyGroupAction(context: Context, orders: List<Pedido>, listener: OnActionCompleteListener?, printing: AlertDialog? = null) {
        // Must be called on the UI thread, because it may create and show the wait dialog.
        val waitDialog = waitDialog(context, printing)

        serialExecutor().execute {
            val actions = actions(context)
            // Orders are written one after another on the serial thread. The group path sends no
            // Zsroi action and no kiosk SMS event, unlike [executeReadyAction].
            orders.forEach { actions.applyReadyStatus(it.numero, it.impressora, it.pedidosext) }
            (context as Activity).runOnUiThread {
                try {
                    if (waitDialog.isShowing) waitDialog.dismiss()
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in executeReadyGroupAction", e)
                }
            }
            // Called once for the whole group, on the serial-executor thread.
            listener?.OnActionComplete()
        }
    }

    /** Builds the order actions bound to the current repository. */
    private fun actions(context: Context) = OrderActions(repo(context))

    /** Runs the Zsroi action configured for the ready state on [ped], if any, and toasts its result. */
    private fun runZsroiActionOnReady(context: Context, ped: Pedido?) {
        try {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val isDelivered = Global.isTakeAway
            // Returns early when no action is configured for the current mode, so nothing is run
            // and nothing is toasted.
            val action = OrderActions.zsroiActionFor(sp, isDelivered) ?: return
            val inclFirst = OrderActions.zsroiOnFirstLine(sp, isDelivered)
            // This runs on the serial-executor thread; only the toast is moved to the UI thread.
            val result = actions(context).executeZsroiAction(ped, action, inclFirst)
            toastOnUi(context, result.message)
        } catch (e: Exception) {
            // Exceptions are swallowed so that a failed action never blocks the ready write-back
            // or the listener.
            android.util.Log.e("RepositoryManager", "Error in runZsroiActionOnReady", e)
        }
    }

    /** Lines-ready twin of [runZsroiActionOnReady]: the same configured action, but scoped
     *  to the lines being marked this pass. */
    private fun runZsroiActionOnLinesReady(context: Context, ped: Pedido?, pedidosext: List<Pedidoext>) {
        try {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Unlike [runZsroiActionOnReady], the configured action is passed through here even
            // when it is null, and OrderActions decides what that means.
            val result = actions(context).executeZsroiActionOnLines(
                ped, pedidosext,
                OrderActions.zsroiActionFor(sp, Global.isTakeAway),
                OrderActions.zsroiOnFirstLine(sp, Global.isTakeAway)
            )
            toastOnUi(context, result.message)
        } catch (e: Exception) {
            android.util.Log.e("RepositoryManager", "Error in runZsroiActionOnLinesReady", e)
        }
    }

    /** Toast only when an action actually ran (message non-empty), marshalled to the UI thread.
     *  Only an Activity can marshal to the UI thread, so any other context skips the toast. */
    private fun toastOnUi(context: Context, message: String) {
        // An empty message means no action ran, so there is nothing to show.
        if (message.isEmpty()) return
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            try {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error showing zsroi toast", e)
            }
        }
    }

    @JvmStatic fun serviceDelete(context: Context, numero: Int, impressora: Int, listener: OnActionCompleteListener?) {
        // Cancellation is queued behind any earlier write-backs; the listener then fires on the
        // serial-executor thread.
        serialExecutor().execute {
            repo(context).cancelPedido(numero, impressora)
            listener?.OnActionComplete()
        }
        Log.d("log", "Request Cancelled!")
    }

    /**
     * Both defaults keep Java callers working: `delivered` false skips the SMS event, and the
     * empty `pedidosext` is only used when an event is sent.
     */
    @JvmStatic @JvmOverloads fun serviceFinish(context: Context, numero: Int, impressora: Int, listener: OnActionCompleteListener?, delivered: Boolean = false, pedidosext: ArrayList<Pedidoext> = ArrayList()) {
        serialExecutor().execute {
            repo(context).finalizarPedido(numero, impressora)
            if (delivered) {
                // The order is looked up after finalizarPedido, so it reflects the adapter's state
                // once the order has been finished.
                val ped = Global.adapter?.getPedido(numero, impressora)
                // Sends the fixed "DELIVERED" event instead of [KioskSms.eventFor], and only when
                // the caller flags the order as delivered.
                actions(context).registerKioskSmsEvent(
                    numero,
                    pedidosext,
                    ped,
                    "DELIVERED"
                )
            }
            listener?.OnActionComplete()
        }
        Log.d("log", "Request Finished!")
    }

    // Transfer action: move `pedidosext` lines from `impressora` to `toImpressora`,
    // then print the transferred lines for the destination centro.
    fun transferAndPrint(context: Context, impressora: Int, toImpressora: Int, pedidosext: ArrayList<Pedidoext>, onlyChecked: Boolean, listener: OnActionCompleteListener?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val hideQtyIfOnlyOne = prefs[Prefs.hideQtyIfOnlyOne]

        // The transfer is queued on the serial executor while printing goes to the print executor,
        // so the two do not wait for each other and the listener does not depend on the print
        // outcome.
        serialExecutor().execute {
            repo(context).transferirPedido(impressora, toImpressora, pedidosext, onlyChecked)
            listener?.OnActionComplete()
        }

        // Lines are formatted on the calling thread from the lines as passed, before the transfer
        // has been applied.
        val printlines = PrintService.formatTransferLines(
            pedidosext,
            hideQtyIfOnlyOne,
            onlyChecked,
            prefs[Prefs.printOrderCourses],
            prefs[Prefs.printInfoLines]
        )

        if (pedidosext.isNotEmpty()) {
            val cprodname = PrintService.getCentroName(Global.AllCentros, toImpressora)
            // Every transferred line is assumed to belong to one order; its number is taken from
            // the first line.
            val numero = pedidosext[0].numero
            // The order is looked up under the source impressora; if it is not found, nothing is
            // printed, although the transfer is still queued.
            val ped = Global.adapter?.getPedido(numero, impressora)
            if (ped != null) {
                val printaction = context.getString(R.string.printActionTransferred)
                executeTransferPrint(context, ped, printlines, printaction, cprodname, numero, impressora, toImpressora, pedidosext, listener)
            }
        }
    }

    /** Asks for the destination centro (any but [impressora]) and transfers the lines there. */
    @JvmStatic
    fun serviceTransfer(context: Context, impressora: Int, pedidosext: ArrayList<Pedidoext>, onlyChecked: Boolean, listener: OnActionCompleteListener?) {
        // The source centro is excluded, so the list index `i` below maps directly into
        // `destinos`.
        val destinos = Global.AllCentros.filter { it.codigo != impressora }
        // Picking an item both transfers and prints; dismissing the list without a choice does
        // neither, and the listener is not called.
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.titleTransferir)
            .setItems(destinos.map { it.descricao ?: "" }.toTypedArray()) { _, i ->
                transferAndPrint(context, impressora, destinos[i].codigo, pedidosext, onlyChecked, listener)
            }
        showFullscreenDialog(builder.create(), context)
    }

    /** Prints the transferred lines, with the secondary printers chosen for the destination centro
     *  `toImpressora`. A printer error shows the error dialog with "ignore" and "try again" (which
     *  reprints the transferred lines). */
    private fun executeTransferPrint(context: Context, ped: Pedido, printlines: String, printaction: String, cprodname: String?, numero: Int, impressora: Int, toImpressora: Int, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val printEnable = prefs[Prefs.printEnable]

        val data = Date()
        val finalmesa = ReceiptPrinting.formatTime(ped.inicio)
        val finalhora = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(data)
        // Unlike the other paths, printhora here comes from [ReceiptPrinting.formatTime] rather
        // than the full date-time pattern.
        val printhora = ReceiptPrinting.formatTime(data)

        // Printers are selected by the destination centro, so the transferred lines print where
        // they now belong.
        val secondaryPrinters = ReceiptPrinting.selectSecondaryPrintersForTransfer(Global.getSecondaryPrinters(context), toImpressora)
        val shortTableName = ReceiptPrinting.mesaLabel(ped, prefs[Prefs.showTableName])

        // Modal progress dialog while printing (see servicePrint), shown on the calling (UI) thread.
        var progressDialog: AlertDialog? = null
        if (printEnable || secondaryPrinters.isNotEmpty()) {
            // A failure to show the dialog is logged and printing still goes ahead without it.
            try {
                progressDialog = buildProgressDialog(context, context.getString(R.string.PrintingMsg)).also {
                    showFullscreenProgressDialog(it, context)
                }
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error showing progress dialog in executeTransferPrint", e)
            }
        }
        // Copies the var into a val, because Kotlin cannot smart-cast a captured var inside the
        // lambda below.
        val printingDialog = progressDialog

        // Print off the caller (UI) thread, reporting back to the UI thread.
        printExecutor().execute {
            var printerrors = 0
            try {
                if (printEnable || secondaryPrinters.isNotEmpty()) {
                    printerrors += ReceiptPrinting.printToAllPrinters(
                        context, printEnable, secondaryPrinters, ped, shortTableName, finalmesa, finalhora, printlines,
                        printaction, cprodname, printhora
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error in executeTransferPrint", e)
            }

            (context as Activity).runOnUiThread {
                try {
                    if (printEnable || secondaryPrinters.isNotEmpty()) {
                        try {
                            if (printingDialog != null && printingDialog.isShowing) printingDialog.dismiss()
                        } catch (e: Exception) {
                            android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in executeTransferPrint", e)
                        }
                        Log.d("log", "Print Errors : $printerrors")
                        if (printerrors > 0) {
                            val builder = printerErrorDialogBuilder(context)
                            // This prompt has no cancel button; Ignore only closes it, because the
                            // transfer itself was already queued separately.
                            builder.setPositiveButton(R.string.ignore) { d, _ ->
                                if (d != null) {
                                    try {
                                        d.dismiss()
                                    } catch (e: Exception) {
                                        android.util.Log.e("RepositoryManager", "Error dismissing ignore dialog in executeTransferPrint", e)
                                    }
                                }
                            }
                            builder.setNeutralButton(R.string.tryagain) { d, _ ->
                                if (d != null) {
                                    try {
                                        d.dismiss()
                                    } catch (e: Exception) {
                                        android.util.Log.e("RepositoryManager", "Error dismissing retry dialog in executeTransferPrint", e)
                                    }
                                }
                                // Retry reprints the same pre-formatted lines and timestamps,
                                // without re-reading prefs or the order.
                                executeTransferPrint(context, ped, printlines, printaction, cprodname, numero, impressora, toImpressora, pedidosext, listener)
                            }
                            showFullscreenDialog(builder.create(), context)
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error in executeTransferPrint onPostExecute", e)
                }
            }
        }
    }

    //endregion

    //region Public API: users

    fun getUtilizadores(context: Context, listener: OnGetUtilizadoresListener?) {
        // The lookup runs off the UI thread; when the repository is not connected, the listener
        // receives an empty list rather than an error.
        parallelExecutor().execute {
            val users = if (repo(context).isConnected()) repo(context).getUtilizadores() else ArrayList()
            // Invoked on the parallel-executor thread, so any UI update in the listener must be
            // moved to the UI thread.
            listener?.OnGetUtilizadores(users)
        }
    }

    //endregion

    /** Prints the given lines as ready, then marks those lines ready. */
    fun serviceLinesReady(context: Context, numero: Int, impressora: Int, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Same as serviceReady except onlyChecked = true and that only these lines, not the whole
        // order, are marked ready.
        val printlines = PrintService.formatReadyLines(
            pedidosext,
            prefs[Prefs.hideQtyIfOnlyOne],
            Global.isTakeAway,
            onlyChecked = true,
            Global.ShowUntilSetAllReady,
            prefs[Prefs.printOrderCourses],
            prefs[Prefs.printInfoLines]
        )
        val printClientData = prefs[Prefs.printClientData]
        val cprodname = PrintService.getCentroName(Global.AllCentros, impressora)

        val adapter = Global.adapter ?: return
        // If the adapter or the order is missing, the call returns without printing, writing or
        // calling the listener.
        val ped = adapter.getPedido(numero, impressora) ?: return
        val printaction = readyAction(context)

        val printEnable = prefs[Prefs.printEnable]
        val data = Date()
        val finalmesa = ReceiptPrinting.formatTime(ped.inicio)
        val sdfDate = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        val finalhora = sdfDate.format(data)
        val printhora = sdfDate.format(data)
        val secondaryPrinters = ReceiptPrinting.selectSecondaryPrinters(Global.getSecondaryPrinters(context), ped)
        val shortTableName = ReceiptPrinting.mesaLabel(ped, prefs[Prefs.showTableName])

        // Modal progress dialog while printing (see servicePrint).
        val progressDialog = if (printEnable || secondaryPrinters.isNotEmpty()) {
            buildProgressDialog(context, context.getString(R.string.PrintingMsg)).also {
                showFullscreenProgressDialog(it, context)
            }
        } else null

        // Print off the caller (UI) thread, reporting back to the UI thread.
        printExecutor().execute {
            var printerrors = 0
            try {
                if (printEnable || secondaryPrinters.isNotEmpty()) {
                    printerrors += ReceiptPrinting.printToAllPrinters(
                        context, printEnable, secondaryPrinters, ped, shortTableName, finalmesa, finalhora, printlines,
                        printaction, cprodname, printhora, printClientData
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e("RepositoryManager", "Error in serviceLinesReady", e)
            }

            (context as Activity).runOnUiThread {
                try {
                    // Only a real printer error opens the prompt; success and inactive printing
                    // both fall through to the write-back.
                    if ((printEnable || secondaryPrinters.isNotEmpty()) && printerrors > 0) {
                        dismissProgress(progressDialog, "serviceLinesReady")
                        val builder = printerErrorDialogBuilder(context)
                        builder.setNegativeButton(R.string.cancel) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing cancel dialog in serviceLinesReady", e) } }
                        }
                        builder.setPositiveButton(R.string.ignore) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing ignore dialog in serviceLinesReady", e) } }
                            // Ignore passes the order but no dialog, so the Zsroi action still
                            // runs and a fresh wait dialog is shown.
                            executeLinesReadyAction(context, pedidosext, listener, ped)
                        }
                        builder.setNeutralButton(R.string.tryagain) { d, _ ->
                            if (d != null) { try { d.dismiss() } catch (e: Exception) { android.util.Log.e("RepositoryManager", "Error dismissing retry dialog in serviceLinesReady", e) } }
                            // Retry reruns the whole lines-ready flow, including a fresh order
                            // lookup and a reprint.
                            serviceLinesReady(context, numero, impressora, pedidosext, listener)
                        }
                        showFullscreenDialog(builder.create(), context)
                    } else {
                        // Hands on the progress dialog, which is null when printing was inactive,
                        // so the wait step reuses it or creates its own.
                        executeLinesReadyAction(context, pedidosext, listener, ped, progressDialog)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error in serviceLinesReady onPostExecute", e)
                    // On an exception here the progress dialog is closed and the listener is never
                    // called.
                    dismissProgress(progressDialog, "serviceLinesReady")
                }
            }
        }
    }

    @JvmStatic fun executeLinesReadyAction(context: Context, pedidosext: ArrayList<Pedidoext>, listener: OnActionCompleteListener?, ped: Pedido?, printing: AlertDialog? = null) {
        val waitDialog = waitDialog(context, printing)
        serialExecutor().execute {
            // The lines are written before the Zsroi action, so the action sees them as ready.
            actions(context).linesReady(pedidosext)
            // The Zsroi action runs only when the order is known.
            if (ped != null) {
                runZsroiActionOnLinesReady(context, ped, pedidosext)
            }
            (context as Activity).runOnUiThread {
                try {
                    if (waitDialog.isShowing) waitDialog.dismiss()
                } catch (e: Exception) {
                    android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in executeLinesReadyAction", e)
                }
            }
            // Runs on the serial-executor thread, possibly before the posted dismiss has executed.
            listener?.OnActionComplete()
        }
    }

    fun desbloquearEsgotado(context: Context, esgotados: ArrayList<Esgotado>) {
        // Fire-and-forget: there is no callback, and its ordering relative to serial write-backs
        // is not guaranteed.
        parallelExecutor().execute {
            repo(context).desbloquearEsgotado(esgotados)
        }
    }

    /**
     * Fire-and-forget on the parallel executor, with no completion callback.
     */
    fun setConsumptionQty(context: Context, id: Int, qty: Double) {
        parallelExecutor().execute {
            repo(context).setConsumptionQty(id, qty)
        }
    }

    fun clearPedidos(context: Context) {
        // Fire-and-forget; callers get no signal when the clearing has finished.
        parallelExecutor().execute {
            repo(context).clearPedidos()
        }
    }

    //region UI helpers (dialogs)

    private fun buildProgressDialog(context: Context, message: String): AlertDialog {
        // Fixed "Printing" title plus [message] as subtext, in a non-cancelable AlertDialog
        // using dialog_loading.xml.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        // The safe calls tolerate a layout without these ids: a missing TextView just leaves its
        // text unset.
        view.findViewById<TextView>(R.id.title)?.text = context.getString(R.string.Printing)
        view.findViewById<TextView>(R.id.message)?.text = message
        // Non-cancelable, so the back button and outside taps cannot close it; only code paths
        // that call dismiss remove it.
        return AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()
    }

    /** Resolves the modal that covers the screen for the write-back: reuses [printing] when it is
     *  still on screen (switching its message to "please wait"), otherwise builds and shows a fresh one. */
    private fun waitDialog(context: Context, printing: AlertDialog?): AlertDialog {
        // Example: after a successful print, the visible "Printing" dialog is reused with its
        // message changed to PleaseWait; after Ignore (null) or a dialog already gone, a new one
        // is shown.
        return if (printing != null && printing.isShowing) {
            printing.findViewById<TextView>(R.id.message)?.text = context.getString(R.string.PleaseWait)
            printing
        } else {
            buildProgressDialog(context, context.getString(R.string.PleaseWait)).also { showFullscreenProgressDialog(it, context) }
        }
    }

    /** Dismisses [dialog] if it is showing; errors are logged with [where]. */
    private fun dismissProgress(dialog: AlertDialog?, where: String) {
        try {
            // Null and already-hidden dialogs are skipped; dismiss failures are logged instead of
            // thrown, so error handling can continue.
            if (dialog != null && dialog.isShowing) dialog.dismiss()
        } catch (e: Exception) {
            android.util.Log.e("RepositoryManager", "Error dismissing progress dialog in $where", e)
        }
    }

    /** Printer-error prompt shared by all print paths; callers add their own buttons and listeners. */
    private fun printerErrorDialogBuilder(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(context)
            .setIcon(R.drawable.alert)
            .setTitle(R.string.PrinterErrorTitle)
            .setMessage(R.string.PrinterError)

    /** Shows [dialog] not focusable at first, gives it the activity's system UI visibility, then
     *  makes it focusable again, so the activity's full-screen state is kept. */
    private fun showFullscreenDialog(dialog: AlertDialog, context: Context) {
        // The window can be null; then the dialog is shown plainly, without copying the system UI
        // flags.
        val win = dialog.window
        if (win != null) {
            // Not focusable while showing, so the dialog does not take focus during the show step;
            // focus returns once the activity's flags have been copied.
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            dialog.show()
            // Requires `context` to be an Activity; its current system UI visibility is copied
            // onto the dialog's decor view.
            win.decorView.systemUiVisibility = (context as Activity).window.decorView.systemUiVisibility
            win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            return
        }
        dialog.show()
    }

    /** Same as [showFullscreenDialog], used for the progress dialogs. */
    private fun showFullscreenProgressDialog(dialog: AlertDialog, context: Context) {
        // Same null-window fallback as [showFullscreenDialog].
        val win = dialog.window
        if (win != null) {
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            dialog.show()
            // Copies the activity's system UI visibility before focus returns, as in
            // [showFullscreenDialog].
            win.decorView.systemUiVisibility = (context as Activity).window.decorView.systemUiVisibility
            win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            return
        }
        dialog.show()
    }

    //endregion
}
