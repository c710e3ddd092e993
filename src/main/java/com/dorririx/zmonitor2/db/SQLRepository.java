/*
 * Implements IRepository on SQL Server via the jTDS driver, reading and updating rows in the
 * pedidos and pedidosext tables. connect loads settings from the default shared preferences and
 * builds an inner SQLConnector holding a write connection for ExecSQL and a read-only one for
 * GetResult. The first successful connect also adds missing schema objects and copies
 * configuration into the Global singleton. Read methods map rows into Pedido and Pedidoext lists
 * filtered by the codes of Global's current centres, and write methods change line status, move
 * lines between printers and append historico_mesas rows. hasChanges compares counts and the
 * newest lastupdate with static LastCheck state, which the status, transfer and clear methods
 * reset through forceReload.
 */
package com.dorririx.zmonitor2.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.Esgotado;
import com.dorririx.zmonitor2.model.OrderStatus;
import com.dorririx.zmonitor2.model.Pedido;
import com.dorririx.zmonitor2.model.Pedidoext;
import com.dorririx.zmonitor2.model.TipoCentro;
import com.dorririx.zmonitor2.model.User;
import com.dorririx.zmonitor2.model.Zona;
import com.dorririx.zmonitor2.util.Global;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The query and update methods check that db is non-null before touching the database. Before a
 * successful connect, or after a failed one, reads return empty lists, false or an empty string,
 * and writes do nothing.
 */
public class SQLRepository implements IRepository {

    /**
     * Null until connect succeeds, and set back to null when a connection attempt fails.
     * closeConnection closes its connections but keeps the object; connect then replaces it
     * because isConnected reports false.
     */
    private SQLConnector db;

    /**
     * Used only by hasChanges to turn the server's GETDATE() text into a Date. DateFormat.parse
     * stops after the seconds field, so a trailing fractional part in the returned text does not
     * cause a parse failure.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * An empty host means settings have not been loaded, and connect reads the preferences only in
     * that state. Once a non-empty host is loaded, later preference edits are not picked up by
     * this instance.
     */
    private String host = "";
    private String user = "sa";
    private String pwd = "CHANGE_ME_PASSWORD";
    private String uri = "";

    /**
     * Gates forceDefaults and getConfigs so they run only after the first successful connection.
     * It is cleared only after both have run, so a first attempt that fails leaves it set and the
     * next connect runs them again.
     */
    private boolean isFirstConnect = true;

    /**
     * Returns true when both connections are open, whether reused or newly made; false means db is
     * null afterwards. Settings are resolved once, and a connector is rebuilt only when one of its
     * connections is closed.
     */
    @Override
    public boolean connect(Context context) {
        if(host.isEmpty()) {
            // Loading settings marks the next successful connection as the first, which reruns the
            // schema checks and the configuration load.
            isFirstConnect = true;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            host = sharedPref.getString("prefHostname", "");
            String database = sharedPref.getString("prefDatabase", "zsrest_2016_0");
            user = sharedPref.getString("prefUsername", "sa");
            pwd = sharedPref.getString("prefPwd", "CHANGE_ME_PASSWORD");
            uri = host + "/" + database;
        }

        // trim() makes a host of only spaces count as missing, and the uri built from it is never
        // tried.
        if(host.trim().isEmpty()) {
            Log.d("Connection", "Invalid connection settings!");
            return false;
        } else {
            boolean connected;
            // A connector whose write or read-only connection is closed is rebuilt whole rather
            // than repaired, so both connections come from the same uri, user and pwd.
            if(db == null || !db.isConnected()) {
                // Closes whichever half of the old pair is still open before the reference is
                // dropped, so no connection is left behind when a fresh connector replaces it.
                if(db != null) {
                    db.closeConnection();
                }
                db = new SQLConnector(uri, user, pwd);
                // Connect opens the write connection first and, because && short-circuits, tries
                // the read-only one only if that succeeded.
                connected = db.Connect();
                // On failure the partly opened connector is closed and released. db is left null,
                // so the data methods do nothing until the next connect call.
                if (!connected) {
                    db.closeConnection();
                    db = null;
                } else if(isFirstConnect) {
                    // forceDefaults runs before getConfigs and before any later read, so the
                    // columns, tables and triggers those reads rely on exist first.
                    forceDefaults();
                    getConfigs();
                    isFirstConnect = false;
                }
                Log.d("Connection", "Connected = " + connected);
                return connected;
            } else {
                Log.d("Connection", "Reusing previous connection...");
                return true;
            }
        }
    }

    /**
     * Resetting LastCheck makes the next hasChanges compare against the starting counts and
     * earliest timestamp, so any pedidosext row within the printer filter reports a change.
     * getServerDate returns null until that poll runs.
     */
    @Override
    public void forceReload() {
        LastCheck.reset();
    }

