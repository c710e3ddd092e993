/*
 * Keeps orders and their lines in a SQLite database held only in memory, because the helper passes
 * a null database name. The pedidos table holds one row per order numero and pedidosext holds one
 * row per line id. Callers must call open() first, then write batches through insertOrders,
 * insertOrderLines and deleteOrders, and read them back through the get*Orders queries. Every
 * order query goes through getOrdersFromCursor, which builds each Order and loads its lines
 * through one of the getOrderLines overloads. Most methods catch and log exceptions and return a
 * default, but the four update methods let SQL errors reach the caller.
 */
package com.dorririx.zmonitor2.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.dorririx.zmonitor2.model.Order
import com.dorririx.zmonitor2.model.OrderDelete
import com.dorririx.zmonitor2.model.OrderLine
import com.dorririx.zmonitor2.util.Global
import kotlin.io.use

class MemDB(private val mContext: Context) {

    companion object {
        private const val TAG = "MemDB"
    }

    /**
     * Set only by open(). A method that touches it before open() hits an uninitialized-property
     * error. The catching methods log that error and the update methods throw it.
     */
    private lateinit var mDb: SQLiteDatabase
    private var helper: DbHelper? = null

    /**
     * Starts at the same sentinel timestamp that getLastUpdate falls back to. After that, only
     * deleteOrders replaces it, using the lastupdate of the first deleted line.
     */
    private var lastDelete: String = "1900-01-01 00:00:00"

    /**
     * Any existing helper is closed first. Because the database lives in memory, reopening starts
     * from empty tables, and onCreate rebuilds the schema each time.
     */
    fun open() {
        if (helper != null) close()
        helper = DbHelper(mContext)
        mDb = helper!!.writableDatabase
    }

    /**
     * Closing the helper closes the in-memory database and drops all its rows. Calling this when
     * nothing is open does nothing.
     */
    fun close() {
        helper?.close()
        helper = null
    }

    /**
     * Returns the highest lastupdate among the lines, or the 1900 sentinel when the table is empty
     * or the query fails. The column is text, so DESC sorts by string order. That order matches
     * time order only for zero-padded "yyyy-MM-dd HH:mm:ss" values like the sentinel.
     */
    fun getLastUpdate(): String {
        var value = "1900-01-01 00:00:00"
        try {
            mDb.rawQuery("SELECT lastupdate FROM pedidosext ORDER BY lastupdate DESC LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndexOrThrow("lastupdate"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in getLastUpdate", e)
        }
        return value
    }

    fun getLastDelete(): String = lastDelete

