// Stand-in for the host platform's DB: one embedded H2 database, opened on first use with the message center's
// schema and the host's tables; each thread works on its own connection.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public class DB {

    public static final String URL_PROPERTY = "mc.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:messagecenter;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static boolean initialized;

    /**
     * The algoKey and route arguments are ignored in this stub, so every route reads and writes
     * the one embedded H2 database, unlike the platform's DB, which selects the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(sql, params));
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof Clob) {
                        Clob clob = (Clob) value;
                        value = clob.getSubString(1, (int) clob.length());
                    }
                    row.put(meta.getColumnLabel(i).toLowerCase(), value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    static Object toJdbc(Object value) {
        if (value == null || value instanceof Number || value instanceof String || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value.toString();
    }

    public static Connection connection() {
        Connection conn = CONNECTION.get();
        if (conn == null) {
            try {
                conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
                initialize(conn);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            CONNECTION.set(conn);
        }
        return conn;
    }

    private static synchronized void initialize(Connection conn) throws SQLException {
        if (!initialized) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/messagecenter.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/host.sql'");
            }
            initialized = true;
        }
    }
}
