/*
 * Keeps a local MemDB cache of kitchen orders in step with a SQL Server database and serves reads
 * and writes over it through IRepository. connect reads the preferences and opens the client. On
 * the first successful connect it also upgrades the schema, loads configuration and static data,
 * and purges old messages. A poll is expected to call hasChanges first, which compares server
 * change timestamps kept in the shared LastCheck object. The getPedidos methods then call
 * updateInternalDatabase, which pulls only the flagged tables into memdb. Status changes write
 * pedidosext, mirror into memdb, log to historico_mesas, then reset LastCheck through forceReload.
 */
package com.dorririx.zmonitor2.db

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.devtools.MockOrders
import com.dorririx.zmonitor2.model.CentroMessage
import com.dorririx.zmonitor2.model.CentroProducao
import com.dorririx.zmonitor2.model.ConfigProfile
import com.dorririx.zmonitor2.model.Esgotado
import com.dorririx.zmonitor2.model.KioskOrder
import com.dorririx.zmonitor2.model.Operator
import com.dorririx.zmonitor2.model.Order
import com.dorririx.zmonitor2.model.OrderDelete
import com.dorririx.zmonitor2.model.OrderLine
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.Pending
import com.dorririx.zmonitor2.model.PrepSheet
import com.dorririx.zmonitor2.model.PrepStep
import com.dorririx.zmonitor2.model.StaticData
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.model.Zona
import com.dorririx.zmonitor2.model.ZsroiOrder
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KioskSms
import com.dorririx.zmonitor2.util.OrderUtils
import com.dorririx.zmonitor2.util.ZsCrypto
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SqlClient comes from sqlClientFactory when one is given and from the inner SQLConnector
 * otherwise; the factory receives the same uri, user and password that connect built from the
 * preferences.
 */