    /**
     * printerQuery is pasted inside IN (...), so it must be a comma-separated list such as "1,3".
     * The EXISTS keeps a printer/order pair only if some line for that same numero and impressora
     * has a status other than 7 or 9 and a tipo_centro other than 2. GROUP BY gives one row per
     * impressora and order, so an order with lines on printers 1 and 3 appears twice.
     */
    fun getActiveOrders(printerQuery: String): MutableList<Order>? {
        try {
            val sql = """
                SELECT pedidos.*, pedidosext.impressora as impressora
                FROM pedidos INNER JOIN pedidosext ON (pedidosext.numero = pedidos.numero)
                WHERE pedidosext.impressora IN ($printerQuery)
                AND EXISTS (
                    SELECT 1 FROM pedidosext ext2 
                    WHERE ext2.numero = pedidosext.numero 
                    AND ext2.status NOT IN (7, 9) 
                    AND ext2.tipo_centro <> 2 
                    AND ext2.impressora = pedidosext.impressora
                )
                GROUP BY pedidosext.impressora, pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim, 
                         pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp
                ORDER BY pedidos.entrega, pedidos.numero ASC
            """.trimIndent()
            // The cursor is handed over, and getOrdersFromCursor closes it. Each row's impressora
            // then limits the lines loaded for that Order to that printer.
            val cursor = mDb.rawQuery(sql, null)
            return getOrdersFromCursor(cursor, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getActiveOrders", e)
            return null
        }
    }

    /**
     * Selects orders with at least one line in status 1, 5, 7 or 9 and a tipo_centro other than 2.
     * It uses the same one-row-per-printer grouping as getActiveOrders, so lines are again loaded
     * per impressora.
     */
    fun getRecoveryOrders(printerQuery: String): MutableList<Order>? {
        try {
            val sql = """
                SELECT pedidos.*, pedidosext.impressora as impressora 
                FROM pedidos INNER JOIN pedidosext ON (pedidosext.numero = pedidos.numero)
                WHERE pedidosext.impressora IN ($printerQuery) 
                AND pedidosext.status IN (1, 5, 7, 9)
                AND pedidosext.tipo_centro <> 2
                GROUP BY pedidosext.impressora, pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim, 
                         pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp
                ORDER BY pedidos.entrega, pedidos.numero ASC
            """.trimIndent()
            val cursor = mDb.rawQuery(sql, null)
            return getOrdersFromCursor(cursor, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getRecoveryOrders", e)
            return null
        }
    }

    /**
     * Here printerQuery is a whole WHERE condition, not an IN list. It is passed on to
     * getOrdersFromCursor, which uses it again to filter each order's lines. impressora is fixed
     * at 0, so each order appears once.
     */
    fun getActiveOrdersTK(printerQuery: String): MutableList<Order>? {
        try {
            // When ShowUntilSetAllReady is true, only status 9 counts as finished. A line in
            // status 7 then still keeps its order on screen; otherwise both 7 and 9 count as
            // finished.
            val sStatus = if (Global.ShowUntilSetAllReady) "9" else "7,9"
            val sql = """
                SELECT pedidos.*, 0 as impressora 
                FROM pedidos INNER JOIN pedidosext ON (pedidosext.numero = pedidos.numero)
                WHERE $printerQuery 
                AND EXISTS (
                    SELECT 1 FROM pedidosext ext2 
                    WHERE ext2.numero = pedidosext.numero 
                    AND ext2.status NOT IN ($sStatus) 
                    AND ext2.tipo_centro = 0 
                    AND ext2.impressora = pedidosext.impressora
                )
                GROUP BY pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim,
                         pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp
                HAVING COUNT(pedidosext.id) > 0
                ORDER BY pedidos.entrega, pedidos.numero ASC
            """.trimIndent()
            val cursor = mDb.rawQuery(sql, null)
            return getOrdersFromCursor(cursor, printerQuery)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getActiveOrdersTK", e)
            return null
        }
    }

    /**
     * This is the reverse of getActiveOrdersTK: it keeps orders that have a tipo_centro 0 line in
     * a finished status, with no printer filter. Orders are sorted newest inicio first. The
     * constant impressora 0 makes getOrderLines return every line of the order.
     */
    fun getRecoveryOrdersTK(): MutableList<Order>? {
        try {
            val sStatus = if (Global.ShowUntilSetAllReady) "9" else "7, 9"
            val sql = """
                SELECT pedidos.*, 0 as impressora 
                FROM pedidos INNER JOIN pedidosext ON (pedidosext.numero = pedidos.numero)
                WHERE pedidosext.status IN ($sStatus)
                AND pedidosext.tipo_centro = 0 
                GROUP BY pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim,
                         pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp
                HAVING COUNT(pedidosext.id) > 0
                ORDER BY pedidos.inicio DESC
            """.trimIndent()
            val cursor = mDb.rawQuery(sql, null)
            return getOrdersFromCursor(cursor, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error in getRecoveryOrdersTK", e)
            return null
        }
    }

    /**
     * The whole batch runs in one transaction, so either every order is committed or none is.
     * insertOrder catches its own errors, so a single failing order is logged and skipped and does
     * not roll back the rest.
     */
    fun insertOrders(pedidos: List<Order>) {
        try {
            mDb.beginTransaction()
            try {
                for (pedido in pedidos) {
                    insertOrder(pedido)
                }
                mDb.setTransactionSuccessful()
            } finally {
                mDb.endTransaction()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in insertOrders", e)
        }
    }

    fun insertOrderLines(lines: List<OrderLine>?) {
        try {
            // A null or empty list returns before opening a transaction. When called from
            // insertOrder, this transaction nests inside the one opened by insertOrders.
            if (lines == null || lines.isEmpty()) return
            mDb.beginTransaction()
            try {
                for (ext in lines) {
                    insertOrderLine(ext)
                }
                mDb.setTransactionSuccessful()
            } finally {
                mDb.endTransaction()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in insertOrderLines", e)
        }
    }

    /**
     * Removes only pedidosext rows, matched by line id; the parent pedidos rows stay. The deletes
     * run outside a transaction, so a failure part-way leaves the earlier deletes in place.
     */
    fun deleteOrders(linhas: List<OrderDelete>) {
        try {
            for (l in linhas) {
                deleteOrderLine(l.id)
            }
            if (linhas.isNotEmpty()) {
                // Only the first element is read, not the latest. If its lastupdate is null, the
                // previous value is kept.
                lastDelete = linhas[0].lastupdate ?: lastDelete
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in deleteOrders", e)
        }
    }

    /**
     * Empties both tables but keeps the schema and the open connection, unlike close().
     */
    fun clearOrders() {
        try {
            mDb.delete("pedidos", null, null)
            mDb.delete("pedidosext", null, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error in clearOrders", e)
        }
    }

    /**
     * pedidos has no impressora column, so the query adds a constant 0. This satisfies
     * getColumnIndexOrThrow in getOrdersFromCursor, and it makes the line lookup return all lines
     * of the order. An unknown numero, or an error, returns null.
     */
    fun getOrder(numero: Int): Order? {
        try {
            val cursor = mDb.rawQuery("SELECT *, 0 as impressora FROM pedidos WHERE numero = ?", arrayOf(numero.toString()))
            val orders = getOrdersFromCursor(cursor, null)
            if (orders.isNotEmpty()) {
                return orders[0]
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in getOrder", e)
        }
        return null
    }

    /**
     * Text fields read as SQL NULL become "" so the Order never holds null strings, though data,
     * inicio, fim and entrega are copied as they are. Every column name must exist in the result,
     * or getColumnIndexOrThrow throws and the calling query returns null. The cursor is closed
     * only after all rows are read.
     */
    private fun getOrdersFromCursor(cursor: Cursor?, printerQuery: String?): MutableList<Order> {
        val pedidosLst = mutableListOf<Order>()

        cursor?.let {
            if (it.moveToFirst()) {
                do {
                    val ped = Order()
                    ped.id_externo = it.getString(it.getColumnIndexOrThrow("id_externo")) ?: ""
                    ped.integrador = it.getString(it.getColumnIndexOrThrow("integrador")) ?: ""
                    ped.nome_cliente = it.getString(it.getColumnIndexOrThrow("nome_cliente")) ?: ""
                    ped.contacto_cliente = it.getString(it.getColumnIndexOrThrow("contacto_cliente")) ?: ""
                    ped.entrega_morada = it.getString(it.getColumnIndexOrThrow("entrega_morada")) ?: ""
                    ped.entrega_localidade = it.getString(it.getColumnIndexOrThrow("entrega_localidade")) ?: ""
                    ped.referencia_encomenda = it.getString(it.getColumnIndexOrThrow("referencia_encomenda")) ?: ""
                    ped.nome_mesa = it.getString(it.getColumnIndexOrThrow("nome_mesa")) ?: ""

                    ped.numero = it.getInt(it.getColumnIndexOrThrow("numero"))
                    ped.data = it.getString(it.getColumnIndexOrThrow("data"))
                    ped.inicio = it.getString(it.getColumnIndexOrThrow("inicio"))
                    ped.fim = it.getString(it.getColumnIndexOrThrow("fim"))
                    ped.mesa = it.getInt(it.getColumnIndexOrThrow("mesa"))
                    ped.lugar = it.getInt(it.getColumnIndexOrThrow("lugar"))
                    ped.emp = it.getInt(it.getColumnIndexOrThrow("emp"))
                    ped.urgente = it.getInt(it.getColumnIndexOrThrow("urgente"))
                    ped.faturado = it.getInt(it.getColumnIndexOrThrow("faturado"))
                    ped.entrega = it.getString(it.getColumnIndexOrThrow("entrega"))
                    ped.mesa_associada = it.getInt(it.getColumnIndexOrThrow("mesa_associada"))
                    ped.impressora = it.getInt(it.getColumnIndexOrThrow("impressora"))
                    ped.obs = it.getString(it.getColumnIndexOrThrow("obs")) ?: ""
                    val nPedido = ped.numero ?: 0

                    // A non-null printerQuery (only from getActiveOrdersTK) filters lines by that
                    // condition. Otherwise the row's impressora does the filtering, and 0 means
                    // all lines. A missing numero is looked up as 0.
                    if (printerQuery != null) {
                        ped.exts = getOrderLines(nPedido, printerQuery)
                    } else {
                        val imp = ped.impressora ?: 0
                        ped.exts = getOrderLines(nPedido, imp)
                    }
                    pedidosLst.add(ped)
                } while (it.moveToNext())
            }
            it.close()
        }

        return pedidosLst
    }

    /**
     * The order's earlier row with the same numero is deleted first, so inserting again replaces
     * it instead of breaking the primary key. Its lines are then upserted through
     * insertOrderLines, inside the caller's transaction when there is one.
     */
    private fun insertOrder(ped: Order) {
        try {
            mDb.delete("pedidos", "numero=?", arrayOf(ped.numero.toString()))
            val c = ContentValues().apply {
                put("id_externo", ped.id_externo)
                put("integrador", ped.integrador)
                put("nome_cliente", ped.nome_cliente)
                put("contacto_cliente", ped.contacto_cliente)
                put("entrega_morada", ped.entrega_morada)
                put("entrega_localidade", ped.entrega_localidade)
                put("referencia_encomenda", ped.referencia_encomenda)
                put("nome_mesa", ped.nome_mesa)
                put("numero", ped.numero)
                put("data", ped.data)
                put("inicio", ped.inicio)
                put("fim", ped.fim)
                put("mesa", ped.mesa)
                put("lugar", ped.lugar)
                put("emp", ped.emp)
                put("urgente", ped.urgente)
                put("faturado", ped.faturado)
                put("entrega", ped.entrega)
                put("mesa_associada", ped.mesa_associada)
                put("obs", ped.obs)
            }
            mDb.insert("pedidos", null, c)
            insertOrderLines(ped.exts)
        } catch (e: Exception) {
            Log.e(TAG, "Error in insertOrder", e)
        }
    }

    /**
     * Builds the ORDER BY clause used by all three getOrderLines queries from
     * Global.SortOrderLines. For example, 2 gives "fampos ASC, subfampos ASC, id ASC", and any
     * value outside 1 to 4 gives plain id order. id is always the last tie-breaker.
     */
    private fun getLinesOrderBy(): String {
        return when (Global.SortOrderLines) {
            1 -> "descricao ASC, id ASC"
            2 -> "fampos ASC, subfampos ASC, id ASC"
            3 -> "preparacao ASC, id ASC"
            4 -> "preparacao DESC, id ASC"
            else -> "id ASC"
        }
    }

    /**
     * primario is filled by a subquery with the impressora of the line that shares this line's id2
     * and has tipo_centro 0. An empty result returns null instead of an empty list, and all three
     * overloads follow this rule.
     */
    private fun getOrderLines(numero: Int): MutableList<OrderLine>? {
        try {
            val sql = "SELECT pedidosext.*, (SELECT ext.impressora FROM pedidosext ext WHERE ext.id2 = pedidosext.id2 AND tipo_centro = 0) as primario FROM pedidosext WHERE numero = ? ORDER BY ${getLinesOrderBy()}"
            val cursor = mDb.rawQuery(sql, arrayOf(numero.toString()))
            val lines = getOrderLinesFromCursor(cursor)
            if (lines.isNotEmpty()) return lines
        } catch (e: Exception) {
            Log.e(TAG, "Error in getOrderLines", e)
        }
        return null
    }

    private fun getOrderLines(numero: Int, impressora: Int): MutableList<OrderLine>? {
        try {
            // A printer of 0 or less means no printer filter, so the call falls back to every line
            // of the order.
            if (impressora <= 0) return getOrderLines(numero)
            val sql = "SELECT pedidosext.*, (SELECT ext.impressora FROM pedidosext ext WHERE ext.id2 = pedidosext.id2 AND tipo_centro = 0) as primario FROM pedidosext WHERE numero = ? AND impressora = ? ORDER BY ${getLinesOrderBy()}"
            val cursor = mDb.rawQuery(sql, arrayOf(numero.toString(), impressora.toString()))
            val lines = getOrderLinesFromCursor(cursor)
            if (lines.isNotEmpty()) return lines
        } catch (e: Exception) {
            Log.e(TAG, "Error in getOrderLines", e)
        }
        return null
    }

    private fun getOrderLines(numero: Int, printerQuery: String): MutableList<OrderLine>? {
        try {
            // An empty condition also falls back to every line. A non-empty one is pasted after
            // AND, so it must be a valid boolean SQL expression over pedidosext columns.
            if (printerQuery.isEmpty()) return getOrderLines(numero)
            val sql = "SELECT pedidosext.*,(SELECT ext.impressora FROM pedidosext ext WHERE ext.id2 = pedidosext.id2 AND tipo_centro = 0) as primario FROM pedidosext WHERE numero = ? AND $printerQuery ORDER BY ${getLinesOrderBy()}"
            val cursor = mDb.rawQuery(sql, arrayOf(numero.toString()))
            val lines = getOrderLinesFromCursor(cursor)
            if (lines.isNotEmpty()) return lines
        } catch (e: Exception) {
            Log.e(TAG, "Error in getOrderLines", e)
        }
        return null
    }

    /**
     * Reads every pedidosext column plus the computed primario. qtd and qtd_cons are read as
     * doubles, and obs is read here as an int, unlike the text obs on Order.
     */
    private fun getOrderLinesFromCursor(cursor: Cursor?): MutableList<OrderLine> {
        val linesLst = mutableListOf<OrderLine>()

        cursor?.let {
            if (it.moveToFirst()) {
                do {
                    val line = OrderLine()
                    line.id = it.getInt(it.getColumnIndexOrThrow("id"))
                    line.numero = it.getInt(it.getColumnIndexOrThrow("numero"))
                    line.mesa = it.getInt(it.getColumnIndexOrThrow("mesa"))
                    line.lugar = it.getInt(it.getColumnIndexOrThrow("lugar"))
                    line.data = it.getString(it.getColumnIndexOrThrow("data"))
                    line.codigo = it.getInt(it.getColumnIndexOrThrow("codigo"))
                    line.descricao = it.getString(it.getColumnIndexOrThrow("descricao"))
                    line.qtd = it.getDouble(it.getColumnIndexOrThrow("qtd"))
                    line.id_cons = it.getInt(it.getColumnIndexOrThrow("id_cons"))
                    line.qtd_cons = it.getDouble(it.getColumnIndexOrThrow("qtd_cons"))
                    line.comentario = it.getString(it.getColumnIndexOrThrow("comentario"))
                    line.status = it.getInt(it.getColumnIndexOrThrow("status"))
                    line.obs = it.getInt(it.getColumnIndexOrThrow("obs"))
                    line.id2 = it.getInt(it.getColumnIndexOrThrow("id2"))
                    line.impressora = it.getInt(it.getColumnIndexOrThrow("impressora"))
                    line.parentId = it.getInt(it.getColumnIndexOrThrow("parentId"))
                    line.parentImpressora = it.getInt(it.getColumnIndexOrThrow("parentImpressora"))
                    line.parentDesc = it.getString(it.getColumnIndexOrThrow("parentDesc"))
                    line.codOrigem = it.getInt(it.getColumnIndexOrThrow("codOrigem"))
                    line.status_updated = it.getString(it.getColumnIndexOrThrow("status_updated"))
                    line.last_centro_date = it.getString(it.getColumnIndexOrThrow("last_centro_date"))
                    line.tipo_centro = it.getInt(it.getColumnIndexOrThrow("tipo_centro"))
                    line.zona = it.getInt(it.getColumnIndexOrThrow("zona"))
                    line.pessoas = it.getInt(it.getColumnIndexOrThrow("pessoas"))
                    line.mesagrupo = it.getInt(it.getColumnIndexOrThrow("mesagrupo"))
                    line.primario = it.getInt(it.getColumnIndexOrThrow("primario"))
                    line.preparacao = it.getString(it.getColumnIndexOrThrow("preparacao"))
                    line.lastupdate = it.getString(it.getColumnIndexOrThrow("lastupdate"))
                    line.fampos = it.getInt(it.getColumnIndexOrThrow("fampos"))
                    line.subfampos = it.getInt(it.getColumnIndexOrThrow("subfampos"))
                    line.last_transfer_date = it.getString(it.getColumnIndexOrThrow("last_transfer_date"))
                    line.last_transfer_mesa = it.getInt(it.getColumnIndexOrThrow("last_transfer_mesa"))
                    line.last_transfer_lugar = it.getInt(it.getColumnIndexOrThrow("last_transfer_lugar"))
                    line.ordempedido = it.getInt(it.getColumnIndexOrThrow("ordempedido"))
                    line.ordempedido_descricao = it.getString(it.getColumnIndexOrThrow("ordempedido_descricao"))
                    line.balanca = it.getInt(it.getColumnIndexOrThrow("balanca"))
                    linesLst.add(line)
                } while (it.moveToNext())
            }
            it.close()
        }

        // Sort logic: put parents before children
        val parents = mutableListOf<OrderLine>()
        // A line counts as a child when another line in this same result has an id2 equal to its
        // parentId; every other line counts as a parent. Example: A(id2 10, parentId 0), B(id2 11,
        // parentId 10), C(id2 12, parentId 0) makes B a child and A and C parents.
        val children = mutableListOf<OrderLine>()

        for (l in linesLst) {
            if (linesLst.any { p -> p.id2 == l.parentId }) {
                children.add(l)
            } else {
                parents.add(l)
            }
        }

        // The list is rebuilt in place. Parents keep their ORDER BY order, and each parent is
        // followed by its children, also in query order. The example above becomes A, B, C.
        linesLst.clear()

        val childrenAdded = mutableSetOf<Int?>()
        for (lVen in parents) {
            linesLst.add(lVen)
            // If two parents share an id2, the children are placed only after the first one. This
            // keeps a child from appearing twice.
            if (!childrenAdded.add(lVen.id2)) continue
            for (lExt in children) {
                if (lExt.parentId == lVen.id2) {
                    linesLst.add(lExt)
                }
            }
        }

        return linesLst
    }

    /**
     * Errors are logged and swallowed here, so deleteOrders keeps going with the remaining ids.
     */
    private fun deleteOrderLine(id: Int) {
        try {
            mDb.delete("pedidosext", "id=?", arrayOf(id.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "Error in deleteOrderLine", e)
        }
    }

    /**
     * Replaces any existing row with the same id, because id is the primary key and a second
     * insert with it would fail. primario is not stored; it is recomputed each time the lines are
     * read.
     */
    private fun insertOrderLine(ext: OrderLine) {
        try {
            // DELETE If exists
            mDb.delete("pedidosext", "id=?", arrayOf(ext.id.toString()))

            val c = ContentValues().apply {
                put("id", ext.id)
                put("numero", ext.numero)
                put("mesa", ext.mesa)
                put("lugar", ext.lugar)
                put("data", ext.data)
                put("codigo", ext.codigo)
                put("descricao", ext.descricao)
                put("qtd", ext.qtd)
                put("id_cons", ext.id_cons)
                put("qtd_cons", ext.qtd_cons)
                put("comentario", ext.comentario)
                put("status", ext.status)
                put("obs", ext.obs)
                put("id2", ext.id2)
                put("impressora", ext.impressora)
                put("parentId", ext.parentId)
                put("parentImpressora", ext.parentImpressora)
                put("parentDesc", ext.parentDesc)
                put("codOrigem", ext.codOrigem)
                put("status_updated", ext.status_updated)
                put("last_centro_date", ext.last_centro_date)
                put("tipo_centro", ext.tipo_centro)
                put("zona", ext.zona)
                put("pessoas", ext.pessoas)
                put("mesagrupo", ext.mesagrupo)
                put("preparacao", ext.preparacao)
                put("lastupdate", ext.lastupdate)
                put("fampos", ext.fampos)
                put("subfampos", ext.subfampos)
                put("last_transfer_date", ext.last_transfer_date)
                put("last_transfer_mesa", ext.last_transfer_mesa)
                put("last_transfer_lugar", ext.last_transfer_lugar)
                put("ordempedido", ext.ordempedido)
                put("ordempedido_descricao", ext.ordempedido_descricao)
                put("balanca", ext.balanca)
            }
            mDb.insert("pedidosext", null, c)
        } catch (e: Exception) {
            Log.e(TAG, "Error in insertOrderLine", e)
        }
    }

    /**
     * Unlike updateStatusById, lastupdate is left unchanged, so this change does not move the
     * value returned by getLastUpdate.
     */
    fun updateStatus(id: Int, status: Int, statusUpdated: String) {
        mDb.execSQL("UPDATE pedidosext SET status = ?, status_updated = ? WHERE id = ?", arrayOf<Any>(status, statusUpdated, id))
    }

    /**
     * The same timestamp goes into both status_updated and lastupdate, so this update can raise
     * getLastUpdate.
     */
    fun updateStatusById(id: Int, status: Int, statusUpdated: String) {
        mDb.execSQL("UPDATE pedidosext SET status = ?, status_updated = ?, lastupdate = ? WHERE id = ?", arrayOf<Any>(status, statusUpdated, statusUpdated, id))
    }

    /**
     * Matches every line with this id_cons, not a single id. Each one gets the new qtd, and
     * qtd_cons is reset to 0.
     */
    fun updateQtyByIdCons(idCons: Int, qty: Double) {
        mDb.execSQL("UPDATE pedidosext SET qtd = ?, qtd_cons = 0 WHERE id_cons = ?", arrayOf<Any>(qty, idCons))
    }

    /**
     * Moves one line to another impressora. The transfer time goes into last_centro_date and
     * lastupdate, so the line can then leave the per-printer queries of its old printer.
     */
    fun updateImpressoraById(id: Int, toImpressora: Int, transferDate: String) {
        mDb.execSQL("UPDATE pedidosext SET impressora = ?, last_centro_date = ?, lastupdate = ? WHERE id = ?", arrayOf<Any>(toImpressora, transferDate, transferDate, id))
    }

    /**
     * Reads column 0 of the single aggregate row. Any failure is logged and returns the starting
     * value 0.
     */
    fun maxNumero(): Int {
        var numero = 0
        try {
            mDb.rawQuery("SELECT MAX(numero) as m FROM pedidos", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    numero = cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in maxNumero", e)
        }
        return numero
    }

    /**
     * A null name makes SQLiteOpenHelper open an in-memory database. Each helper therefore starts
     * empty, and the version number never triggers an upgrade from stored data.
     */
    class DbHelper(context: Context) : SQLiteOpenHelper(context, null, null, DATABASE_VERSION) {

        companion object {
            private const val DATABASE_VERSION = 1
        }

        override fun onCreate(db: SQLiteDatabase) {
            // numero is the primary key, which is why insertOrder deletes by numero before each
            // insert.
            db.execSQL("CREATE TABLE pedidos (numero int primary key, id_externo text, integrador text, nome_cliente text, contacto_cliente text, entrega_morada text, entrega_localidade text, referencia_encomenda text, data text, inicio text, fim text, mesa int, lugar int, emp int, urgente int, faturado int, entrega text, mesa_associada int, nome_mesa text, obs text);")
            db.execSQL("CREATE TABLE pedidosext (id int primary key, numero int, mesa int, lugar int, data text, codigo int, descricao text, qtd real, comentario text, status int, obs int, id2 int, impressora int, parentId int, parentDesc text, parentImpressora int, codOrigem int, status_updated text, tipo_centro int, zona int, pessoas int, mesagrupo int, preparacao text, lastupdate text, fampos int, subfampos int, last_centro_date text, last_transfer_date text, last_transfer_mesa int, last_transfer_lugar int, id_cons int, qtd_cons real, ordempedido int, ordempedido_descricao text, balanca int);")

            // These indexes cover the columns used by the EXISTS filters (numero, status,
            // tipo_centro, impressora), the id2 lookup for primario, and the deletes by id.
            db.execSQL("CREATE INDEX pedidos_numero ON pedidosext (numero, status, impressora)")
            db.execSQL("CREATE INDEX pedidos_primario ON pedidosext (id2, tipo_centro)")
            db.execSQL("CREATE INDEX pedidos_centros ON pedidosext (id)")
            db.execSQL("CREATE INDEX pedidos_expedicao ON pedidosext (numero, status, tipo_centro, impressora)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}
