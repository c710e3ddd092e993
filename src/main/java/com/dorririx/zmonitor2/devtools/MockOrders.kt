/*
 * Builds demonstration orders and order lines for the monitor, with every timestamp computed from
 * a caller-supplied "now" so that elapsed times, deadlines and colours behave as they would for
 * live data. Both generate and generateIncoming create a fresh Ctx that holds the output lists, a
 * Random seeded from now and a running line id. Each ctx.order call appends an Order and then runs
 * a builder block. Each line call in that block appends an OrderLine that copies the order's
 * number, table, seat and start time, and takes a round-robin production centre unless one is
 * given. The object also serves mock prep sheets for positive codes divisible by 3, with a lazily
 * drawn PNG photo on even codes, and exposes the kiosk order numbers used by the pager scenarios.
 */
package com.dorririx.zmonitor2.devtools

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.dorririx.zmonitor2.model.Order
import com.dorririx.zmonitor2.model.OrderLine
import com.dorririx.zmonitor2.model.PrepSheet
import com.dorririx.zmonitor2.model.PrepStep
import com.dorririx.zmonitor2.util.OrderUtils
import java.io.ByteArrayOutputStream
import java.util.Date
import kotlin.math.max
import kotlin.random.Random

/**
 * Encomendas mock para preencher o monitor com todos os cenários relevantes
 * (cursos, estados, mesas, zonas, urgentes, kiosk, take away, consignação,
 * balança…).
 *
 * Os dados são gerados RELATIVOS ao momento atual do relógio do dispositivo
 * para que os tempos se calculem corretamente (cores, ordenações FIFO/LIFO…).
 */
object MockOrders {

