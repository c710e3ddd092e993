// Stands in for the Microsoft SQL Server of the point of sale, which cannot be had on this machine:
// a java.sql.Driver, registered ahead of jTDS by start(), that answers the jTDS URLs for this machine
// (jdbc:jtds:sqlserver://127.0.0.1 or localhost[:1433]/DATABASE) with an H2 database in MSSQLServer mode
// holding the POS tables and a few demo rows. The T-SQL shapes H2 lacks are rewritten on the way:
// IF <cond> BEGIN <stmt> END, <stmt>; IF @@ROWCOUNT = 0 <stmt>, DELETE a FROM t a INNER JOIN ...,
// ON [PRIMARY], ALTER COLUMN c type NOT NULL, and CREATE TRIGGER (mapped by name to the Java triggers of SqlServerCatalog).
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlServerStandIn implements Driver {
    public static final String DATABASE = "zsrest_2016_0";
    public static final String USER = "sa";
    public static final String PASSWORD = "standin";

    private static final Pattern URL = Pattern.compile("(?i)jdbc:jtds:sqlserver://(127\\.0\\.0\\.1|localhost)(?::1433)?(?:/([^;]*))?(;.*)?");
    private static final Pattern IF_BLOCK = Pattern.compile("(?is)\\s*IF\\s+(.+?)\\s+BEGIN\\s+(.*)\\s+END\\s*");
    private static final Pattern ROWCOUNT = Pattern.compile("(?i);\\s*IF\\s+@@ROWCOUNT\\s*=\\s*0\\s+");
    private static final Pattern DELETE_JOIN = Pattern.compile(
        "(?is)\\s*DELETE\\s+(\\w+)\\s+FROM\\s+(\\w+)\\s+\\1\\s+INNER\\s+JOIN\\s+(\\w+)\\s+(\\w+)\\s+ON\\s+(.+?)\\s+WHERE\\s+(.+)");
    private static final Pattern TRIGGER = Pattern.compile("(?is)\\s*CREATE\\s+TRIGGER\\s+(?:\\[dbo\\]\\.)?\\[?(\\w+)\\]?\\s+ON\\s+.*");
    private static final Map<String, String> TRIGGERS = Map.of(
        "pedidos_apagar", "AFTER DELETE ON pedidosext FOR EACH ROW CALL 'sqlserver.SqlServerCatalog$PedidosApagar'",
        "pedidos_lastupdate", "BEFORE UPDATE ON pedidosext FOR EACH ROW CALL 'sqlserver.SqlServerCatalog$PedidosLastUpdate'",
        "consumo_transfer", "AFTER UPDATE ON consumo FOR EACH ROW CALL 'sqlserver.SqlServerCatalog$ConsumoTransfer'");

    private static int generation;
    private static String h2Url;

    /** Registers the stand-in ahead of jTDS with a fresh database (POS tables and demo rows). */
    public static synchronized void start() throws SQLException {
        List<Driver> others = new ArrayList<>();
        for (Driver d : Collections.list(DriverManager.getDrivers())) {
            DriverManager.deregisterDriver(d);
            if (!(d instanceof SqlServerStandIn)) others.add(d);
        }
        DriverManager.registerDriver(new SqlServerStandIn());
        for (Driver d : others) DriverManager.registerDriver(d);
        if (h2Url != null) try (Connection c = h2(h2Url)) {
            c.createStatement().execute("SHUTDOWN");
        }
        h2Url = "jdbc:h2:mem:sqlserver" + (++generation) + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        try (Connection c = h2(h2Url); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA dbo");
            s.execute("CREATE SCHEMA sys");
            s.execute("SET SCHEMA dbo");
            for (String sql : SqlServerSeed.POS) s.execute(sql);
            for (String sql : SqlServerCatalog.INSTALL) s.execute(sql);
        }
    }

    private static Connection h2(String url) throws SQLException {
        return new org.h2.Driver().connect(url, new Properties());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches()) return null;
        String user = info.getProperty("user"), db = m.group(2) == null ? "" : m.group(2);
        if (!USER.equalsIgnoreCase(user) || !PASSWORD.equals(info.getProperty("password")))
            throw new SQLException("Login failed for user '" + user + "'.", "28000", 18456);
        if (!DATABASE.equalsIgnoreCase(db))
            throw new SQLException("Cannot open database \"" + db + "\" requested by the login. The login failed.", "S1000", 4060);
        Connection h2 = h2(h2Url);
        try (Statement s = h2.createStatement()) {
            s.execute("SET SCHEMA dbo");
        }
        return wrap(Connection.class, (method, args) -> {
            // Only statements from the no-argument createStatement, and prepareStatement given the
            // SQL alone, get the T-SQL rewrites; other overloads and prepareCall pass the text to
            // H2 unchanged, where jTDS sends any of them to the server as written.
            if (method.getName().equals("createStatement") && args == null) {
                Statement s = h2.createStatement();
                return wrap(Statement.class, (sm, a) -> a != null && a.length == 1 && a[0] instanceof String
                    && sm.getName().startsWith("execute") ? run(s, sm, (String) a[0]) : sm.invoke(s, a));
            }
            if (method.getName().equals("prepareStatement") && args.length == 1) return prepare(h2, (String) args[0]);
            return method.invoke(h2, args);
        });
    }

    /** One batch through a plain Statement: IF blocks run their body when the condition holds. */
    private static Object run(Statement s, Method method, String sql) throws Exception {
        Matcher m = IF_BLOCK.matcher(sql);
        if (!m.matches()) return method.invoke(s, tsql(sql));
        boolean holds;
        try (ResultSet rs = s.executeQuery("SELECT CASE WHEN " + m.group(1) + " THEN 1 ELSE 0 END")) {
            holds = rs.next() && rs.getInt(1) == 1;
        }
        int count = holds ? s.executeUpdate(tsql(m.group(2))) : 0;
        // When an IF block matched, execute gives false here whatever the body was, and the body's
        // own results are not passed on, unlike a batch sent through jTDS.
        return method.getReturnType() == int.class ? (Object) count : method.getReturnType() == boolean.class ? (Object) false : null;
    }

    /** A prepared batch; "stmt; IF @@ROWCOUNT = 0 stmt" becomes parts whose later ones run only when the one before changed no row. */
    private static PreparedStatement prepare(Connection h2, String sql) throws SQLException {
        String[] texts = ROWCOUNT.split(sql);
        if (texts.length == 1) return h2.prepareStatement(tsql(sql));
        List<PreparedStatement> parts = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (String text : texts) {
            parts.add(h2.prepareStatement(tsql(text)));
            counts.add(text.replaceAll("'[^']*'", "").replaceAll("[^?]", "").length());
        }
        return wrap(PreparedStatement.class, (method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                int i = (Integer) args[0], p = 0;
                while (i > counts.get(p)) i -= counts.get(p++);
                Object[] shifted = args.clone();
                shifted[0] = i;
                return method.invoke(parts.get(p), shifted);
            }
            if (name.equals("executeUpdate") || name.equals("execute")) {
                int count = 0;
                for (PreparedStatement part : parts) if (part == parts.get(0) || count == 0) count = part.executeUpdate();
                return name.equals("execute") ? (Object) false : (Object) count;
            }
            if (name.equals("close")) {
                for (PreparedStatement part : parts) part.close();
                return null;
            }
            return method.invoke(parts.get(0), args);
        });
    }

    /** The T-SQL shapes H2 reads otherwise. */
    static String tsql(String sql) throws SQLException {
        Matcher t = TRIGGER.matcher(sql);
        if (t.matches()) {
            // Only the three names in TRIGGERS can be created: the T-SQL body is dropped and the
            // matching Java trigger runs instead, whereas SQL Server runs the body it was given.
            String body = TRIGGERS.get(t.group(1).toLowerCase());
            if (body == null) throw new SQLException("The stand-in has no trigger named " + t.group(1));
            return "CREATE TRIGGER " + t.group(1) + " " + body;
        }
        Matcher d = DELETE_JOIN.matcher(sql);
        if (d.matches())
            sql = "DELETE FROM " + d.group(2) + " " + d.group(1) + " WHERE EXISTS (SELECT 1 FROM " + d.group(3) + " " + d.group(4)
                + " WHERE " + d.group(5) + " AND (" + d.group(6) + "))";
        // SQL Server's ALTER COLUMN to the same type keeps the column's IDENTITY; H2's would drop it
        return sql.replaceAll("(?i)\\)\\s*ON\\s+\\[PRIMARY\\]", ")").replaceAll("(?i)(ALTER\\s+COLUMN\\s+\\w+)\\s+\\w+\\s+NOT\\s+NULL", "$1 SET NOT NULL");
    }

    private interface Call {
        Object call(Method method, Object[] args) throws Exception;
    }

    private static <T> T wrap(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(SqlServerStandIn.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            try {
                return call.call(method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // An empty list here, where jTDS describes its connection properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
