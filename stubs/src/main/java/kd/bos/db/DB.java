/*
 * Stand-in for the host platform's DB layer: runs SQL over JDBC on an H2 in-memory database, one
 * per tenant and route, so that each tenant is one development environment. A database is created
 * from meta-schema.sql on first use.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(route, sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * Runs an insert, update or delete and gives the number of rows it touched.
     */
    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement statement = connection(route).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i].getValue(), params[i].getDbType());
        }
        return statement;
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        String name = RequestContext.get().getTenantId() + "_" + route.getRouteKey();
        Connection connection = CONNECTIONS.get(name);
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/meta-schema.sql");
                 Statement statement = connection.createStatement()) {
                statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SQLException(e);
            }
            CONNECTIONS.put(name, connection);
        }
        return connection;
    }
}