    /**
     * Gera um conjunto de encomendas + artigos de demonstração.
     *
     * @param centros lista de centros de produção disponíveis (ex.: ids 1,2,3).
     *                Os artigos são distribuídos por esses centros.
     * @param now "agora" do relógio do dispositivo (momento de injeção).
     * @param startId primeiro id de linha a usar.
     */
    fun generate(
        centros: List<Int>,
        now: Date,
        startId: Int = 900001,
    ): Pair<List<Order>, List<OrderLine>> {
        // An empty centre list is replaced by centre 1, so centroAt's modulo never divides by
        // zero. In generate the only random draw is each order's emp, so the same now and the same
        // centres always yield the same data.
        val ctx = Ctx(centros.ifEmpty { listOf(1) }, now.time, startId)

        // ── Mesas (pessoas>0, lugar>0, urgente=0) ────────────────────────────
        ctx.order(
            numero = 101, mesa = 12, lugar = 1, minAgo = 3, pessoas = 4, zona = 1,
            nomeMesa = "Mesa do Zé",
        ) {
            // Cursos: bebidas primeiro, depois 1º/2º/3º curso
            line(DRINKS[3], qtd = 4.0)
            // Lines without an impressora take centres round-robin per order. With centros
            // [1,2,3], the first line here gets centre 1, this one 2, the next 3 and the fourth 1
            // again.
            line(DRINKS[2])
            // course changes curso and cursoDesc for every later line of this order until the next
            // course call. The two drinks above therefore keep ordempedido 0 and a null
            // description.
            course(1, "Entradas")
            line(STARTERS[0], qtd = 2.0)
            line(STARTERS[1], comment = COMMENTS[0])
            line(STARTERS[4])
            course(2, "Prato Principal")
            line(PRODUCTS[0])
            line(PRODUCTS[1], qtd = 2.0)
            line(PRODUCTS[5], comment = COMMENTS[1])
            course(3, "Sobremesas")
            line(DESSERTS[0])
            line(DESSERTS[3], qtd = 2.0)
        }

        // Each order gets a new OrderBuilder, so the course reverts to 0/null and the round-robin
        // centre index restarts at the first centre.
        ctx.order(
            numero = 102, mesa = 12, lugar = 2, minAgo = 12, pessoas = 2, zona = 1,
            nomeMesa = "Mesa do Zé",
        ) {
            // Status 8 is stored as given. Only statuses 1 and 7 shift status_updated, so this
            // line keeps the order's 12-minute age.
            line(PRODUCTS[2], status = 8)
            line(PRODUCTS[3], comment = COMMENTS[1])
            line(STARTERS[2])
            line(DRINKS[0], qtd = 2.0)
        }

        ctx.order(
            numero = 103, mesa = 12, lugar = 3, minAgo = 18, zona = 1,
            nomeMesa = "Mesa do Zé",
        ) {
            // For status 1, status_updated is two minutes newer than the order. Here minAgo 18
            // gives status_updated 16 minutes ago.
            line(PRODUCTS[4], status = 1)
            line(PRODUCTS[7], status = 1)
            line(DESSERTS[1], status = 1)
            line(DRINKS[1], status = 1)
        }

        // Mesma mesa, outro pedido
        ctx.order(
            numero = 104, mesa = 12, lugar = 1, minAgo = 1, pessoas = 4, zona = 1,
            nomeMesa = "Mesa do Zé",
        ) {
            // This order starts directly at course 2, so none of its lines carry ordempedido 1.
            course(2, "Prato Principal")
            line(PRODUCTS[3])
            line(PRODUCTS[8], qtd = 2.0)
            course(3, "Sobremesas")
            line(DESSERTS[2], comment = COMMENTS[0])
            line(DRINKS[4], qtd = 3.0)
        }

        // Mesa 15: dois pedidos sem lugar, todos os artigos no primeiro centro
        ctx.order(
            numero = 105, mesa = 15, lugar = 0, minAgo = 9, pessoas = 2, zona = 1,
        ) {
            // An explicit impressora bypasses the round-robin counter, which is not advanced. All
            // three lines land on the first centre.
            line(STARTERS[0], impressora = centroAt(0))
            line(PRODUCTS[0], impressora = centroAt(0))
            line(PRODUCTS[5], qtd = 2.0, comment = COMMENTS[1], impressora = centroAt(0))
        }

        ctx.order(
            numero = 106, mesa = 15, lugar = 0, minAgo = 16, pessoas = 2, zona = 1,
        ) {
            line(PRODUCTS[1], status = 1, impressora = centroAt(0))
            line(DESSERTS[0], impressora = centroAt(0))
            line(DRINKS[2], qtd = 2.0, impressora = centroAt(0))
        }

        // ── Urgente ──────────────────────────────────────────────────────────
        ctx.order(
            numero = 9004, mesa = 1005, lugar = 0, minAgo = 27, zona = 0,
            urgente = 1,
        ) {
            // This is the only order in generate with urgente set to 1. Its lines go through the
            // same builder as any other order.
            line(PRODUCTS[5])
            line(PRODUCTS[6], qtd = 3.0)
            line(STARTERS[3], qtd = 2.0)
            line(PRODUCTS[2], comment = COMMENTS[2])
            line(DRINKS[4])
        }

        // ── Kiosk ────────────────────────────────────────────────────────────
        ctx.order(
            numero = 205, mesa = 2003, lugar = 0, minAgo = 8, zona = 0,
        ) {
            // Zero ordered quantity with qtdCons and idCons filled. The line gets a round-robin
            // centre like any other.
            line("Imperial 0.20", qtd = 0.0, qtdCons = 4.0, idCons = 77001)   // consignação
            // Fractional quantities are stored unchanged in qtd.
            line(PRODUCTS[7], qtd = 0.5)                                      // meia dose
            line(STARTERS[1])
            line(PRODUCTS[9], qtd = 2.0)
            line(DESSERTS[2])
        }

        // mesaAssociada is stored only on the Order; none of its lines receive it.
        ctx.order(
            numero = 206, mesa = 2101, lugar = 0, minAgo = 9, zona = 0,
            mesaAssociada = 253,
        ) {
            line(PRODUCTS[1])
            line(STARTERS[3])
            line(DRINKS[2], qtd = 2.0)
        }

        // ── Grupo de mesas (mesagrupo) ───────────────────────────────────────
        ctx.order(
            numero = 207, mesa = 251, lugar = 1, minAgo = 5, pessoas = 3, zona = 1,
            mesaGrupo = 110,
        ) {
            // mesaGrupo is not set on the Order. It reaches each line's mesagrupo through the
            // builder.
            line(PRODUCTS[3])
            line(DESSERTS[0])
            line(DRINKS[0])
        }

        // ── Take away (mesa negativa, nome_mesa preenchido) ──────────────────
        ctx.order(
            numero = 306, mesa = -1250, lugar = 0, minAgo = 6, zona = 0,
            nomeMesa = "TK Balcão", entregaDaquiMin = 15,
        ) {
            // Both status 1 and status 7 put status_updated at 6 − 2 = 4 minutes ago. The other
            // lines keep 6.
            line(PRODUCTS[8], status = 1)
            line(PRODUCTS[9])
            line(DESSERTS[2], status = 7)
            line(PRODUCTS[4], qtd = 2.0)
            line(STARTERS[0])
            line(DRINKS[1], qtd = 2.0)
        }

        // ── Entrega ao domicílio (Glovo) ─────────────────────────────────────
        ctx.order(
            numero = 407, mesa = -1150, lugar = 0, minAgo = 10,
            integrador = "GLOVO", idExterno = "GL-84312",
            nomeCliente = "Ana Exemplo", contacto = "900 000 001",
            morada = "Rua Exemplo A, 1, 1.º Esq.", localidade = "Lisboa",
            referencia = "REF-2026-0407", entregaDaquiMin = 25,
        ) {
            // With entregaDaquiMin 25, entrega is ts(-25), i.e. 25 minutes after now.
            // fimProdDaquiMin is null, so fim equals inicio.
            line(PRODUCTS[1])
            line(STARTERS[3])
            line(DESSERTS[0], comment = COMMENTS[2])
            line(PRODUCTS[6], qtd = 2.0)
            line(PRODUCTS[8])
            line(DRINKS[2], qtd = 2.0)
            line(DESSERTS[1])
        }

        // ── Recolha ─────────────────────────────────────────────────────────
        ctx.order(
            numero = 508, mesa = -1350, lugar = 0, minAgo = 4,
        ) {
            // No entregaDaquiMin, so entrega is set to the NO_ENTREGA sentinel.
            line(PRODUCTS[0])
            line(STARTERS[2])
            line(PRODUCTS[3], comment = COMMENTS[0])
            line(DRINKS[0], qtd = 2.0)
            line(DESSERTS[0])
        }

        // ── Dine-in: integrador=DINE IN ──────────────────────────────────────
        ctx.order(
            numero = 609, mesa = -2100, lugar = 0, minAgo = 5,
            integrador = "DINE IN", idExterno = "A37",
        ) {
            line(PRODUCTS[6])
            line(DESSERTS[2])
            line(STARTERS[1], qtd = 2.0)
            line(DRINKS[1])
        }

        // ── Take-out: integrador=TAKE OUT ────────────────────────────────────
        ctx.order(
            numero = 610, mesa = -2101, lugar = 0, minAgo = 9,
            integrador = "TAKE OUT", idExterno = "A38",
        ) {
            line(PRODUCTS[7], qtd = 2.0)
            line(PRODUCTS[9])
            line(DRINKS[4], qtd = 2.0)
        }

        // ── Integrador de entrega (UBER EATS) ────────────────────────────────
        ctx.order(
            numero = 611, mesa = -2102, lugar = 0, minAgo = 15,
            integrador = "UBER EATS", idExterno = "UE-5521",
        ) {
            line(PRODUCTS[8])
            line(STARTERS[0], status = 1)
            line(PRODUCTS[5], qtd = 2.0)
            line(DESSERTS[3])
        }

        // ── Pagers: dispositivo em idExterno + contacto ──────────────────────
        ctx.order(
            numero = 815, mesa = -1250, lugar = 0, minAgo = 3,
            integrador = "PAGER", idExterno = "7", contacto = "900000001",
        ) {
            // Numbers 815 and 816 match KIOSK_PAID_AT_KIOSK and KIOSK_PAID_AT_COUNTER, so these
            // two pager orders are the ones listed in KIOSK_NUMEROS.
            line(PRODUCTS[6])
            line(DRINKS[1])
            line(DESSERTS[0])
        }
        ctx.order(
            numero = 816, mesa = -2103, lugar = 0, minAgo = 11,
            integrador = "PAGER", idExterno = "K 816", contacto = "900000005",
        ) {
            line(PRODUCTS[1], qtd = 2.0)
            line(STARTERS[0])
            line(DRINKS[0])
        }

        // ── Menu composto com produtos-filho ─────────────────────────────────
        ctx.order(
            numero = 712, mesa = 7, lugar = 1, minAgo = 7, pessoas = 2, zona = 2,
        ) {
            // line returns the id it assigned. The children below store it as parentId, while the
            // menu line itself takes a normal round-robin centre.
            val menuId = line("Menu Almoço")
            line("Sopa do Dia", parentId = menuId, parentDesc = "Menu Almoço", parentImpressora = 0)
            line("Bitoque de Vaca", parentId = menuId, parentDesc = "Menu Almoço", parentImpressora = 0)
            // The burger's id links the two extras that follow. Their parentImpressora is set to
            // the first centre instead of 0.
            val burgerId = line(PRODUCTS[6])                              // Hambúrguer da Casa
            line("Bacon Extra", parentId = burgerId, parentDesc = PRODUCTS[6], parentImpressora = centroAt(0))
            line("Queijo Extra", parentId = burgerId, parentDesc = PRODUCTS[6], parentImpressora = centroAt(0))
            line(DRINKS[3], qtd = 2.0)
            line(DESSERTS[1])
        }

        // ── Com observações da encomenda ─────────────────────────────────────
        ctx.order(
            numero = 813, mesa = 33, lugar = 0, minAgo = 11,
            obs = "Cliente celíaco — cuidado com contaminação cruzada",
        ) {
            line(PRODUCTS[9], comment = COMMENTS[3])
            line(STARTERS[2])
            line(PRODUCTS[2], qtd = 2.0)
            // A non-zero tipoCentro makes primario 0 for this line, and obsFlag is written to the
            // line's obs field.
            line("== SERVIR JUNTO ==", tipoCentro = 2, obsFlag = 1)
        }

        // ── Encomenda grande ─────────────────────────────────────────────────
        ctx.order(
            numero = 914, mesa = 44, lugar = 0, minAgo = 2,
        ) {
            // Each repeat creates a separate line with its own id. Equal descriptions produce the
            // same codigo.
            repeat(4) { line(DRINKS[0]) }
            repeat(3) { line(STARTERS[1]) }
            repeat(2) { line(DESSERTS[2]) }
            line(PRODUCTS[6])
            // Two pieces of the same weighed product become two lines with different qtd and an
            // identical codigo.
            line(WEIGHED[0], qtd = 0.500, balanca = 1, impressora = centroAt(0))
            line(WEIGHED[0], qtd = 0.600, balanca = 1, impressora = centroAt(0)) // outra peça
        }

        // ── Produto pesável (balanca=1, qtd decimal) em vários formatos ─────
        ctx.order(
            numero = 1217, mesa = 77, lugar = 0, minAgo = 5, pessoas = 3,
        ) {
            line(WEIGHED[0], qtd = 0.348, balanca = 1, impressora = centroAt(0))  // peça 1
            line(WEIGHED[0], qtd = 0.512, balanca = 1, impressora = centroAt(0))  // peça 2 (outro peso)
            line(WEIGHED[1], qtd = 1.0, balanca = 1, impressora = centroAt(0))
            line(WEIGHED[2], qtd = 0.250, comment = COMMENTS[2], balanca = 1, impressora = centroAt(0))
            line(DRINKS[2], qtd = 2.0, impressora = centroAt(0))
        }

        // ── Artigos peso-livre (balanca=2) ───────────────────────────────────
        ctx.order(
            numero = 1318, mesa = 88, lugar = 0, minAgo = 3, pessoas = 2,
        ) {
            // Four balanca 2 lines of one article, each with its own quantity, all pinned to the
            // first centre.
            line(ASK_QTY[0], qtd = 1.0, balanca = 2, impressora = centroAt(0))
            line(ASK_QTY[0], qtd = 0.5, balanca = 2, impressora = centroAt(0))
            line(ASK_QTY[0], qtd = 2.0, balanca = 2, impressora = centroAt(0))
            line(ASK_QTY[0], qtd = 0.7, balanca = 2, impressora = centroAt(0))
            line(ASK_QTY[1], qtd = 0.150, comment = COMMENTS[2], balanca = 2, impressora = centroAt(0))
            repeat(2) { line(DRINKS[1], impressora = centroAt(0)) }
        }

        // ── Estados variados ─────────────────────────────────────────────────
        ctx.order(
            numero = 1015, mesa = 55, lugar = 0, minAgo = 20,
        ) {
            // Statuses 2 and 5 keep status_updated at 20 minutes ago; status 7 on the next line
            // gets 18.
            line(PRODUCTS[3], status = 2)
            line(PRODUCTS[4], status = 5)
            line(PRODUCTS[5], status = 7)
            line(DESSERTS[1])
            line(STARTERS[0])
            line(DRINKS[2], qtd = 2.0)
        }

        // ── Preparação numérica + transferência de mesa ──────────────────────
        ctx.order(
            numero = 1116, mesa = 66, lugar = 0, minAgo = 14,
        ) {
            // transferMesa 12 sets last_transfer_mesa 12, last_transfer_lugar 0 and
            // last_transfer_date 14 − 1 = 13 minutes ago. The other lines leave the transfer
            // fields unset.
            line(PRODUCTS[0], preparacao = "10", transferMesa = 12)
            line(PRODUCTS[1], preparacao = "30")
            line(PRODUCTS[8], preparacao = "20")
            line(DESSERTS[0], preparacao = "40")
        }

        // ── Prazos de entrega / produção ─────────────────────────────────────
        // Encomenda agendada: entrega daqui a 3 horas
        ctx.order(
            numero = 1419, mesa = -1152, lugar = 0, minAgo = -130,
            nomeCliente = "Bruno Exemplo", contacto = "900 000 002",
            morada = "Avenida Exemplo B, 2", localidade = "Lisboa",
            entregaDaquiMin = 180, fimProdDaquiMin = 150,
        ) {
            // minAgo −130 places data and inicio 130 minutes in the future, and fim and entrega at
            // 150 and 180 minutes ahead. Line timestamps that use minAgo are also in the future.
            line(PRODUCTS[2])
            line(PRODUCTS[7], qtd = 2.0)
            line(STARTERS[5])
            line(DRINKS[3], qtd = 2.0)
        }
        // Encomenda com o tempo de entrega esgotado
        ctx.order(
            numero = 1520, mesa = -1153, lugar = 0, minAgo = 40,
            nomeCliente = "Carla Exemplo", contacto = "900 000 003",
            morada = "Rua Exemplo C, 3", localidade = "Porto",
            entregaDaquiMin = -6, fimProdDaquiMin = -20,
        ) {
            // A negative entregaDaquiMin puts entrega 6 minutes in the past and fim 20 minutes in
            // the past, for an order placed 40 minutes ago.
            line(PRODUCTS[1])
            line(DESSERTS[0])
            line(DRINKS[1], qtd = 2.0)
        }
        // Encomenda iminente
        ctx.order(
            numero = 1621, mesa = -1154, lugar = 0, minAgo = 25,
            nomeCliente = "Diogo Exemplo", contacto = "900 000 004",
            morada = "Praça Exemplo D, 4", localidade = "Lisboa",
            entregaDaquiMin = 5, fimProdDaquiMin = -5,
        ) {
            // Delivery is 5 minutes ahead while production end already passed 5 minutes ago.
            line(PRODUCTS[6])
            line(STARTERS[3])
            line(DESSERTS[2])
        }
        // Entrega agora, fim de produção daqui a 15 minutos
        ctx.order(
            numero = 1722, mesa = -2104, lugar = 0, minAgo = 0,
            integrador = "GLOVO", idExterno = "GL-90210",
            entregaDaquiMin = 0, fimProdDaquiMin = 15,
        ) {
            // minAgo 0 and entregaDaquiMin 0 give data, inicio and entrega all equal to now; fim
            // is 15 minutes later.
            line(PRODUCTS[5])
            line(PRODUCTS[9])
            line(DRINKS[4])
        }

        // Orders come back in call order and lines in creation order, with ids running
        // consecutively from startId across all orders.
        return ctx.orders to ctx.lines
    }

