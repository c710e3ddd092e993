/*
 * Collects stateless helpers used across the app: alert dialogs and toasts, a connectivity check,
 * view id generation, grouping of order lines, table-code classification and labels, date
 * arithmetic, text contrast and timing logs. Each showmessage overload resolves its string
 * resources and ends in the all-string version, which like msgboxYESNO hands the built dialog to
 * showDialogFullscreen. The table helpers share one set of numeric bands, and each tests the below
 * -2000 case first, then the channel ranges, then the thousands bands. buildGroupedQtd works on a
 * copy made by duplicate and stores the result back on the order. measureBegin and measureEnd
 * share one start field, so they must be called in that order.
 */
package com.dorririx.zmonitor2.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.Gson
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import java.lang.System.currentTimeMillis
import java.lang.reflect.Type
import java.sql.Time
import java.text.Normalizer
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object Utils {
    private const val TAG = "Utils"

    /**
     * Resolves all three resource ids to strings and delegates; an unknown id makes getString
     * throw before any dialog is built.
     */
    @JvmStatic fun showmessage(context: Context, icon: Int, title: Int, msg: Int, btn: Int) {
        val ctitle = context.resources.getString(title)
        val cmsg = context.resources.getString(msg)
        val cbtn = context.resources.getString(btn)
        showmessage(context, icon, ctitle, cmsg, cbtn)
    }

    fun showmessage(context: Context, icon: Int, title: Int, msg: String, btn: Int) {
        val ctitle = context.resources.getString(title)
        val cbtn = context.resources.getString(btn)
        showmessage(context, icon, ctitle, msg, cbtn)
    }

    @JvmStatic fun showmessage(context: Context, icon: Int, title: String, msg: String, btn: Int) {
        val cbtn = context.resources.getString(btn)
        showmessage(context, icon, title, msg, cbtn)
    }

    /**
     * The positive button has a null listener, so pressing it only dismisses the dialog.
     */
    fun showmessage(
        context: Context,
        icon: Int,
        title: String,
        msg: String,
        btn: String
    ) {
        val alert = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setIcon(icon)
            .setPositiveButton(btn, null)
            .create()
        showDialogFullscreen(alert, context)
    }

    /**
     * The icon and button labels are fixed; the caller only supplies the title, text and the two
     * click handlers.
     */
    @JvmStatic fun msgboxYESNO(
        context: Context,
        title: String,
        msg: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {
        val alert = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setIcon(R.drawable.alert)
            .setPositiveButton(context.getString(R.string.ok), positiveListener)
            .setNegativeButton(context.getString(R.string.cancel), negativeListener)
            .create()
        showDialogFullscreen(alert, context)
    }

    /**
     * The context must be an Activity whenever the dialog has a window, because its system bar
     * settings are copied from that activity; any other Context fails the cast.
     */
    private fun showDialogFullscreen(dlg: AlertDialog, context: Context) {
        val modalwindow = dlg.window
        if (modalwindow != null) {
            // Marking the window not focusable before show keeps the dialog from taking focus
            // while it appears, and the flag is cleared at the end so its buttons still accept
            // input.
            modalwindow.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            dlg.show()
            // From API 30 the dialog draws edge to edge, hides its system bars and copies the
            // activity's bar behavior; older versions copy the activity's legacy
            // systemUiVisibility flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val mainactivity = (context as Activity).window
                WindowCompat.setDecorFitsSystemWindows(modalwindow, false)
                val modalcontroller =
                    WindowCompat.getInsetsController(modalwindow, modalwindow.decorView)
                val controller =
                    WindowCompat.getInsetsController(mainactivity, mainactivity.decorView)
                modalcontroller.hide(WindowInsetsCompat.Type.systemBars())
                modalcontroller.systemBarsBehavior = controller.systemBarsBehavior
            } else {
                val mainflags = (context as Activity).window.decorView.systemUiVisibility
                modalwindow.decorView.systemUiVisibility = mainflags
            }
            modalwindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } else dlg.show()
    }

    @JvmStatic fun showToast(context: Context, msg: Int) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * drops every non-ASCII char, so "ação" becomes "acao"; characters with no ASCII base are
     * removed outright.
     */
    fun NormalizeString(txt: String): String {
        val normaltxt = Normalizer.normalize(txt, Normalizer.Form.NFD)
        return normaltxt.replace(Regex("[^\\p{ASCII}]"), "")
    }

    fun isOnline(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23+ only the active network's internet capability is checked, which says nothing
        // about whether that network has been validated; older versions accept a connected or
        // connecting network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connMgr.activeNetwork ?: return false
            val networkCapabilities = connMgr.getNetworkCapabilities(network) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val networkInfo = connMgr.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    /**
     * Shared counter for generateViewId; it starts at 1 so 0 is never handed out.
     */
    private val sNextGeneratedId = AtomicInteger(1)

    /**
     * Generate a value suitable for use, in [.setId].
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    fun generateViewId(): Int {
        // If another thread changes the counter between get and compareAndSet, the swap fails and
        // the loop retries, so each caller gets a distinct value: 1, 2, … up to 0x00FFFFFF, then 1
        // again.
        while (true) {
            val result = sNextGeneratedId.get()
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            var newValue = result + 1
            if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result
            }
        }
    }

    // builds a list of grouped pedidosext quantities
    @JvmStatic fun buildGroupedQtd(ped: Pedido) {
        // Grouping runs on a Gson copy, so adding quantities and filling groupChilds never touches
        // the order's own pedidosext; if anything throws, the error is logged and
        // groupedpedidosext keeps its previous value.
        try {
            val pedido = duplicate(ped, Pedido::class.java)
            val newpedidosext = ArrayList<Pedidoext>();

            val agruparqtdExcetoPeso = Global.agruparqtdExcetoPeso;

            // Lines whose id2 is listed here have children, and they stay ungrouped like the child
            // lines themselves.
            val parentIds = HashSet<Int>()
            // Collect all referenced parent IDs
            pedido.pedidosext.forEach{
                if (it.parentId > 0) {
                    parentIds.add(it.parentId)
                }
            }

            // Lines are visited in order and each merges into the first earlier kept line that
            // matches, e.g. two comment-free lines with equal numero, codigo, descricao,
            // ordemPedido and status and qtd 2 and 3 become one line with qtd 5.
            for (currentproduct in pedido.pedidosext){
                // Check compatible quantities
                var matchedProduct: Pedidoext? = null
                // Pesos nao permitem soma de quantidades
                // Ingredientes nao permitem soma de quantidades
                if (currentproduct.parentId == 0 && !parentIds.contains(currentproduct.id2) &&
                        (!agruparqtdExcetoPeso || !currentproduct.isQtdVariavel)) {
                    // When the current line's impressora is 0 the printer is not compared, so it
                    // can merge with a kept line of any printer.
                    matchedProduct = newpedidosext.find{
                        // Child lines, lines with children and variable quantities are never merged.
                        if (it.parentId != 0 || parentIds.contains(it.id2) ||
                                (agruparqtdExcetoPeso && it.isQtdVariavel)) {
                            false
                        } else if (currentproduct.impressora != 0) {
                            // Only group if both lines have no comment
                            it.numero == currentproduct.numero
                                    && it.codigo == currentproduct.codigo
                                    && it.descricao == currentproduct.descricao
                                    && currentproduct.impressora == it.impressora
                                    && currentproduct.ordemPedido == it.ordemPedido && (currentproduct.comentario ?: "").trim().isEmpty() && (it.comentario ?: "").trim().isEmpty()
                                    && it.status == currentproduct.status;
                        } else {
                            // Only group if both lines have no comment
                            it.numero == currentproduct.numero
                                    && it.codigo == currentproduct.codigo
                                    && it.descricao == currentproduct.descricao
                                    && currentproduct.ordemPedido == it.ordemPedido && (currentproduct.comentario ?: "").trim().isEmpty() && (it.comentario ?: "").trim().isEmpty()
                                    && it.status == currentproduct.status;
                        }
                    }
                }


                // If product found, add its quantity; otherwise add new item to array
                if (matchedProduct != null) {
                    // The kept line's quantity grows in place, and the merged line is recorded in
                    // its groupChilds.
                    matchedProduct.qtd += currentproduct.qtd

                    // Initialize groupChilds if it's null
                    if (matchedProduct.groupChilds == null) {
                        matchedProduct.groupChilds = ArrayList()
                    }

                    // Add the current line to the matchedProduct's groupChilds list
                    matchedProduct.groupChilds?.add(currentproduct)

                } else {
                    // Add the new product
                    newpedidosext.add(currentproduct)

                    // Initialize groupChilds and add the line itself
                    if (currentproduct.groupChilds == null) {
                        currentproduct.groupChilds = ArrayList()
                    }

                    // Each kept line lists itself in its own groupChilds, so merged lines follow
                    // it in visit order.
                    currentproduct.groupChilds?.add(currentproduct)
                }

            }

            ped.groupedpedidosext = newpedidosext;
        } catch (e: Exception) {
            Log.e(TAG, "Error building grouped quantities for order", e)
        }
    }

    /**
     * Orders are processed one by one; a failure in one is logged and does not stop the rest.
     */
    fun buildGroupedQtd(pedidos: ArrayList<Pedido>) {
        pedidos.forEach {
            buildGroupedQtd(it)
        }
    }

    /**
     * Compare two lists of items to see if they are different or not
     */
    @JvmStatic fun hasChanges(source: List<Pedido>?, destiny: List<Pedido>?): Boolean {
        // Returns false when either list is null; otherwise true on a size mismatch or on the
        // first index where Pedido equality fails, so a reordering counts as a change.
        val startmillis = currentTimeMillis()
        var haschanges = false
        Log.d("hasChanges", "Check changes start...")
        if (source != null && destiny != null) {
            haschanges = source.size != destiny.size
            if (!haschanges) {
                for (i in source.indices) {
                    if (source[i] != destiny[i]) {
                        haschanges = true
                        break
                    }
                }
            }
        }
        Log.d("hasChanges", "finished in " + (currentTimeMillis() - startmillis) + "ms")
        return haschanges
    }

    @JvmStatic fun isMesaDineIn(mesa: Int): Boolean {
        // Dine-in codes run from -1399 to -1301; -1300 itself is outside the range. The takeaway
        // and delivery checks below follow the same pattern one hundred higher.
        return mesa < -1300 && mesa >= -1399
    }

    @JvmStatic fun isMesaTakeaway(mesa: Int): Boolean {
        return mesa < -1200 && mesa >= -1299
    }

    @JvmStatic fun isMesaDelivery(mesa: Int): Boolean {
        return mesa < -1100 && mesa >= -1199
    }

    @JvmStatic fun isMesaZSROI(mesa: Int): Boolean {
        // Any code below -2000 counts, with no lower bound.
        return mesa < -2000
    }

    // "/<lugar>" suffix for table orders (1..999) when subcontas are enabled
    fun subcontaSuffix(mesa: Int, lugar: Int, subcontasActive: Boolean): String {
        // Only tables 1..999 take the suffix, e.g. mesa 12, lugar 3 → "/3"; mesa 1012 or lugar 0 →
        // "".
        if (subcontasActive && lugar > 0 && mesa >= 1 && mesa < 1000) return "/$lugar"
        return ""
    }

    fun isSameDay(a: Date?, b: Date?): Boolean {
        var result = false
        if (a != null && b != null) {
            // Both dates are read in the default calendar and time zone, so two instants count as
            // the same day only if era, year and day of year agree there; null on either side
            // gives false.
            val cal1 = Calendar.getInstance()
            cal1.time = a
            val cal2 = Calendar.getInstance()
            cal2.time = b
            if (cal1[Calendar.ERA] == cal2[Calendar.ERA] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR] && cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]) result =
                true
        }
        return result
    }

    fun getMesaNumber(mesa: Int): Int {
        // Codes in the thousands bands lose the band offset, e.g. 1005 → 5 and 2007 → 7; codes
        // below -2000 map to 0, and other codes under 1000 come back unchanged.
        return if (isMesaZSROI(mesa))
            0
        else if (isMesaDineIn(mesa))
            mesa + 1300
        else if (isMesaTakeaway(mesa))
            mesa + 1200
        else if (isMesaDelivery(mesa))
            mesa + 1100
        else if (mesa < 1000)
            mesa
        else if (mesa < 2000)
            mesa - 1000
        else
            mesa - 2000
    }

    @JvmStatic fun getMesaDescription(mesa: Int, divider: String, integrador: String?): String {
        // Passes an empty table name, so the "M" case yields only the short form.
        return getMesaDescription(mesa, divider, integrador, "")
    }

    @JvmStatic fun getMesaDescription(mesa: Int, divider: String, integrador: String?, nome_mesa: String?): String {
        // The Levoo table checks come before the range checks, so a positive code equal to one of
        // those globals gets the Levoo label even when it lies in the M, B or C bands.
        return if (isMesaZSROI(mesa)) {
            if (integrador != null && integrador.isNotEmpty())
                integrador.uppercase()
            else "EXT"
        } else if (mesa > 0 && mesa == Global.LevooRestaurantTable)
            "LEVOO"
        else if (mesa > 0 && mesa == Global.LevooTakeawayTable)
            "LEVOO(TK)"
        else if (mesa > 0 && mesa == Global.LevooDeliveryTable)
            "LEVOO(DL)"
        else if (isMesaDineIn(mesa))
            "DINE-IN"
        else if (isMesaTakeaway(mesa))
            "TAKEAWAY"
        else if (isMesaDelivery(mesa))
            "DELIVERY"
        else if (mesa < 1000){
                // With divider "-", mesa 5 gives "M-5", or "Terrace (M-5)" when nome_mesa is
                // "Terrace"; 1003 gives "B-3" and 2004 gives "C-4".
                val mesa_name = "M" + divider + mesa
				if (nome_mesa != null && nome_mesa.isNotEmpty()) {
                    "$nome_mesa ($mesa_name)"
				} else {
					mesa_name
				}
			}
			else if(mesa < 2000)
				"B" + divider + (mesa - 1000)
			else
				"C" + divider + (mesa - 2000)
	}

    // Full display label for one order row: table description plus per-table order number
    // ("/<lugar>") and the associated group or table, if any.
    fun mesaLabel(mesa: Int, lugar: Int, mesaGrupo: Int, mesaAssociada: Int,
                  divider: String, integrador: String?, nomeMesa: String?,
                  subcontasActive: Boolean): String {
        // Example with divider "-", subcontas on: mesa 5, lugar 2, mesaGrupo 3 → "M-5/2 (C-3)",
        // since the group is shown as a C code; mesa 2004, mesaAssociada 7 → "C-4 (M-7)". Mesa
        // 2000 matches neither branch and keeps the base.
        val base = getMesaDescription(mesa, divider, integrador, nomeMesa) +
                subcontaSuffix(mesa, lugar, subcontasActive)
        return when {
            mesa < 2000 && mesaGrupo > 0 ->
                "$base (${getMesaDescription(mesaGrupo + 2000, divider, integrador, "")})"
            mesa > 2000 && mesaAssociada > 0 ->
                "$base (${getMesaDescription(mesaAssociada, divider, integrador)})"
            else -> base
        }
    }

    // Convenience overload taking the fields from an order.
    fun mesaLabel(ped: Pedido, divider: String, nomeMesa: String?,
                  subcontasActive: Boolean): String =
        mesaLabel(ped.mesa, ped.lugar, ped.mesaGrupo, ped.mesaAssociada, divider,
            ped.integrador, nomeMesa, subcontasActive)

    fun isZSROIDineIn(mesa: Int, integrador: String?): Boolean
    {
        // The integrador text is trimmed and compared ignoring case, so " dine in " matches.
        return isMesaZSROI(mesa) && integrador != null && integrador.trim().equals("DINE IN", ignoreCase = true);
    }

    fun isZSROITakeOut(mesa: Int, integrador: String?): Boolean
    {
        return isMesaZSROI(mesa) && integrador != null && integrador.trim().equals("TAKE OUT", ignoreCase = true);
    }

    /**
     * Uses the same order of checks and the same ranges as getMesaDescription, but returns short
     * codes; for integrator orders the first two letters are taken only when the name is longer
     * than two characters.
     */
    fun getMesaSigla(mesa: Int, integrador: String?): String {
        return if (isMesaZSROI(mesa)) {
            if (integrador != null && integrador.length > 2)
                integrador.substring(0, 2).uppercase()
            else "EXT"
        } else if (mesa > 0 && mesa == Global.LevooRestaurantTable)
            "LV"
        else if (mesa > 0 && mesa == Global.LevooTakeawayTable)
            "LV(TK)"
        else if (mesa > 0 && mesa == Global.LevooDeliveryTable)
            "LV(DL)"
        else if (mesa < -1300 && mesa >= -1399)
            "IN"
        else if (mesa < -1200 && mesa >= -1299)
            "TK"
        else if (mesa < -1100 && mesa >= -1199)
            "DL"
        else if (mesa < 1000)
            "M"
        else if (mesa < 2000)
            "B"
        else
            "C"
    }

    /**
     * Reads the hours, minutes and seconds of addTime as an offset, e.g. start 10:50:00 plus
     * 01:15:30 gives 12:05:30; a null start returns now, and a null or 00:00:00 offset returns the
     * start unchanged.
     */
    fun addTime(parentinicio: Date?, addTime: Time?): Date {
        try {
            val calendar = Calendar.getInstance()
            return if (parentinicio == null) Date() else {
				var output: Date = parentinicio
                if (addTime != null) {
                    calendar.time = addTime
                    val h = calendar[Calendar.HOUR_OF_DAY]
                    val m = calendar[Calendar.MINUTE]
                    val s = calendar[Calendar.SECOND]
                    if (h != 0 || m != 0 || s != 0) {
                        calendar.time = parentinicio
                        calendar.add(Calendar.HOUR_OF_DAY, h)
                        calendar.add(Calendar.MINUTE, m)
                        calendar.add(Calendar.SECOND, s)
                        output = calendar.time
                    }
                }
                output
            }
        } catch (ex: Exception) {
            // Any failure falls back to the current time rather than the start date.
            Log.e(TAG, "Error adding time to date", ex)
            return Date()
        }
    }

    /**
     * Absolute gap in milliseconds regardless of argument order; 0 when either date is null.
     */
    @JvmStatic fun timeDiff(a: Date?, b: Date?): Long {
        return if (a != null && b != null) {
            if (a.time >= b.time) a.time - b.time else b.time - a.time
        } else 0
    }

    // Determine contrast text color base on a given background color
    @JvmStatic fun getContrastColor(colorIntValue: Int): Int {
        // Weighted sum in the range 0..255: yellow (255,255,0) gives about 225.9, above 186, so
        // black text; blue (0,0,255) gives about 29.1, so white text.
        val r = Color.red(colorIntValue)
        val g = Color.green(colorIntValue)
        val b = Color.blue(colorIntValue)
        val luminance = r * 0.299 + g * 0.587 + b * 0.114
        return if (luminance > 186.0) Color.BLACK else Color.WHITE
    }

    /**
     * A single shared start time, so nested or overlapping measurements overwrite each other;
     * measureEnd without a prior measureBegin reports time since the epoch.
     */
    private var currentMeasureStart : Long = 0
    fun measureBegin(){
        currentMeasureStart = currentTimeMillis()
        Log.d("Measure", "Starting measure...")

    }

    fun measureEnd(){
        Log.d("Measure", "Finished measure in " + (currentTimeMillis() - currentMeasureStart) + "ms")
    }

    // formats variable qtd with three decimals
    fun formatQtdVariavel(qtd: Double): String {
        // Uses the device locale, so 1.5 may print as "1.500" or "1,500".
        return String.format(Locale.getDefault(), "%.3f", qtd)
    }

    // Label text for the parent item this line is a child of, or null when the line is a root
    // or no description can be found. Resolution tries the parent row's own id (id2) first and
    // falls back to the line's copied parent description.
    fun parentDescription(line: Pedidoext, lines: List<Pedidoext>): String? {
        // A blank description on the parent row falls through to parentDesc, and a blank
        // parentDesc yields null.
        val parentId = line.parentId
        if (parentId <= 0) return null
        // Skips the line itself, in case its own id2 equals its parentId.
        val parent = lines.firstOrNull { it !== line && it.id2 == parentId }
        parent?.descricao?.trim()?.let { if (it.isNotEmpty()) return it }
        return line.parentDesc?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Deep copy through a JSON round trip: only what Gson serializes survives, so transient fields
     * come back at their default values.
     */
    fun <T> duplicate(o: Any, clazz: Class<T>): T {
        val gson = Gson()
        return gson.fromJson(gson.toJson(o), clazz)
    }

    /**
     * The Type overload lets generic targets such as lists keep their element type through the
     * copy.
     */
    fun <T> duplicate(o: Any, type: Type): T {
        val gson = Gson()
        return gson.fromJson(gson.toJson(o), type)
    }
}
