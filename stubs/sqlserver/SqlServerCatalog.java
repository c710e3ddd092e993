// Stands in for the parts of Microsoft SQL Server's catalog that the app's T-SQL reads
// (OBJECT_ID, OBJECT_NAME, OBJECTPROPERTY, COL_LENGTH, DATALENGTH, DB_ID and the catalog views)
// and for the three triggers the app creates, as H2 functions and H2 Java triggers.
package sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class SqlServerCatalog {
    static final int DB_ID = 5;

    /**
     * These views carry only the columns written here, such as name and object_id for sys.tables
     * and name, id and xtype U or TR for sysobjects, far fewer than SQL Server's.
     */
    static final String[] INSTALL = {
        "CREATE ALIAS OBJECT_ID FOR 'sqlserver.SqlServerCatalog.objectId'",
        "CREATE ALIAS OBJECT_NAME FOR 'sqlserver.SqlServerCatalog.objectName'",
        "CREATE ALIAS OBJECTPROPERTY FOR 'sqlserver.SqlServerCatalog.objectProperty'",
        "CREATE ALIAS COL_LENGTH FOR 'sqlserver.SqlServerCatalog.colLength'",
        "CREATE ALIAS DATALENGTH FOR 'sqlserver.SqlServerCatalog.dataLength'",
        "CREATE ALIAS DB_ID FOR 'sqlserver.SqlServerCatalog.dbId'",
        "CREATE VIEW sys.tables AS SELECT TABLE_NAME AS name, dbo.OBJECT_ID(TABLE_NAME) AS object_id"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo' AND TABLE_TYPE = 'BASE TABLE'",
        "CREATE VIEW dbo.sysobjects AS SELECT TABLE_NAME AS name, dbo.OBJECT_ID(TABLE_NAME) AS id, 'U' AS xtype"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo' AND TABLE_TYPE = 'BASE TABLE'"
            + " UNION SELECT TRIGGER_NAME, dbo.OBJECT_ID(TRIGGER_NAME), 'TR' FROM INFORMATION_SCHEMA.TRIGGERS",
        "CREATE VIEW dbo.sysindexes AS SELECT INDEX_NAME AS name, dbo.OBJECT_ID(TABLE_NAME) AS id"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = 'dbo'",
        "CREATE VIEW sys.key_constraints AS SELECT CONSTRAINT_NAME AS name, 'PK' AS type, dbo.OBJECT_ID(TABLE_NAME) AS parent_object_id"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = 'dbo' AND CONSTRAINT_TYPE = 'PRIMARY KEY'",
        // SQL Server moves last_user_update on every write to a table; here for the tables the app watches.
        "CREATE TABLE sys.dm_db_index_usage_stats (database_id int, object_id int, index_id int, last_user_update datetime)",
        "INSERT INTO sys.dm_db_index_usage_stats SELECT " + DB_ID + ", dbo.OBJECT_ID(name), 1, GETDATE() FROM sys.tables WHERE name IN ('pedidos', 'consumo')",
        "CREATE TRIGGER usage_pedidos AFTER INSERT, UPDATE, DELETE ON pedidos FOR EACH ROW CALL 'sqlserver.SqlServerCatalog$Usage'",
        "CREATE TRIGGER usage_consumo AFTER INSERT, UPDATE, DELETE ON consumo FOR EACH ROW CALL 'sqlserver.SqlServerCatalog$Usage'",
    };

    private SqlServerCatalog() {
    }

    private static List<String[]> objects(Connection c) throws SQLException {
        List<String[]> all = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery("SELECT TABLE_NAME, 'U' FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo'"
                + " UNION ALL SELECT TRIGGER_NAME, 'TR' FROM INFORMATION_SCHEMA.TRIGGERS")) {
            while (rs.next()) all.add(new String[] {rs.getString(1), rs.getString(2)});
        }
        return all;
    }

    private static int idOf(String name) {
        // Ids come from the lowercased name's hash, so a name keeps its id in every fresh
        // database, whereas SQL Server assigns ids when objects are created.
        return Math.abs(name.toLowerCase().hashCode() % 1000000000) + 1;
    }

    private static String bare(String name) {
        String n = name.replace("[", "").replace("]", "").trim();
        return n.toLowerCase().startsWith("dbo.") ? n.substring(4) : n;
    }

    /**
     * Only dbo tables and triggers are found here, while SQL Server's OBJECT_ID also finds views,
     * constraints, procedures and other schemas, and takes an optional type argument.
     */
    public static Integer objectId(Connection c, String name) throws SQLException {
        if (name == null) return null;
        for (String[] o : objects(c)) if (o[0].equalsIgnoreCase(bare(name))) return idOf(o[0]);
        return null;
    }

    public static String objectName(Connection c, Integer id) throws SQLException {
        if (id == null) return null;
        for (String[] o : objects(c)) if (idOf(o[0]) == id) return o[0];
        return null;
    }

    public static Integer objectProperty(Connection c, Integer id, String property) throws SQLException {
        // Only IsTrigger is answered here; SQL Server's OBJECTPROPERTY answers many other
        // properties, which give null here.
        if (id == null || !"IsTrigger".equalsIgnoreCase(property)) return null;
        for (String[] o : objects(c)) if (idOf(o[0]) == id) return "TR".equals(o[1]) ? 1 : 0;
        return null;
    }

    public static Integer colLength(Connection c, String table, String column) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(CHARACTER_OCTET_LENGTH, 8) FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'dbo' AND LOWER(TABLE_NAME) = LOWER(?) AND LOWER(COLUMN_NAME) = LOWER(?)")) {
            ps.setString(1, bare(table));
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                // Non-character columns give 8 here, where SQL Server gives their storage size (4
                // for int), and lengths stop at 8000, where SQL Server gives -1 for max types.
                return rs.next() ? (int) Math.min(rs.getLong(1), 8000) : null;
            }
        }
    }

    public static Integer dataLength(byte[] value) {
        return value == null ? null : value.length;
    }

    public static int dbId() {
        // Always 5, with no name argument, where SQL Server's DB_ID gives the actual id of the
        // current or named database.
        return DB_ID;
    }

    /** Moves the table's last_user_update in sys.dm_db_index_usage_stats after each write. */
    public static class Usage extends Base {
        private int id;

        @Override
        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) {
            id = idOf(trigger.substring(trigger.indexOf("usage_") + 6));
        }

        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            try (PreparedStatement ps = c.prepareStatement("UPDATE sys.dm_db_index_usage_stats SET last_user_update = ? WHERE object_id = ?")) {
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        }
    }

    /** Column positions of a row, read by name on the first row. */
    abstract static class Base implements org.h2.api.Trigger {
        private List<String> columns;

        @Override
        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) {
        }

        int col(Connection c, String table, String name) throws SQLException {
            if (columns == null) {
                columns = new ArrayList<>();
                try (ResultSet rs = c.getMetaData().getColumns(null, "dbo", table, null)) {
                    while (rs.next()) columns.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            return columns.indexOf(name);
        }
    }

    /** pedidos_apagar: AFTER DELETE on pedidosext, records id and numero in pedidosext_apagar. */
    public static class PedidosApagar extends Base {
        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO pedidosext_apagar (id, numero) VALUES (?, ?)")) {
                ps.setObject(1, oldRow[col(c, "pedidosext", "id")]);
                ps.setObject(2, oldRow[col(c, "pedidosext", "numero")]);
                ps.executeUpdate();
            }
        }
    }

    /** pedidos_lastupdate: every updated pedidosext row gets lastupdate = GETDATE() (a BEFORE UPDATE row edit). */
    public static class PedidosLastUpdate extends Base {
        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            newRow[col(c, "pedidosext", "lastupdate")] = new Timestamp(System.currentTimeMillis());
        }
    }

    /** consumo_transfer: a consumo row moved to another mesa/lugar stamps the old ones on its pedidosext lines. */
    public static class ConsumoTransfer extends Base {
        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            int mesa = col(c, "consumo", "mesa"), lugar = col(c, "consumo", "lugar");
            if (!differ(oldRow[mesa], newRow[mesa]) && !differ(oldRow[lugar], newRow[lugar])) return;
            try (PreparedStatement ps = c.prepareStatement("UPDATE pedidosext SET last_transfer_date = GETDATE(),"
                    + " last_transfer_mesa = ?, last_transfer_lugar = ? WHERE id2 = ?")) {
                ps.setObject(1, oldRow[mesa]);
                ps.setObject(2, oldRow[lugar]);
                ps.setObject(3, oldRow[col(c, "consumo", "id")]);
                ps.executeUpdate();
            }
        }

        private static boolean differ(Object a, Object b) {
            return a != null && b != null && !a.equals(b);
        }
    }
}