    /**
     * Gera UMA encomenda simulada (simula um pedido real a chegar).
     *
     * @param numero número do pedido simulado.
     * @param startId primeiro id de linha a usar.
     */
    fun generateIncoming(
        numero: Int,
        startId: Int,
        centros: List<Int>,
        now: Date,
    ): Pair<List<Order>, List<OrderLine>> {
        // The Random is seeded from now.time, so repeating a call with the same now, numero,
        // startId and centres reproduces the same order.
        val ctx = Ctx(centros.ifEmpty { listOf(1) }, now.time, startId)
        // Tipos de mesa variados, sorteados com o gerador do contexto
        val mesas = listOf(5, 8, 15, 21, 1003, -1251, -1151, -2103)
        // Draws are consumed in a fixed sequence: table, then integrator and line count, then
        // pessoas and delivery, then emp inside order, then the lines. Reordering these calls
        // changes every later value.
        val mesa = mesas[ctx.rnd.nextInt(mesas.size)]
        // Among the listed tables only −2103 is below −2000, so only it draws an integrator, and
        // that draw happens only for that table.
        val integ = if (mesa < -2000) listOf("DINE IN", "TAKE OUT", "GLOVO")[ctx.rnd.nextInt(3)] else ""
        // This counts only the product lines; the optional drink appended at the end is extra.
        val nLines = 3 + ctx.rnd.nextInt(17)                               // 3..19 artigos
        val ent = if (mesa == -1251 || mesa == -1151) 1 else 0                  // só estas têm entrega agendada
        // For instance, numero 42 on table −2103 yields idExterno "D42". Other tables get an empty
        // idExterno.
        val nome = if (mesa < -2000) "D" + numero else ""

        // pessoas is 2..5 only for tables 1..999. Scheduled tables get delivery 10..30 minutes
        // ahead, and all others get NO_ENTREGA.
        ctx.order(
            numero = numero, mesa = mesa, lugar = 0, minAgo = 0,
            pessoas = if (mesa in 1..999) 2 + ctx.rnd.nextInt(4) else 0,
            integrador = integ, idExterno = nome,
            entregaDaquiMin = if (ent != 0) 10 + ctx.rnd.nextInt(21) else null,
        ) {
            // Because nLines is at least 3, the first and last iterations are distinct and never
            // compete for the same slot.
            repeat(nLines) { i ->
                val list = when {
                    // nextBoolean is drawn only on the first or last iteration, because &&
                    // short-circuits. Each of those ends has a 50% chance of a starter or a
                    // dessert, and every other pick comes from PRODUCTS.
                    i == 0 && ctx.rnd.nextBoolean() -> STARTERS
                    i == nLines - 1 && ctx.rnd.nextBoolean() -> DESSERTS
                    else -> PRODUCTS
                }
                val prod = list[ctx.rnd.nextInt(list.size)]
                // Quantity is 1.0 or 2.0.
                val qtd = (1 + ctx.rnd.nextInt(2)).toDouble()
                // Roughly one line in four gets a random comment; the rest get an empty string.
                val comment = if (ctx.rnd.nextInt(4) == 0) COMMENTS[ctx.rnd.nextInt(COMMENTS.size)] else ""
                line(prod, qtd = qtd, comment = comment)
            }
            // With 50% probability a drink of quantity 1..3 is appended, taking the next
            // round-robin centre.
            if (ctx.rnd.nextBoolean()) line(DRINKS[ctx.rnd.nextInt(DRINKS.size)], qtd = (1 + ctx.rnd.nextInt(3)).toDouble())
        }

        // Returns exactly one order plus its lines; ids start at startId, which the caller must
        // advance to avoid collisions.
        return ctx.orders to ctx.lines
    }

