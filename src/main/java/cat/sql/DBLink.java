/*
 * Gives one-call access to a connection pool: each query, update, procedure call and metadata
 * lookup borrows a connection with the configured connect timeout, hands the work to it, and
 * closes it in a finally block, so the connection is released whether the call returns or throws.
 * The pool is set at construction, either given directly or looked up by name through
 * DBConnectionPoolManager, and can be replaced later with use. The statement factories instead
 * keep their connection borrowed until the returned statement is closed, through a reflective
 * proxy. getConnection hands out a borrowed connection that the caller must close.
 */
package cat.sql;

import cat.util.DataSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DBLink implements DB {
    /**
     * Passed to every pool.getConnection call; it is 0 until set, and setConnectTimeout keeps it
     * non-negative.
     */
    private long connectTimeout = 0;

    /**
     * Non-final and read at each call, so after use swaps it, later operations go to the new pool
     * while connections already borrowed are unaffected.
     */
    DBConnectionPool pool;

    public static DBLink useDB(String dbName) throws SQLException {
        return new DBLink(dbName);
    }

    public DBLink(DBConnectionPool pool) {
        // Rejecting null here makes the constructor fail, rather than the first operation, which
        // would dereference pool.
        if (pool == null) throw new NullPointerException();

        this.pool = pool;
    }

    public DBLink(String dbName, long connectTimeout) throws SQLException {
        // The pool lookup runs before the timeout check, so a negative timeout throws
        // IllegalArgumentException only after the named pool has been resolved.
        use(dbName);
        setConnectTimeout(connectTimeout);
    }

    public DBLink() throws SQLException {
        this("");
    }

    public DBLink(String dbName) throws SQLException {
        this(dbName, 0);
    }

    public DBLink(DBConnectionPool pool, long connectTimeout) {
        this(pool);
        setConnectTimeout(connectTimeout);
    }

    public void use(String dbName) throws SQLException {
        // The assignment happens only if the manager returns, so when getPool throws, the previous
        // pool stays in place.
        pool = DBConnectionPoolManager.getInstance().getPool(dbName);
    }

    public String getId() {
        return pool.getId();
    }

    public void setConnectTimeout(long connectTimeout) {
        // Zero is allowed and is the default; a value such as -1 is rejected and leaves the old
        // timeout unchanged.
        if (connectTimeout < 0) {
            throw new IllegalArgumentException();
        }
        this.connectTimeout = connectTimeout;
    }

    public int sqlExecute(String sql) throws SQLException{
        // Overloads without a dbType pass 0 to the full form.
        return this.sqlExecute(sql, 0);
    }

    public int sqlExecute(String sql, int dbType) throws SQLException{
        // The connection is borrowed outside the try block: if getConnection throws, there is
        // nothing to close.
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlExecute(sql, dbType);
        } finally{
            // Runs after the result is computed or the exception is raised, so the connection is
            // never held past the call.
            conn.close();
        }
    }

    public int sqlExecute(String sql, Object params) throws SQLException {
        return this.sqlExecute(sql, params, 0);
    }

    public int sqlExecute(String sql, Object params, int dbType) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlExecute(sql, params, dbType);
        } finally{
            conn.close();
        }
    }

    public long sqlExecuteId(String sql) throws SQLException {
        return this.sqlExecuteId(sql, 0);
    }

    public long sqlExecuteId(String sql, int dbType) throws SQLException{
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlExecuteId(sql, dbType);
        } finally{
            conn.close();
        }
    }

    public long sqlExecuteId(String sql, Object params) throws SQLException {
        return this.sqlExecuteId(sql, params, 0);
    }

    public long sqlExecuteId(String sql, Object params, int dbType) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlExecuteId(sql, params, dbType);
        } finally{
            conn.close();
        }
    }

    public DataSet sqlQuery(String sql) throws SQLException {
        return this.sqlQuery(sql, 0, 0, 0);
    }

    public DataSet sqlQuery(String sql, int page) throws SQLException {
        return this.sqlQuery(sql, 0, 0, page);
    }

    /**
     * pageSize rows after the first skip rows.
     */
    public DataSet sqlQuery(String sql, int pageSize, int skip) throws SQLException {
        // For example, pageSize 10 and skip 20 ask for rows 21 to 30, with dbType 0.
        return this.sqlQuery(sql, pageSize, skip, 0);
    }

    public DataSet sqlQuery(String sql, int pageSize, int skip, int dbType) throws SQLException {
        // pageSize and skip are forwarded unchanged to the borrowed connection, which does any
        // translation into its own row numbering.
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlQuery(sql, pageSize, skip, dbType);
        } finally{
            conn.close();
        }
    }

    public DataSet sqlQuery(String sql, Object params) throws SQLException {
        return this.sqlQuery(sql, params, 0, 0, 0);
    }

    public DataSet sqlQuery(String sql, Object params, int page) throws SQLException {
        return this.sqlQuery(sql, params, 0, 0, page);
    }

    public DataSet sqlQuery(String sql, Object params, int pageSize, int skip) throws SQLException {
        return this.sqlQuery(sql, params, pageSize, skip, 0);
    }

    public DataSet sqlQuery(String sql, Object params, int pageSize, int skip, int dbType) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlQuery(sql, params, pageSize, skip, dbType);
        } finally{
            conn.close();
        }
    }

    /**
     * Unlike the query and execute methods, these have no dbType overloads; defaultValue is
     * forwarded unchanged.
     */
    public long sqlQueryInt(String sql, long defaultValue) throws  SQLException{
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlQueryInt(sql, defaultValue);
        } finally{
            conn.close();
        }
    }

    public long sqlQueryInt(String sql, Object params, long defaultValue) throws  SQLException{
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.sqlQueryInt(sql, params, defaultValue);
        } finally{
            conn.close();
        }
    }

    /**
     * The params-only and sql-only forms below pass 0 as procedureType.
     */
    public void sqlCall(String sql, int procedureType) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            conn.sqlCall(sql, procedureType);
        } finally{
            conn.close();
        }
    }

    public void sqlCall(String sql, Object params, int procedureType) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            conn.sqlCall(sql, params, procedureType);
        } finally{
            conn.close();
        }
    }
    public void sqlCall(String sql, Object params) throws SQLException {
        this.sqlCall(sql, params, 0);
    }

    public void sqlCall(String sql) throws SQLException {
        this.sqlCall(sql, 0);
    }

    /**
     * The statement keeps its pooled connection until the statement itself is closed, so no other
     * borrower shares the connection meanwhile; the connection goes back at once if the statement
     * can't be made.
     */
    private static Object holdConnection(final DBConnection conn, final Statement stmt, Class type) {
        // The proxy implements only the requested interface, so callers get a plain Statement,
        // CallableStatement or PreparedStatement and nothing driver-specific.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    // Each call is forwarded to the real statement by reflection.
                    return method.invoke(stmt, args);
                } catch (InvocationTargetException e) {
                    // Reflection wraps whatever the statement throws; unwrapping rethrows the
                    // original, such as the driver's SQLException, so callers see the same
                    // exceptions as with an unproxied statement.
                    throw e.getTargetException();
                } finally {
                    // Only a method named close triggers the release, and it runs in finally, so
                    // the connection is closed even if closing the statement throws; isClosed and
                    // every other method leave the connection borrowed.
                    if (method.getName().equals("close")) conn.close();
                }
            }
        });
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // From here on, the connection either belongs to the proxy or, on failure, is closed
        // below.
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return (Statement) holdConnection(conn, conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), Statement.class);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return (CallableStatement) holdConnection(conn, conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), CallableStatement.class);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return (PreparedStatement) holdConnection(conn, conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), PreparedStatement.class);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return (PreparedStatement) holdConnection(conn, conn.prepareStatement(sql, autoGeneratedKeys), PreparedStatement.class);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * The metadata lookups follow the same borrow, delegate and close pattern as the queries.
     */
    public DataSet getCatalogs() throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getCatalogs();
        } finally{
            conn.close();
        }
    }

    public DataSet getSchemas() throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getSchemas();
        } finally{
            conn.close();
        }
    }

    public DataSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getTables(catalog, schemaPattern, tableNamePattern, types);
        } finally{
            conn.close();
        }
    }

    public DataSet getTableIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getTableIndexInfo(catalog, schema, table, unique, approximate);
        } finally{
            conn.close();
        }
    }

    public DataSet getTablePrimaryKeys(String catalog, String schema, String table) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getTablePrimaryKeys(catalog, schema, table);
        } finally{
            conn.close();
        }
    }

    public DataSet getTableMetaData(String table) throws SQLException {
        DBConnection conn = pool.getConnection(connectTimeout);
        try {
            return conn.getTableMetaData(table);
        } finally{
            conn.close();
        }
    }

    /**
     * Unlike every other method, nothing here closes the connection; the caller owns it and must
     * close it to release it.
     */
    public DBConnection getConnection() throws SQLException {
        return this.pool.getConnection(connectTimeout);
    }
}