class SQLCachedRepository(
    private val sqlClientFactory: ((uri: String, user: String, password: String) -> SqlClient)? = null
) : IRepository {
    /**
     * Server client; it stays null until connect succeeds and is set back to null when a connect
     * attempt fails, which is why nearly every server method starts with a null check and then
     * does nothing.
     */
    private var db: SqlClient? = null

    /**
     * Local order cache; connect replaces it with a freshly opened MemDB on each real reconnect,
     * and the getPedidos methods return empty lists while it is null.
     */
    private var memdb: MemDB? = null
    /**
     * Suspended consumption lines (impstatus 2), rebuilt by updateSuspended and getConfigs and
     * handed to OrderUtils whenever memdb orders become Pedido objects; closeConnection sets it to
     * null.
     */
    private var PendingList: OrderUtils.AllPending? = null
    /**
     * Shared by hasChanges, which parses the server GETDATE text, and by updateStatus, which
     * formats the timestamp written to memdb, so both sides use the same pattern.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * connect reads the preferences only while this is empty; nothing here clears it again, so
     * settings are read once per repository instance.
     */
    private var host = ""
    /**
     * connect overwrites user and pwd from the preferences before any client is built.
     */
    private var user = "sa"
    private var pwd = "<db-password>"
    /**
     * Built as host/database, for example host 'srv' and database 'rest' give 'srv/rest', and
     * passed unchanged to the factory or to SQLConnector.
     */
    private var uri = ""
    /**
     * True until the first successful connect has run the schema checks, configuration load and
     * message purge.
     */
    private var isFirstConnect = true
    /**
     * Result of the last updateInternalDatabase, exposed through lastSyncFailed.
     */
    private var syncFailed = false

    /**
     * Centres, operators, users and zones loaded by getConfigs and passed to OrderUtils when
     * converting orders; null until getConfigs has run.
     */
    private var mStaticData: StaticData? = null

    //a existência da ficha de preparação e das colunas de foto é verificada uma vez;
    //os códigos dos produtos com ficha são relidos a intervalos
    private var prepSheetChecked = false
    /**
     * This and the two photo flags are filled together by hasFichaPreparacao and only hold real
     * answers once prepSheetChecked is true; the photo flags decide which columns readPrepPhoto
     * may select.
     */
    private var prepSheetExists = false
    private var produtoFotoExists = false
    private var produtoImageUrlExists = false
    /**
     * Wall-clock millis of the last prep-code read, compared with PREP_CODES_TTL_MS;
     * clearMockOrders resets it to 0 so the next sync reads again.
     */
    private var prepCodesReadAt = 0L

    //pedidos kiosk e contacto do cliente, lidos do zsroi_orders
    private var kioskSmsSupport = false
    /**
     * Together with kioskSmsSupport this caches hasKioskSmsSupport; the flag is set before the
     * query, so a failed probe is not retried.
     */
    private var kioskSmsSupportLoaded = false
    /**
     * Millis of the last kiosk read, throttled by KIOSK_ORDERS_TTL_MS.
     */
    private var kioskOrdersReadAt = 0L

    /**
     * Cached result of getZsroiAuthHash; null both before loading and when the serial could not be
     * read.
     */
    private var zsroiAuthHash: String? = null
    private var zsroiAuthHashLoaded = false
    /**
     * Cached result of hasZsroiInvoiceStatus, loaded at most once per instance.
     */
    private var zsroiInvoiceStatus = false
    private var zsroiInvoiceStatusLoaded = false

    /**
     * Cached by hasCaixadia, and only marked checked once the probe returned a row.
     */
    private var caixadiaChecked = false
    private var caixadiaExists = false

    /**
     * Função conectar BD
     *
     * @return retorna conexão estabelecida
     */
    override fun connect(context: Context): Boolean {
        // In mock mode only the local cache is needed: a MemDB is opened once and reused, and the
        // server settings are never read.
        if (Global.MockDataMode) {
            //modo de dados de teste, a base de dados fica na memoria e o servidor nao e usado
            if (memdb == null) {
                memdb = MemDB(context)
                memdb!!.open()
            }
            return true
        }

        // isFirstConnect is raised together with the settings read, so the first-connect steps
        // follow the first success.
        if (host.isEmpty()) {
            isFirstConnect = true
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            host = pref[Prefs.hostname]
            val database = pref[Prefs.database]
            user = pref[Prefs.username]
            pwd = pref[Prefs.pwd]

            // A blank host still yields a uri such as '/db', which is why the next check looks at
            // host and not at uri.
            uri = "$host/$database"
        }

        // trim also rejects a host made only of spaces; returning false leaves db and memdb
        // untouched.
        if (host.trim().isEmpty()) {
            Log.d("Connection", "Invalid connection settings!")
            return false
        }

        // An open client is kept as it is; with SQLConnector this needs both the read-only and the
        // writing connection to be open.
        if (db != null && db!!.isConnected()) return true

        // Closing first drops the old memdb, closes any half-dead client and resets LastCheck and
        // PendingList, so the new cache starts from a full comparison on the next poll.
        closeConnection()

        memdb = MemDB(context)
        memdb!!.open()
        // The injected factory wins when present; SQLConnector is the default.
        db = sqlClientFactory?.invoke(uri, user, pwd) ?: SQLConnector(uri, user, pwd)

        // For SQLConnector this opens the writing connection first and the read-only one only if
        // that succeeded.
        val connected = db!!.connect()

        // On failure the half-open connector is closed and db is null, and the methods here check
        // db and do nothing.
        if (!connected) {
            db!!.close()
            db = null
        } else if (isFirstConnect) {
            forceDefaults()
            getConfigs()
            // Stores the invoice-status flag that getConfigs just computed, so it must follow that
            // call.
            Global.setZsroiInvoiceStatusAvailable(context, Global.ZsroiInvoiceStatusAvailable)
            //purga as mensagens antigas
            purgeOldMessages()
            // Cleared only on success, so later reconnects of this instance skip these steps,
            // while a failed first attempt leaves it true for the next try.
            isFirstConnect = false
        }
        Log.d("Connection", "Connected = $connected")
        return connected
    }

    /**
     * Pede um refresco total dos pedidos.
     */
    override fun forceReload() {
        // Clearing the stored timestamps makes the next hasChanges see every table with a recorded
        // change time as changed, and its flags then drive a new updateInternalDatabase pass.
        LastCheck.reset()
    }

    /**
     * Two independent try blocks: a failure reading configpostos or the integration flags does not
     * stop the static data from loading, nor the reverse.
     */
    override fun getConfigs() {
        if (db != null) {
            try {
                // The value is cast to varchar and read with getInt, so the driver turns text such
                // as '4' into 4; with no matching row OrderNumberDigitsDigitalSign keeps its
                // previous value.
                val rs = db!!.queryPrepared(
                    "SELECT CAST(valor as varchar(255)) as valor FROM configpostos WHERE posto = 0 AND seccao LIKE 'GLOBAL' AND chave LIKE 'PRINT ORDER NUMBER DIGITS'",
                    emptyList<Any>(),
                ) { rs -> rs.getInt("valor") }
                rs?.firstOrNull()?.let { Global.OrderNumberDigitsDigitalSign = it }

                // These three table numbers are forced to 0 and copied into the static
                // configuration below.
                Global.LevooTakeawayTable = 0
                Global.LevooDeliveryTable = 0
                Global.LevooRestaurantTable = 0

                // isZsroiIntegrationActive queries on every call, while the auth hash,
                // invoice-status and kiosk probes cache their first answers for this instance.
                Global.ZsroiActive = isZsroiIntegrationActive()
                Global.ZsroiAuthHash = getZsroiAuthHash()
                Global.ZsroiInvoiceStatusAvailable = hasZsroiInvoiceStatus()
                Global.KioskSmsAvailable = hasKioskSmsSupport()

                if (!Global.ZsroiActive) Global.log(
                    "zsroi", "integração ZSROI não está activa em nenhum posto"
                )
            } catch (ex: Exception) {
                Log.e(TAG, "Error in getConfigs loading config values", ex)
            }

            try {
                // A new AllPending replaces the old one here; updateSuspended rebuilds it when
                // consumo changes.
                PendingList = OrderUtils.AllPending()

                // mStaticData points at the new object before its lists are filled, so an
                // exception part-way leaves a partly filled StaticData in place.
                val data = StaticData()
                mStaticData = data
                data.centers = CopyOnWriteArrayList()
                data.centers!!.addAll(getCentros())
                data.configuration = StaticData.Configuration()
                // HttpPort is fixed at 0, and the table numbers are the values zeroed above.
                data.configuration!!.HttpPort = 0
                data.configuration!!.LevooDeliveryTable = Global.LevooDeliveryTable
                data.configuration!!.LevooRestaurantTable = Global.LevooRestaurantTable
                data.configuration!!.LevooTakeawayTable = Global.LevooTakeawayTable

                data.operators = CopyOnWriteArrayList()
                data.operators!!.addAll(getOperators())

                data.users = CopyOnWriteArrayList()
                data.users!!.addAll(getUtilizadores())

                data.zones = CopyOnWriteArrayList()
                data.zones!!.addAll(getZonas())
            } catch (ex: Exception) {
                Log.e(TAG, "Error in getConfigs loading static data", ex)
            }
        }
    }

    /**
     * Server time from the last hasChanges, or null after a reset; updateStatus falls back to
     * device time in that case.
     */
    override fun getServerDate(): Date? {
        return LastCheck.serverDate
    }

    /**
     * Função que verifica se uma tabela existe
     *
     * @param tablename nome da tabela na BD
     * @param sqlcreate query SQL para criacao da tabela
     */
    private fun testTable(tablename: String, sqlcreate: String) {
        // Wraps sqlcreate in IF NOT EXISTS on sysobjects with xtype 'U', so it runs only when no
        // user table of that name exists; execute returns nothing, so errors are not reported
        // back.
        db?.execute(
            "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name = '" + tablename
                    + "' AND xtype = 'U') BEGIN " + sqlcreate + " END "
        )
    }

    /**
     * Campo existe na tabela
     *
     * @param tablename nome da tabela ('pedidos')
     * @param fieldname nome do campo ('entrega')
     * @param query     query sql a correr caso o campo não exista
     */
    private fun testField(tablename: String, fieldname: String, query: String) {
        // COL_LENGTH is NULL both when the column is missing and when the table is missing, so in
        // the second case the ALTER runs and fails on the server.
        db?.execute(
            " IF COL_LENGTH('" + tablename + "','" + fieldname + "') IS NULL BEGIN " + query + " END "
        )
    }

    /**
     * Coluna tem uma constraint de primary key?
     *
     * @param tableName nome da tabela ('pedidos')
     * @param fieldName nome do campo ('id')
     * @param fieldType tipo do campo ('int')
     */
    private fun testKey(tableName: String, fieldName: String, fieldType: String) {
        // Both statements act only when the table has no primary key at all; the column is made
        // NOT NULL first because SQL Server refuses a primary key on a nullable column.
        db?.execute(
            "IF (SELECT COUNT([name]) FROM sys.key_constraints WHERE [type] = 'PK' AND OBJECT_NAME([parent_object_id]) = '"
                    + tableName + "') = 0 BEGIN ALTER TABLE " + tableName + " ALTER COLUMN " + fieldName + " " + fieldType + " NOT NULL END"
        )
        // Checked again on its own, so it also runs when an earlier run left the column NOT NULL
        // but added no key.
        db?.execute(
            "IF (SELECT COUNT([name]) FROM sys.key_constraints WHERE [type] = 'PK' AND OBJECT_NAME([parent_object_id]) = '"
                    + tableName + "') = 0 BEGIN ALTER TABLE " + tableName + " ADD PRIMARY KEY (" + fieldName + ") END"
        )
    }

    /**
     * Cria o índice caso ainda não exista
     *
     * @param tableName nome da tabela ('pedidos')
     * @param indexName nome do index
     * @param query     query SQL para a criação do índice
     */
    private fun testIndex(tableName: String, indexName: String, query: String) {
        // Looks the index up by name in sysindexes for that table and runs the creation query only
        // when it is absent.
        db?.execute(
            "IF NOT EXISTS (SELECT * FROM sysindexes WHERE id = object_id('" + tableName + "') AND name = '" + indexName + "') BEGIN " + query + " END"
        )
    }

    /**
     * Verifica se o trigger existe
     *
     * @param triggerName nome do trigger ('trigger_test')
     * @param query       query SQL para a criacção do trigger
     */
    private fun testTrigger(triggerName: String, query: String) {
        // Unlike the other helpers this reads first and creates second, because CREATE TRIGGER
        // must start its own batch and cannot sit inside an IF block.
        if (db != null) {
            try {
                // OBJECTPROPERTY yields NULL for an unknown name, which ISNULL turns into 0, so 0
                // means the trigger does not exist.
                val rs = db!!.queryPrepared(
                    (
                            "SELECT ISNULL(OBJECTPROPERTY(OBJECT_ID('" + triggerName + "'), 'IsTrigger'),0) as triggerExists"
                            ),
                    emptyList<Any>(),
                ) { rs -> rs.getInt("triggerExists") }
                val exists = rs?.firstOrNull()

                // A null result from a failed query skips creation rather than risking a duplicate
                // trigger.
                if (exists != null && exists == 0) db!!.execute(query)
            } catch (ex: Exception) {
                Log.e(TAG, "Error in testTrigger", ex)
            }
        }
    }

    //força a verificação dos campos default
    private fun forceDefaults() {
        // Steps are ordered so each object exists before something depends on it:
        // pedidosext_apagar comes before the delete trigger that fills it, lastupdate and
        // tipo_centro before the indexes over them, historico_mesas before its pedido column, and
        // the last_transfer columns before consumo_transfer. Every step checks first, so a second
        // run changes nothing.
        if (db != null) {
            //pedidos
            testField("pedidos", "entrega", "ALTER TABLE pedidos ADD entrega DATETIME DEFAULT '1900-01-01 00:00:00.000'")

            //pedidosext
            testField("pedidosext", "status_updated", "ALTER TABLE pedidosext ADD status_updated DATETIME NOT NULL DEFAULT '1900-01-01 00:00:00.000'")

            //historico_mesas
            testTable("historico_mesas", "CREATE TABLE [dbo].[historico_mesas] ([id] int NOT NULL PRIMARY KEY IDENTITY (1, 1) ,[datahora] datetime NOT NULL , [mesa] int NOT NULL , [evento] int NOT NULL ,[centro_prod_origem] int NULL , [centro_prod_destino] int NULL , [doc] varchar(5) NULL ,[serie] varchar(30) NULL ,[numero] int NULL ,[lugar] int NOT NULL ,[sync] int NULL ,[id_linha] int NULL ,[codigo] int NULL ,[comentario] text NULL ,[qtd] money NULL ,[mesadestino] int NULL ,[lugardestino] int NULL)")

            //origem do pedido
            testField("pedidosext", "codOrigem", "ALTER TABLE pedidosext ADD codOrigem INT NOT NULL DEFAULT 0")

            //chaves primárias
            testKey("pedidos", "numero", "int")
            // testKey only acts when the table has no primary key, so an existing key on another
            // column is left as it is.
            testKey("pedidosext", "id", "int")

            //tipo de centro
            testField("pedidosext", "tipo_centro", "ALTER TABLE pedidosext ADD tipo_centro INT NOT NULL DEFAULT 0")

            //zona
            testField("pedidosext", "zona", "ALTER TABLE pedidosext ADD zona INT NOT NULL DEFAULT 0")

            //pessoas na mesa
            testField("pedidosext", "pessoas", "ALTER TABLE pedidosext ADD pessoas INT NOT NULL DEFAULT 0")

            //agrupamento de mesas
            testField("pedidosext", "mesagrupo", "ALTER TABLE pedidosext ADD mesagrupo INT NOT NULL DEFAULT 0")

            //registo das linhas apagadas
            testTable("pedidosext_apagar", "CREATE TABLE [dbo].[pedidosext_apagar] ([id] int NOT NULL ,[numero] int NOT NULL ,[lastupdate] datetime2(7) NOT NULL DEFAULT (getdate()) ,CONSTRAINT [PK__pedidoext_apagar] PRIMARY KEY ([id])) ON [PRIMARY]")

            //campo para a última data modificado
            testField("pedidosext", "lastupdate", "ALTER TABLE pedidosext ADD lastupdate datetime2(7) NOT NULL DEFAULT (getdate())")

            //indexes
            testIndex("pedidosext", "numimp_index", "CREATE INDEX [numimp_index] ON [pedidosext]([numero] ASC, [impressora] ASC, [status] ASC)")
            // These indexes match filters used elsewhere: id2 with impressora and tipo_centro in
            // status updates and transfers, and lastupdate in the incremental read of
            // updatePedidosext.
            testIndex("pedidosext", "primario_index", "CREATE INDEX [primario_index] ON [pedidosext]([id2] ASC, [impressora] ASC, [tipo_centro] ASC)")
            testIndex("pedidosext", "centros_index", "CREATE INDEX [centros_index] ON [pedidosext]([id] ASC, [impressora] ASC)")
            testIndex("pedidosext", "lastupdate_index", "CREATE INDEX [lastupdate_index] ON [pedidosext]([lastupdate] ASC)")
            testIndex("consumo", "consumo_impstatus_index", "CREATE INDEX [consumo_impstatus_index] ON [consumo]([impstatus] ASC, [mesa] ASC, [lugar] ASC, [impressora] ASC)")
            testIndex("consumo", "consumo_id2_index", "CREATE INDEX [consumo_id2_index] ON [consumo]([id2] ASC, [idobs] ASC)")

            //perfis de configuração guardados na base de dados
            testTable("zsmonitor_configs", "CREATE TABLE [dbo].[zsmonitor_configs] ([id] int NOT NULL PRIMARY KEY IDENTITY (1, 1) ,[nome] nvarchar(60) NOT NULL ,[descricao] nvarchar(200) NULL ,[conteudo] nvarchar(max) NOT NULL ,[versao_app] varchar(30) NULL ,[criado_em] datetime2(7) NOT NULL DEFAULT (getdate())) ON [PRIMARY]")
            // The unique name index backs saveConfigProfile, which keeps one profile per name.
            testIndex("zsmonitor_configs", "zsmonitor_configs_nome_index", "CREATE UNIQUE INDEX [zsmonitor_configs_nome_index] ON [zsmonitor_configs]([nome] ASC)")

            //mensagens entre monitores: uma linha por centro (mensagem_id agrupa as linhas
            //de uma mesma mensagem) e cada terminal marca as suas como lidas na tabela *_lidas
            testTable("zsmonitor_mensagens", "CREATE TABLE [dbo].[zsmonitor_mensagens] ([id] int NOT NULL PRIMARY KEY IDENTITY (1, 1) ,[mensagem_id] varchar(36) NOT NULL ,[centro] int NOT NULL ,[texto] nvarchar(500) NOT NULL ,[origem] nvarchar(200) NULL ,[origem_terminal] varchar(64) NOT NULL ,[criado_em] datetime2(7) NOT NULL DEFAULT (getdate())) ON [PRIMARY]")
            // Messages are read by centre and age and grouped or marked read by mensagem_id, hence
            // these two indexes.
            testIndex("zsmonitor_mensagens", "zsmonitor_mensagens_centro_index", "CREATE INDEX [zsmonitor_mensagens_centro_index] ON [zsmonitor_mensagens]([centro] ASC, [criado_em] ASC)")
            testIndex("zsmonitor_mensagens", "zsmonitor_mensagens_grupo_index", "CREATE INDEX [zsmonitor_mensagens_grupo_index] ON [zsmonitor_mensagens]([mensagem_id] ASC)")
            // The key on mensagem and terminal rejects a second read mark for the same row and
            // terminal; markMessageRead avoids that with NOT EXISTS.
            testTable("zsmonitor_mensagens_lidas", "CREATE TABLE [dbo].[zsmonitor_mensagens_lidas] ([mensagem] int NOT NULL ,[terminal] varchar(64) NOT NULL ,[lido_em] datetime2(7) NOT NULL DEFAULT (getdate()) ,CONSTRAINT [PK__zsmonitor_mensagens_lidas] PRIMARY KEY ([mensagem], [terminal])) ON [PRIMARY]")

            //triggers
            testTrigger("pedidos_apagar", "CREATE TRIGGER [dbo].[pedidos_apagar] ON [dbo].[pedidosext] AFTER DELETE AS BEGIN INSERT INTO pedidosext_apagar (id, numero) SELECT id, numero FROM DELETED END")
            // Together with the delete trigger above, this keeps lastupdate and pedidosext_apagar
            // current for every server-side change, and those are what hasChanges and the
            // incremental reads compare against.
            testTrigger("pedidos_lastupdate", "CREATE TRIGGER [dbo].[pedidos_lastupdate] ON [dbo].[pedidosext] AFTER UPDATE AS BEGIN UPDATE pedidosext SET lastupdate = GETDATE() WHERE id IN (SELECT DISTINCT id FROM INSERTED) END")

            //campos para deliveries
            testField("pedidos", "id_externo", "ALTER TABLE pedidos ADD id_externo varchar(255) NULL")
            testField("pedidos", "integrador", "ALTER TABLE pedidos ADD integrador varchar(255) NULL")
            testField("pedidos", "nome_cliente", "ALTER TABLE pedidos ADD nome_cliente varchar(150) NULL")
            testField("pedidos", "contacto_cliente", "ALTER TABLE pedidos ADD contacto_cliente varchar(100) NULL")
            testField("pedidos", "entrega_morada", "ALTER TABLE pedidos ADD entrega_morada varchar(255) NULL")
            testField("pedidos", "entrega_localidade", "ALTER TABLE pedidos ADD entrega_localidade varchar(255) NULL")
            testField("pedidos", "referencia_encomenda", "ALTER TABLE pedidos ADD referencia_encomenda varchar(100) NULL")

            //historico e último centro
            testField("historico_mesas", "pedido", "ALTER TABLE historico_mesas ADD pedido INT NOT NULL DEFAULT 0")
            testField("pedidosext", "last_centro_date", "ALTER TABLE pedidosext ADD last_centro_date datetime NOT NULL DEFAULT (getdate())")
            testField("pedidosext", "last_centro_id", "ALTER TABLE pedidosext ADD last_centro_id INT NOT NULL DEFAULT 0")

            //campos e trigger para monitorizacao de transferencias
            testField("pedidosext", "last_transfer_date", "ALTER TABLE pedidosext ADD last_transfer_date DATETIME NULL")
            testField("pedidosext", "last_transfer_mesa", "ALTER TABLE pedidosext ADD last_transfer_mesa INT NULL")
            testField("pedidosext", "last_transfer_lugar", "ALTER TABLE pedidosext ADD last_transfer_lugar INT NULL")
            // On a consumo UPDATE that changes mesa or lugar, copies the old mesa and lugar from
            // Deleted into the pedidosext rows with pedidosext.id2 = consumo.id; that UPDATE in
            // turn fires pedidos_lastupdate.
            testTrigger("consumo_transfer", "CREATE TRIGGER [dbo].[consumo_transfer] ON [dbo].[consumo] AFTER UPDATE AS BEGIN \n" +
                "UPDATE pedidosext SET last_transfer_date = GETDATE(), last_transfer_mesa = changes.mesa, last_transfer_lugar = changes.lugar FROM pedidosext \n" +
                "INNER JOIN (SELECT DISTINCT Deleted.id, Deleted.mesa, Deleted.lugar FROM Deleted INNER JOIN Inserted ON Deleted.id = Inserted.id WHERE Inserted.mesa <> Deleted.mesa OR Inserted.lugar <> Deleted.lugar) AS changes ON changes.id = pedidosext.id2 \n" +
                "END")

            //campo de observações do pedido
            testField("pedidos", "obs", "ALTER TABLE pedidos ADD obs varchar(max) NULL")
        }
    }


    //Verifica se possui algum pedido novo/modificado
    override fun hasChanges(allPrinters: Boolean): Boolean {
        // Mock mode always reports changes and stamps device time as server time.
        if (Global.MockDataMode) {
            LastCheck.serverDate = Date()
            return true
        }
        // Starts true, so a missing client or a failed query still makes the caller refresh.
        var res = true

        if (db != null) {
            try {
                // Empty stored values, as after LastCheck.reset, become the 1900 placeholder
                // before they are copied into the snapshots below.
                if (LastCheck.lastPedidosUpdated.isNullOrEmpty()) LastCheck.lastPedidosUpdated =
                    "1900-01-01 00:00:00"

                if (LastCheck.lastPedidosExtUpdated.isNullOrEmpty()) LastCheck.lastPedidosExtUpdated =
                    "1900-01-01 00:00:00"

                if (LastCheck.lastPedidosExtDeleted.isNullOrEmpty()) LastCheck.lastPedidosExtDeleted =
                    "1900-01-01 00:00:00"

                // Returns one row per table among pedidos and consumo from
                // sys.dm_db_index_usage_stats, with the latest user update of each. The server
                // time, latest pedidosext lastupdate, latest deletion and an existence flag are
                // scalar subqueries repeated on every row. total_pedidos is 1 or 0, not a count.
                val temp_query =
                    "SELECT GETDATE() AS currentdatetime, (SELECT TOP 1 lastupdate FROM pedidosext ORDER BY lastupdate DESC) as extlastupdate, (SELECT TOP 1 lastupdate FROM pedidosext_apagar ORDER BY lastupdate DESC) as extlastdelete, (CASE WHEN EXISTS (SELECT 1 FROM pedidos INNER JOIN pedidosext ON (pedidosext.numero = pedidos.numero)) THEN 1 ELSE 0 END) AS total_pedidos, t.name, MAX(last_user_update) as lastupdate FROM sys.dm_db_index_usage_stats us JOIN sys.tables t ON t.object_id = us.object_id" +
                            " WHERE database_id = db_id() AND ((t.object_id = object_id('dbo.pedidos')) OR (t.object_id = object_id('dbo.consumo'))) GROUP BY t.name"

                val rs = db!!.queryPrepared(
                    temp_query,
                    emptyList<Any>(),
                ) { rs -> ModificationRow(
                    totalPedidos = rs.getInt("total_pedidos"),
                    extLastUpdate = rs.getString("extlastupdate"),
                    extLastDelete = rs.getString("extlastdelete"),
                    currentDateTime = rs.getString("currentdatetime"),
                    name = rs.getString("name"),
                    lastUpdate = rs.getString("lastupdate"),
                ) }

                // A null result means the query failed; res stays true and LastCheck is left
                // alone.
                if (rs != null) {
                    // Previous values, compared with the new ones once the loop ends.
                    val tmpPedidos = LastCheck.lastPedidosUpdated
                    val tmpExt = LastCheck.lastPedidosExtUpdated
                    val tmpExtDel = LastCheck.lastPedidosExtDeleted
                    val tmpConsumo = LastCheck.lastConsumoUpdated
                    val tmpPed = LastCheck.lastNumPedidos

                    // If the view returns no rows the loop is skipped and serverDate becomes this
                    // placeholder parsed. Since no stored value moved, every flag is false and
                    // hasChanges returns false.
                    var currentdatetime: String? = "1900-01-01 00:00:00"
                    for (row in rs) {
                        // These columns hold the same value on every row, so the values of the
                        // last row are kept.
                        LastCheck.lastNumPedidos = row.totalPedidos
                        LastCheck.lastPedidosExtUpdated = row.extLastUpdate
                        LastCheck.lastPedidosExtDeleted = row.extLastDelete
                        currentdatetime = row.currentDateTime

                        val tablename = row.name

                        // Only the row of a given table updates that table's timestamp; a table
                        // with no usage row keeps its older value.
                        if (tablename == "consumo") LastCheck.lastConsumoUpdated =
                            row.lastUpdate
                        if (tablename == "pedidos") LastCheck.lastPedidosUpdated =
                            row.lastUpdate


                        // A NULL from the server becomes the placeholder, so a table with no
                        // recorded change compares equal on each poll instead of flipping between
                        // null and the placeholder.
                        if (LastCheck.lastConsumoUpdated == null) LastCheck.lastConsumoUpdated =
                            "1900-01-01 00:00:00"
                        if (LastCheck.lastPedidosUpdated == null) LastCheck.lastPedidosUpdated =
                            "1900-01-01 00:00:00"
                        if (LastCheck.lastPedidosExtUpdated == null) LastCheck.lastPedidosExtUpdated =
                            "1900-01-01 00:00:00"
                        if (LastCheck.lastPedidosExtDeleted == null) LastCheck.lastPedidosExtDeleted =
                            "1900-01-01 00:00:00"
                    }

                    // currentdatetime is only null when the server returned NULL, and then
                    // serverDate keeps its previous value.
                    if (currentdatetime != null) {
                        var date = Date()
                        if (currentdatetime.isNotEmpty()) {
                            try {
                                // A parse failure keeps the device time assigned just above.
                                date = format.parse(currentdatetime)!!
                            } catch (ex: Exception) {
                                Log.e(TAG, "Error in hasChanges parsing date", ex)
                            }
                        }
                        LastCheck.serverDate = date
                    }

                    //se a última data for diferente, então tem que fazer update
                    LastCheck.modPedidos =
                        tmpPedidos != LastCheck.lastPedidosUpdated
                    // Compared as strings, so any difference, forward or back, counts as a change,
                    // and a new deletion alone also marks pedidosext as changed.
                    LastCheck.modExts =
                        (tmpExt != LastCheck.lastPedidosExtUpdated
                                || tmpExtDel != LastCheck.lastPedidosExtDeleted)
                    LastCheck.modConsumo =
                        tmpConsumo != LastCheck.lastConsumoUpdated
                    // The existence flag dropping from 1 to 0 means the server no longer has any
                    // pedidos with lines, which makes updateInternalDatabase clear memdb.
                    LastCheck.wasCleared =
                        (LastCheck.lastNumPedidos == 0 && tmpPed != 0)

                    // Example: if only the consumo timestamp moved, modConsumo alone is true and
                    // the result is true.
                    res = LastCheck.modConsumo || LastCheck.modExts || LastCheck.modPedidos || LastCheck.wasCleared
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error in hasChanges", ex)
            }
        }

        return res
    }

    //Atualiza a base de dados interna a partir do servidor
    private fun updateInternalDatabase(): Boolean {
        // Uses the flags from the most recent hasChanges. After LastCheck.reset they are all
        // false, so nothing is pulled until hasChanges runs again.
        if (db == null || memdb == null) return false
        var res = true

        // Each of the three steps runs even if an earlier one failed, and any failure marks the
        // whole sync as incomplete.
        if (LastCheck.modExts || LastCheck.modPedidos) {
            //remove ordens que foram apagadas do sistema
            if (!updateDeletedPedidos()) res = false

            //atualiza os pedidos
            if (!updatePedidos()) res = false

            //atualiza os pedidosext
            if (!updatePedidosext()) res = false
        }

        //atualiza suspensos
        if (LastCheck.modConsumo && !updateSuspended()) {
            res = false
        }

        //o servidor foi limpo, apaga o que houver no cache interno
        if (LastCheck.wasCleared) {
            // Runs after the incremental steps, so whatever they inserted is dropped as well when
            // the server reports no pedidos with lines.
            memdb!!.clearOrders()
        }

        // Both refreshes run on every call but return early until their TTLs expire, independent
        // of the change flags.
        refreshKioskOrders()

        refreshPrepSheetCodes()

        //uma sincronização incompleta repete tudo no ciclo seguinte
        if (!res) {
            Log.e(TAG, "Sincronização incompleta: a repetir tudo no próximo ciclo")
            // The reset makes the next hasChanges see the tables as changed, so the next pass
            // repeats every step.
            LastCheck.reset()
        }
        syncFailed = !res
        return res
    }

    //lê do zsroi_orders os pedidos kiosk recentes e o contacto guardado em cada um
    private fun refreshKioskOrders() {
        // KioskSmsAvailable is set by getConfigs from hasKioskSmsSupport, so nothing is read until
        // that schema probe succeeded.
        if (db == null || !Global.KioskSmsAvailable) return
        val now = System.currentTimeMillis()
        if (now - kioskOrdersReadAt < KIOSK_ORDERS_TTL_MS) return
        // The time is stored before querying, so a failed read also waits the full interval before
        // trying again.
        kioskOrdersReadAt = now


        try {
            val map = HashMap<Int, KioskOrder>()
            // Reads the kiosk orders of the last KIOSK_ORDERS_DAYS days for the fixed app id and
            // channel bound below, oldest first. When two codes map to the same kitchen number,
            // the newer order overwrites the older one in the map.
            val rs = db!!.queryPrepared(
                "SELECT pick_up_code, ISNULL(client_phone, '') as client_phone FROM zsroi_orders WITH (NOLOCK) " +
                        "WHERE app_id = ? AND channel_name = ? " +
                        "AND created_at >= DATEADD(DAY, -$KIOSK_ORDERS_DAYS, GETDATE()) ORDER BY created_at ASC",
                listOf<Any>(-1, "#SOK"),
            ) { rs -> Pair(
                rs.getString("pick_up_code") ?: "",
                rs.getString("client_phone") ?: "",
            ) }

            rs?.forEach { (code, phone) ->
                val numero = KioskSms.kitchenNumberOf(code)
                // A code that kitchenNumberOf maps to 0 is left out.
                if (numero != 0)
                    map[numero] = KioskOrder(code.trim(), phone)
            }

            // The whole map is replaced, so orders that fell out of the window disappear; on an
            // exception the previous map stays.
            Global.KioskOrders = map

        } catch (ex: Exception) {
            Log.e(TAG, "Error in refreshKioskOrders", ex)
        }
    }

    //verifica uma vez se existe a tabela fichapreparacao e as colunas de foto do produto
    private fun hasFichaPreparacao(): Boolean {
        // Probes fichapreparacao and the two produtos photo columns in one query. prepSheetChecked
        // is only set when a row came back, so a failed probe is repeated on the next call.
        if (prepSheetChecked) return prepSheetExists
        if (db == null) return false


        val rs = db!!.queryPrepared(
            "SELECT" +
                    " CASE WHEN OBJECT_ID('fichapreparacao') IS NULL THEN 0 ELSE 1 END AS existe," +
                    " CASE WHEN COL_LENGTH('produtos','foto') IS NULL THEN 0 ELSE 1 END AS temFoto," +
                    " CASE WHEN COL_LENGTH('produtos','image_url') IS NULL THEN 0 ELSE 1 END AS temUrl",
            listOf<Any>(),
        ) { rs -> Triple(
                rs.getInt("existe") == 1,
                rs.getInt("temFoto") == 1,
                rs.getInt("temUrl") == 1,
            )
        }

        rs?.firstOrNull()?.let {
            prepSheetExists = it.first
            produtoFotoExists = it.second
            produtoImageUrlExists = it.third

            prepSheetChecked = true
            // Only builds log text; the flags above are what the other methods use.
            val fotoText = when {
                produtoFotoExists && produtoImageUrlExists -> "produtos.foto e image_url"
                produtoFotoExists -> "produtos.foto"
                produtoImageUrlExists -> "produtos.image_url"
                else -> "nenhuma das colunas existe"
            }
            Global.log(
                PREP_TAG,
                "fichapreparacao ${if (prepSheetExists) "existe" else "não existe, sem ícone de ficha de preparação"}; foto do produto: $fotoText"
            )
        }


        return prepSheetExists
    }

    //lê os códigos dos produtos com ficha de preparação preenchida, no máximo a cada PREP_CODES_TTL_MS
    private fun refreshPrepSheetCodes() {
        // Nothing is read while the table is missing, so Global.PrepSheetCodes keeps whatever it
        // held.
        if (db == null || !hasFichaPreparacao()) return
        val now = System.currentTimeMillis()
        // At most one read per PREP_CODES_TTL_MS, which is 5 * 60 * 1000 = 300000 ms; the time is
        // stored before the query, so a failure also waits.
        if (now - prepCodesReadAt < PREP_CODES_TTL_MS) return
        prepCodesReadAt = now


        // A code counts only when at least one of accao, temperatura, tempo or observacoes is
        // non-blank after trimming; codes of 0 or less are skipped.
        try {
            //só conta as fichas com alguma ação, temperatura, tempo ou observação
            val rs = db!!.queryPrepared(
                "SELECT DISTINCT codigo FROM fichapreparacao WITH (NOLOCK) " +
                "WHERE codigo > 0 AND ( " +
                    "LTRIM(RTRIM(ISNULL(accao, ''))) <> '' OR " +
                    "LTRIM(RTRIM(ISNULL(temperatura, ''))) <> '' OR " +
                    "LTRIM(RTRIM(ISNULL(tempo, ''))) <> '' OR " +
                    "LTRIM(RTRIM(ISNULL(CAST(observacoes AS varchar(max)), ''))) <> '')",
                emptyList<Any?>(),
            ) { rs -> rs.getInt("codigo") }

            // Replaced only on a successful read; a failed query leaves the previous set.
            rs?.let { codes ->
                Global.PrepSheetCodes = HashSet(codes)
                Global.log(PREP_TAG, "produtos com ficha de preparação: ${codes.size}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error in refreshPrepSheetCodes", e)
        }
    }

    //lê a ficha de preparação do produto; null se não existir ou estiver vazia
    override fun getPrepSheet(codigo: Int): PrepSheet? {
        // Mock mode serves sheets from MockOrders without touching the server.
        if (Global.MockDataMode) return MockOrders.prepSheet(codigo)
        // Codes of 0 or less never have a sheet, matching the codigo > 0 filter of the code list.
        if (db == null || codigo <= 0 || !hasFichaPreparacao()) return null

        // Steps come in id order, with NULLs turned into empty strings and every field trimmed; a
        // failed query returns null at once.
        val steps = db!!.queryPrepared(
            "SELECT ISNULL(produto, '') AS produto, ISNULL(accao, '') AS accao," +
                " ISNULL(temperatura, '') AS temperatura, ISNULL(tempo, '') AS tempo," +
                " ISNULL(CAST(observacoes AS varchar(max)), '') AS observacoes" +
                " FROM fichapreparacao WITH (NOLOCK) WHERE codigo = ? ORDER BY id",
            listOf<Any>(codigo),
        ) { rs -> PrepStep(
            rs.getString("produto")?.trim() ?: "",
            rs.getString("accao")?.trim() ?: "",
            rs.getString("temperatura")?.trim() ?: "",
            rs.getString("tempo")?.trim() ?: "",
            rs.getString("observacoes")?.trim() ?: "",
        ) } ?: return null

        // A sheet with no rows also yields null, because all is true on an empty list.
        if (steps.all { it.isEmpty }) return null
        // The photo is read only once the sheet proved non-empty, so empty sheets never transfer
        // the blob.
        val photo = readPrepPhoto(codigo)
        return PrepSheet.of(codigo, steps, photo.first, photo.second)
    }

    //foto do produto (bytes até PREP_PHOTO_MAX_BYTES) e image_url, consoante as colunas existentes
    private fun readPrepPhoto(codigo: Int): Pair<ByteArray?, String?> {
        val sqlDb = db ?: return Pair(null, null)
        // Neither column exists, so there is nothing to select.
        if (!produtoFotoExists && !produtoImageUrlExists) return Pair(null, null)

        // Only columns known to exist are selected, since naming a missing column would make the
        // whole query fail.
        val columns = mutableListOf<String>()
        if (produtoFotoExists) {
            // The blob is sent only when its length is between 1 and PREP_PHOTO_MAX_BYTES (4 *
            // 1024 * 1024 = 4194304 bytes); otherwise the CASE yields NULL, while foto_len still
            // reports the real size for the log below.
            columns.add("CASE WHEN DATALENGTH(foto) BETWEEN 1 AND $PREP_PHOTO_MAX_BYTES THEN CAST(foto AS varbinary(max)) END AS foto")
            columns.add("ISNULL(DATALENGTH(foto), 0) AS foto_len")
        }
        if (produtoImageUrlExists)
            columns.add("ISNULL(image_url, '') AS image_url")

        val rs = sqlDb.queryPrepared(
            "SELECT TOP 1 " + columns.joinToString(", ") + " FROM produtos WITH (NOLOCK) WHERE codigo = ?",
            listOf<Any?>(codigo),
        ) { rs ->
                Triple(
                    if (produtoFotoExists) rs.getBytes("foto") else null,
                    if (produtoFotoExists) rs.getLong("foto_len") else 0L,
                    if (produtoImageUrlExists) rs.getString("image_url") ?: "" else ""
                )
        }
        val row = rs?.firstOrNull() ?: return Pair(null, null)
        // Logs only a photo withheld for size; a NULL or empty photo has foto_len 0 and is not
        // logged. Example: foto_len 5000000 exceeds 4194304, so a line is logged and the photo is
        // null.
        if (row.first == null && row.second > PREP_PHOTO_MAX_BYTES) Global.log(
            PREP_TAG,
            "foto do produto $codigo não transferida: ${row.second} bytes, acima do limite de $PREP_PHOTO_MAX_BYTES"
        )
        // Returns the bytes or null together with image_url, which is an empty string both when
        // the column holds NULL and when it is absent.
        return row.first to row.third
    }

    //Atualiza lista de suspensos
    private fun updateSuspended(): Boolean {
        // The list is replaced before the null check, so without a client the suspended list
        // becomes empty and false is returned.
        PendingList = OrderUtils.AllPending()
        PendingList!!.pending = CopyOnWriteArrayList()
        if (db == null) return false

        try {
            // Quantity falls back from the line's own qtd to the qtd of the consumo row it points
            // at through id2, then to 1; for example a NULL qtd whose parent row has qtd 3 reads
            // as 3.
            val rs = db!!.queryPrepared(
                "SELECT codigo, mesa, lugar, ISNULL(qtd, ISNULL((SELECT qtd FROM consumo p WHERE p.id = c.id2), 1)) as qtd, descricao, impressora FROM consumo c WHERE impstatus = 2",
                emptyList<Any>(),
            ) { rs -> Pending(
                rs.getInt("codigo"),
                rs.getInt("mesa"),
                rs.getInt("lugar"),
                rs.getDouble("qtd"),
                rs.getString("descricao"),
                rs.getInt("impressora"),
            ) }

            rs?.let { r -> PendingList!!.pending?.addAll(r) }

        } catch (e: Exception) {
            Log.e(TAG, "Error in updateSuspended", e)
            // Returning false marks the sync incomplete, which makes updateInternalDatabase reset
            // LastCheck.
            return false
        }
        return true
    }

    //remove os pedidos que foram apagados através do SQL
    private fun updateDeletedPedidos(): Boolean {
        if (db == null || memdb == null) return false

        try {
            val deleted = java.util.ArrayList<OrderDelete>()
            // Reads deletions recorded by the pedidos_apagar trigger from memdb's last known
            // deletion time onward; >= re-reads rows at that exact time, so deleteOrders may
            // receive ids it already removed.
            val query =
                "SELECT id, lastupdate FROM pedidosext_apagar WHERE lastupdate >= '" +
                        memdb!!.getLastDelete() + "' ORDER BY lastupdate DESC"
            val rsa = db!!.queryPrepared(query, emptyList<Any>()) { rs -> OrderDelete(rs.getInt("id"), rs.getString("lastupdate")) }
            rsa?.let { deleted.addAll(it) }

            memdb!!.deleteOrders(deleted)
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "Error in updateDeletedPedidos", ex)
        }
        return false
    }

    //Atualiza lista de pedidos
    private fun updatePedidos(): Boolean {
        if (db == null || memdb == null) return false

        try {
            val newOrders = java.util.ArrayList<Order>()
            // Selects only pedidos that have a pedidosext line with lastupdate at or after memdb's
            // last update time. DISTINCT collapses the repeats the INNER JOIN yields for orders
            // with several lines. The associated table is found by matching
            // cartoes_associados.cartao to pedidos.mesa minus 2000.
            val query = "SELECT DISTINCT pedidos.*, " +
                    "mesas.nomemesa as nome_mesa, " +
                    "mapamesas.nomeobjecto as nome_objecto, " +
                    "cartoes_associados.mesa as mesa_associada " +
                    "FROM pedidos " +
                    "LEFT JOIN cartoes_associados ON cartoes_associados.cartao = (pedidos.mesa-2000) " +
                    "INNER JOIN pedidosext ON pedidosext.numero = pedidos.numero AND pedidosext.lastupdate >= '" + memdb!!.getLastUpdate() + "' " +
                    "LEFT JOIN mesas ON mesas.mesa = pedidos.mesa " +
                    "LEFT JOIN mapamesas ON mapamesas.numeroobjecto = pedidos.mesa " +
                    "ORDER BY pedidos.numero ASC"

            val rs = db!!.queryPrepared(query, emptyList<Any>()) { rs ->
                Order().apply {
                    // The delivery columns may hold NULL, so NULL becomes an empty string.
                    id_externo = rs.getString("id_externo") ?: ""
                    integrador = rs.getString("integrador") ?: ""
                    nome_cliente = rs.getString("nome_cliente") ?: ""
                    contacto_cliente = rs.getString("contacto_cliente") ?: ""
                    entrega_morada = rs.getString("entrega_morada") ?: ""
                    entrega_localidade = rs.getString("entrega_localidade") ?: ""
                    referencia_encomenda = rs.getString("referencia_encomenda") ?: ""
                    numero = rs.getInt("numero")
                    data = rs.getString("data")
                    inicio = rs.getString("inicio")
                    fim = rs.getString("fim")
                    mesa = rs.getInt("mesa")
                    lugar = rs.getInt("lugar")
                    emp = rs.getInt("emp")
                    urgente = rs.getInt("urgente")
                    faturado = rs.getInt("faturado")
                    entrega = rs.getString("entrega")
                    mesa_associada = rs.getInt("mesa_associada")
                    obs = rs.getString("obs") ?: ""
                    //nome da mesa, senão o nome do objecto no mapa, quando diferem do número
                    nome_mesa = ""
                    // The table name is used only when it differs from the plain number. Example:
                    // mesa 12 with nomemesa '12' falls through to the map object name, and if that
                    // is also '12' or empty, nome_mesa stays empty.
                    val nomeMesa = rs.getString("nome_mesa")
                    if (!nomeMesa.isNullOrEmpty() && nomeMesa != mesa.toString()) {
                        nome_mesa = nomeMesa
                    } else {
                        val nomeObjecto = rs.getString("nome_objecto")
                        if (!nomeObjecto.isNullOrEmpty() && nomeObjecto != mesa.toString())
                            nome_mesa = nomeObjecto
                    }
                }
            }

            rs?.let { r -> newOrders.addAll(r) }

            // An exception anywhere above skips the insert and returns false, so partial results
            // never reach memdb.
            memdb!!.insertOrders(newOrders)
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "Error in updatePedidos", ex)
        }
        return false
    }

    //Atualiza lista de pedidosext
    private fun updatePedidosext(): Boolean {
        if (db == null || memdb == null) return false

        try {
            val newOrderLines = java.util.ArrayList<OrderLine>()
            // Joins each changed line with its product, consumo row, order stage and family
            // positions. primario is always 0 here, and missing joins default to 0 or an empty
            // string. The INNER JOIN on produtos drops lines whose product code is unknown.
            val query = "SELECT p1.*, prod.tempoprep as preparacao, 0 as primario, ISNULL(fam.posicaoprint, 0) as fampos, ISNULL(subfam.subfamposicaoprint,0) as subfampos, ISNULL(c.id, 0) as id_cons, ISNULL(c.qtd, 0) as qtd_cons, ISNULL(c.id2, p1.parentId) as parentId_corrigido, ISNULL(c.ordempedido, 0) as ordempedido, ISNULL(op.descricao, '') as ordempedido_descricao, ISNULL(prod.balanca, 0) as balanca FROM pedidosext p1 WITH (ROWLOCK) " +
                        "INNER JOIN produtos as prod ON p1.codigo = prod.codigo " +
                        "LEFT JOIN consumo as c ON p1.id2 = c.id " +
                        "LEFT JOIN ordempedidos as op ON c.ordempedido = op.ordem " +
                        "LEFT JOIN familias as fam ON prod.familia = fam.codigo " +
                        "LEFT JOIN subfamilias as subfam ON prod.subfam = subfam.codigo " +
                        "WHERE p1.lastupdate >= '" + memdb!!.getLastUpdate() + "' ORDER BY p1.id2 ASC"

            val rs = db!!.queryPrepared(query, emptyList<Any>()) { rs -> OrderLine().apply {
                id = rs.getInt("id")
                numero = rs.getInt("numero")
                mesa = rs.getInt("mesa")
                lugar = rs.getInt("lugar")
                data = rs.getString("data")
                codigo = rs.getInt("codigo")
                descricao = rs.getString("descricao")
                qtd = rs.getDouble("qtd")
                // id_cons and qtd_cons come from the consumo row matched by id2, and are 0 when
                // there is none.
                id_cons = rs.getInt("id_cons")
                qtd_cons = rs.getDouble("qtd_cons")
                comentario = rs.getString("comentario")
                status = rs.getInt("status")
                // obs is read as an integer here, unlike the text obs column of pedidos.
                obs = rs.getInt("obs")
                id2 = rs.getInt("id2")
                impressora = rs.getInt("impressora")
                // parentId takes consumo.id2 when a consumo row exists and falls back to the
                // stored parentId otherwise.
                parentId = rs.getInt("parentId_corrigido")
                parentDesc = rs.getString("parentDesc")
                parentImpressora = rs.getInt("parentImpressora")
                status_updated = rs.getString("status_updated")
                last_centro_date = rs.getString("last_centro_date")
                codOrigem = rs.getInt("codOrigem")
                tipo_centro = rs.getInt("tipo_centro")

                zona = rs.getInt("zona")
                pessoas = rs.getInt("pessoas")
                mesagrupo = rs.getInt("mesagrupo")
                primario = rs.getInt("primario")

                preparacao = rs.getString("preparacao")
                lastupdate = rs.getString("lastupdate")

                fampos = rs.getInt("fampos")
                subfampos = rs.getInt("subfampos")

                last_transfer_date = rs.getString("last_transfer_date")
                last_transfer_mesa = rs.getInt("last_transfer_mesa")
                last_transfer_lugar = rs.getInt("last_transfer_lugar")
                ordempedido = rs.getInt("ordempedido")
                ordempedido_descricao = rs.getString("ordempedido_descricao")
                balanca = rs.getInt("balanca")
            } }

            rs?.let { r -> newOrderLines.addAll(r) }

            // Lines are handed over in id2 order, as the query sorts them.
            memdb!!.insertOrderLines(newOrderLines)

            return true
        } catch (ex: Exception) {
            Log.e(TAG, "Error in updatePedidosext", ex)
        }

        return false
    }

    //Lista de extPedidos com o numero do pedido em comum
    override fun getExtsFromNumero(numero: Int): List<Pedidoext> {
        val pedidosext = java.util.ArrayList<Pedidoext>()
        // Reads from memdb, which connect must already have opened; no server query happens here.
        val o = memdb!!.getOrder(numero)

        // Without PendingList, as before getConfigs or after closeConnection, the result is empty.
        if (o != null && PendingList != null) {
            val p = OrderUtils.OrderToPedido(o, PendingList!!.pending, mStaticData)
            if (p != null) pedidosext.addAll(p.pedidosext)
        }

        return pedidosext
    }

    //Retorna lista com os Pedidos do takeaway dos centros escolhidos
    override fun getPedidosTakeAway(usePrinters: Boolean, groupByMesa: Boolean): List<Pedido> {
        var pedidos: MutableList<Pedido> = java.util.ArrayList<Pedido>()


        if (memdb == null) return pedidos

        // Syncs memdb with whatever the last hasChanges flagged before reading from it.
        updateInternalDatabase()
        val finalquery = java.lang.StringBuilder()

        //usar as impressoras nas ordens takeaway?
        if (usePrinters) {
            // Selected centre codes joined with commas; for example codes 1 and 3 give
            // 'pedidosext.impressora IN (1,3)'.
            val impids = java.lang.StringBuilder()

            for (c in Global.SelectedCentros) {
                if (impids.toString().isNotEmpty()) impids.append(",")
                impids.append(c.codigo)
            }
            finalquery.append("pedidosext.impressora IN (")
            finalquery.append(impids)
            finalquery.append(")")
        } else {
            // Without printers the filter matches every line.
            finalquery.append("1=1")
        }

        if (finalquery.toString().isNotEmpty()) {
            var now = System.currentTimeMillis()
            val rs = memdb!!.getActiveOrdersTK(finalquery.toString())

            Log.d(
                "Takeway",
                "Finished getActiveOrdersTK in " + (System.currentTimeMillis() - now) + "ms"
            )

            if (rs != null && !rs.isEmpty()) {
                now = System.currentTimeMillis()
                // allPedidos is the same list object as pedidos, so without grouping the removal
                // loop below edits it directly.
                val allPedidos = pedidos
                allPedidos.addAll(OrderUtils.OrdersToPedidos(rs, PendingList?.pending, mStaticData))

                Log.d(
                    "Takeway",
                    "Finished OrdersToPedidos in " + (System.currentTimeMillis() - now) + "ms"
                )

                if (groupByMesa) {
                    // Grouping keeps one Pedido per mesa: the first order seen for a mesa is
                    // duplicated as the target, and each order's lines whose own mesa equals the
                    // order's mesa are appended to it. Lines whose mesa differs from their order's
                    // mesa are left out.
                    pedidos = java.util.ArrayList<Pedido>()
                    //agrupar todos os pedidos por mesa
                    for (p in allPedidos) {
                        val existingPed = pedidos.firstOrNull { pp -> pp.mesa == p.mesa }

                        val lst = java.util.ArrayList<Pedidoext>()
                        for (ext in p.pedidosext)
                            if (p.mesa == ext.mesa)
                                lst.add(ext)

                        val pTarget = existingPed ?: Pedido.duplicatePedido(p).also { pedidos.add(it) }
                        pTarget.pedidosext.addAll(lst)
                    }
                }

                //remover qq pedido que não tenha nenhuma linha primária por terminar ou entregar
                for (p in pedidos.toList()) {
                    // An order stays only while some primary line is still open: not FINISHED when
                    // ShowUntilSetAllReady is on, not DELIVERED otherwise, and not cancelled
                    // either way. Example: with the setting on, an order whose primary lines are
                    // all FINISHED or CANCELLED_POS is removed, and an open informative line does
                    // not keep it.
                    var removethis = true

                    for (pext in p.pedidosext) {
                        if (Global.ShowUntilSetAllReady) {
                            if (pext.status !== OrderStatus.FINISHED &&
                                pext.tipoCentro === TipoCentro.PRIMARIO &&
                                pext.status !== OrderStatus.CANCELLED_POS &&
                                pext.status !== OrderStatus.CANCELLED_MON
                            ) removethis = false
                        } else {
                            if (pext.status !== OrderStatus.DELIVERED &&
                                pext.tipoCentro === TipoCentro.PRIMARIO &&
                                pext.status !== OrderStatus.CANCELLED_POS &&
                                pext.status !== OrderStatus.CANCELLED_MON
                            ) removethis = false
                        }
                    }
                    // The loop walks a copy made by toList, so removing from pedidos does not
                    // disturb the iteration.
                    if (removethis) pedidos.remove(p)
                }
            }
        }


        return pedidos
    }

    //Retorna lista com os Pedidos do takeaway recuperáveis
    override fun getPedidosRecuperarTakeAway(): List<Pedido> {
        val pedidos = java.util.ArrayList<Pedido>()
        if (memdb == null) return pedidos

        // Same sync first; recovery orders are not filtered by centre.
        updateInternalDatabase()


        val rs = memdb!!.getRecoveryOrdersTK()

        if (rs != null && !rs.isEmpty()) {
            pedidos.addAll(OrderUtils.OrdersToPedidos(rs, PendingList?.pending, mStaticData))
        }

        return pedidos
    }

    //Retorna lista com os Pedidos dos centros escolhidos
    override fun getPedidosActivos(): List<Pedido> {
        val pedidos = java.util.ArrayList<Pedido>()
        if (memdb == null) return pedidos

        updateInternalDatabase()
        val impids = java.lang.StringBuilder()
        for (c in Global.SelectedCentros) {
            if (impids.toString().isNotEmpty()) impids.append(",")
            impids.append(c.codigo)
        }

        // With no centre selected the list stays empty and memdb is not queried.
        if (impids.toString().isNotEmpty()) {
            val rs = memdb!!.getActiveOrders(impids.toString())
            if (rs != null && !rs.isEmpty()) {
                pedidos.addAll(OrderUtils.OrdersToPedidos(rs, PendingList?.pending, mStaticData))
            }
        }

        return pedidos
    }

    //Retorna lista com os Pedidos recuperáveis dos centros escolhidos
    override fun getPedidosRecuperar(): List<Pedido> {
        val pedidos = java.util.ArrayList<Pedido>()
        if (memdb == null) return pedidos

        updateInternalDatabase()
        val impids = java.lang.StringBuilder()
        for (c in Global.SelectedCentros) {
            if (impids.toString().isNotEmpty()) impids.append(",")
            impids.append(c.codigo)
        }

        // Same centre filter as getPedidosActivos, so no selection yields an empty list.
        if (impids.toString().isNotEmpty()) {
            val rs = memdb!!.getRecoveryOrders(impids.toString())
            if (rs != null && !rs.isEmpty()) {
                pedidos.addAll(OrderUtils.OrdersToPedidos(rs, PendingList?.pending, mStaticData))
            }
        }

        return pedidos
    }

    //devolve os centros de produção que existem na base de dados
    override fun getCentros(): List<CentroProducao> {
        val c: MutableList<CentroProducao> = java.util.ArrayList<CentroProducao>()
        if (db != null) {
            try {
                // A failed query returning null and a missing client both leave the list empty,
                // which is logged below.
                val rs = db!!.queryPrepared(
                    "SELECT id, codigo, descricao FROM centrosprod",
                    emptyList<Any>(),
                ) { rs -> CentroProducao(
                    rs.getInt("id"),
                    rs.getInt("codigo"),
                    rs.getString("descricao"),
                ) }

                rs?.let { c.addAll(it) }

            } catch (ex: Exception) {
                Log.e(TAG, "Error in getCentros", ex)
            }
        } else Log.d("getCentros", "DB is null")


        if (c.isEmpty()) Log.d("getCentros", "Sem centros de produção.")


        return c
    }

    //Retorna uma lista de produtos esgotados
    override fun getEsgotados(): List<Esgotado> {
        val e: MutableList<Esgotado> = java.util.ArrayList<Esgotado>()
        if (db != null) {
            try {
                // Only codes present in produtos are returned, because of the INNER JOIN.
                val rs =
                    db!!.queryPrepared(
                        "SELECT esgotados.codigo, produtos.descricao FROM esgotados INNER JOIN produtos ON produtos.codigo=esgotados.codigo",
                        emptyList<Any>(),
                    ) { rs -> Esgotado().apply {
                        descricao = rs.getString("descricao")
                        codigo = rs.getInt("codigo")
                    } }
                rs?.let { e.addAll(it) }
            } catch (ex: Exception) {
                Log.e(TAG, "Error in getEsgotados", ex)
            }
        }


        return e
    }

    //retorna a string com os suspensos de uma mesa/lugar e as suas observações
    override fun getSuspensos(mesa: Int, lugar: Int, centro: Int): String {
        val c = java.lang.StringBuilder()
        if (db != null) {
            try {
                // '##.###' prints up to three decimals without trailing zeros, using the default
                // locale's separator: 2.0 gives '2' and 1.5 gives '1.5' or '1,5'.
                val toD = DecimalFormat("##.###")

                // Takeaway with printers filters on the selected centres, takeaway without
                // printers keeps '1=1', and otherwise only the given centre applies, so centro 5
                // gives 'impressora=5'. Takeaway with printers but no selected centre also keeps
                // '1=1'.
                var finalquery = "1=1"

                if (Global.isTakeAway) {
                    if (Global.printersInTakeAway) {
                        val impids = java.lang.StringBuilder()

                        for (cp in Global.SelectedCentros) {
                            if (impids.toString().isNotEmpty()) impids.append(",")
                            impids.append(cp.codigo.toString())
                        }

                        if (impids.toString().isNotEmpty())
                            finalquery = "impressora IN ($impids)"
                    }
                } else finalquery = "impressora=$centro"


                //obter pedidos suspensos
                val ls3 = java.util.ArrayList<Int>()
                val ls4 = java.util.ArrayList<Double>()
                val ls5 = java.util.ArrayList<String>()

                // Suspended lines are consumo rows with impstatus 2, and the quantity uses the
                // same fallback as updateSuspended.
                val rs = db!!.queryPrepared(
                    "SELECT id, ISNULL(qtd, ISNULL((SELECT qtd FROM consumo p WHERE p.id = c.id2), 1)) as qtd, descricao FROM consumo c WHERE impstatus=2 AND mesa=? AND lugar=? AND ($finalquery)",
                    listOf<Any>(mesa, lugar),
                ) { rs -> Triple(
                    rs.getInt("id"),
                    rs.getDouble("qtd"),
                    rs.getString("descricao") ?: "",
                ) }

                rs?.forEach {
                    ls3.add(it.first)
                    ls4.add(it.second)
                    ls5.add(it.third)
                }


                // Observations are consumo rows with idobs 1 whose id2 points at a suspended line;
                // all of them come in one query and are grouped by that id.
                val obsById = HashMap<Int, java.lang.StringBuilder>()

                if (ls3.isNotEmpty()) {
                    val res = db!!.queryPrepared(
                        "SELECT id2, obs FROM consumo WHERE idobs=1 AND id2 IN (" + ls3.joinToString(
                            ","
                        ) + ") ORDER BY id2, id",
                        emptyList<Any>(),
                    ) { rs -> Pair(rs.getInt("id2"), rs.getString("obs")) }


                    res?.forEach {
                        // Each observation adds a new line indented by two tabs and marked with
                        // '*', in id order.
                        obsById.getOrPut(it.first) { java.lang.StringBuilder() }
                            .append("\n\t\t*").append(it.second)
                    }
                }

                // Example output for two lines: '2 Coffee\n\t\t*no sugar\n1.5 Water'; entries are
                // joined with newlines and nothing is added before the first one.
                for (i in ls3.indices) {
                    var strobs = ls5[i]
                    val sb = obsById[ls3[i]]
                    if (sb != null && sb.isNotEmpty()) strobs += sb

                    if (c.isNotEmpty()) c.append("\n")
                    c.append(toD.format(ls4[i]))
                    c.append(" ")
                    c.append(strobs)
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error in getSuspensos", ex)
            }
        }

        return c.toString()
    }

    //Retorna uma lista de zonas, incluindo as zonas fixas
    override fun getZonas(): List<Zona> {
        val e: MutableList<Zona> = java.util.ArrayList<Zona>()
        if (db != null) {
            try {
                val rs = db!!.queryPrepared(
                    "SELECT codigo, descricao FROM zonas",
                    emptyList<Any>(),
                ) { rs -> Zona(
                    rs.getInt("codigo"),
                    rs.getString("descricao"),
                ) }
                rs?.let { e.addAll(it) }

                // Seven pseudo-zones with codes -6 through 0 are appended after the database rows,
                // also when the query returned null, but not when it threw.
                var zmeta = Zona()
                zmeta.codigo = -4
                zmeta.descricao = "ZSROI"
                e.add(zmeta)

                zmeta = Zona()
                zmeta.codigo = -5
                zmeta.descricao = "ZSROI DINE-IN"
                e.add(zmeta)

                zmeta = Zona()
                zmeta.codigo = -6
                zmeta.descricao = "ZSROI TAKE-OUT"
                e.add(zmeta)

                zmeta = Zona()
                zmeta.codigo = -3
                zmeta.descricao = "DINE-IN"
                e.add(zmeta)

                zmeta = Zona()
                zmeta.codigo = -2
                zmeta.descricao = "TAKEAWAY"
                e.add(zmeta)

                zmeta = Zona()
                zmeta.codigo = -1
                zmeta.descricao = "DELIVERY"
                e.add(zmeta)


                zmeta = Zona()
                zmeta.codigo = 0
                zmeta.descricao = "SEM ZONA"
                e.add(zmeta)
            } catch (ex: Exception) {
                Log.e(TAG, "Error in getZonas", ex)
            }
        }


        return e
    }


    //Apaga os pedidos dos centros escolhidos no SQL server
    override fun clearPedidos() {
        if (db != null) {
            val impids = java.lang.StringBuilder()

            for (cp in Global.SelectedCentros) {
                if (impids.isNotEmpty()) impids.append(",")
                impids.append(cp.codigo.toString())
            }

            // Deletes every line of the selected centres. The pedidos_apagar trigger records each
            // one, so updateDeletedPedidos removes them from memdb on the next sync.
            db!!.execute("DELETE FROM pedidosext WHERE impressora IN ($impids)")

            // The reset makes the next hasChanges report changes.
            forceReload()
        }
    }

    //altera o estado das linhas marcadas e devolve as linhas alteradas
    private fun updateStatus(lst: List<Pedidoext>, setStatus: OrderStatus): List<Pedidoext> {
        // ids collects the pedidosext ids to update, stext the id2 values that reach informative
        // copies of the same item, and tmpFilter the lines returned to the caller for history and
        // memdb.
        val ids = java.util.ArrayList<Int>()
        val stext = java.util.ArrayList<Int>()
        val tmpFilter = java.util.ArrayList<Pedidoext>()

        //hora do servidor
        var serverDate: Date? = LastCheck.serverDate
        // Server time from the last hasChanges keeps memdb timestamps close to the server's
        // GETDATE; device time is used when none is known.
        if (serverDate == null) serverDate = Date()

        val datestr = format.format(serverDate)
        if (db != null) {
            for (pe in lst) {
                //linhas informativas só são alteradas ao finalizar, se configurado
                if (pe.isChecked == true && pe.status != setStatus && (
                        pe.tipoCentro !== TipoCentro.INFORMATIVO || Global.FinishInfoOrderLines && setStatus === OrderStatus.FINISHED
                        )
                ) {
                    // Only checked lines whose status differs are touched; informative lines
                    // qualify only when FinishInfoOrderLines is on and the new status is FINISHED.
                    // The passed objects change in place before the server write.
                    pe.status = setStatus
                    pe.setStatusUpdated(datestr)

                    // Without grouping, or for a line with no children, the line's own ids are
                    // used; a grouped line contributes its children's ids instead, and only the
                    // grouped line itself goes into tmpFilter.
                    if (!Global.agruparqtd || pe.groupChilds == null || pe.groupChilds?.isEmpty() == true) {
                        ids.add(pe.id)
                        stext.add(pe.id2)
                        tmpFilter.add(pe)
                    } else {
                        for (e in pe.groupChilds!!) {
                            e.status = setStatus
                            e.setStatusUpdated(datestr)
                            ids.add(e.id)
                            stext.add(e.id2)
                        }
                        tmpFilter.add(pe)
                    }
                }
            }

            // Example with ids 10,11 and id2 500,501: 'UPDATE pedidosext WITH (ROWLOCK) SET
            // status=<n>, status_updated = GETDATE() WHERE (id IN (10,11)) OR (id2 IN (500,501)
            // AND tipo_centro = 2)'. With FinishInfoOrderLines on, the second clause drops the
            // tipo_centro test and matches every line with those id2 values.
            val query = java.lang.StringBuilder()
            query.append("UPDATE pedidosext WITH (ROWLOCK) SET status=")
            query.append(setStatus.status)
            query.append(", status_updated = GETDATE() WHERE (id IN (")

            val sbi = java.lang.StringBuilder()
            for (i in ids) {
                if (sbi.isNotEmpty()) sbi.append(",")
                sbi.append(i)
            }
            // With no ids the clause reads IN (-1), so the statement still parses.
            if (sbi.isNotEmpty())
                query.append(sbi.toString())
            else
                query.append("-1")
            query.append(")) OR (id2 IN (")

            val sbi2 = java.lang.StringBuilder()
            for (i in stext) {
                if (sbi2.isNotEmpty()) sbi2.append(",")
                sbi2.append(i)
            }
            if (sbi2.isNotEmpty())
                query.append(sbi2.toString())
            else
                query.append("-1")

            if (Global.FinishInfoOrderLines) query.append("))")
            else query.append(") AND tipo_centro = 2)")

            // If the write fails the caller gets an empty list, so no history is logged and memdb
            // stays as it was, although the passed lines already carry the new status.
            if (!db!!.executePrepared(query.toString(), emptyList<Any>())) return emptyList()

            // memdb gets the same timestamp string that was set on the lines.
            updateInternalStatus(tmpFilter, setStatus, datestr)
        }
        return tmpFilter
    }

    /**
     * Mirrors a status change into memdb for the lines updateStatus accepted. A grouped line
     * updates both its own id and every child id, whereas the server write used only the
     * children's ids.
     */
    private fun updateInternalStatus(filtered: List<Pedidoext>, setStatus: OrderStatus, datestr: String) {
        if (memdb == null) return
        for (pe in filtered) {
            if (pe.isChecked == true) {
                memdb!!.updateStatus(pe.id, setStatus.status, datestr)
                if (!Global.agruparqtd || pe.groupChilds == null || pe.groupChilds?.isEmpty() == true)
                    continue
                for (e in pe.groupChilds!!) memdb!!.updateStatus(e.id, setStatus.status, datestr)
            }
        }
    }

    //marca como prontas as linhas ainda em curso do pedido
    override fun setPedidoPronto(numero: Int, impressora: Int) {
        if (db != null) {
            // Lines come from memdb through getExtsFromNumero, so the order must already be
            // cached. Lines already delivered, finished or cancelled and informative lines are
            // skipped, and impressora 0 means every centre.
            val orderLines = getExtsFromNumero(numero)
            val pedidosumchk = java.util.ArrayList<Pedidoext>()

            for (pext in orderLines) {
                if (pext.status === OrderStatus.DELIVERED || pext.status === OrderStatus.FINISHED ||
                    pext.status === OrderStatus.CANCELLED_MON || pext.status === OrderStatus.CANCELLED_POS ||
                    pext.tipoCentro === TipoCentro.INFORMATIVO
                )
                    continue

                if (impressora != 0) {
                    if (pext.impressora == impressora) {
                        pext.isChecked = true
                        pedidosumchk.add(pext)
                    }
                } else {
                    pext.isChecked = true
                    pedidosumchk.add(pext)
                }
            }

            setLinhaPronta(pedidosumchk)
        }
    }

    //Metodo para se o status da linha é STATUS_INPROGRESS ==> STATUS_READY
    override fun setLinhaPronta(pedidos: List<Pedidoext>) {
        if (db != null) {
            val tmpFilter = updateStatus(
                pedidos,
                OrderStatus.READY,
            )

            // History event 6 is the one orderLineReady also writes, logged only for lines
            // updateStatus actually changed.
            updateHistory(tmpFilter, 6, 0)
            forceReload()
        }
    }

    //marca como entregues as linhas do pedido
    override fun setPedidoEntregueTakeAway(numero: Int, impressora: Int) {
        if (db != null) {
            val orderLines = getExtsFromNumero(numero)
            val pedidosumchk = java.util.ArrayList<Pedidoext>()

            // Unlike setPedidoPronto, no status filter applies here; updateStatus still skips
            // lines already in the target status.
            for (pext in orderLines) {
                if (impressora != 0) {
                    if (pext.impressora == impressora) {
                        pext.isChecked = true
                        pedidosumchk.add(pext)
                    }
                } else {
                    pext.isChecked = true
                    pedidosumchk.add(pext)
                }
            }


            // DELIVERED is passed explicitly, while setLinhaEntregueTakeAway logs event 9 for
            // whatever status it receives.
            setLinhaEntregueTakeAway(pedidosumchk, OrderStatus.DELIVERED)
        }
    }

    //Metodo para se o status da linha é STATUS_READY ==> STATUS_DELIVERED
    override fun setLinhaEntregueTakeAway(pedidos: List<Pedidoext>, deliveryStatus: OrderStatus) {
        if (db != null) {
            val tmpFilter = updateStatus(
                pedidos,
                deliveryStatus,
            )

            // Event 9 is written for any deliveryStatus passed in.
            orderLineDelivered(tmpFilter)
            forceReload()
        }
    }

    //cancela as linhas do pedido
    override fun cancelPedido(numero: Int, impressora: Int) {
        if (db != null) {
            val orderLines = getExtsFromNumero(numero)
            val pedidosumchk = java.util.ArrayList<Pedidoext>()

            for (pext in orderLines) {
                if (impressora != 0) {
                    if (pext.impressora == impressora) {
                        pext.isChecked = true
                        pedidosumchk.add(pext)
                    }
                } else {
                    pext.isChecked = true
                    pedidosumchk.add(pext)
                }
            }
            // Every line of the centre, or of all centres for impressora 0, is checked;
            // updateStatus still filters informative lines.
            cancelLinha(pedidosumchk)
        }
    }

    //Metodo para o status da linha passar a CANCELLED_MON
    override fun cancelLinha(pedidos: List<Pedidoext>) {
        if (db != null) {
            val tmpFilter = updateStatus(
                pedidos,
                OrderStatus.CANCELLED_MON,
            )

            // Event 10 for the lines whose status changed.
            orderLineCancelled(tmpFilter)

            forceReload()
        }
    }

    //finaliza as linhas do pedido
    override fun finalizarPedido(numero: Int, impressora: Int) {
        if (db != null) {
            val orderLines = getExtsFromNumero(numero)
            val pedidosumchk = java.util.ArrayList<Pedidoext>()

            for (pext in orderLines) {
                if (impressora != 0) {
                    if (pext.impressora == impressora) {
                        pext.isChecked = true
                        pedidosumchk.add(pext)
                    }
                } else {
                    pext.isChecked = true
                    pedidosumchk.add(pext)
                }
            }
            // Same selection as cancelPedido; informative lines can only finish when
            // FinishInfoOrderLines is on.
            finalizarLinha(pedidosumchk)
        }
    }

    //finalizar linha
    override fun finalizarLinha(pedidos: List<Pedidoext>) {
        if (db != null) {
            val tmpFilter = updateStatus(
                pedidos,
                OrderStatus.FINISHED,
            )

            // Event 12 for the lines whose status changed.
            orderLineFinished(tmpFilter)

            forceReload()
        }
    }

    //Metodo para mover as linhas para outro centro de produção
    override fun transferirPedido(
        centro: Int, toImpressora: Int, pedidos: List<Pedidoext>,
        onlyChecked: Boolean,
    ) {
        if (db != null) {
            val sb = java.lang.StringBuilder()
            val sb2 = java.lang.StringBuilder()

            val sbi = java.util.ArrayList<Int>()
            val sbi2 = java.util.ArrayList<Int>()
            val sbinfo = java.util.ArrayList<Pedidoext>()

            //as linhas informativas são tratadas à parte
            for (pext in pedidos) {
                // Unchecked lines are skipped only when onlyChecked is set; informative lines
                // never move directly.
                if (pext.isChecked != true && onlyChecked) continue
                if (pext.tipoCentro === TipoCentro.INFORMATIVO) continue

                // A grouped line contributes its children's ids, as in updateStatus, but the
                // grouped line itself is what history records.
                if (!Global.agruparqtd || pext.groupChilds == null || pext.groupChilds?.isEmpty() == true) {
                    sbi.add(pext.id)
                    sbi2.add(pext.id2)
                } else {
                    for (e in pext.groupChilds!!) {
                        sbi.add(e.id)
                        sbi2.add(e.id2)
                    }
                }

                sbinfo.add(pext)
            }

            for (`is` in sbi) {
                if (sb.isNotEmpty()) sb.append(",")
                sb.append(`is`)
            }
            for (`is` in sbi2) {
                if (sb2.isNotEmpty()) sb2.append(",")
                sb2.append(`is`)
            }

            val sbtype2 = java.lang.StringBuilder()

            // Informative lines are collected from the whole list, ignoring onlyChecked, so all of
            // them are copied to the destination.
            for (p in pedidos) {
                if (p.tipoCentro === TipoCentro.INFORMATIVO) {
                    if (sbtype2.isNotEmpty()) sbtype2.append(",")
                    sbtype2.append(p.id2)
                }
            }
            val query = java.lang.StringBuilder()

            //transfere as linhas de um centro para outro
            if (sb.isNotEmpty()) {
                // Moves only non-informative lines still at the origin centre and stamps
                // last_centro_id with that origin. Example: centro 2, toImpressora 4 and ids 10,11
                // give '... SET impressora=4, status_updated = GETDATE(), last_centro_date =
                // GETDATE(), last_centro_id = 2 WHERE tipo_centro <> 2 AND impressora=2 AND id IN
                // (10,11);'.
                query.append("UPDATE pedidosext WITH (ROWLOCK) SET impressora=")
                query.append(toImpressora)
                query.append(", status_updated = GETDATE(), last_centro_date = GETDATE(), last_centro_id = ")
                query.append(centro)
                query.append(" WHERE tipo_centro <> 2 AND impressora=")
                query.append(centro)
                query.append(" AND id IN (")
                query.append(sb)
                query.append(");\n")
            }


            //atualiza o centro do pai nos sub-items das linhas transferidas
            if (sb2.isNotEmpty()) {
                // Sub-items point at their parent through parentId, which holds the parent's id2,
                // so their parentImpressora follows the move.
                query.append("UPDATE pedidosext WITH (ROWLOCK) SET parentImpressora=")
                query.append(toImpressora)
                query.append(", status_updated = GETDATE() WHERE tipo_centro <> 2 AND parentId IN (")
                query.append(sb2)
                query.append(");\n")
            }

            //copia as linhas informativas para o centro destino
            if (sbtype2.isNotEmpty()) {
                // Any earlier copy at the destination is deleted first, so repeating a transfer
                // does not duplicate the informative lines; the copies at the origin stay.
                query.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora=")
                query.append(toImpressora)
                query.append(" AND id2 IN (")
                query.append(sbtype2)
                query.append(");\n")


                query.append("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora, parentId, parentDesc, parentImpressora, codOrigem, status_updated, tipo_centro, zona, pessoas, mesagrupo) (SELECT numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2,")
                query.append(toImpressora)
                query.append(", parentId, parentDesc, parentImpressora, codOrigem, GETDATE(), tipo_centro, zona, pessoas, mesagrupo FROM pedidosext WHERE tipo_centro = 2 AND impressora=")
                query.append(centro)
                query.append(" AND id2 IN (")
                query.append(sbtype2)
                query.append("));\n")
            }


            //limpa os informativos de centros sem linhas não informativas
            query.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora NOT IN (SELECT impressora FROM pedidosext WHERE tipo_centro <> 2);\n")


            // The cleanup DELETE appended above runs on every call and removes informative lines
            // from any centre that no longer holds a non-informative line of any order; because of
            // it the query is never empty.
            if (query.isNotEmpty()) {
                db!!.execute(query.toString())

                // Event 3 with the destination is logged for every collected line, whether or not
                // the UPDATE still found it at the origin centre.
                transferOrderLine(sbinfo, toImpressora)
            }

            forceReload()
        }
    }


    //Metodo para inserir o produto que está esgotado
    override fun setProdutoEsgotado(pedidos: List<Pedidoext>) {
        if (db != null) {
            for (pe in pedidos) {
                if (pe.isChecked == true) {
                    // Deleting before inserting keeps one esgotados row per product code even when
                    // a product is marked twice.
                    db!!.execute("DELETE FROM esgotados WHERE codigo =" + pe.codigo)
                    db!!.execute("INSERT INTO esgotados VALUES (" + pe.codigo + ")")
                }
            }
        }
    }

    //Metodo para remover o produto que foi esgotado
    override fun desbloquearEsgotado(esgotados: List<Esgotado>) {
        if (db != null) {
            for (e in esgotados) {
                if (e.checked) {
                    db!!.execute("DELETE FROM esgotados WHERE codigo =" + e.codigo)
                }
            }
        }
    }

    //repõe as linhas do pedido em curso
    override fun recuperarPedido(numero: Int, impressora: Int) {
        if (db != null) {
            val orderLines = getExtsFromNumero(numero)
            val pedidossumchk = java.util.ArrayList<Pedidoext>()

            for (pext in orderLines) {
                if (impressora != 0) {
                    if (pext.impressora == impressora) {
                        pext.isChecked = true
                        pedidossumchk.add(pext)
                    }
                } else {
                    pext.isChecked = true
                    pedidossumchk.add(pext)
                }
            }

            recuperarLinha(pedidossumchk)
        }
    }

    //Metodo para o status da linha passar a IN_PROGRESS
    override fun recuperarLinha(pedidos: List<Pedidoext>) {
        if (db != null) {
            val tmpFilter = updateStatus(
                pedidos, OrderStatus.IN_PROGRESS,
            )

            // Event 11 for lines moved back to IN_PROGRESS.
            orderLineRecovered(tmpFilter)
            forceReload()
        }
    }

    //Metodo para o status da linha passar a STARTED_TIMER
    override fun setLinhaIniciada(pedidos: List<Pedidoext>) {
        if (db != null) {
            // Starting the timer changes the status only; no history row is written.
            updateStatus(
                pedidos,
                OrderStatus.STARTED_TIMER,
            )

            forceReload()
        }
    }

    //devolve a lista de utilizadores
    override fun getUtilizadores(): List<User> {
        val usr = java.util.ArrayList<User>()

        try {
            if (db != null) {
                // A null result and a missing client both give an empty list.
                val rs = db!!.queryPrepared(
                    "SELECT login, password FROM utilizadores",
                    emptyList<Any>(),
                ) { e -> User(
                    e.getString("login"),
                    e.getString("password"),
                ) }
                rs?.let { usr.addAll(it) }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error in getUtilizadores", ex)
        }


        return usr
    }

    fun getOperators(): List<Operator> {
        val usr = java.util.ArrayList<Operator>()

        try {
            if (db != null) {
                val rs =
                    db!!.queryPrepared(
                        "SELECT codigo, nome FROM empregados",
                        emptyList<Any>(),
                    ) { e -> Operator(
                        e.getInt("codigo"),
                        e.getString("nome"),
                    ) }
                rs?.let { usr.addAll(it) }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error in getOperators", ex)
        }


        return usr
    }

    //Atualizar historico de mesas
    private fun updateHistory(
        pedidos: List<Pedidoext>, event: Int,
        productionCenterDestiny: Int,
    ) {
        // All inserts are joined with ';\n' and sent as one batch in a single execute; an empty
        // list sends nothing.
        if (db != null) {
            val sb = java.lang.StringBuilder()

            for (p in pedidos) {
                sb.append(
                    getHistoryQuery(
                        p.mesa,
                        p.lugar,
                        event,
                        p.id2,
                        p.codigo,
                        p.impressora,
                        productionCenterDestiny,
                        p.comentario,
                        p.qtd,
                        p.numero,
                    ),
                )
                sb.append(";\n")
            }

            if (sb.isNotEmpty()) {
                db!!.execute(sb.toString())
            }
        }
    }

    /**
     * Builds one historico_mesas INSERT by concatenation: datahora is server time, doc and serie
     * are empty, numero is 0, sync is 1, mesadestino and lugardestino are 0, and the order number
     * goes into pedido. quantity uses Kotlin's Double text, so 2.0 is written as 2.0.
     */
    private fun getHistoryQuery(
        table: Int, place: Int, event: Int,
        lineID: Int, code: Int, productionCenterOrigin: Int,
        productionCenterDestiny: Int, comment: String?, quantity: Double,
        ordernum: Int,
    ): String {
        //as plicas do comentário são duplicadas para não partir a instrução SQL
        val safeComment = comment?.replace("'", "''")
        return ("INSERT INTO historico_mesas (datahora, mesa, evento, centro_prod_origem, centro_prod_destino, doc, serie, numero, lugar, sync, id_linha, codigo, comentario, qtd, mesadestino, lugardestino, pedido) VALUES (GETDATE(), " + table + ", " + event + ", " + productionCenterOrigin + ", " + productionCenterDestiny + ", '', '', 0, " + place + ", 1, " + lineID + ", " + code + ", '" + safeComment + "', " + quantity + ", 0, 0, " + ordernum + ")")
    }

    /**
     * Event 3 carries the destination centre; every event below writes 0 there.
     */
    override fun transferOrderLine(orderLine: List<Pedidoext>, productionCenterDestiny: Int) {
        updateHistory(orderLine, 3, productionCenterDestiny)
    }

    override fun orderLineReady(orderLine: List<Pedidoext>) {
        updateHistory(orderLine, 6, 0)
    }

    override fun orderLineDelivered(orderLine: List<Pedidoext>) {
        updateHistory(orderLine, 9, 0)
    }

    override fun orderLineCancelled(orderLine: List<Pedidoext>) {
        updateHistory(orderLine, 10, 0)
    }

    override fun orderLineRecovered(orderLine: List<Pedidoext>) {
        updateHistory(orderLine, 11, 0)
    }

    override fun orderLineFinished(orderLine: List<Pedidoext>) {
        updateHistory(orderLine, 12, 0)
    }

    //Set da qtd
    override fun setConsumptionQty(id: Int, qty: Double) {
        if (db != null) {
            // Order matters: valor is recomputed from the qtd written just before, and the
            // pedidosext copies follow last, where the pedidos_lastupdate trigger bumps lastupdate
            // so hasChanges notices. Example: qty 2.0 with preco 1.5 gives valor 3.0.
            db!!.execute("UPDATE consumo SET qtd = " + qty + " WHERE id = " + id)
            db!!.execute("UPDATE consumo SET valor = (preco * qtd) WHERE id = " + id)
            db!!.execute("UPDATE pedidosext SET qtd = " + qty + " WHERE id2 = " + id)
        }
    }

    //a integração está activa se algum posto tiver 'ACTIVAR LEVOO' = 1 na secção LEVOO
    override fun isZsroiIntegrationActive(): Boolean {
        // Not cached: each call reads every LEVOO row of every posto and logs them.
        if (db == null) return false

        var active = false
        var lines = 0

        try {
            val rs =
                db!!.queryPrepared(
                    "SELECT posto, chave, CAST(valor as varchar(50)) as valor FROM configpostos WITH (NOLOCK) WHERE seccao = 'LEVOO'",
                    emptyList<Any>(),
                ) { rs ->
                    Triple(
                        rs.getInt("posto"),
                        rs.getString("chave"),
                        rs.getString("valor"),
                    )
                }

            rs?.forEach {
                val posto = it.first
                val chave = it.second
                val valor = it.third

                lines++
                Global.log("zsroi", "configpostos LEVOO posto $posto: '$chave' = '$valor'")
                // Case and surrounding spaces in the key and spaces in the value are ignored; key
                // 'activar levoo ' with value ' 1' turns it on, while '0' or NULL does not.
                if (chave != null && "ACTIVAR LEVOO".equals(chave.trim(), ignoreCase = true) && valor != null && "1" == valor.trim())
                    active = true
            }

            Global.log("zsroi", "configpostos: $lines linhas na seccao LEVOO, activa = $active")
            return active
        } catch (ex: Exception) {
            Log.e(TAG, "Error in isZsroiIntegrationActive", ex)
        }

        return active
    }

    //hash de autenticação ZSROI: serial decifrado da tabela versao, seguido do código de loja;
    //lido uma vez e guardado
    override fun getZsroiAuthHash(): String? {
        if (zsroiAuthHashLoaded) return zsroiAuthHash
        if (db == null) return null
        // The flag is set before the query, so a failure or a missing row leaves null cached for
        // the life of this instance.
        zsroiAuthHashLoaded = true


        try {
            val rs =
                db!!.queryPrepared("SELECT TOP 1 serial, loja FROM versao", emptyList<Any>())
                { rs ->
                    val serial = ZsCrypto.decodeSerial(rs.getString("serial"))
                    val loja = rs.getInt("loja")
                    serial to loja
                }

            val res = rs?.firstOrNull()

            if (res != null) {
                val serial = res.first
                val loja = res.second
                // A null decoded serial leaves the hash null; otherwise the result is the serial,
                // an underscore and the loja number, so serial S and loja 7 give 'S_7'.
                if (serial == null) Global.log("zsroi", "versao.serial vazio ou ilegível, integração ZSROI indisponível")
                else zsroiAuthHash = serial + "_" + loja
            }


        } catch (ex: Exception) {
            Log.e(TAG, "Error in getZsroiAuthHash", ex)
        }
        return zsroiAuthHash

    }

    //pedido ZSROI com o código de levantamento indicado
    override fun getZsroiOrder(pickUpCode: String?): ZsroiOrder? {
        // Null or blank codes return null without a query, and only the first matching row is
        // used.
        if (db == null || pickUpCode == null || pickUpCode.trim().isEmpty()) return null

        try {
            val rs =
                db!!.queryPrepared(
                    "SELECT TOP 1 app_order_id, app_id, app_store_id, status, orderIsAlreadyPaid FROM zsroi_orders WITH (NOLOCK) WHERE pick_up_code = ?",
                    listOf<Any>(pickUpCode),
                ) { rs ->
                    ZsroiOrder().apply {
                        app_order_id = rs.getString("app_order_id")
                        app_id = rs.getInt("app_id")
                        app_store_id = rs.getString("app_store_id")
                        status = rs.getInt("status")
                        //um valor NULL conta como pago
                        val paid = rs.getInt("orderIsAlreadyPaid")
                        // wasNull must be read right after getInt, since getInt returns 0 for
                        // NULL.
                        orderIsAlreadyPaid = if (rs.wasNull()) 1 else paid
                    }
                }


            return rs?.firstOrNull()

        } catch (ex: Exception) {
            Log.e(TAG, "Error in getZsroiOrder", ex)
        }
        return null
    }

    //atualiza o estado do pedido ZSROI e a hora de conclusão
    override fun setZsroiOrderStatus(appOrderId: String?, status: Int) {
        if (db == null || appOrderId == null) return
        if (appOrderId.trim().isEmpty()) return
        // time_completed is set for any status written, and the id goes through sqlString so its
        // quotes are doubled.
        db!!.execute("UPDATE zsroi_orders WITH (ROWLOCK) SET status = " + status + ", time_completed = GETDATE() WHERE app_order_id = " + sqlString(appOrderId))
    }

    //pede a fatura ao ZSRest marcando invoice_status = 1 num pedido pago ainda sem pedido de fatura
    override fun requestZsroiInvoice(appOrderId: String?) {
        if (db == null || appOrderId == null) return
        if (appOrderId.trim().isEmpty()) return
        Global.log("zsroi", "a pedir fatura ao ZSRest (invoice_status=1) para $appOrderId")

        // Only a paid order with invoice_status 0 changes, so repeated requests leave it at 1 with
        // no further effect.
        db!!.execute("UPDATE zsroi_orders WITH (ROWLOCK) SET invoice_status = 1 WHERE app_order_id = " + sqlString(
            appOrderId
        ) + " AND invoice_status = 0 AND orderIsAlreadyPaid = 1")
    }

    //verifica uma vez se a coluna zsroi_orders.invoice_status existe
    override fun hasZsroiInvoiceStatus(): Boolean {
        if (zsroiInvoiceStatusLoaded) return zsroiInvoiceStatus
        if (db == null) return false
        // Flag set before querying: one probe per instance, and a failure keeps false.
        zsroiInvoiceStatusLoaded = true

        try {
            val rs =
                db!!.queryPrepared(
                    "SELECT CASE WHEN COL_LENGTH('zsroi_orders','invoice_status') IS NULL THEN 0 ELSE 1 END as existe",
                    emptyList<Any>(),
                ) { rs -> rs.getInt("existe") == 1 }

            rs?.firstOrNull()?.let { zsroiInvoiceStatus = it }


            Global.log("zsroi", "zsroi_orders.invoice_status ${if (zsroiInvoiceStatus) "existe" else "não existe, ZSRest sem o ZSMPOS-8766"}")

        } catch (ex: Exception) {
            Log.e(TAG, "Error in hasZsroiInvoiceStatus", ex)
        }
        return zsroiInvoiceStatus

    }

    //verifica uma vez se existem a tabela kiosk_sms_outbox e a coluna zsroi_orders.channel_name
    override fun hasKioskSmsSupport(): Boolean {
        if (kioskSmsSupportLoaded) return kioskSmsSupport
        if (db == null) return false
        // Both the outbox table and zsroi_orders.channel_name must exist; a failed query keeps
        // false, as the flag is already set.
        kioskSmsSupportLoaded = true

        try {
            val rs =
                db!!.queryPrepared(
                    "SELECT CASE WHEN OBJECT_ID('kiosk_sms_outbox') IS NOT NULL AND COL_LENGTH('zsroi_orders','channel_name') IS NOT NULL THEN 1 ELSE 0 END as existe",
                    emptyList<Any>(),
                ) { rs -> rs.getInt("existe") == 1 }

            if (rs != null) kioskSmsSupport = rs.firstOrNull() ?: false


            Global.log(KIOSK_TAG, "kiosk_sms_outbox ${if (kioskSmsSupport) "existe" else "não existe, ZSRest sem o ZSMPOS-8676"}")

        } catch (ex: Exception) {
            Log.e(TAG, "Error in hasKioskSmsSupport", ex)
        }

        return kioskSmsSupport
    }

    //regista na kiosk_sms_outbox um evento do pedido kiosk, uma única vez por evento e pedido
    override fun enqueueKioskSmsEvent(numero: Int, evento: String, codigo: String): Boolean {
        // Also needs KioskSmsAvailable from getConfigs; numbers of 0 or less are rejected.
        if (db == null || numero <= 0 || !Global.KioskSmsAvailable) return false
        val pickup = KioskSms.pickupCodeFor(numero)

        // INSERT ... SELECT copies the order id and pick-up code from the newest matching kiosk
        // order of the last KIOSK_ORDERS_DAYS days. NOT EXISTS makes a second enqueue of the same
        // evento for that order insert nothing. NULLIF(LEFT(?, 40), '') keeps at most 40
        // characters of codigo and stores NULL for an empty one.
        val sql = (
            "INSERT INTO kiosk_sms_outbox (app_order_id, pickup_code, numero, evento, origem, codigo, created_at, status) " +
            "SELECT TOP 1 z.app_order_id, z.pick_up_code, ?, ?, " + sqlString("ZSMONITOR") + ", NULLIF(LEFT(?, 40), ''), GETDATE(), 0 " +
            "FROM zsroi_orders z WITH (NOLOCK) " +
            "WHERE z.app_id = -1 AND z.channel_name = " + sqlString("#SOK") + " AND z.pick_up_code = ? " +
            "AND z.created_at >= DATEADD(DAY, -" + KIOSK_ORDERS_DAYS + ", GETDATE()) " +
            "AND NOT EXISTS (SELECT 1 FROM kiosk_sms_outbox o WITH (NOLOCK) WHERE o.evento = ? AND o.app_order_id = z.app_order_id) " +
            "ORDER BY z.created_at DESC"
        )
        // Parameters follow the placeholders in order: numero, evento, codigo, pickup, then evento
        // again for NOT EXISTS. true only means the statement ran, including when it inserted no
        // row.
        val ok = db!!.executePrepared(sql, listOf<Any>(numero, evento, codigo, pickup, evento))

        Global.log(KIOSK_TAG,
            "evento $evento para $pickup" +
                (if (codigo.isNotEmpty()) " (codigo '$codigo')" else "") +
                (if (!ok) " FALHOU" else "")
        )
        return ok
    }

    override fun lastSyncFailed(): Boolean {
        return syncFailed
    }

    override fun listConfigProfiles(): List<ConfigProfile>? {
        if (db == null) return null
        // Newest first; null when there is no client or the query failed, and an empty list when
        // the table has no rows.
        return db!!.queryPrepared(
            "SELECT id, nome, descricao, versao_app, criado_em FROM zsmonitor_configs ORDER BY criado_em DESC",
            emptyList<Any>(),
        ) { rs -> ConfigProfile(
            rs.getInt("id"),
            rs.getString("nome") ?: "",
            rs.getString("descricao"),
            rs.getString("versao_app"),
            rs.getString("criado_em"),
        ) }
    }

    override fun getConfigProfileContent(id: Int): String? {
        if (db == null) return null
        val rs = db!!.queryPrepared(
            "SELECT conteudo FROM zsmonitor_configs WHERE id = ?",
            listOf<Any>(id),
        ) { rs -> rs.getString("conteudo") }

        return rs?.firstOrNull()

    }

    //atualiza o perfil com o mesmo nome ou cria-o se não existir
    override fun saveConfigProfile(nome: String, descricao: String?, conteudo: String, versaoApp: String): Boolean {
        if (db == null) return false
        // UPDATE by name first, and when @@ROWCOUNT is 0 the INSERT adds the profile with
        // criado_em from the column default. The eight parameters repeat the values in the
        // placeholder order of both statements.
        return db!!.executePrepared(
            "UPDATE zsmonitor_configs SET conteudo = ?, descricao = ?, versao_app = ?, criado_em = GETDATE() WHERE nome = ?; IF @@ROWCOUNT = 0 INSERT INTO zsmonitor_configs (nome, descricao, conteudo, versao_app) VALUES (?, ?, ?, ?)",
            listOf<Any?>(conteudo, descricao, versaoApp, nome, nome, descricao, conteudo, versaoApp),
        )
    }

    override fun deleteConfigProfile(id: Int): Boolean {
        if (db == null) return false
        return db!!.executePrepared(
            "DELETE FROM zsmonitor_configs WHERE id = ?",
            listOf<Any>(id),
        )
    }

    //mensagens recentes para os centros indicados ainda não lidas neste terminal
    override fun getPendingMessages(centros: List<Int>, terminalId: String): List<CentroMessage> {
        val sqlDb = db ?: return emptyList()
        if (centros.isEmpty() || terminalId.isEmpty()) return emptyList()

        // Example: centros [1, 1, 3] become [1, 3], giving 'IN (?,?)' with parameters 1, 3 and the
        // terminal id.
        val ids = centros.distinct()
        // A message must be newer than both the messageCutoffSql cutoff and
        // MESSAGE_MAX_AGE_MINUTES (15), so the later limit applies. Rows are grouped by
        // mensagem_id because a message has one row per centre, and MAX picks text and origin,
        // which are equal across those rows.
        val sql = "SELECT m.mensagem_id AS mensagem_id, MAX(m.texto) AS texto, MAX(m.origem) AS origem, MIN(m.criado_em) AS criado_em FROM zsmonitor_mensagens m WHERE m.centro IN (" +
                ids.joinToString(",") { "?" } +
                ") AND m.criado_em >= " + messageCutoffSql() +
                " AND m.criado_em >= DATEADD(minute, -$MESSAGE_MAX_AGE_MINUTES, GETDATE()) AND NOT EXISTS (SELECT 1 FROM zsmonitor_mensagens_lidas l WHERE l.mensagem = m.id AND l.terminal = ?) GROUP BY m.mensagem_id ORDER BY MIN(m.criado_em) ASC, MIN(m.id) ASC"
        val params = buildList<Any?> {
            addAll(ids)
            add(terminalId)
        }

        // criado_em is the earliest row of the group, converted from the JDBC timestamp to a Date;
        // a null query result ends in an empty list.
        val rs = sqlDb.queryPrepared(sql, params) { rs ->
            val mensagemId = rs.getString("mensagem_id") ?: ""
            val texto = rs.getString("texto") ?: ""
            val origem = rs.getString("origem")
            val criadoEm = rs.getTimestamp("criado_em")
            CentroMessage(mensagemId, texto, origem, if (criadoEm != null) Date(criadoEm.time) else null)
        } ?: return emptyList()

        return rs.filter { it.mensagemId.isNotEmpty() }
    }

    //grava uma linha por centro com o mesmo mensagem_id e marca-a como lida no terminal de origem
    override fun sendMessage(centros: List<Int>, texto: String, origem: String?, terminalId: String): Boolean {
        val sqlDb = db ?: return false

        val ids = centros.distinct()
        val text = texto.trim()
        // No centres, blank text or no terminal id send nothing and return false.
        if (ids.isEmpty() || text.isEmpty() || terminalId.isEmpty()) return false

        val mensagemId = UUID.randomUUID().toString()
        // Text is cut to 500 characters and origin to 200, the sizes of the columns created in
        // forceDefaults; a blank origin becomes NULL.
        val textoFinal = text.take(MESSAGE_TEXT_MAX)
        val origemFinal = origem?.trim()?.take(MESSAGE_ORIGIN_MAX)?.takeIf { it.isNotEmpty() }

        // One multi-row INSERT writes a row per distinct centre, then the sender's terminal marks
        // all those rows read so it does not receive its own message. Example: two centres give
        // two value groups and 5 * 2 + 2 = 12 parameters.
        val sql = "INSERT INTO zsmonitor_mensagens (mensagem_id, centro, texto, origem, origem_terminal) VALUES " +
                ids.joinToString(",") { "(?, ?, ?, ?, ?)" } +
                "; INSERT INTO zsmonitor_mensagens_lidas (mensagem, terminal) SELECT id, ? FROM zsmonitor_mensagens WHERE mensagem_id = ?"
        val params = buildList<Any?> {
            for (c in ids) {
                add(mensagemId)
                add(c)
                add(textoFinal)
                add(origemFinal)
                add(terminalId)
            }
            add(terminalId)
            add(mensagemId)
        }
        return sqlDb.executePrepared(sql, params)
    }

    override fun markMessageRead(mensagemId: String, terminalId: String): Boolean {
        val sqlDb = db ?: return false
        if (mensagemId.isEmpty() || terminalId.isEmpty()) return false
        // Marks every centre row of the message for this terminal; NOT EXISTS skips rows already
        // marked, so repeating the call does not hit the primary key.
        return sqlDb.executePrepared(
            "INSERT INTO zsmonitor_mensagens_lidas (mensagem, terminal) SELECT m.id, ? FROM zsmonitor_mensagens m WHERE m.mensagem_id = ? AND NOT EXISTS (SELECT 1 FROM zsmonitor_mensagens_lidas l WHERE l.mensagem = m.id AND l.terminal = ?)",
            listOf<Any?>(terminalId, mensagemId, terminalId),
        )
    }

    //apaga as mensagens anteriores ao corte e as marcas de leitura órfãs
    override fun purgeOldMessages() {
        val sqlDb = db ?: return
        val cutoff = messageCutoffSql()
        // Read marks of old messages go first, while the join to their messages still works, then
        // the messages, then any marks whose message is gone. Results are not checked.
        sqlDb.executePrepared(
            "DELETE l FROM zsmonitor_mensagens_lidas l INNER JOIN zsmonitor_mensagens m ON m.id = l.mensagem WHERE m.criado_em < $cutoff",
            emptyList<Any>(),
        )
        sqlDb.executePrepared("DELETE FROM zsmonitor_mensagens WHERE criado_em < $cutoff", emptyList<Any>())
        sqlDb.executePrepared(
            "DELETE FROM zsmonitor_mensagens_lidas WHERE mensagem NOT IN (SELECT id FROM zsmonitor_mensagens)",
            emptyList<Any>(),
        )
    }

    //início da caixa aberta, ou as últimas MESSAGE_FALLBACK_HOURS horas se não houver caixadia
    private fun messageCutoffSql(): String {
        // Returns SQL text rather than a value, so the server evaluates the cutoff at query time.
        // With caixadia, the latest dataopen of an open box is used, and 24 hours back only when
        // no box is open.
        if (!hasCaixadia()) return "DATEADD(hour, -$MESSAGE_FALLBACK_HOURS, GETDATE())"
        return "COALESCE((SELECT MAX(dataopen) FROM caixadia WHERE aberto = 1), DATEADD(hour, -$MESSAGE_FALLBACK_HOURS, GETDATE()))"
    }

    private fun hasCaixadia(): Boolean {
        if (caixadiaChecked) return caixadiaExists
        val sqlDb = db ?: return false

        val rs = sqlDb.queryPrepared(
            "SELECT CASE WHEN OBJECT_ID('caixadia') IS NULL THEN 0 ELSE 1 END AS existe",
            emptyList<Any>(),
        ) { rs -> rs.getInt("existe") == 1 }

        rs?.firstOrNull()?.let {
            caixadiaExists = it
            caixadiaChecked = true
            Global.log("mensagens", "caixadia ${if (it) "existe" else "não existe, corte das mensagens por 24 horas"}")
        }
        return caixadiaExists
    }

    //literal SQL com as plicas duplicadas
    private fun sqlString(value: String): String {
        // Example: O'Neil becomes 'O''Neil', surrounding quotes included.
        return "'" + value.replace("'", "''") + "'"
    }

    /**
     * A nested object has a single instance per process, so every SQLCachedRepository shares these
     * values. Timestamps are kept as the driver's text and compared as strings.
     */
    private object LastCheck {
        var lastPedidosUpdated: String? = ""
        var lastPedidosExtUpdated: String? = ""
        var lastPedidosExtDeleted: String? = ""
        var lastConsumoUpdated: String? = ""
        var lastNumPedidos: Int = 0
        var serverDate: Date? = null
        var modPedidos: Boolean = false
        var modExts: Boolean = false
        var modConsumo: Boolean = false
        var wasCleared: Boolean = false

        fun reset() {
            lastPedidosUpdated = ""
            lastPedidosExtUpdated = ""
            lastPedidosExtDeleted = ""
            lastConsumoUpdated = ""
            lastNumPedidos = 0
            serverDate = null
            modPedidos = false
            modExts = false
            modConsumo = false
            wasCleared = false
        }
    }

    /**
     * One row of the hasChanges query.
     */
    private data class ModificationRow(
        val totalPedidos: Int,
        val extLastUpdate: String?,
        val extLastDelete: String?,
        val currentDateTime: String?,
        val name: String?,
        val lastUpdate: String?,
    )


    /**
     * Indica se a ligação ao servidor está ativa
     */
    override fun isConnected(): Boolean {
        if (Global.MockDataMode) return memdb != null
        return db?.isConnected() ?: false
    }

    /**
     * Termina a conexão com BD
     */
    override fun closeConnection() {
        //fecha a bd interna
        try {
            // memdb and db are closed but their references are kept; with SQLConnector,
            // QueryPrepared, ExecSQL and ExecPrepared reopen connections on demand afterwards.
            memdb?.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Error in closeConnection closing memdb", ex)
        }
        //fecha o db
        try {
            db?.close()
        } catch (ex: Exception) {
            Log.e(TAG, "Error in closeConnection closing db", ex)
        }


        // LastCheck and PendingList are cleared so a later connect starts fresh.
        LastCheck.reset()
        PendingList = null
    }

    //substitui os pedidos em memória por pedidos de teste e liga o modo de dados de teste
    override fun injectMockOrders() {
        // Needs an open memdb, so connect must have run first.
        val mem = memdb ?: return
        ensureMockCentros()

        val producaoIds = mutableListOf<Int>()
        for (c in Global.SelectedCentros)
            producaoIds.add(c.codigo)

        // Orders are generated for the selected centre codes, which ensureMockCentros has filled
        // if none were chosen.
        val data = MockOrders.generate(producaoIds, Date())

        // memdb is cleared before inserting, so server orders and mock orders never mix.
        mem.clearOrders()
        mem.insertOrders(data.first)
        mem.insertOrderLines(data.second)

        // Kiosk entries use the pick-up code KioskSms derives from each number and an empty phone.
        val kiosk = LinkedHashMap<Int, KioskOrder>()
        for (numero in MockOrders.KIOSK_NUMEROS)
            kiosk[numero] = KioskOrder(KioskSms.pickupCodeFor(numero), "")
        Global.KioskOrders = kiosk

        val withPrep = mutableListOf<Int>()
        for (code in data.second.mapNotNull { it.codigo })
            if (MockOrders.hasPrepSheet(code)) withPrep.add(code)

        Global.PrepSheetCodes = withPrep.toSet()
        // Set last, so polling keeps its normal path until the mock data is in place; from then on
        // hasChanges and connect skip the server.
        Global.MockDataMode = true

        Global.log("mock", "injetados ${data.first.size} pedidos / ${data.second.size} linhas de teste")
    }

    override fun clearMockOrders() {
        // Dropping the mock maps, clearing memdb and resetting prepCodesReadAt and LastCheck make
        // the next poll resync orders and prep codes from the server.
        Global.MockDataMode = false
        Global.KioskOrders = emptyMap()
        Global.PrepSheetCodes = emptySet()
        prepCodesReadAt = 0L
        memdb?.clearOrders()
        LastCheck.reset()
        Global.log("mock", "modo de dados de teste desligado, a re-sincronizar do servidor")
    }

    //sem centros escolhidos, cria centros fictícios para o modo de teste
    private fun ensureMockCentros() {
        // Runs only when no centre is selected; AllCentros is filled only if it is empty too,
        // while SelectedCentros always gets the three fictional centres.
        if (Global.SelectedCentros.isNotEmpty()) return

        val prod1 = CentroProducao().apply {
            codigo = 1
            descricao = "Cozinha"
            color = "#E65100"
            selected = true
        }
        val prod2 = CentroProducao().apply {
            codigo = 2
            descricao = "Bar"
            color = "#1565C0"
            selected = true
        }
        val prod3 = CentroProducao().apply {
            codigo = 3
            descricao = "Pizzaria"
            color = "#2E7D32"
            selected = true
        }

        val prodList = listOf(prod1, prod2, prod3)
        if (Global.AllCentros.isEmpty()) Global.AllCentros = CopyOnWriteArrayList(prodList)

        Global.SelectedCentros = CopyOnWriteArrayList(prodList)
    }


    /**
     * Ligação JDBC (jTDS) ao SQL Server, com uma conexão só de leitura e outra de escrita
     */
    inner class SQLConnector(var hostdb: String, var user: String, var pwd: String) : SqlClient {
        /**
         * roCon is marked read-only and serves queries, wrCon serves writes; isConnected requires
         * both to be open.
         */
        var roCon: Connection? = null
        var wrCon: Connection? = null

        /**
         * jTDS driver class, loaded by name before each connection attempt.
         */
        var classs = "net.sourceforge.jtds.jdbc.Driver"

        override fun connect(): Boolean {
            return Connect()
        }

        override fun close() {
            wrCloseConnection()
            roCloseConnection()
        }

        /**
         * Returns a live ResultSet from roCon, whose statement stays open with it.
         */
        override fun query(sql: String): ResultSet? = GetResult(sql)

        override fun execute(sql: String) = ExecSQL(sql)

        override fun executePrepared(sql: String, params: List<Any?>): Boolean = ExecPrepared(sql, params)

        override fun <T> queryPrepared(sql: String, params: List<Any?>, map: (ResultSet) -> T): List<T>? {
            return QueryPrepared(sql, params, map)
        }

        /**
         * Up to three attempts. A reconnect is tried only when roCon already exists, and an
         * exception waits 50 ms before the next try. An exception outside the inner try, such as
         * an interrupted sleep, ends the loop. If roCon was never opened, every attempt fails the
         * connection check and the result is null.
         */
        fun GetResult(sql: String): ResultSet? {
            var i = 0
            while (i < 3) {
                try {
                    try {
                        if (roCon != null && !roIsConnected()) roConnect()
                        if (roIsConnected()) return roCon!!.createStatement().executeQuery(sql)
                    } catch (e: Exception) {
                        Global.log("getResult", "SQLException executing : $sql")
                        Log.e(TAG, "Error in GetResult executing query", e)
                        Thread.sleep(50)
                    }
                    i++
                    continue
                } catch (e: Exception) {
                    Log.e(TAG, "Error in GetResult", e)
                }
                break
            }
            return null
        }

        /**
         * Same retry pattern for writes, but wrCon is reconnected whenever it is not open;
         * failures are only logged and callers get no result.
         */
        fun ExecSQL(sql: String) {
            var i = 0
            while (i < 3) {
                try {
                    try {
                        if (!wrIsConnected()) wrConnect()
                        if (wrIsConnected()) {
                            wrCon!!.createStatement().use { statement ->
                                statement.executeUpdate(sql)
                            }
                            return
                        }
                    } catch (e: Exception) {
                        Global.log("getResult", "SQLException executing : $sql")
                        Log.e(TAG, "Error in ExecSQL executing query", e)
                        Thread.sleep(50)
                    }
                    i++
                    continue
                } catch (e: Exception) {
                    Log.e(TAG, "Error in ExecSQL", e)
                }
                break
            }
        }

        /**
         * Three attempts with 50 ms pauses; true only once executeUpdate returned, false after
         * three failures or an interrupted pause.
         */
        fun ExecPrepared(sql: String, params: List<Any?>): Boolean {
            for (i in 0 until 3) {
                try {
                    if (!wrIsConnected()) wrConnect()
                    if (!wrIsConnected()) {
                        Thread.sleep(50)
                        continue
                    }
                    wrCon!!.prepareStatement(sql).use { statement ->
                        bind(statement, params)
                        statement.executeUpdate()
                    }
                    return true
                } catch (e: Exception) {
                    Global.log("getResult", "SQLException executing : $sql")
                    Log.e(TAG, "Error in ExecPrepared executing query", e)
                }
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    return false
                }
            }
            return false
        }


        /**
         * A fresh list is built on each attempt, so rows from a failed attempt are discarded. An
         * empty list means no rows, while null means every attempt failed or the wait was
         * interrupted.
         */
        fun <T> QueryPrepared(
            sql: String, params: List<Any?>,
            map: (ResultSet) -> T,
        ): List<T>? {
            for (i in 0 until 3) {
                try {
                    if (!roIsConnected()) roConnect()
                    if (!roIsConnected()) {
                        Thread.sleep(50)
                        continue
                    }
                    val res = java.util.ArrayList<T>()
                    roCon!!.prepareStatement(sql).use { stmt ->
                        bind(stmt, params)
                        stmt.executeQuery().use { rs ->
                            while (rs.next()) {
                                res.add(map(rs))
                            }
                        }
                    }
                    return res
                } catch (e: Exception) {
                    Global.log("getResult", "SQLException executing : $sql")
                    Log.e(TAG, "Error in QueryPrepared executing query", e)
                }
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    return null
                }
            }
            return null
        }

        /**
         * JDBC indexes start at 1; types other than Int, Long and Boolean, Double included, are
         * bound as their toString text, so 2.5 is sent as '2.5'.
         */
        private fun bind(stmt: PreparedStatement, params: List<Any?>) {
            for ((i, p) in params.withIndex()) {
                val idx = i + 1
                when (p) {
                    null -> stmt.setNull(idx, Types.NULL)
                    is Int -> stmt.setInt(idx, p)
                    is Long -> stmt.setLong(idx, p)
                    is Boolean -> stmt.setBoolean(idx, p)
                    else -> stmt.setString(idx, p.toString())
                }
            }
        }

        /**
         * The URL carries the host/database uri with login and socket timeouts; only a connection
         * that opened is marked read-only.
         */
        private fun roConnect(): Boolean {
            try {
                Class.forName(classs)
                val connectionURI = "jdbc:jtds:sqlserver://$hostdb;loginTimeout=5;socketTimeout=10"
                Global.log("log", "Attempting DirectDB connection with URI : '$connectionURI'")
                roCon = DriverManager.getConnection(connectionURI, user, pwd)
                roCon!!.isReadOnly = true
                return true
            } catch (e: Exception) {
                Global.log("log", e.message)
            }
            return false
        }

        private fun roCloseConnection() {
            if (roCon != null) {
                try {
                    roCon!!.close()
                    roCon = null
                } catch (e: Exception) {
                    Log.e(TAG, "Error in roCloseConnection", e)
                }
            }
        }


        /**
         * A never-opened connection throws on roCon!!, which is caught, logged and read as not
         * connected.
         */
        private fun roIsConnected(): Boolean {
            return try {
                !roCon!!.isClosed
            } catch (e: Exception) {
                Log.e(TAG, "Error in roIsConnected", e)
                false
            }
        }

        /**
         * Same URL and credentials as roConnect, without the read-only flag.
         */
        private fun wrConnect(): Boolean {
            try {
                Class.forName(classs)
                val connectionURI = "jdbc:jtds:sqlserver://$hostdb;loginTimeout=5;socketTimeout=10"
                Global.log("log", "Attempting DirectDB connection with URI : '$connectionURI'")
                wrCon = DriverManager.getConnection(connectionURI, user, pwd)
                return true
            } catch (e: Exception) {
                Global.log("log", e.message)
            }
            return false
        }

        private fun wrCloseConnection() {
            if (wrCon != null) {
                try {
                    wrCon!!.close()
                    wrCon = null
                } catch (e: Exception) {
                    Log.e(TAG, "Error in wrCloseConnection", e)
                }
            }
        }


        private fun wrIsConnected(): Boolean {
            return try {
                !wrCon!!.isClosed
            } catch (e: Exception) {
                Log.e(TAG, "Error in wrIsConnected", e)
                false
            }
        }

        override fun isConnected(): Boolean {
            return wrIsConnected() && roIsConnected()
        }

        fun closeConnection() {
            roCloseConnection()
            wrCloseConnection()
        }

        /**
         * && stops after a failed write connection, so the read-only one is not opened in that
         * case.
         */
        fun Connect(): Boolean {
            return wrConnect() && roConnect()
        }
    }

    /**
     * PREP_PHOTO_MAX_BYTES is 4 * 1024 * 1024 = 4194304, PREP_CODES_TTL_MS is 300000 ms and
     * KIOSK_ORDERS_TTL_MS is 10000 ms. KIOSK_ORDERS_DAYS and the message limits are pasted into
     * SQL text rather than bound as parameters.
     */
    companion object {
        private val TAG: String = "SQLCachedRepository"

        //acima deste tamanho a foto do produto não é transferida
        private val PREP_PHOTO_MAX_BYTES = 4 * 1024 * 1024

        //intervalo mínimo entre leituras dos códigos com ficha de preparação
        private val PREP_CODES_TTL_MS = 5 * 60 * 1000L

        private val PREP_TAG = "fichaprep"

        //dias de pedidos kiosk considerados
        private val KIOSK_ORDERS_DAYS = 2

        //intervalo mínimo entre leituras dos pedidos kiosk
        private val KIOSK_ORDERS_TTL_MS = 10 * 1000L

        private val KIOSK_TAG = "kiosksms"

        //idade máxima de uma mensagem pendente
        private val MESSAGE_MAX_AGE_MINUTES = 15

        /**
         * Matches the nvarchar(500) texto column.
         */
        private val MESSAGE_TEXT_MAX = 500

        /**
         * Matches the nvarchar(200) origem column.
         */
        private val MESSAGE_ORIGIN_MAX = 200

        //corte das mensagens quando não há caixadia
        private val MESSAGE_FALLBACK_HOURS = 24
    }
}
