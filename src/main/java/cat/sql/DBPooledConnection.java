/*
 * Wraps one underlying DBConnection from a DBConnectionPool and guards it with a usable flag.
 * While the flag is set, each operation runs checkState and is forwarded to the wrapped
 * connection. close commits, hands this wrapper back through the pool's freeConnection and clears
 * the flag; after that, guarded calls fail with an SQLException and isClosed reports true. The
 * wrapper also shifts paging arguments into the 1-based row numbering the wrapped connection
 * expects, and it refuses setCatalog. Instances come from the static getInstance methods, which
 * ask DBConnectionPoolManager, or from the protected constructor.
 */
package cat.sql;

import cat.util.DataSet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class DBPooledConnection implements DBConnection {
    /**
     * The pool that close returns this wrapper to.
     */
    final DBConnectionPool pool;
    /**
     * close passes this wrapper, not dbConn, to the pool's freeConnection.
     */
    final DBConnection dbConn;
    /**
     * True from construction until the first successful close; checkState, isClosed and close all
     * read it.
     */
    boolean canUse;

    public static DBPooledConnection getInstance(String dbName) throws SQLException{
        return DBConnectionPoolManager.getInstance().getConnection(dbName);
    }
    public static DBPooledConnection getInstance() throws SQLException{
        return DBConnectionPoolManager.getInstance().getConnection();
    }

    protected DBPooledConnection(DBConnectionPool pool, DBConnection dbConn) throws SQLException{
        this.pool = pool;
        this.dbConn = dbConn;

        // The fields are assigned before this check, but a null argument still aborts
        // construction, so no instance with a null pool or connection is created.
        if(pool == null || dbConn == null){
            throw new NullPointerException();
        }

        canUse = true;
    }

    /**
     * Called at the start of the delegating methods; once close has cleared canUse, any further
     * use becomes an SQLException instead of reaching the wrapped connection.
     */
    private void checkState() throws SQLException{
        if(!canUse){
            throw new SQLException("connection released!");
        }
    }

    public int sqlExecute(String sql) throws SQLException {
        // The short overloads delegate to the full form, which performs the state check.
        return this.sqlExecute(sql, 0);
    }
    public int sqlExecute(String sql, int dbType) throws SQLException {
        this.checkState();
        return dbConn.sqlExecute(sql, dbType);
    }
    public int sqlExecute(String sql, Object params) throws SQLException {
        return this.sqlExecute(sql, params, 0);
    }
    public int sqlExecute(String sql, Object params, int dbType) throws SQLException {
        this.checkState();
        return dbConn.sqlExecute(sql, params, dbType);
    }

    public long sqlExecuteId(String sql) throws SQLException {
        return this.sqlExecuteId(sql, 0);
    }
    public long sqlExecuteId(String sql, int dbType) throws SQLException {
        this.checkState();
        return dbConn.sqlExecuteId(sql, dbType);
    }
    public long sqlExecuteId(String sql, Object params) throws SQLException {
        return this.sqlExecuteId(sql, params, 0);
    }
    public long sqlExecuteId(String sql, Object params, int dbType) throws SQLException {
        this.checkState();
        return dbConn.sqlExecuteId(sql, params, dbType);
    }

    public DataSet sqlQuery(String sql) throws SQLException {
        return this.sqlQuery(sql, 0, 0, 0);
    }
    public DataSet sqlQuery(String sql, int page) throws SQLException {
        return this.sqlQuery(sql, 0, 0, page);
    }
    public DataSet sqlQuery(String sql, int pageSize, int skip) throws SQLException {
        return this.sqlQuery(sql, pageSize, skip, 0);
    }
    /**
     * The actual connection takes a 1-based first row and a row limit, so pageSize rows after
     * skip rows are rows skip + 1 on.
     */
    public DataSet sqlQuery(String sql, int pageSize, int skip, int jdbcType) throws SQLException {
        this.checkState();
        // For example, skip 20 and pageSize 10 pass 21 and 10, so the wrapped connection starts at
        // row 21; a skip of 0 or below passes 0 rather than 1.
        return dbConn.sqlQuery(sql, skip > 0 ? skip + 1 : 0, pageSize, jdbcType);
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
    public DataSet sqlQuery(String sql, Object params, int pageSize, int skip, int jdbcType) throws SQLException {
        this.checkState();
        // Same translation as above, with params bound.
        return dbConn.sqlQuery(sql, params, skip > 0 ? skip + 1 : 0, pageSize, jdbcType);
    }

    public long sqlQueryInt(String sql, long defaultValue) throws  SQLException{
        this.checkState();
        return dbConn.sqlQueryInt(sql, defaultValue);
    }
    public long sqlQueryInt(String sql, Object params, long defaultValue) throws  SQLException{
        this.checkState();
        return dbConn.sqlQueryInt(sql, params, defaultValue);
    }

    public void sqlCall(String sql, int procedureType) throws SQLException {
        this.checkState();
        dbConn.sqlCall(sql, procedureType);
    }
    public void sqlCall(String sql, Object params, int procedureType) throws SQLException {
        this.checkState();
        dbConn.sqlCall(sql, params, procedureType);
    }
    /**
     * Unlike the other short overloads, these two forward straight to the matching wrapped method,
     * so any default procedureType is whatever the wrapped connection applies.
     */
    public void sqlCall(String sql, Object params) throws SQLException {
        this.checkState();
        dbConn.sqlCall(sql, params);
    }
    public void sqlCall(String sql) throws SQLException {
        this.checkState();
        dbConn.sqlCall(sql);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkState();
        // Statements come straight from the wrapped connection and are not tied to this wrapper,
        // so closing them does not release it.
        return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkState();
        return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.checkState();
        return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        this.checkState();
        return dbConn.prepareStatement(sql, autoGeneratedKeys);
    }

    public Connection getJDBCConnection() throws SQLException {
        // checkState guards only obtaining the driver connection; calls made later on the returned
        // object are not checked here.
        this.checkState();
        return dbConn.getJDBCConnection();
    }

    public DataSet getCatalogs() throws SQLException {
        this.checkState();
        return dbConn.getCatalogs();
    }
    public DataSet getSchemas() throws SQLException {
        this.checkState();
        return dbConn.getSchemas();
    }
    public DataSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        this.checkState();
        return dbConn.getTables(catalog, schemaPattern, tableNamePattern, types);
    }
    public DataSet getTableIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        this.checkState();
        return dbConn.getTableIndexInfo(catalog, schema, table, unique, approximate);
    }
    public DataSet getTablePrimaryKeys(String catalog, String schema, String table) throws SQLException {
        this.checkState();
        return dbConn.getTablePrimaryKeys(catalog, schema, table);
    }

    public String getCatalog() throws SQLException {
        this.checkState();
        return dbConn.getCatalog();
    }
    public void setCatalog(String catalog) throws SQLException {
        // Always refused, even while the wrapper is usable, so no state check is needed.
        throw new SQLException("unsupported operation!");
    }
    public DatabaseMetaData getMetaData() throws SQLException {
        this.checkState();
        return dbConn.getMetaData();
    }

    public DataSet getTableMetaData(String table) throws SQLException {
        this.checkState();
        return dbConn.getTableMetaData(table);
    }
    public String nativeSQL(String sql) throws SQLException {
        this.checkState();
        return dbConn.nativeSQL(sql);
    }
    public void beginTransaction() throws SQLException {
        // close commits, so any work still open when the wrapper is closed is committed rather
        // than rolled back.
        this.checkState();
        dbConn.beginTransaction();
    }
    public void releaseSavepoint(Savepoint point) throws SQLException {
        this.checkState();
        dbConn.releaseSavepoint(point);
    }
    public void rollback(Savepoint point) throws SQLException {
        this.checkState();
        dbConn.rollback(point);
    }
    public Savepoint setSavepoint() throws SQLException {
        this.checkState();
        return dbConn.setSavepoint();
    }
    public Savepoint setSavepoint(String name) throws SQLException {
        this.checkState();
        return dbConn.setSavepoint(name);
    }
    public void commit() throws SQLException {
        this.checkState();
        dbConn.commit();
    }
    public void rollback() throws SQLException {
        this.checkState();
        dbConn.rollback();
    }

    public long getLastUseTime() throws SQLException {
        this.checkState();
        return dbConn.getLastUseTime();
    }

    public void activeCheck() throws SQLException {
        // Guarded like the other calls, so it throws once the wrapper is released.
        this.checkState();
        dbConn.activeCheck();
    }

    public boolean isClosed() throws SQLException {
        // A released wrapper reports closed without asking the wrapped connection.
        if(!canUse){
            return true;
        }
        return dbConn.isClosed();
    }
    public void close() throws SQLException {
        // A second close finds canUse false and does nothing, so repeated closes never hand this
        // wrapper to the pool twice.
        if (this.canUse) {
            try {
                // The commit runs first; if it throws, finally still returns the wrapper and
                // clears the flag, and the commit exception then propagates.
                dbConn.commit();
            } finally {
                pool.freeConnection(this);
                // Cleared only after freeConnection; if freeConnection itself throws, the flag
                // stays set and a later close retries the commit and the release.
                this.canUse = false;
            }
        }
    }
}
