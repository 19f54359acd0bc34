package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's databases: each route is an in-memory H2 database of its own.
 */
public class DB {

    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        return connection;
    }

    private static String plain(String sql) {
        String trimmed = sql.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection(route).prepareStatement(plain(sql))) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        values.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("db", e.getMessage()));
        }
    }

    public static void execute(DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement()) {
            statement.execute(plain(sql));
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("db", e.getMessage()));
        }
    }

    public static void executeBatch(DBRoute route, List<String> sqls) {
        try (Statement statement = connection(route).createStatement()) {
            for (String sql : sqls) {
                statement.addBatch(plain(sql));
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("db", e.getMessage()));
        }
    }

    /**
     * Empties every database opened so far.
     */
    public static synchronized void reset() {
        for (Connection connection : CONNECTIONS.values()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new KDException(new ErrorCode("db", e.getMessage()));
            }
        }
    }
}