    /** true se o código mock tem ficha de preparação. */
    fun hasPrepSheet(codigo: Int) = codigo > 0 && codigo % 3 == 0

    /**
     * Ficha de preparação mock para um código de artigo. Variantes
     * determinísticas (por código): com e sem foto.
     */
    fun prepSheet(codigo: Int): PrepSheet? {
        // Codes that are zero, negative or not divisible by 3 have no sheet. For example, 1002
        // gets one and 1001 does not.
        if (!hasPrepSheet(codigo)) return null
        // An even code such as 1002 gives variant 0 ("Grelhar" plus the photo). An odd code such
        // as 1005 gives variant 1 ("Saltear", no photo).
        val variant = codigo % 2
        // The photo is still null on variant 0 if demoPhoto failed to draw.
        return PrepSheet.of(
            codigo,
            listOf(
                PrepStep("Peça limpa", "Temperar e deixar repousar", tempo = "10 min", observacoes = "Sal grosso e alho laminado"),
                PrepStep(),                                     // passo vazio (valores por omissão)
                PrepStep(accao = if (variant == 0) "Grelhar" else "Saltear", temperatura = "220º", tempo = "6 min", observacoes = "Virar a meio do tempo"),
                PrepStep("Guarnição do dia", "Empratar", observacoes = "Carne ao centro, guarnição à direita.\nMolho à parte, em molheira."),
            ),
            if (variant == 0) demoPhoto else null,        // 1 variante com foto
        )
    }