    /**
     * Copies configpostos settings into Global: the digit count from posto 0, then three
     * target-table values from the posto whose activation row holds 1. A query with no row leaves
     * its Global field unchanged. An exception stops the remaining reads but keeps values already
     * set, and connect still reports success.
     */
    @Override
    public void getConfigs() {
        if(db != null) {
            try {
                // LIKE without wildcards matches seccao and chave exactly, apart from the
                // database's case and collation rules.
                ResultSet query = db.GetResult("SELECT valor FROM configpostos WHERE posto = 0 AND seccao LIKE 'GLOBAL' AND chave LIKE 'PRINT ORDER NUMBER DIGITS'");
                if (query != null) {
                    if (query.next()) {
                        Global.getInstance().OrderNumberDigitsDigitalSign = query.getInt("valor");
                    }
                    query.getStatement().close();
                }

                // posto stays 0 when no station has the activation value, and 0 is then treated as
                // disabled. A matching row whose posto is itself 0 is treated the same way. With
                // several matching rows, only the first one returned is used.
                int posto = 0;
                query = db.GetResult("SELECT posto FROM configpostos WHERE seccao LIKE 'LEVOO' AND chave LIKE 'ACTIVAR LEVOO' AND valor LIKE '1'");
                if (query != null) {
                    if (query.next()) {
                        posto = query.getInt("posto");
                    }
                    query.getStatement().close();
                }

                // The three target values are read from the same posto found above. Each one
                // missing from the table keeps whatever Global already held.
                if(posto != 0) {
                    query = db.GetResult("SELECT valor FROM configpostos WHERE posto = " + posto + " AND seccao LIKE 'LEVOO' AND chave LIKE 'LEVOO TARGET'");

                    if (query != null) {
                        if (query.next()) {
                            Global.getInstance().LevooRestaurantTable = query.getInt("valor");
                        }
                        query.getStatement().close();
                    }

                    query = db.GetResult("SELECT valor FROM configpostos WHERE posto = " + posto + " AND seccao LIKE 'LEVOO' AND chave LIKE 'LEVOO TARGET DELIVERY'");
                    if (query != null) {
                        if (query.next()) {
                            Global.getInstance().LevooDeliveryTable = query.getInt("valor");
                        }
                        query.getStatement().close();
                    }

                    query = db.GetResult("SELECT valor FROM configpostos WHERE posto = " + posto + " AND seccao LIKE 'LEVOO' AND chave LIKE 'LEVOO TARGET TAKEAWAY'");
                    if (query != null) {
                        if (query.next()) {
                            Global.getInstance().LevooTakeawayTable = query.getInt("valor");
                        }
                        query.getStatement().close();
                    }
                } else {
                    // With no activated station, the three target tables are reset to 0 instead of
                    // keeping values from an earlier load.
                    Global.getInstance().LevooRestaurantTable = 0;
                    Global.getInstance().LevooDeliveryTable = 0;
                    Global.getInstance().LevooTakeawayTable = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the server time captured by the last hasChanges poll. It is null before the first
     * poll and after forceReload, and is not refreshed here.
     */
    @Override
    public Date getServerDate() {
        return LastCheck.ServerDate;
    }

    /**
     * Runs createquery inside an IF NOT EXISTS block that looks for a user table (xtype U) of that
     * name in sysobjects, so repeated connects leave an existing table untouched. table is pasted
     * between quotes, so it must not contain a quote.
     */
    private void testdb(String table, String createquery) {
        if(db != null) {
            //Check if table exists
            db.ExecSQL("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name = '" + table + "' AND xtype = 'U') BEGIN " + createquery + " END ");
        }
    }

    /**
     * COL_LENGTH yields NULL when the column is absent, so addfieldquery runs only then. It also
     * yields NULL when the table itself does not exist; the ALTER then fails and ExecSQL catches
     * the error.
     */
    private void testfield(String table, String field, String addfieldquery) {
        if(db != null) {
            //Check if field exists
            db.ExecSQL(" IF COL_LENGTH('"+table+"','" + field + "') IS NULL BEGIN " + addfieldquery + " END ");
        }
    }

    /**
     * Both statements are guarded by the same check for an existing primary key on table. The
     * column is first made NOT NULL because SQL Server refuses a primary key on a nullable column.
     * The second check is evaluated afresh, so a table without a key gets both steps in this
     * order, and once the key exists neither runs again.
     */
    private void testKey(String table, String field, String fieldType) {
        if(db != null) {
            //Check if field is primary key
            db.ExecSQL("IF (SELECT COUNT([name]) FROM sys.key_constraints WHERE [type] = 'PK' AND OBJECT_NAME([parent_object_id]) = '"+table+"') = 0 " +
                    "BEGIN ALTER TABLE "+table+" ALTER COLUMN "+field+" "+fieldType+" NOT NULL END");
            db.ExecSQL("IF (SELECT COUNT([name]) FROM sys.key_constraints WHERE [type] = 'PK' AND OBJECT_NAME([parent_object_id]) = '"+table+"') = 0 " +
                    "BEGIN ALTER TABLE "+table+" ADD PRIMARY KEY ("+field+") END");
        }
    }

    /**
     * Looks the index up by name among the entries sysindexes holds for the table's object id, and
     * runs createIndexQuery only when none matches.
     */
    private void testIndex(String table, String indexName, String createIndexQuery){
        if(db != null) {
            db.ExecSQL( "IF NOT EXISTS (SELECT * FROM sysindexes WHERE id = object_id('"+table+"') AND name = '"+indexName+"') " +
                    "BEGIN " + createIndexQuery + " END");
        }
    }

    /**
     * Brings the schema up to what the queries in this class read, each step doing nothing when
     * its object already exists. Order matters: tipo_centro is added before primario_index names
     * it, pedidosext_apagar is created before the delete trigger writes into it, and lastupdate is
     * added before the update trigger and hasChanges use it.
     */
    private void forceDefaults() {
        if(db != null) {
            testfield("pedidos", "entrega", "ALTER TABLE pedidos ADD entrega DATETIME DEFAULT '1900-01-01 00:00:00.000'");
            testfield("pedidosext", "status_updated", "ALTER TABLE pedidosext ADD status_updated DATETIME NOT NULL DEFAULT '1900-01-01 00:00:00.000'");
            // historico_mesas receives the rows built by getHistoryQuery. Its id is an identity
            // column, which is why that INSERT lists every other column but not id.
            testdb("historico_mesas", "CREATE TABLE [dbo].[historico_mesas] ([id] int NOT NULL PRIMARY KEY IDENTITY (1, 1) ,[datahora] datetime NOT NULL , [mesa] int NOT NULL , [evento] int NOT NULL ,[centro_prod_origem] int NULL , [centro_prod_destino] int NULL , [doc] varchar(5) NULL ,[serie] varchar(30) NULL ,[numero] int NULL ,[lugar] int NOT NULL ,[sync] int NULL ,[id_linha] int NULL ,[codigo] int NULL ,[comentario] text NULL ,[qtd] money NULL ,[mesadestino] int NULL ,[lugardestino] int NULL)");
            testfield("pedidosext", "codOrigem", "ALTER TABLE pedidosext ADD codOrigem INT NOT NULL DEFAULT 0");
            // Makes numero the primary key of pedidos and id that of pedidosext, but only on a
            // table that has no primary key yet.
            testKey("pedidos", "numero", "int");
            testKey("pedidosext", "id", "int");
            testfield("pedidosext", "tipo_centro", "ALTER TABLE pedidosext ADD tipo_centro INT NOT NULL DEFAULT 0");
            testfield("pedidosext", "zona", "ALTER TABLE pedidosext ADD zona INT NOT NULL DEFAULT 0");
            testfield("pedidosext", "pessoas", "ALTER TABLE pedidosext ADD pessoas INT NOT NULL DEFAULT 0");
            testfield("pedidosext", "mesagrupo", "ALTER TABLE pedidosext ADD mesagrupo INT NOT NULL DEFAULT 0");
            testdb("pedidosext_apagar", "CREATE TABLE [dbo].[pedidosext_apagar] ([id] int NOT NULL ,[numero] int NOT NULL ,[lastupdate] datetime2(7) NOT NULL DEFAULT (getdate()) ,CONSTRAINT [PK__pedidoext_apagar] PRIMARY KEY ([id])) ON [PRIMARY]");
            // The getdate() default stamps new rows, so hasChanges sees inserts through
            // lastupdate. Updates are stamped by the trigger below.
            testfield("pedidosext", "lastupdate", "ALTER TABLE pedidosext ADD lastupdate datetime2(7) NOT NULL DEFAULT (getdate())");
            testIndex("pedidosext","numimp_index", "CREATE INDEX [numimp_index] ON [pedidosext]([numero] ASC, [impressora] ASC, [status] ASC)");
            testIndex("pedidosext","primario_index", "CREATE INDEX [primario_index] ON [pedidosext]([id2] ASC, [impressora] ASC, [tipo_centro] ASC)");
            testIndex("pedidosext","centros_index", "CREATE INDEX [centros_index] ON [pedidosext]([id] ASC, [impressora] ASC)");

            // Neither CREATE TRIGGER is wrapped in an existence check. When the trigger already
            // exists, SQL Server rejects the statement, ExecSQL logs it through its retries, and
            // forceDefaults moves on. This trigger copies id and numero of each deleted pedidosext
            // row into pedidosext_apagar.
            db.ExecSQL("CREATE TRIGGER [dbo].[pedidos_apagar] ON [dbo].[pedidosext] AFTER DELETE AS BEGIN INSERT INTO pedidosext_apagar (id, numero) SELECT id, numero FROM DELETED END");
            // Stamps lastupdate with the current time on each updated row. The status and transfer
            // updates elsewhere do not set lastupdate themselves, so this trigger is what lets
            // hasChanges notice them.
            db.ExecSQL("CREATE TRIGGER [dbo].[pedidos_lastupdate] ON [dbo].[pedidosext] AFTER UPDATE AS BEGIN UPDATE pedidosext SET lastupdate = GETDATE() WHERE id IN (SELECT DISTINCT id FROM INSERTED) END");

            //New order info
            testfield("pedidos", "id_externo", "ALTER TABLE pedidos ADD id_externo varchar(255) NULL");
            // These optional order details are nullable, so existing rows need no values; the
            // Pedido mappers read them by these column names.
            testfield("pedidos", "integrador", "ALTER TABLE pedidos ADD integrador varchar(255) NULL");
            testfield("pedidos", "nome_cliente", "ALTER TABLE pedidos ADD nome_cliente varchar(150) NULL");
            testfield("pedidos", "contacto_cliente", "ALTER TABLE pedidos ADD contacto_cliente varchar(100) NULL");
            testfield("pedidos", "referencia_encomenda", "ALTER TABLE pedidos ADD referencia_encomenda varchar(100) NULL");
        }
    }

    /**
     * Returns true when the data visible to the chosen printers differs from the previous poll,
     * and records the new state in LastCheck as a side effect. It also refreshes
     * LastCheck.ServerDate. Returns false without a database or when the query throws.
     */
    @Override
    public boolean hasChanges(boolean ignorePrinters) {
        boolean needsRefresh = false;
        if(db != null) {
            try {
                // Guards against a null or empty watermark so the generated comparison holds a
                // timestamp literal instead of empty quotes.
                if(LastCheck.LastUpdate == null || LastCheck.LastUpdate.isEmpty()) {
                    LastCheck.LastUpdate = "1900-01-01 00:00:00";
                }
                String query;
                // 1=1 keeps the WHERE clauses valid when no printer restriction applies, so the
                // fragments below can be joined with AND unconditionally.
                String printerCheck = "1=1";

                if(!ignorePrinters) {
                    StringBuilder centros = new StringBuilder();
                    for (CentroProducao cp : Global.getInstance().CurCentros) {
                        if (!centros.toString().isEmpty()) {
                            centros.append(",");
                        }
                        centros.append(String.valueOf(cp.getCodigo()));
                    }

                    String centrosString = centros.toString();
                    // With no current centres, the check stays 1=1, so counts cover every printer
                    // instead of producing an empty IN list.
                    if (!centrosString.isEmpty())
                        printerCheck = "impressora IN (" + centrosString + ")";
                }

                // Returns a single row with four values: the server's current time; the number of
                // pedidosext rows; the number of consumo lines with impstatus 2 that have at least
                // one pedidosext row at the same mesa, lugar and impressora; and the newest
                // lastupdate later than the stored watermark, or NULL when none is newer. Inside
                // the consumo subquery the unqualified impressora resolves to c, so the printer
                // check applies to the consumo line.
                query = "SELECT GETDATE() AS currentdatetime,\n" +
                        "(SELECT count(id) FROM pedidosext WHERE " + printerCheck + ") as numpeds, " +
                        "(SELECT count(c.id) FROM consumo c WHERE c.impstatus = 2 AND " + printerCheck + " AND " +
                        "(SELECT count(ex.id) FROM pedidosext ex WHERE ex.mesa = c.mesa AND ex.lugar = c.lugar AND ex.impressora = c.impressora) > 0) as suspensos, " +
                        "(SELECT TOP 1 lastupdate FROM pedidosext WHERE (lastupdate > '" + LastCheck.LastUpdate + "') AND " + printerCheck + " ORDER BY lastupdate DESC) as lastupdate";

                ResultSet updateSet = db.GetResult(query);
                if(updateSet != null) {
                    if(updateSet.next()){
                        String date = updateSet.getString("currentdatetime");
                        // A NULL server time leaves ServerDate as it was. An empty string or a
                        // parse failure falls back to the device's own current time.
                        if(date != null) {
                            Date servdate = new Date();
                            if(!date.isEmpty()) {
                                try {
                                    servdate = format.parse(date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            LastCheck.ServerDate = servdate;
                        }

                        String dateTime = updateSet.getString("lastupdate");
                        int suspensos = updateSet.getInt("suspensos");
                        int numPed = updateSet.getInt("numpeds");
                        // Counts catch what lastupdate cannot: a deleted row changes no timestamp.
                        // If the previous poll saw 5 rows and this one sees 4, LastNumPedidos
                        // differs and a refresh is reported.
                        if(LastCheck.LastSuspensos != suspensos
                                || LastCheck.LastNumPedidos != numPed
                                || dateTime != null) {
                            needsRefresh = true;
                        }
                        // The watermark only moves forward: when no row is newer the query gives
                        // NULL and the previous value is kept. It is stored as the text the driver
                        // returns and pasted back into the next query's comparison.
                        LastCheck.LastUpdate = dateTime == null ? LastCheck.LastUpdate : dateTime;
                        LastCheck.LastSuspensos = suspensos;
                        LastCheck.LastNumPedidos = numPed;
                    }
                    updateSet.getStatement().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return needsRefresh;
    }

    /**
     * Loads each line of order number num across all printers, ordered by id, for the order-level
     * actions further down. The INNER JOIN with produtos drops lines whose codigo has no product
     * row. suspensos counts impstatus 2 consumo lines at the same mesa, lugar and impressora.
     * primario, mesagrupo, pessoas and zona are not read here, and an exception keeps the lines
     * mapped so far.
     */
    @Override
    public ArrayList<Pedidoext> getExtsFromNumero(int num) {
        ArrayList<Pedidoext> extList = new ArrayList<>();
        if(db != null) {
            try {
                ResultSet extResults = db.GetResult("SELECT p1.*, prod.tempoprep as preparacao,\n" +
                        "(SELECT count(c.id) FROM consumo c WHERE mesa=p1.mesa AND lugar= p1.lugar AND impstatus=2 AND impressora = p1.impressora) as suspensos \n" +
                        "FROM pedidosext as p1 \n" +
                        "INNER JOIN produtos as prod ON p1.codigo = prod.codigo WHERE p1.numero = " + String.valueOf(num) + " ORDER BY p1.id");
                if (extResults != null) {
                    while (extResults.next()) {
                        Pedidoext nPedidoext = new Pedidoext();
                        nPedidoext.setNumero(extResults.getInt("numero"));
                        nPedidoext.setImpressora(extResults.getInt("impressora"));
                        nPedidoext.setID(extResults.getInt("id"));
                        nPedidoext.setCodigo(extResults.getInt("codigo"));
                        nPedidoext.setComentario(extResults.getString("comentario"));
                        nPedidoext.setDescricao(extResults.getString("descricao"));
                        nPedidoext.setID2(extResults.getInt("id2"));
                        nPedidoext.setMesa(extResults.getInt("mesa"));
                        nPedidoext.setLugar(extResults.getInt("lugar"));
                        nPedidoext.setObs(extResults.getInt("obs"));
                        // The stored integers for tipo_centro and status pass through
                        // TipoCentro.getTipo and OrderStatus.getStatus; updateStatus writes status
                        // back with status.getStatus().
                        nPedidoext.setTipoCentro(TipoCentro.getTipo(extResults.getInt("tipo_centro")));
                        nPedidoext.setSuspensos(extResults.getInt("suspensos"));
                        nPedidoext.setStatus(OrderStatus.getStatus(extResults.getInt("status")));
                        nPedidoext.setParentId(extResults.getInt("parentId"));
                        nPedidoext.setParentDesc(extResults.getString("parentDesc"));
                        nPedidoext.setParentImpressora(extResults.getInt("parentImpressora"));
                        nPedidoext.setQtd(extResults.getDouble("qtd"));
                        nPedidoext.setData(extResults.getString("data"));
                        nPedidoext.setPreparacao(extResults.getString("preparacao"));
                        nPedidoext.setStatusUpdated(extResults.getString("status_updated"));
                        extList.add(nPedidoext);
                    }
                    extResults.getStatement().close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return extList;
    }

    /**
     * Returns orders that are not yet finished, each with its lines attached. The result is
     * optionally narrowed to the current centres and optionally merged by table, with repeated
     * informative lines collapsed. Unlike the recovery lists, any exception discards everything
     * and an empty list is returned.
     */
    @Override
    public ArrayList<Pedido> getPedidosTakeAway(boolean filterByPrinters, boolean isByTable) {
        ArrayList<Pedido> pedidos = null;
        if(db != null) {
            try {
                // Three filters are needed because header rows, line rows and the suspended-count
                // subquery name the printer column differently, and only the line filters also
                // admit printer 0.
                String extFilter = "1=1";
                String suspensosFilter = "1=1";
                String extPedidosFilter = "1=1";
                if(filterByPrinters) {
                    StringBuilder centros = new StringBuilder();
                    for (CentroProducao cp : Global.getInstance().CurCentros) {
                        if (!centros.toString().isEmpty()) {
                            centros.append(",");
                        }
                        centros.append(String.valueOf(cp.getCodigo()));
                    }

                    String centrosString = centros.toString();
                    if (!centrosString.isEmpty()) {
                        extPedidosFilter = "pedidosext.impressora IN (" + centrosString + ")";
                    }

                    //Lines of printer 0 are always included
                    String linesCentros = centrosString.isEmpty() ? "0" : "0," + centrosString;
                    // Example: current centres 3 and 5 filter headers by pedidosext.impressora IN
                    // (3,5) but lines and suspended counts by IN (0,3,5). With no centres, headers
                    // are unfiltered and lines are limited to printer 0.
                    extFilter = "p1.impressora IN (" + linesCentros + ")";
                    suspensosFilter = "impressora IN (" + linesCentros + ")";
                }

                pedidos = new ArrayList<Pedido>();
                // GROUP BY yields one row per order header and each distinct mesagrupo, pessoas
                // and zona among its lines at the chosen printers, so an order whose lines differ
                // in those values appears more than once. The LEFT JOIN matches
                // cartoes_associados.cartao to mesa minus 2000: mesa 2005 looks up cartao 5, and
                // orders with no match get NULL, which getInt reads as 0.
                ResultSet rs1 = db.GetResult("SELECT pedidos.id_externo, pedidos.integrador, pedidos.nome_cliente, pedidos.contacto_cliente, " +
                        "pedidos.referencia_encomenda, pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim, pedidos.entrega, " +
                        "pedidos.mesa, pedidos.lugar, pedidos.emp, empregados.nome as empnome, " +
                        "pedidosext.mesagrupo as mesagrupo, pedidosext.pessoas as pessoas, pedidosext.zona as zona, " +
                        "cartoes_associados.mesa as mesa_associada " +
                        "FROM pedidos WITH (ROWLOCK) LEFT JOIN cartoes_associados ON cartoes_associados.cartao = (pedidos.mesa-2000) " +
                        "INNER JOIN pedidosext ON (pedidosext.numero=pedidos.numero) " +
                        "LEFT JOIN empregados ON pedidos.emp=empregados.codigo " +
                        "WHERE " + extPedidosFilter + " GROUP BY " +
                        "pedidos.numero, pedidos.id_externo, pedidos.integrador, pedidos.nome_cliente, pedidos.contacto_cliente, pedidos.referencia_encomenda, " +
                        "pedidos.data, pedidos.inicio, pedidos.fim,pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp, empregados.nome, " +
                        "cartoes_associados.mesa, pedidosext.mesagrupo, pedidosext.pessoas, pedidosext.zona " +
                        "ORDER BY pedidos.inicio ASC");
                if(rs1!= null){
                    while(rs1.next()) {
                        Pedido nped = new Pedido();
                        nped.setId_externo(rs1.getString("id_externo"));
                        nped.setIntegrador(rs1.getString("integrador"));
                        nped.setNomeCliente(rs1.getString("nome_cliente"));
                        nped.setContactoCliente(rs1.getString("contacto_cliente"));
                        nped.setReferenciaEncomenda(rs1.getString("referencia_encomenda"));
                        nped.setNumero(rs1.getInt("numero"));
                        nped.setData(rs1.getString("data"));
                        nped.setInicio(rs1.getString("inicio"));
                        nped.setFim(rs1.getString("fim"));
                        nped.setEntrega(rs1.getString("entrega"));
                        nped.setMesa(rs1.getInt("mesa"));
                        nped.setMesaAssociada(rs1.getInt("mesa_associada"));
                        nped.setLugar(rs1.getInt("lugar"));
                        nped.setEmpregado(rs1.getInt("emp"));
                        nped.setNomeEmpregado(rs1.getString("empnome"));
                        // Headers here are not grouped by printer, so impressora is fixed at 0
                        // rather than read from a row.
                        nped.setImpressora(0);
                        nped.setMesaGrupo(rs1.getInt("mesagrupo"));
                        nped.setPessoas(rs1.getInt("pessoas"));
                        nped.setZona(rs1.getInt("zona"));
                        // Each header starts with an empty line list, so the attach loop below can
                        // add to it without a null check.
                        nped.setPedidosext(new ArrayList<Pedidoext>());
                        pedidos.add(nped);
                    }
                    rs1.getStatement().close();

                    // primario is the impressora of a line with the same id2 whose tipo_centro is
                    // 0, taken with TOP 1. It is NULL, read as 0, when no such line exists.
                    ResultSet extResults = db.GetResult("SELECT p1.*, prod.tempoprep as preparacao,\n" +
                            "(SELECT count(c.id) FROM consumo c WHERE mesa=p1.mesa AND lugar= p1.lugar AND impstatus=2 AND (" + suspensosFilter + ")) as suspensos, \n" +
                            "(SELECT TOP 1 impressora FROM pedidosext ext WHERE id2 = p1.id2 AND tipo_centro = 0) as primario \n" +
                            "FROM pedidosext as p1 WITH (ROWLOCK) \n" +
                            "INNER JOIN produtos as prod ON p1.codigo = prod.codigo \n" +
                            "WHERE " + extFilter + " ORDER BY p1.id");

                    if (extResults != null) {
                        while (extResults.next()) {
                            Pedidoext nPedidoext = new Pedidoext();
                            nPedidoext.setNumero(extResults.getInt("numero"));
                            nPedidoext.setImpressora(extResults.getInt("impressora"));
                            nPedidoext.setID(extResults.getInt("id"));
                            nPedidoext.setCodigo(extResults.getInt("codigo"));
                            nPedidoext.setComentario(extResults.getString("comentario"));
                            nPedidoext.setDescricao(extResults.getString("descricao"));
                            nPedidoext.setID2(extResults.getInt("id2"));
                            nPedidoext.setMesa(extResults.getInt("mesa"));
                            nPedidoext.setLugar(extResults.getInt("lugar"));
                            nPedidoext.setObs(extResults.getInt("obs"));
                            nPedidoext.setTipoCentro(TipoCentro.getTipo(extResults.getInt("tipo_centro")));
                            nPedidoext.setCentro_primario(extResults.getInt("primario"));
                            nPedidoext.setSuspensos(extResults.getInt("suspensos"));
                            nPedidoext.setStatus(OrderStatus.getStatus(extResults.getInt("status")));
                            nPedidoext.setParentId(extResults.getInt("parentId"));
                            nPedidoext.setParentDesc(extResults.getString("parentDesc"));
                            nPedidoext.setParentImpressora(extResults.getInt("parentImpressora"));
                            nPedidoext.setQtd(extResults.getDouble("qtd"));
                            nPedidoext.setData(extResults.getString("data"));
                            nPedidoext.setPreparacao(extResults.getString("preparacao"));
                            nPedidoext.setStatusUpdated(extResults.getString("status_updated"));
                            nPedidoext.setMesagrupo(extResults.getInt("mesagrupo"));
                            nPedidoext.setPessoas(extResults.getInt("pessoas"));
                            nPedidoext.setZona(extResults.getInt("zona"));

                            // With printer filtering on, only lines at printer 0 or at one of the
                            // current centres are kept.
                            boolean valid = true;
                            if(filterByPrinters && nPedidoext.getImpressora() != 0) {
                                valid = false;
                                for(CentroProducao cp : Global.getInstance().CurCentros) {
                                    if(nPedidoext.getImpressora() == cp.getCodigo()) {
                                        valid = true;
                                        break;
                                    }
                                }
                            }

                            if(valid) {
                                // Each line goes to the first header with its numero, found by a
                                // linear scan, and later duplicate headers get no lines. A line
                                // whose order has no header is dropped, such as an order whose
                                // only lines are at printer 0 while filtering by printers.
                                for (Pedido p : pedidos) {
                                    if (p.getNumero() == nPedidoext.getNumero()) {
                                        p.getPedidosext().add(nPedidoext);
                                        break;
                                    }
                                }
                            }
                        }
                        extResults.getStatement().close();

                        // Merges orders that share a mesa into one Pedido, made by
                        // Pedido.duplicatePedido from the first such order in the inicio order of
                        // the header query. From each order, only lines whose own mesa equals the
                        // order's mesa are appended.
                        if(isByTable) {
                            ArrayList<Pedido> groupedPedidos = new ArrayList<>();
                            for(Pedido ped : pedidos) {
                                Pedido retPed = null;
                                for(Pedido p2 : groupedPedidos) {
                                    if(p2.getMesa() == ped.getMesa()) {
                                        retPed = p2;
                                        break;
                                    }
                                }
                                ArrayList<Pedidoext> nexts = new ArrayList<>();
                                for(Pedidoext pext : ped.getPedidosext()) {
                                    if(ped.getMesa() == pext.getMesa()) {
                                        nexts.add(pext);
                                    }
                                }
                                if(retPed == null) {
                                    retPed = Pedido.duplicatePedido(ped);
                                    groupedPedidos.add(retPed);
                                }
                                if(retPed.getPedidosext() != null) {
                                    retPed.getPedidosext().addAll(nexts);
                                } else {
                                    retPed.setPedidosext(nexts);
                                }
                            }
                            pedidos = groupedPedidos;
                        }

                        //Cleanup
                        for(Pedido p : pedidos) {
                            // Within each Pedido, an INFORMATIVO line is dropped when an earlier
                            // kept INFORMATIVO line has the same id2, and other lines are kept.
                            // Example: INFORMATIVO lines with id2 12 at printers 3 and 5 leave
                            // only the one that comes first in the list.
                            ArrayList<Pedidoext> remainder = new ArrayList<>();
                            for(Pedidoext pext : p.getPedidosext()) {
                                boolean informativoRepeated = false;
                                for(Pedidoext pext2 : remainder) {
                                    if(pext.getTipoCentro() == TipoCentro.INFORMATIVO &&
                                            pext2.getTipoCentro() == TipoCentro.INFORMATIVO &&
                                            pext.getID2() == pext2.getID2()) {
                                        informativoRepeated = true;
                                        break;
                                    }
                                }
                                if(!informativoRepeated) {
                                    remainder.add(pext);
                                }
                            }
                            p.setPedidosext(remainder);
                        }

                        //Remove fully delivered orders
                        for(Pedido ped : new ArrayList<>(pedidos)) {
                            // A line counts as done when it is ALL_DELIVERED (with
                            // ShowUntilSetAllReady set) or DELIVERED (otherwise), matching the
                            // status setPedidoEntregueTakeAway writes. A Pedido stays only if some
                            // non-INFORMATIVO line is not done, so one with no lines or only
                            // informative lines is removed too. Iterating over a copy lets
                            // pedidos.remove run without a ConcurrentModificationException.
                            boolean removePed = true;
                            for(Pedidoext ext : ped.getPedidosext()) {
                                if((Global.getInstance().ShowUntilSetAllReady && ext.getStatus() != OrderStatus.ALL_DELIVERED)
                                || (!Global.getInstance().ShowUntilSetAllReady && ext.getStatus() != OrderStatus.DELIVERED)) {
                                    if(ext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                                        removePed = false;
                                        break;
                                    }
                                }
                            }
                            if(removePed) {
                                pedidos.remove(ped);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure at any step discards partial results. The null is turned into an empty
                // list below, so callers do not receive null.
                pedidos = null;
            }
        }
        if(pedidos == null) {
            pedidos = new ArrayList<>();
        }
        return pedidos;
    }

    /**
     * Lists orders that have lines in status 7 or 9 outside tipo_centro 2, newest inicio first.
     * Each order's lines are loaded by a second query, in descending id. With no current centres
     * it returns an empty list without querying, and on an exception the orders collected so far
     * are returned. tipo_centro, preparacao, suspensos and primario are not read for these lines.
     */
    @Override
    public ArrayList<Pedido> getPedidosRecuperarTakeAway() {
        ArrayList<Pedido> pedidos = new ArrayList<>();
        if(db != null) {
            try {
                StringBuilder centros = new StringBuilder();
                for (CentroProducao cp : Global.getInstance().CurCentros) {
                    if (centros.length() > 0) {
                        centros.append(",");
                    }
                    centros.append(String.valueOf(cp.getCodigo()));
                }
                if (centros.length() > 0) {
                    ResultSet rs1 = db.GetResult(
                            "SELECT pedidos.id_externo, pedidos.integrador, pedidos.nome_cliente, pedidos.contacto_cliente, " +
                                    "pedidos.referencia_encomenda, pedidos.numero, pedidos.data, " +
                                    "pedidos.inicio, pedidos.fim, pedidos.entrega, pedidos.mesa, pedidos.lugar, " +
                                    "pedidos.emp, empregados.nome as empnome FROM pedidos " +
                                    "INNER JOIN pedidosext ON (pedidosext.numero=pedidos.numero) " +
                                    "LEFT JOIN empregados on pedidos.emp=empregados.codigo WHERE (pedidosext.status = 7 " +
                                    "OR pedidosext.status = 9) AND pedidosext.tipo_centro <> 2 GROUP BY  " +
                                    "pedidos.numero, pedidos.id_externo, pedidos.integrador, pedidos.nome_cliente, pedidos.contacto_cliente, " +
                                    "pedidos.referencia_encomenda, pedidos.data, pedidos.inicio, pedidos.fim," +
                                    "pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp, empregados.nome " +
                                    "HAVING COUNT(pedidosext.id) > 0 ORDER BY pedidos.inicio DESC");

                    if (rs1 != null) {
                        while (rs1.next()) {
                            Pedido nped = new Pedido();
                            nped.setId_externo(rs1.getString("id_externo"));
                            nped.setIntegrador(rs1.getString("integrador"));
                            nped.setNomeCliente(rs1.getString("nome_cliente"));
                            nped.setContactoCliente(rs1.getString("contacto_cliente"));
                            nped.setReferenciaEncomenda(rs1.getString("referencia_encomenda"));
                            nped.setNumero(rs1.getInt("numero"));
                            nped.setData(rs1.getString("data"));
                            nped.setInicio(rs1.getString("inicio"));
                            nped.setFim(rs1.getString("fim"));
                            nped.setEntrega(rs1.getString("entrega"));
                            nped.setMesa(rs1.getInt("mesa"));
                            nped.setLugar(rs1.getInt("lugar"));
                            nped.setEmpregado(rs1.getInt("emp"));
                            nped.setNomeEmpregado(rs1.getString("empnome"));
                            nped.setImpressora(0);

                            ResultSet extResults = db.GetResult("SELECT * FROM pedidosext as p1 " +
                                    "WHERE (status=7 OR status=9) AND numero=" + String.valueOf(nped.getNumero()) + " " +
                                    "AND tipo_centro <> 2 ORDER BY id DESC");
                            // A header is added only when its line query returned a result set. If
                            // GetResult gives null after its retries, that order is left out.
                            if (extResults != null) {
                                nped.setPedidosext(new ArrayList<Pedidoext>());
                                while (extResults.next()) {
                                    Pedidoext nPedidoext = new Pedidoext();
                                    // numero comes from the header rather than the row; both are
                                    // equal because the line query filters on it.
                                    nPedidoext.setNumero(nped.getNumero());
                                    nPedidoext.setImpressora(extResults.getInt("impressora"));
                                    nPedidoext.setID(extResults.getInt("id"));
                                    nPedidoext.setCodigo(extResults.getInt("codigo"));
                                    nPedidoext.setComentario(extResults.getString("comentario"));
                                    nPedidoext.setDescricao(extResults.getString("descricao"));
                                    nPedidoext.setID2(extResults.getInt("id2"));
                                    nPedidoext.setMesa(extResults.getInt("mesa"));
                                    nPedidoext.setLugar(extResults.getInt("lugar"));
                                    nPedidoext.setObs(extResults.getInt("obs"));
                                    nPedidoext.setStatus(OrderStatus.getStatus(extResults.getInt("status")));
                                    nPedidoext.setParentId(extResults.getInt("parentId"));
                                    nPedidoext.setParentDesc(extResults.getString("parentDesc"));
                                    nPedidoext.setParentImpressora(extResults.getInt("parentImpressora"));
                                    nPedidoext.setQtd(extResults.getDouble("qtd"));
                                    nPedidoext.setData(extResults.getString("data"));
                                    nPedidoext.setStatusUpdated(extResults.getString("status_updated"));
                                    nped.getPedidosext().add(nPedidoext);
                                }
                                extResults.getStatement().close();
                                pedidos.add(nped);
                            }
                        }
                        rs1.getStatement().close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pedidos;
    }

    /**
     * Returns orders that still have work at the current centres, one Pedido per order and
     * printer, ordered by entrega then numero. Lines come from a single query and are attached by
     * matching fields. Any Pedido without a non-informative line IN_PROGRESS or STARTED_TIMER is
     * then removed. With no current centres nothing is queried, and any exception yields an empty
     * list.
     */
    @Override
    public ArrayList<Pedido> getPedidosActivos() {
        ArrayList<Pedido> pedidos = null;
        if(db != null) {
            try {
                StringBuilder centros = new StringBuilder();
                for (CentroProducao cp : Global.getInstance().CurCentros) {
                    if (!centros.toString().isEmpty()) {
                        centros.append(",");
                    }
                    centros.append(String.valueOf(cp.getCodigo()));
                }

                String centrosString = centros.toString();
                if (!centrosString.isEmpty()) {
                    pedidos = new ArrayList<Pedido>();
                    // Grouping by pedidosext.impressora splits an order with lines at printers 3
                    // and 5 into two Pedido entries, each carrying its own printer code.
                    ResultSet rs1 = db.GetResult("SELECT pedidos.id_externo, pedidos.integrador, pedidos.numero, pedidos.nome_cliente, " +
                            "pedidos.contacto_cliente, pedidos.referencia_encomenda, " +
                            "pedidos.data, pedidos.inicio, pedidos.fim, pedidos.entrega, pedidos.mesa, pedidos.lugar, pedidos.emp, " +
                            "empregados.nome as empnome, pedidosext.impressora as impressora, pedidosext.mesagrupo as mesagrupo, " +
                            "pedidosext.pessoas as pessoas, pedidosext.zona as zona, cartoes_associados.mesa as mesa_associada " +
                            "FROM pedidos WITH (ROWLOCK) " +
                            "LEFT JOIN cartoes_associados ON cartoes_associados.cartao = (pedidos.mesa-2000) " +
                            "INNER JOIN pedidosext ON (pedidosext.numero=pedidos.numero) " +
                            "LEFT JOIN empregados ON pedidos.emp=empregados.codigo WHERE pedidosext.impressora IN (" + centrosString + ") GROUP BY " +
                            "pedidosext.impressora, pedidos.numero, pedidos.id_externo, pedidos.integrador, " +
                            "pedidos.nome_cliente, pedidos.contacto_cliente, pedidos.referencia_encomenda, " +
                            "pedidos.data, pedidos.inicio, pedidos.fim, pedidos.entrega, pedidos.mesa, pedidos.lugar, " +
                            "pedidos.emp, empregados.nome, cartoes_associados.mesa, " +
                            "pedidosext.mesagrupo, pedidosext.pessoas, pedidosext.zona " +
                            "ORDER BY pedidos.entrega, pedidos.numero ASC");

                    if (rs1 != null) {
                        while (rs1.next()) {
                            Pedido nped = new Pedido();
                            nped.setId_externo(rs1.getString("id_externo"));
                            nped.setIntegrador(rs1.getString("integrador"));
                            nped.setNomeCliente(rs1.getString("nome_cliente"));
                            nped.setContactoCliente(rs1.getString("contacto_cliente"));
                            nped.setReferenciaEncomenda(rs1.getString("referencia_encomenda"));
                            nped.setNumero(rs1.getInt("numero"));
                            nped.setData(rs1.getString("data"));
                            nped.setInicio(rs1.getString("inicio"));
                            nped.setFim(rs1.getString("fim"));
                            nped.setEntrega(rs1.getString("entrega"));
                            nped.setMesa(rs1.getInt("mesa"));
                            nped.setMesaAssociada(rs1.getInt("mesa_associada"));
                            nped.setMesa(rs1.getInt("mesa"));
                            nped.setLugar(rs1.getInt("lugar"));
                            nped.setEmpregado(rs1.getInt("emp"));
                            nped.setNomeEmpregado(rs1.getString("empnome"));
                            nped.setImpressora(rs1.getInt("impressora"));
                            nped.setMesaGrupo(rs1.getInt("mesagrupo"));
                            nped.setPessoas(rs1.getInt("pessoas"));
                            nped.setZona(rs1.getInt("zona"));
                            nped.setPedidosext(new ArrayList<Pedidoext>());
                            pedidos.add(nped);
                        }
                        rs1.getStatement().close();

                        // Times the line query, its mapping and the attach loop for the log below;
                        // the header query is not included.
                        long time = System.currentTimeMillis();
                        ResultSet extResults = db.GetResult("SELECT p1.*, prod.tempoprep as preparacao,\n" +
                                "(SELECT count(c.id) FROM consumo c WHERE mesa=p1.mesa AND lugar= p1.lugar AND impstatus=2 AND impressora = p1.impressora) as suspensos, \n" +
                                "(SELECT TOP 1 impressora FROM pedidosext ext WHERE id2 = p1.id2 AND tipo_centro = 0) as primario \n" +
                                "FROM pedidosext as p1 WITH (ROWLOCK) \n" +
                                "INNER JOIN produtos as prod ON p1.codigo = prod.codigo WHERE p1.impressora IN (" + centrosString + ") ORDER BY p1.id");
                        if (extResults != null) {
                            while (extResults.next()) {
                                Pedidoext nPedidoext = new Pedidoext();
                                nPedidoext.setNumero(extResults.getInt("numero"));
                                nPedidoext.setImpressora(extResults.getInt("impressora"));
                                nPedidoext.setID(extResults.getInt("id"));
                                nPedidoext.setCodigo(extResults.getInt("codigo"));
                                nPedidoext.setComentario(extResults.getString("comentario"));
                                nPedidoext.setDescricao(extResults.getString("descricao"));
                                nPedidoext.setID2(extResults.getInt("id2"));
                                nPedidoext.setMesa(extResults.getInt("mesa"));
                                nPedidoext.setLugar(extResults.getInt("lugar"));
                                nPedidoext.setObs(extResults.getInt("obs"));
                                nPedidoext.setTipoCentro(TipoCentro.getTipo(extResults.getInt("tipo_centro")));
                                nPedidoext.setCentro_primario(extResults.getInt("primario"));
                                nPedidoext.setSuspensos(extResults.getInt("suspensos"));
                                nPedidoext.setStatus(OrderStatus.getStatus(extResults.getInt("status")));
                                nPedidoext.setParentId(extResults.getInt("parentId"));
                                nPedidoext.setParentDesc(extResults.getString("parentDesc"));
                                nPedidoext.setParentImpressora(extResults.getInt("parentImpressora"));
                                nPedidoext.setQtd(extResults.getDouble("qtd"));
                                nPedidoext.setData(extResults.getString("data"));
                                nPedidoext.setPreparacao(extResults.getString("preparacao"));
                                nPedidoext.setStatusUpdated(extResults.getString("status_updated"));
                                nPedidoext.setMesagrupo(extResults.getInt("mesagrupo"));
                                nPedidoext.setPessoas(extResults.getInt("pessoas"));
                                nPedidoext.setZona(extResults.getInt("zona"));
                                // A line joins the first Pedido with equal numero, impressora,
                                // data, mesa and lugar. data is compared as the exact strings the
                                // driver returned for pedidos.data and pedidosext.data, and a line
                                // that matches no header is discarded.
                                for (Pedido p : pedidos) {
                                    if (p.getNumero() == nPedidoext.getNumero() &&
                                            p.getImpressora() == nPedidoext.getImpressora() &&
                                            p.getData().equals(nPedidoext.getData()) &&
                                            p.getMesa() == nPedidoext.getMesa() &&
                                            p.getLugar() == nPedidoext.getLugar()) {
                                        p.getPedidosext().add(nPedidoext);
                                        break;
                                    }
                                }
                            }
                            extResults.getStatement().close();
                            Log.d("SQL", "getPedidosActivos() executed in " + (System.currentTimeMillis() - time) + "ms");

                            //Cleanup
                            for (Pedido p : new ArrayList<>(pedidos)) {
                                // Keeps a Pedido only while at least one non-INFORMATIVO line is
                                // IN_PROGRESS or STARTED_TIMER. A copy of the list is iterated so
                                // removal is allowed.
                                boolean remover = true;
                                for (Pedidoext pext : p.getPedidosext()) {
                                    if ((pext.getStatus() == OrderStatus.IN_PROGRESS || pext.getStatus() == OrderStatus.STARTED_TIMER) &&
                                            pext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                                        remover = false;
                                        break;
                                    }
                                }
                                if (remover) {
                                    pedidos.remove(p);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                pedidos = null;
            }
        }
        if(pedidos == null) {
            pedidos = new ArrayList<>();
        }
        return pedidos;
    }

    /**
     * Like the take-away recovery list, but per printer and limited to the current centres.
     * Headers are grouped by pedidosext.impressora and admit lines in status 1, 5, 7 or 9 outside
     * tipo_centro 2. Each header's lines are then fetched for that printer and numero only, in
     * descending id.
     */
    @Override
    public ArrayList<Pedido> getPedidosRecuperar() {
        ArrayList<Pedido> pedidos = new ArrayList<>();
        if(db != null) {
            try {
                StringBuilder centros = new StringBuilder();
                for (CentroProducao cp : Global.getInstance().CurCentros) {
                    if (!centros.toString().isEmpty()) {
                        centros.append(",");
                    }
                    centros.append(String.valueOf(cp.getCodigo()));
                }

                String centrosString = centros.toString();
                if (!centrosString.isEmpty()) {
                    // In the ORDER BY, DESC applies to inicio only, so entrega sorts ascending and
                    // inicio sorts descending within equal entrega.
                    ResultSet rs1 = db.GetResult("SELECT pedidos.id_externo, pedidos.integrador, pedidos.nome_cliente, " +
                            "pedidos.contacto_cliente, pedidos.referencia_encomenda, " +
                            "pedidos.numero, pedidos.data, pedidos.inicio, pedidos.fim, pedidos.entrega, " +
                            "pedidos.mesa, pedidos.lugar, pedidos.emp, empregados.nome as empnome, pedidosext.impressora as impressora FROM pedidos " +
                            "INNER JOIN pedidosext ON (pedidosext.numero=pedidos.numero) " +
                            "LEFT JOIN empregados on pedidos.emp=empregados.codigo WHERE pedidosext.impressora IN (" + centrosString + ") " +
                            "AND (pedidosext.status=1 " +
                            "OR pedidosext.status = 5 " +
                            "OR pedidosext.status = 7 " +
                            "OR pedidosext.status = 9) " +
                            "AND pedidosext.tipo_centro <> 2 " +
                            "GROUP BY pedidosext.impressora, pedidos.numero, pedidos.id_externo, pedidos.integrador, " +
                            "pedidos.nome_cliente, pedidos.contacto_cliente, pedidos.referencia_encomenda, " +
                            "pedidos.data, pedidos.inicio, pedidos.fim, pedidos.entrega, pedidos.mesa, pedidos.lugar, " +
                            "pedidos.emp, empregados.nome " +
                            "HAVING COUNT(pedidosext.id) > 0 " +
                            "ORDER BY pedidos.entrega, pedidos.inicio DESC");

                    if (rs1 != null) {
                        while (rs1.next()) {
                            Pedido nped = new Pedido();
                            nped.setId_externo(rs1.getString("id_externo"));
                            nped.setIntegrador(rs1.getString("integrador"));
                            nped.setNomeCliente(rs1.getString("nome_cliente"));
                            nped.setContactoCliente(rs1.getString("contacto_cliente"));
                            nped.setReferenciaEncomenda(rs1.getString("referencia_encomenda"));
                            nped.setNumero(rs1.getInt("numero"));
                            nped.setData(rs1.getString("data"));
                            nped.setInicio(rs1.getString("inicio"));
                            nped.setFim(rs1.getString("fim"));
                            nped.setEntrega(rs1.getString("entrega"));
                            nped.setMesa(rs1.getInt("mesa"));
                            nped.setLugar(rs1.getInt("lugar"));
                            nped.setEmpregado(rs1.getInt("emp"));
                            nped.setNomeEmpregado(rs1.getString("empnome"));
                            nped.setImpressora(rs1.getInt("impressora"));

                            // This per-header query repeats the header's status and tipo_centro
                            // conditions, so each Pedido holds exactly the lines that qualified
                            // it.
                            ResultSet extResults = db.GetResult("SELECT * FROM pedidosext as p1 WHERE impressora = " + String.valueOf(nped.getImpressora()) + " AND numero=" +
                                    String.valueOf(nped.getNumero()) + " AND (status=1 OR status=5 OR status=7 OR status=9) " +
                                    "AND tipo_centro <> 2 ORDER BY id DESC");
                            if (extResults != null) {
                                nped.setPedidosext(new ArrayList<Pedidoext>());
                                while (extResults.next()) {
                                    Pedidoext nPedidoext = new Pedidoext();
                                    nPedidoext.setNumero(nped.getNumero());
                                    nPedidoext.setImpressora(extResults.getInt("impressora"));
                                    nPedidoext.setID(extResults.getInt("id"));
                                    nPedidoext.setCodigo(extResults.getInt("codigo"));
                                    nPedidoext.setComentario(extResults.getString("comentario"));
                                    nPedidoext.setDescricao(extResults.getString("descricao"));
                                    nPedidoext.setID2(extResults.getInt("id2"));
                                    nPedidoext.setMesa(extResults.getInt("mesa"));
                                    nPedidoext.setLugar(extResults.getInt("lugar"));
                                    nPedidoext.setObs(extResults.getInt("obs"));
                                    nPedidoext.setStatus(OrderStatus.getStatus(extResults.getInt("status")));
                                    nPedidoext.setParentId(extResults.getInt("parentId"));
                                    nPedidoext.setParentDesc(extResults.getString("parentDesc"));
                                    nPedidoext.setParentImpressora(extResults.getInt("parentImpressora"));
                                    nPedidoext.setQtd(extResults.getDouble("qtd"));
                                    nPedidoext.setData(extResults.getString("data"));
                                    nPedidoext.setStatusUpdated(extResults.getString("status_updated"));
                                    nped.getPedidosext().add(nPedidoext);
                                }
                                extResults.getStatement().close();
                                pedidos.add(nped);
                            }
                        }
                        rs1.getStatement().close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pedidos;
    }

    /**
     * Returns every row of centrosprod, not just the current centres, and logs when the list comes
     * back empty, whether from no rows, no database or an error.
     */
    @Override
    public List<CentroProducao> getCentros() {
        List<CentroProducao> centros = new ArrayList<>();
        if(db != null) {
            try {
                ResultSet rs1 = db.GetResult("SELECT * FROM centrosprod");

                if (rs1 != null) {
                    while (rs1.next()) {
                        CentroProducao nCentro = new CentroProducao();
                        nCentro.setId(rs1.getInt("id"));
                        nCentro.setCodigo(rs1.getInt("codigo"));
                        nCentro.setDescricao(rs1.getString("descricao"));
                        centros.add(nCentro);
                    }
                    rs1.getStatement().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("getCentros", "DB is null");
        }
        if(centros.isEmpty()) {
            Log.d("getCentros", "Sem centros de produ\u00e7\u00e3o.");
        }
        return centros;
    }

    /**
     * The INNER JOIN drops esgotados codes with no produtos row, so such codes do not appear in
     * the list.
     */
    @Override
    public List<Esgotado> getEsgotados() {
        List<Esgotado> esgotados = new ArrayList<>();
        if(db != null) {
            try {
                ResultSet rs1 = db.GetResult("SELECT esgotados.codigo, produtos.descricao FROM esgotados INNER JOIN produtos ON produtos.codigo=esgotados.codigo");

                if (rs1 != null) {
                    while (rs1.next()) {
                        Esgotado nEsgotado = new Esgotado();
                        nEsgotado.setDescricao(rs1.getString("descricao"));
                        nEsgotado.setCodigo(rs1.getInt("codigo"));
                        esgotados.add(nEsgotado);
                    }
                    rs1.getStatement().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return esgotados;
    }

    /**
     * Builds a multi-line text of the impstatus 2 consumo lines at mesa and lugar, one item per
     * line as quantity, a space and description, followed by its observations. Returns an empty
     * string when nothing matches or without a database; on error it keeps the text built so far.
     */
    @Override
    public String getSuspensos(int mesa, int lugar, int printer) {
        StringBuilder suspensos = new StringBuilder();
        if(db != null) {
            try {
                // ##.### prints up to three decimals and drops trailing zeros, so 2.0 becomes 2
                // and 2.5 stays 2.5.
                NumberFormat formatter = new DecimalFormat("##.###");

                // In take-away mode the printer argument is ignored: the filter is the current
                // centres when printersInTakeAway is set and centres exist, otherwise all
                // printers. Outside take-away mode, only the given printer counts.
                String impCheck = "1=1";
                if(Global.getInstance().isTakeAway) {
                    if (Global.getInstance().printersInTakeAway) {
                        StringBuilder centros = new StringBuilder();
                        for (CentroProducao cp : Global.getInstance().CurCentros) {
                            if (!centros.toString().isEmpty()) {
                                centros.append(",");
                            }
                            centros.append(String.valueOf(cp.getCodigo()));
                        }

                        String centrosString = centros.toString();
                        if (!centrosString.isEmpty()) {
                            impCheck = "impressora IN (" + centrosString + ")";
                        }
                    }
                } else {
                    impCheck = "impressora=" + String.valueOf(printer);
                }

                ResultSet sstRs = db.GetResult("SELECT id, qtd, descricao FROM consumo WHERE impstatus=2 AND mesa=" +
                        String.valueOf(mesa) + " AND lugar=" + String.valueOf(lugar) + " AND (" + impCheck + ")");
                if (sstRs != null) {
                    while (sstRs.next()) {
                        int id2 = sstRs.getInt("id");
                        // One extra query per item fetches its observations: consumo rows with
                        // idobs 1 whose id2 is the item's id. Each is appended on a new line
                        // indented by two tabs and marked with an asterisk, so an item reads 2, a
                        // space and its descricao, then a line of two tabs, an asterisk and the
                        // obs text.
                        ResultSet rsObs = db.GetResult("SELECT obs FROM consumo WHERE idobs=1 AND id2 = " + String.valueOf(id2));
                        String obsString = "";
                        if (rsObs != null) {
                            while (rsObs.next()) {
                                obsString += "\n\t\t*" + rsObs.getString("obs");
                            }
                            rsObs.getStatement().close();
                        }
                        double qtd = sstRs.getDouble("qtd");
                        String desc = sstRs.getString("descricao");
                        if (!obsString.isEmpty()) {
                            desc += obsString;
                        }
                        if (suspensos.length() > 0) {
                            suspensos.append("\n");
                        }
                        suspensos.append(formatter.format(qtd)).append(" ").append(desc);
                    }
                    sstRs.getStatement().close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return suspensos.toString();
    }

    /**
     * Maps each zonas row's codigo and descricao. An empty list means no rows, no database or an
     * error.
     */
    @Override
    public List<Zona> getZonas() {
        List<Zona> zonas = new ArrayList<>();
        if(db != null) {
            try {
                ResultSet zonasRS = db.GetResult("SELECT codigo, descricao FROM zonas");

                if (zonasRS != null) {
                    while (zonasRS.next()) {
                        Zona zona = new Zona();
                        zona.setCodigo(zonasRS.getInt("codigo"));
                        zona.setDescricao(zonasRS.getString("descricao"));
                        zonas.add(zona);
                    }
                    zonasRS.getStatement().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return zonas;
    }

    /**
     * Deletes all pedidosext rows at the current centres; the delete trigger from forceDefaults
     * copies their id and numero into pedidosext_apagar. forceReload then lets the next poll
     * report the removal.
     */
    @Override
    public void clearPedidos() {
        if(db != null) {
            StringBuilder centros = new StringBuilder();
            for (CentroProducao cp : Global.getInstance().CurCentros) {
                if (centros.length() > 0) {
                    centros.append(",");
                }
                centros.append(String.valueOf(cp.getCodigo()));
            }
            db.ExecSQL("DELETE FROM pedidosext WHERE impressora IN (" + centros + ")");
            forceReload();
        }
    }

    /**
     * Sets status on the selected lines in memory and in one UPDATE, returning the selected
     * parents for history. A line is selected only when it is checked, not already in the target
     * status and not INFORMATIVO. Rows with tipo_centro 2 that share an id2 with a selected line
     * are updated in the same statement, and status_updated gets the server time.
     */
    private List<Pedidoext> updateStatus(List<Pedidoext> pedidosext, OrderStatus status) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> ids2 = new ArrayList<>();
        List<Pedidoext> updatedPedidos = new ArrayList<>();

        if(db != null) {
            for (Pedidoext pext : pedidosext) {
                if (pext.isChecked() && pext.getStatus() != status && pext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                    pext.setStatus(status);

                    // With agruparqtd on, a line that groups others stands for them. The ids
                    // written to the database are those of its group children, which also get the
                    // new status in memory, while the returned list still holds only the parent.
                    if(Global.getInstance().agruparqtd && pext.getGroupChilds() != null && pext.getGroupChilds().size() > 0) {
                        for(Pedidoext groupChild : pext.getGroupChilds()) {
                            groupChild.setStatus(status);
                            ids.add(groupChild.getID());
                            ids2.add(groupChild.getID2());
                        }
                    } else {
                        ids.add(pext.getID());
                        ids2.add(pext.getID2());
                    }
                    updatedPedidos.add(pext);
                }
            }
            // Example: selecting lines with id 10 and 11 and id2 4 and 5 produces WHERE (id IN
            // (10,11)) OR (id2 IN (4,5) AND tipo_centro = 2).
            StringBuilder idsString = new StringBuilder();
            for(Integer i : ids) {
                if(!idsString.toString().isEmpty()) {
                    idsString.append(",");
                }
                idsString.append(i);
            }

            StringBuilder ids2String = new StringBuilder();
            for(Integer i : ids2) {
                if(!ids2String.toString().isEmpty()) {
                    ids2String.append(",");
                }
                ids2String.append(i);
            }

            db.ExecSQL("UPDATE pedidosext WITH (ROWLOCK) SET status=" +
                    String.valueOf(status.getStatus()) +
                    ", status_updated = GETDATE() WHERE (id IN (" + idsString.toString() + ")) OR (id2 IN (" +
                    ids2String + ") AND tipo_centro = 2)");
        }
        return updatedPedidos;
    }

    /**
     * Marks lines of one order ready. impressora 0 selects the order's lines at every printer; any
     * other value selects only lines at that printer. The lines are flagged checked because
     * updateStatus acts only on checked lines, and it skips INFORMATIVO and already-ready lines.
     */
    @Override
    public void setPedidoPronto(int numeroPedido, int impressora) {
        if(db != null) {
            // Lines are read fresh from the database, so updateStatus compares the target against
            // their stored status.
            ArrayList<Pedidoext> extList = getExtsFromNumero(numeroPedido);
            ArrayList<Pedidoext> mustUpdate = new ArrayList<>();
            for (Pedidoext pext : extList) {
                if (impressora != 0) {
                    if (pext.getImpressora() == impressora) {
                        pext.setChecked(true);
                        mustUpdate.add(pext);
                    }
                } else {
                    pext.setChecked(true);
                    mustUpdate.add(pext);
                }
            }
            setLinhaPronta(mustUpdate);
        }
    }

    /**
     * Writes READY, logs history event 6 for the lines that actually changed, then resets
     * LastCheck.
     */
    @Override
    public void setLinhaPronta(List<Pedidoext> linhaPronta) {
        if(db != null) {
            List<Pedidoext> updatedPedidos = updateStatus(linhaPronta, OrderStatus.READY);
            updateHistory(updatedPedidos, 6, 0);
            forceReload();
        }
    }

    /**
     * Uses the same selection as setPedidoPronto. The final status follows ShowUntilSetAllReady so
     * it matches the one getPedidosTakeAway treats as finished, which takes the order out of that
     * list.
     */
    @Override
    public void setPedidoEntregueTakeAway(int numeroPedido, int impressora) {
        if(db != null) {
            List<Pedidoext> extList = getExtsFromNumero(numeroPedido);
            List<Pedidoext> mustUpdate = new ArrayList<>();
            for (Pedidoext pext : extList) {
                if (impressora != 0) {
                    if (pext.getImpressora() == impressora) {
                        pext.setChecked(true);
                        mustUpdate.add(pext);
                    }
                } else {
                    pext.setChecked(true);
                    mustUpdate.add(pext);
                }
            }
            setLinhaEntregueTakeAway(mustUpdate, Global.getInstance().ShowUntilSetAllReady ? OrderStatus.ALL_DELIVERED : OrderStatus.DELIVERED);
        }
    }

    /**
     * History event 9 is recorded for the changed lines, whichever final status is passed.
     */
    @Override
    public void setLinhaEntregueTakeAway(List<Pedidoext> linhaPronta, OrderStatus finalStatus) {
        if(db != null) {
            List<Pedidoext> updatedPedidos = updateStatus(linhaPronta, finalStatus);
            orderLineDelivered(updatedPedidos);
            forceReload();
        }
    }

    /**
     * Uses the same selection rule as setPedidoPronto, ending in CANCELLED_MON through
     * cancelLinha.
     */
    @Override
    public void cancelPedido(int numeroPedido, int impressora) {
        if(db != null) {
            List<Pedidoext> extList = getExtsFromNumero(numeroPedido);
            List<Pedidoext> mustUpdate = new ArrayList<>();
            for (Pedidoext pext : extList) {
                if (impressora != 0) {
                    if (pext.getImpressora() == impressora) {
                        pext.setChecked(true);
                        mustUpdate.add(pext);
                    }
                } else {
                    pext.setChecked(true);
                    mustUpdate.add(pext);
                }
            }
            cancelLinha(mustUpdate);
        }
    }

    /**
     * Writes CANCELLED_MON and logs history event 10 for the changed lines.
     */
    @Override
    public void cancelLinha(List<Pedidoext> produtosCancelado) {
        if (db != null) {
            List<Pedidoext> updatedPedidos = updateStatus(produtosCancelado, OrderStatus.CANCELLED_MON);
            orderLineCancelled(updatedPedidos);
            forceReload();
        }
    }

    /**
     * Moves lines from originPrinter to destinyPrinter in one SQL batch: all non-INFORMATIVO
     * lines, or only checked ones when onlyChecked is set. Child rows pointing at moved lines get
     * the new parentImpressora, informative rows for the listed INFORMATIVO lines are copied to
     * the destination, and informative rows left at a printer with no other rows are deleted.
     * History event 3 with the destination is written for the selected lines, and LastCheck is
     * reset.
     */
    @Override
    public void transferirPedido(int originPrinter, int destinyPrinter, List<Pedidoext> pedidosext, boolean onlyChecked) {
        if(db != null) {
            List<Integer> ids = new ArrayList<>();
            List<Integer> ids2 = new ArrayList<>();
            List<Pedidoext> updatedPedidos = new ArrayList<>();
            for (Pedidoext pext : pedidosext) {
                // With onlyChecked false, every non-INFORMATIVO line in the list is selected,
                // checked or not.
                if ((pext.isChecked() || !onlyChecked) && pext.getTipoCentro() != TipoCentro.INFORMATIVO) {
                    ids.add(pext.getID());
                    ids2.add(pext.getID2());
                    updatedPedidos.add(pext);
                }
            }
            StringBuilder idsString = new StringBuilder();
            for(Integer i : ids) {
                if(!idsString.toString().isEmpty()) {
                    idsString.append(",");
                }
                idsString.append(String.valueOf(i));
            }
            StringBuilder ids2String = new StringBuilder();
            for(Integer i : ids2) {
                if(!ids2String.toString().isEmpty()) {
                    ids2String.append(",");
                }
                ids2String.append(String.valueOf(i));
            }

            // Informative lines are gathered from the whole list regardless of their checked flag,
            // and are handled by id2 rather than by id.
            StringBuilder info = new StringBuilder();
            for (Pedidoext pext : pedidosext) {
                if (pext.getTipoCentro() == TipoCentro.INFORMATIVO) {
                    if(!info.toString().isEmpty()) {
                        info.append(",");
                    }
                    info.append(pext.getID2());
                }
            }

            StringBuilder query = new StringBuilder();
            // Only rows still at originPrinter move; a selected line at another printer stays
            // where it is but is still included in the history written below. Example: ids 20 and
            // 21 moving from 3 to 5 give SET impressora=5 with WHERE tipo_centro <> 2 AND
            // impressora=3 AND id IN (20,21).
            if(!idsString.toString().isEmpty()) {
                query.append("UPDATE pedidosext WITH (ROWLOCK) SET impressora=")
                        .append(destinyPrinter)
                        .append(", status_updated = GETDATE() WHERE tipo_centro <> 2 AND impressora=")
                        .append(originPrinter)
                        .append(" AND id IN (")
                        .append(idsString.toString())
                        .append(");\n");
            }
            // Rows whose parentId is one of the selected lines' id2 values get parentImpressora
            // set to the destination, whatever printer they sit at.
            if(!ids2String.toString().isEmpty()) {
                query.append("UPDATE pedidosext WITH (ROWLOCK) SET parentImpressora=")
                        .append(destinyPrinter)
                        .append(", status_updated = GETDATE() WHERE tipo_centro <> 2 AND parentId IN (")
                        .append(ids2String)
                        .append(");\n");
            }
            if (!info.toString().isEmpty()) {
                // Any informative copies already at the destination are removed before fresh ones
                // are inserted from the origin, so repeating a transfer does not duplicate them.
                // The copies take the current time as status_updated.
                query.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora=")
                        .append(destinyPrinter)
                        .append(" AND id2 IN (")
                        .append(info)
                        .append(");\n");
                query.append("INSERT INTO pedidosext (numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2, impressora, parentId, parentDesc, parentImpressora, codOrigem, status_updated, tipo_centro, zona, pessoas, mesagrupo) ");
                query.append("(SELECT numero, mesa, lugar, data, codigo, descricao, qtd, comentario, status, obs, id2,")
                        .append(destinyPrinter)
                        .append(", parentId, parentDesc, parentImpressora, codOrigem, GETDATE(), tipo_centro, zona, pessoas, mesagrupo FROM pedidosext ")
                    .append("WHERE tipo_centro = 2 AND impressora=")
                        .append(originPrinter)
                        .append(" AND id2 IN (")
                        .append(info)
                        .append("));\n");
            }

            // Runs on every transfer: tipo_centro 2 rows at a printer that no longer holds any row
            // of another tipo_centro are deleted. This clears the origin's informative rows once
            // all its lines have left.
            query.append("DELETE FROM pedidosext WHERE tipo_centro = 2 AND impressora NOT IN (SELECT impressora FROM pedidosext WHERE tipo_centro <> 2);\n");

            if(!query.toString().isEmpty()) {
                // All statements are sent together as one batch through a single ExecSQL call, and
                // history is written after it.
                db.ExecSQL(query.toString());
                transferOrderLine(updatedPedidos, destinyPrinter);
            }
            forceReload();
        }
    }

    /**
     * For each checked line, deletes and then re-inserts its product code in esgotados, so a code
     * listed twice, or marked again, ends up in a single row. LastCheck is not reset here.
     */
    @Override
    public void setProdutoEsgotado(List<Pedidoext> pedidosext) {
        if(db != null) {
            for (Pedidoext pext : pedidosext) {
                if (pext.isChecked()) {
                    db.ExecSQL("DELETE FROM esgotados WHERE codigo =" + String.valueOf(pext.getCodigo()));
                    db.ExecSQL("INSERT INTO esgotados VALUES (" + String.valueOf(pext.getCodigo()) + ")");
                }
            }
        }
    }

    /**
     * Removes the code of each checked entry from esgotados; unchecked entries are ignored.
     */
    @Override
    public void desbloquearEsgotado(List<Esgotado> esgotados) {
        if(db != null) {
            for (Esgotado e : esgotados) {
                if (e.isChecked()) {
                    db.ExecSQL("DELETE FROM esgotados WHERE codigo =" + String.valueOf(e.getCodigo()));
                }
            }
        }
    }

    /**
     * Uses the same selection as setPedidoPronto, ending in IN_PROGRESS through recuperarLinha.
     */
    @Override
    public void recuperarPedido(int numeroPedido, int impressora) {
        if(db != null) {
            ArrayList<Pedidoext> extList = getExtsFromNumero(numeroPedido);
            ArrayList<Pedidoext> mustUpdate = new ArrayList<>();
            for (Pedidoext pext : extList) {
                if (impressora != 0) {
                    if (pext.getImpressora() == impressora) {
                        pext.setChecked(true);
                        mustUpdate.add(pext);
                    }
                } else {
                    pext.setChecked(true);
                    mustUpdate.add(pext);
                }
            }
            recuperarLinha(mustUpdate);
        }
    }

    /**
     * Returns lines to IN_PROGRESS and logs history event 11, which puts them back into the set
     * getPedidosActivos keeps.
     */
    @Override
    public void recuperarLinha(List<Pedidoext> pedidosext) {
        if(db != null) {
            List<Pedidoext> updatedPedidos = updateStatus(pedidosext, OrderStatus.IN_PROGRESS);
            orderLineRecovered(updatedPedidos);
            forceReload();
        }
    }

    /**
     * Sets STARTED_TIMER without writing a history row. getPedidosActivos still counts such lines
     * as open.
     */
    @Override
    public void setLinhaIniciada(List<Pedidoext> pedidosext) {
        if(db != null) {
            updateStatus(pedidosext, OrderStatus.STARTED_TIMER);
            forceReload();
        }
    }

    /**
     * Reads the login and password columns as stored into User objects. An empty list means no
     * rows, no database or an error.
     */
    @Override
    public ArrayList<User> getUtilizadores() {
        ArrayList<User> utilizadores = new ArrayList<>();
        try {
            if (db != null) {
                ResultSet rs1 = db.GetResult("SELECT login, password FROM utilizadores");

                if (rs1 != null) {
                    while (rs1.next()) {
                        User user = new User();
                        user.setNome(rs1.getString("login"));
                        user.setPassword(rs1.getString("password"));
                        utilizadores.add(user);
                    }
                    rs1.getStatement().close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return utilizadores;
    }

    /**
     * Builds one INSERT per line, joins them with a semicolon and a newline, and runs them as a
     * single batch. Each row uses the line's own impressora as origin and the given code as
     * evento.
     */
    private void updateHistory(List<Pedidoext> mustUpdate, int status, int centro_prod_destino) {
        if(db != null) {
            //Atualizar históricos
            StringBuilder histQueries = new StringBuilder();
            for (Pedidoext p : mustUpdate) {
                String query = getHistoryQuery(p.getMesa(), p.getLugar(), status, p.getID2(), p.getCodigo(), p.getImpressora(), centro_prod_destino, p.getComentario(), p.getQtd());
                histQueries.append(query).append(";\n");
            }
            db.ExecSQL(histQueries.toString());
        }
    }

    /**
     * Fills the historico_mesas columns it has no values for with fixed ones: empty doc and serie,
     * numero 0, sync 1, and mesadestino and lugardestino 0. datahora is the server time, and the
     * line's id2 goes into id_linha.
     */
    private String getHistoryQuery(int mesa, int lugar, int status, int id2, int codigo, int centro_prod_origem, int centro_prod_destino, String comentario, double qtd) {
        //Escape quotes so the comment stays a single SQL literal
        String safeComentario = comentario == null ? null : comentario.replace("'", "''");
        // A comment it's is written as 'it''s'. When comentario is null, string concatenation
        // writes the four letters null between the quotes. qtd uses Double's text form, so a
        // quantity of 2 is written as 2.0.
        String query = "INSERT INTO historico_mesas (datahora, mesa, evento, centro_prod_origem, centro_prod_destino, doc, serie, numero, lugar, sync, id_linha, codigo, comentario, qtd, mesadestino, lugardestino) VALUES " +
        "(GETDATE(), " + String.valueOf(mesa) + ", " + String.valueOf(status) + ", " + String.valueOf(centro_prod_origem) + ", " + String.valueOf(centro_prod_destino) + ", '', '', 0, " +
                String.valueOf(lugar) + ", 1, " + String.valueOf(id2) + ", " + String.valueOf(codigo) + ", '" + safeComentario + "', " + String.valueOf(qtd) + ", 0, 0)";

        return query;
    }

    /**
     * Event 3 is the only history code here that records a destination centre; the other wrappers
     * below pass 0.
     */
    @Override
    public void transferOrderLine(List<Pedidoext> mustUpdate, int centroDestino) {
        updateHistory(mustUpdate, 3, centroDestino);
    }

    /**
     * Writes event 6, the same code setLinhaPronta records directly.
     */
    @Override
    public void orderLineReady(List<Pedidoext> mustUpdate) {
        updateHistory(mustUpdate, 6, 0);
    }

    @Override
    public void orderLineDelivered(List<Pedidoext> mustUpdate) {
        updateHistory(mustUpdate, 9, 0);
    }

    @Override
    public void orderLineCancelled(List<Pedidoext> mustUpdate) {
        updateHistory(mustUpdate, 10, 0);
    }

    @Override
    public void orderLineRecovered(List<Pedidoext> mustUpdate) {
        updateHistory(mustUpdate, 11, 0);
    }

    @Override
    public boolean isConnected() {
        return db == null ? false : db.isConnected();
    }

    /**
     * Closes both connections but keeps db, so isConnected then reports false and the next connect
     * builds a new connector.
     */
    @Override
    public void closeConnection() {
        if(db != null) {
            db.closeConnection();
        }
    }

    /**
     * Static, so the poll state is shared by every SQLRepository in the process and outlives any
     * one connector. hasChanges reads and updates it, getServerDate reads ServerDate, and reset
     * restores the starting values.
     */
    static class LastCheck {
        private static String LastUpdate = "1900-01-01 00:00:00";
        private static int LastSuspensos = 0;
        private static int LastNumPedidos = 0;
        public static Date ServerDate = null;

        static void reset() {
            LastUpdate = "1900-01-01 00:00:00";
            LastSuspensos = 0;
            LastNumPedidos = 0;
            ServerDate = null;
        }
    }

    /**
     * Keeps two connections to the same URL: wrCon for ExecSQL statements and roCon, flagged
     * read-only, for GetResult queries. Connect must succeed before GetResult can run, because
     * GetResult never opens roCon for the first time. ExecSQL, by contrast, opens wrCon whenever
     * it is closed or missing.
     */
    public class SQLConnector {
        Connection wrCon = null;
        Connection roCon = null;
        String classs = "net.sourceforge.jtds.jdbc.Driver";
        String hostdb = "";
        String user = "";
        String pwd = "";

        public SQLConnector(String hostdb, String user, String pwd) {
            this.hostdb = hostdb;
            this.user = user;
            this.pwd = pwd;
        }

        /**
         * The Statement is left open because closing it would also close the ResultSet handed to
         * the caller. The caller closes it with getStatement().close(), which closes the ResultSet too.
         */
        public ResultSet GetResult(String query) {
            ResultSet rs = null;
            int maxTries = 3;
            int tryNum = 0;
            // Makes up to three attempts, with a 50 ms pause after each exception. When roCon was
            // never opened, the attempts end without an exception and null is returned; callers
            // treat null as no data.
            while (tryNum < maxTries) {
                try {
                    try {
                        //Only reconnects a read-only connection that was already opened
                        if (roCon != null && !roIsConnected()) {
                            roConnect();
                        }
                        if (roIsConnected()) {
                            Statement stmt = roCon.createStatement();
                            rs = stmt.executeQuery(query);
                            Global.log("log", "DirectDB GetResult OK : " + query);
                            break;
                        }
                    } catch (Exception e) {
                        Global.log("getResult", "SQLException executing : " + query);
                        e.printStackTrace();
                        Thread.sleep(50);
                    }
                    tryNum++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            return rs;
        }

        /**
         * Follows the same three-attempt pattern as GetResult, but opens the write connection on
         * demand even if it never existed. The statement is closed right away because no result is
         * handed back. A statement the server rejects is tried up to three times, then given up
         * after being logged.
         */
        public void ExecSQL(String sql) {
            int maxTries = 3;
            int tryNum = 0;
            while (tryNum < maxTries) {
                try {
                    try {
                        if (!wrIsConnected()) {
                            wrConnect();
                        }
                        if (wrIsConnected()) {
                            Statement stmt = wrCon.createStatement();
                            stmt.executeUpdate(sql);
                            stmt.close();
                            Global.log("log", "DirectDB ExecSQL OK : " + sql);
                            break;
                        }
                    } catch (Exception e) {
                        Global.log("getResult", "SQLException executing : " + sql);
                        e.printStackTrace();
                        Thread.sleep(50);
                    }
                    tryNum++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * Class.forName loads the jTDS driver so DriverManager can resolve the jtds URL. Failures
         * are logged by message and reported as false, and roCon keeps its previous value in that
         * case.
         */
        private boolean roConnect() {
            boolean success = false;

            try
            {
                Class.forName(classs);
                String conStr = "jdbc:jtds:sqlserver://" + hostdb + ";" + "loginTimeout=5;socketTimeout=10";
                Global.log("log", "Attempting DirectDB connection with URI : '" + conStr + "'");
                roCon = DriverManager.getConnection(conStr, user, pwd);
                roCon.setReadOnly(true);
                success = true;
            }
            catch (Exception e)
            {
                success = false;
                Global.log("log", e.getMessage());
            }

            return success;
        }

        /**
         * roCon is set to null only when close succeeds; if close throws, the reference is kept.
         */
        private void roCloseConnection() {
            if(roCon != null) {
                try {
                    roCon.close();
                    roCon = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * isClosed reports whether the connection was closed, not whether the server is still
         * reachable, so a dropped link can still look connected here.
         */
        private boolean roIsConnected() {
            boolean connected = false;
            try {
                connected = roCon != null && !roCon.isClosed();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connected;
        }

        /**
         * Works like roConnect but assigns wrCon and leaves it writable.
         */
        private boolean wrConnect() {
            boolean success = false;

            try
            {
                Class.forName(classs);
                String conStr = "jdbc:jtds:sqlserver://" + hostdb + ";" + "loginTimeout=5;socketTimeout=10";
                Global.log("log", "Attempting DirectDB connection with URI : '" + conStr + "'");
                wrCon = DriverManager.getConnection(conStr, user, pwd);
                success = true;
            }
            catch (Exception e)
            {
                success = false;
                Global.log("log", e.getMessage());
            }

            return success;
        }

        private void wrCloseConnection() {
            if(wrCon != null) {
                try {
                    wrCon.close();
                    wrCon = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean wrIsConnected() {
            boolean connected = false;
            try {
                connected = wrCon != null && !wrCon.isClosed();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connected;
        }

        /**
         * Each half is closed in its own try block, so a failure closing the read-only connection
         * does not stop the write one from being closed.
         */
        public void closeConnection() {
            roCloseConnection();
            wrCloseConnection();
        }

        /**
         * Returns true only when both connections opened. If the read-only one fails, the write
         * connection stays open, which is why connect closes the connector after a failed Connect.
         */
        public boolean Connect() {
            return wrConnect() && roConnect();
        }

        /**
         * Both connections must report open; connect uses this to choose between reusing the
         * connector and rebuilding it.
         */
        public boolean isConnected() {
            return wrIsConnected() && roIsConnected();
        }
    }
}