    // ── builder interno ──────────────────────────────────────────────────────

    private class Ctx(
        val centros: List<Int>,
        val nowMs: Long,
        startId: Int,
    ) {
        /**
         * Shared by every order built on this Ctx; order appends here before running its builder
         * block.
         */
        val orders = mutableListOf<Order>()
        /**
         * Filled by OrderBuilder.line across all orders of this Ctx.
         */
        val lines = mutableListOf<OrderLine>()
        /**
         * In generate the only draw is emp per order. In generateIncoming, table, integrator,
         * lines, comments and quantities are drawn here too.
         */
        val rnd = Random(nowMs)
        /**
         * Advanced once per line and never reset, so ids are unique across all orders of one Ctx.
         */
        var nextId = startId

        /**
         * Positive minAgo is in the past and negative in the future. For example, minAgo 3 gives
         * nowMs − 180000, and the Long literal keeps the multiplication in Long.
         */
        fun ts(minAgo: Int): String =
            OrderUtils.dateFormat.format(Date(nowMs - minAgo * 60_000L))

        /**
         * Define uma encomenda + as suas linhas.
         *
         * Tempos: `minAgo` = quantos minutos atrás o pedido foi feito;
         * `entregaDaquiMin` = minutos a partir de agora da entrega prevista
         * (null → sem entrega agendada / NO_ENTREGA).
         */
        fun order(
            numero: Int,
            mesa: Int,
            lugar: Int,
            minAgo: Int,
            pessoas: Int = 0,
            zona: Int = 0,
            urgente: Int = 0,
            obs: String = "",
            integrador: String = "",
            idExterno: String = "",
            nomeCliente: String = "",
            contacto: String = "",
            morada: String = "",
            localidade: String = "",
            nomeMesa: String = "",
            referencia: String = "",
            entregaDaquiMin: Int? = null,
            fimProdDaquiMin: Int? = null,
            mesaAssociada: Int = 0,
            mesaGrupo: Int = 0,
            build: OrderBuilder.() -> Unit,
        ) {
            val order = Order()
            order.numero = numero
            order.mesa = mesa
            order.lugar = lugar
            // data and inicio are the same instant; lines later copy inicio into their own data.
            order.data = ts(minAgo)
            order.inicio = ts(minAgo)
            // fimProdDaquiMin counts minutes ahead, so it is negated for ts. A value of 15 becomes
            // ts(-15), 15 minutes after now. When it is null, fim equals the start time.
            order.fim = ts(fimProdDaquiMin?.let { -it } ?: minAgo)
            // A null entregaDaquiMin stores the NO_ENTREGA sentinel instead of a real time.
            order.entrega = entregaDaquiMin?.let { ts(-it) } ?: NO_ENTREGA
            // One draw per order, giving 1..4. It consumes from the same Random as everything else
            // in this Ctx.
            order.emp = 1 + rnd.nextInt(4)
            order.urgente = urgente
            // The order itself carries no centre; each line gets its own impressora.
            order.impressora = 0
            order.mesa_associada = mesaAssociada
            order.obs = obs
            order.integrador = integrador
            order.id_externo = idExterno
            order.nome_cliente = nomeCliente
            order.contacto_cliente = contacto
            order.entrega_morada = morada
            order.entrega_localidade = localidade
            order.nome_mesa = nomeMesa
            order.referencia_encomenda = referencia
            // The order is appended before build runs, so it is kept even if the block adds no
            // lines.
            orders += order
            // pessoas, zona and mesaGrupo are not set on the Order; they travel only to its lines
            // through this builder.
            val b = OrderBuilder(order, minAgo, pessoas, zona, mesaGrupo)
            b.build()
        }

        /**
         * Declared inner so lines can reach Ctx's centros, nextId, lines list and ts.
         */
        inner class OrderBuilder(
            private val order: Order,
            private val minAgo: Int,
            private val pessoas: Int,
            private val zona: Int,
            private val mesaGrupo: Int,
        ) {
            /**
             * Per-order round-robin position; only lines without an explicit impressora advance
             * it.
             */
            private var centroIdx = 0
            /**
             * Zero and null mean "no course" until course is called.
             */
            private var curso: Int = 0
            private var cursoDesc: String? = null

            fun course(ordem: Int, desc: String) {
                curso = ordem
                cursoDesc = desc
            }

            fun line(
                descricao: String,
                qtd: Double = 1.0,
                status: Int = 0,
                comment: String = "",
                parentId: Int = 0,
                parentDesc: String = "",
                parentImpressora: Int = 0,
                tipoCentro: Int = 0,
                obsFlag: Int = 0,
                qtdCons: Double = 0.0,
                idCons: Int = 0,
                preparacao: String = "",
                transferMesa: Int = 0,
                balanca: Int = 0,
                impressora: Int = 0,
            ): Int {
                // Passing impressora 0 cannot pin a line to centre 0, because 0 selects
                // round-robin instead.
                val centro = if (impressora != 0) impressora else centroAt(centroIdx++)
                val id = nextId++
                val ln = OrderLine()
                ln.id = id
                // id2 always mirrors id for mock lines.
                ln.id2 = ln.id
                ln.numero = order.numero
                ln.mesa = order.mesa
                ln.lugar = order.lugar
                // Every line of an order shares the order's start time.
                ln.data = order.inicio
                // código estável derivado da descrição, sempre em 1000..9998
                ln.codigo = 1000 + descricao.hashCode().mod(8999)
                ln.descricao = descricao
                ln.qtd = qtd
                ln.qtd_cons = qtdCons
                ln.id_cons = idCons
                ln.comentario = comment
                ln.status = status
                ln.obs = obsFlag
                ln.impressora = centro
                ln.parentId = parentId
                ln.parentDesc = parentDesc
                ln.parentImpressora = parentImpressora
                // Status 1 or 7 makes the update two minutes newer, clamped at now. For example,
                // minAgo 1 gives max(−1, 0) = 0, i.e. now.
                ln.status_updated = ts(if (status == 1 || status == 7) max(minAgo - 2, 0) else minAgo)
                ln.last_centro_date = ts(minAgo)
                // lastupdate is always the injection moment, regardless of the order's age.
                ln.lastupdate = ts(0)
                ln.codOrigem = 0
                ln.tipo_centro = tipoCentro
                ln.pessoas = pessoas
                ln.mesagrupo = mesaGrupo
                // Only lines with tipoCentro 0 are primary.
                ln.primario = if (tipoCentro == 0) 1 else 0
                ln.preparacao = preparacao
                // Takes whatever course was last set by course in this order.
                ln.ordempedido = curso
                ln.ordempedido_descricao = cursoDesc
                ln.balanca = balanca
                // Transfer fields are written only for positive transferMesa; the date is one
                // minute newer than the order, clamped at now.
                if (transferMesa > 0) {
                    ln.last_transfer_date = ts(max(minAgo - 1, 0))
                    ln.last_transfer_mesa = transferMesa
                    ln.last_transfer_lugar = 0
                }
                ln.zona = zona
                lines += ln
                // id was assigned just above, so the non-null assertion holds. The returned value
                // is what callers use as parentId.
                return ln.id!!
            }

            /** centro de produção na posição i (circular sobre a lista de centros). */
            fun centroAt(i: Int): Int = centros[i % centros.size]
        }
    }

    // ── artigos por tipo ─────────────────────────────────────────────────────

    private val PRODUCTS = listOf(
        "Bitoque de Vaca",
        "Francesinha Especial",
        "Bacalhau à Brás",
        "Polvo à Lagareiro",
        "Arroz de Marisco",
        "Picanha Fatiada",
        "Hambúrguer da Casa",
        "Pizza Margherita",
        "Risotto de Cogumelos",
        "Lasanha de Legumes",
    )
    /**
     * generate indexes these lists by position up to STARTERS[5] and PRODUCTS[9]. Shortening or
     * reordering them changes scenarios or throws IndexOutOfBoundsException.
     */
    private val STARTERS = listOf(
        "Sopa do Dia",
        "Pão de Alho",
        "Salada Mista",
        "Croquetes (2un)",
        "Amêijoas à Bulhão Pato",
        "Camarão ao Alhinho",
    )
    /**
     * DESSERTS is indexed up to 3 and is also the pool for generateIncoming's last line.
     */
    private val DESSERTS = listOf(
        "Mousse de Chocolate",
        "Baba de Camelo",
        "Fruta da Época",
        "Pudim Abade de Priscos",
    )
    /**
     * DRINKS is indexed up to 4; generateIncoming picks from the whole list.
     */
    private val DRINKS = listOf(
        "Imperial 0.30",
        "Coca-Cola 0.33",
        "Água das Pedras",
        "Vinho da Casa (copo)",
        "Sumo de Laranja",
    )
    // Produtos pesáveis (balanca=1).
    private val WEIGHED = listOf(
        "Peixe Grelhado",
        "Picanha ao Peso",
        "Camarão ao Peso",
    )
    // Artigos peso-livre (balanca=2).
    private val ASK_QTY = listOf(
        "Cogumelo Portobello",
        "Presunto Fatiado",
    )
    /**
     * The second entry contains a newline, so at least one comment spans two lines in the data.
     */
    private val COMMENTS = listOf(
        "Sem cebola",
        "Bem passado\nSem sal",
        "Molho à parte",
        "Alergia: glúten",
    )

    /** Foto de demonstração (PNG 320px, desenhada em runtime). null se a geração falhar. */
    private val demoPhoto: ByteArray? by lazy {
        // Any exception while drawing or encoding makes the value null. Because of lazy, the
        // drawing runs once, on first access.
        runCatching {
            // Side length of the square bitmap; the plate and food circles are centred around half
            // of it.
            val s = 320
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint()
            p.isAntiAlias = true
            // Fills the whole bitmap before the circles are drawn on top.
            c.drawColor(0xFF23201C.toInt())
            p.color = 0xFFF2EFE6.toInt(); c.drawCircle(160f, 160f, 134.4f, p)   // prato
            p.color = 0xFF8D5524.toInt(); c.drawCircle(160f, 179.2f, 54.4f, p)  // comida
            p.color = 0xFF4C8C2B.toInt(); c.drawCircle(115.200005f, 124.799995f, 28.800001f, p)
            p.color = 0xFFE0B400.toInt(); c.drawCircle(204.79999f, 124.799995f, 22.4f, p)
            // The bitmap is compressed into the stream and then recycled; the returned bytes come
            // from the stream.
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it); bmp.recycle() }.toByteArray()
        }.getOrNull()
    }

    /**
     * Stored in order.entrega whenever entregaDaquiMin is null.
     */
    private const val NO_ENTREGA = "1900-01-01 00:00:00"

    // ── kiosk mock ───────────────────────────────────────────────────────────
    private const val KIOSK_PAID_AT_KIOSK = 815
    /**
     * Both values equal the numero of the PAGER orders built in generate, so changing either side
     * breaks the match in KIOSK_NUMEROS.
     */
    private const val KIOSK_PAID_AT_COUNTER = 816

    /** Números de pedido kiosk do mock. */
    val KIOSK_NUMEROS = listOf(KIOSK_PAID_AT_KIOSK, KIOSK_PAID_AT_COUNTER)
}
