/*
 * Wraps one JDBC connection and runs SQL through it, turning each query or metadata result into a
 * DataSet and binding Java values to statement parameters by their runtime type. Each statement
 * method checks the connection, applies a per-call timeout or the default one, binds arguments,
 * executes, closes the statement in a finally block, and records the time of last use only on
 * success. An optional Timer runs a keep-alive check at a fixed interval, and if that check throws
 * it replaces the connection through reconnect. Transactions toggle the connection's auto-commit
 * flag: beginning turns it off, and commit or rollback turn it back on.
 */
package cat.sql;

import cat.io.Logger;
import cat.types.Type;
import cat.util.DataRow;
import cat.util.DataSet;

import java.io.CharArrayReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class DBActualConnection implements DBConnection {

	/**
	 * Timer job that keeps the owner's connection alive, running on the Timer's own thread rather
	 * than the caller's.
	 */
	private static class CheckConnectionTask extends TimerTask {

		final DBActualConnection owner;

		private CheckConnectionTask(DBActualConnection owner) {
			this.owner = owner;
		}

		/**
		 * Any exception from activeCheck, including the one thrown for a closed connection, leads
		 * to a reconnect attempt. A failed reconnect is only logged, with the url and user but no
		 * password, so the task keeps running and tries again at the next interval.
		 */
		@Override
		public void run() {
			try {
				owner.activeCheck();
			} catch (Exception e) {
				owner.log("test connection error!", e);
				try {
					owner.reconnect();
				} catch (Exception e2) {
					owner.log(new StringBuffer(
							"reconnect connection error!(")
							.append(owner.url).append(", ")
							.append(owner.user).append(").").toString(), e2);
				}
			}
		}
	}

	/**
	 * Class objects loaded on first use by javaTypeToSQLType and reused on later calls; null until
	 * the matching branch first runs.
	 */
	static Class cachedIntegerClass, cachedShortClass, cachedByteClass,
			cachedBooleanClass, cachedLongClass, cachedFloatClass,
			cachedDoubleClass, cachedStringClass, cachedCharArrayClass,
			cachedByteArrayClass, cachedSqlDateClass, cachedSqlTimeClass,
			cachedUtilDateClass, cachedTimestampClass;

	/**
	 * Maps a wrapper or value class to a java.sql.Types code by testing exact class equality in a
	 * fixed order, so a subclass of a listed class is not matched. For example, Long.class gives
	 * BIGINT and Float.class gives DOUBLE.
	 */
	static int javaTypeToSQLType(Class javaType) {

		Class lCastClass = cachedIntegerClass;

		// Each block loads its class once and caches it; a ClassNotFoundException becomes a
		// NoClassDefFoundError, so the method never throws a checked exception.
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Integer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedIntegerClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.INTEGER;

		// Short, Byte and Boolean all map to INTEGER like Integer; only Long gets BIGINT.
		lCastClass = cachedShortClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Short");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedShortClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.INTEGER;

		lCastClass = cachedByteClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Byte");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedByteClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.INTEGER;

		lCastClass = cachedBooleanClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Boolean");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedBooleanClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.INTEGER;

		lCastClass = cachedLongClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Long");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedLongClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.BIGINT;

		// Float shares DOUBLE with Double, so both register as double-precision out parameters.
		lCastClass = cachedFloatClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Float");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedFloatClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.DOUBLE;

		lCastClass = cachedDoubleClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.Double");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedDoubleClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.DOUBLE;

		lCastClass = cachedStringClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedStringClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.VARCHAR;

		lCastClass = cachedCharArrayClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("[C");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedCharArrayClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.VARCHAR;

		lCastClass = cachedByteArrayClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("[B");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedByteArrayClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.BINARY;

		// java.sql.Date and java.sql.Time are tested before java.util.Date, but because the match
		// is exact each class ends at its own branch regardless of order.
		lCastClass = cachedSqlDateClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.sql.Date");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedSqlDateClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.DATE;

		lCastClass = cachedSqlTimeClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.sql.Time");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedSqlTimeClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.TIME;

		lCastClass = cachedUtilDateClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.util.Date");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedUtilDateClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.TIMESTAMP;

		lCastClass = cachedTimestampClass;
		if (lCastClass == null) {
			try {
				lCastClass = Class.forName("java.sql.Timestamp");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedTimestampClass = lCastClass;
		}
		if (javaType.equals(lCastClass))
			return Types.TIMESTAMP;

		// Any class not listed above, including a null-typed value, falls through to OTHER.
		return Types.OTHER;
	}

	/**
	 * Copies a stored-procedure result back into an out-parameter holder; plain values at that
	 * index are left alone, so input-only arguments are skipped.
	 */
	static void getParameter(CallableStatement stmt, int idx, Object v)
			throws SQLException {
		if (v instanceof DBCallableOutParameter)
			((DBCallableOutParameter) v).setValue(stmt.getObject(idx));
	}

	/**
	 * Array element i is read from JDBC parameter i + 1, matching how setParameters bound it; a
	 * null array does nothing.
	 */
	static void getParameters(CallableStatement stmt, Object[] args)
			throws SQLException {
		if (args == null)
			return;

		for (int i = 0; i < args.length; i++)
			getParameter(stmt, i + 1, args[i]);
	}

	/**
	 * Binds one value by trying the Type predicates in order, so the first predicate that accepts
	 * v decides the setter. Values no branch accepts are bound as their toString text, and null
	 * becomes a VARCHAR null.
	 */
	static void setParameter(PreparedStatement stmt, int idx, Object v)
			throws SQLException {
		if (Type.isInt(v))
			stmt.setInt(idx, Type.getInt(v, 0));
		else if (Type.isString(v))
			stmt.setString(idx, (String) v);
		else if (Type.isLong(v))
			stmt.setLong(idx, Type.getLong(v, 0L));
		else if (Type.isShort(v))
			stmt.setShort(idx, Type.getShort(v, (short) 0));
		else if (Type.isByte(v))
			stmt.setByte(idx, Type.getByte(v, (byte) 0));
		else if (Type.isBoolean(v))
			stmt.setBoolean(idx, Type.getBoolean(v, false));
		else if (Type.isDouble(v))
			stmt.setDouble(idx, Type.getDouble(v, 0.0));
		else if (Type.isFloat(v))
			stmt.setFloat(idx, Type.getFloat(v, 0.0f));
		else if (Type.isSQLDate(v))
			stmt.setDate(idx, new java.sql.Date(((java.util.Date) v).getTime()));
		else if (Type.isSQLTime(v))
			stmt.setTime(idx, new java.sql.Time(((java.util.Date) v).getTime()));
		else if (Type.isDate(v))
			stmt.setTimestamp(idx,
					new java.sql.Timestamp(((java.util.Date) v).getTime()));
		else if (v instanceof byte[])
			stmt.setBytes(idx, (byte[]) v);
		else if (v instanceof char[]) {
			// The char array is streamed through a reader whose length is the full array length.
			char[] a = (char[]) v;
			stmt.setCharacterStream(idx, new CharArrayReader(a), a.length);
		} else if (v instanceof SQLData)
			stmt.setObject(idx, v);
		else if (v instanceof DBCallableOutParameter
				&& stmt instanceof CallableStatement) {
			// An out-parameter holder is recognised only on a CallableStatement; on a plain
			// PreparedStatement it drops to the toString branch below.
			CallableStatement cstmt = (CallableStatement) stmt;
			DBCallableOutParameter op = (DBCallableOutParameter) v;

			Class type = op.getType();
			Object p = op.getValue();

			// A holder with no current value is bound as a typed null; otherwise its value is
			// bound recursively as an input, giving an in/out parameter.
			if (p == null)
				cstmt.setNull(idx, javaTypeToSQLType(type));
			else
				setParameter(cstmt, idx, p);

			// The out registration uses the holder's declared type, not the type of its current
			// value, so getParameter later reads a value of that SQL type.
			cstmt.registerOutParameter(idx, javaTypeToSQLType(type));
		} else if (v != null)
			stmt.setString(idx, v.toString());
		else
			stmt.setNull(idx, Types.VARCHAR);
	}

	/**
	 * Binds the array left to right starting at JDBC index 1; a null array binds nothing, leaving
	 * placeholders unset.
	 */
	static void setParameters(PreparedStatement stmt, Object[] args)
			throws SQLException {
		if (args == null)
			return;

		for (int i = 0; i < args.length; i++)
			setParameter(stmt, i + 1, args[i]);
	}

	private String driverClass;

	private String url;

	private String user;

	private String password;

	/**
	 * Default statement timeout in seconds, as JDBC's setQueryTimeout expects; 0 means none and is
	 * used only when a call passes no positive timeout.
	 */
	private int queryTimeout = 0;

	/**
	 * Keep-alive interval in minutes; 0 disables automatic checks even when they are requested.
	 */
	private int activeInterval = 0;

	/**
	 * Keep-alive query; when empty, activeCheck reads the catalog list instead.
	 */
	private String activeSQL = "";

	/**
	 * Milliseconds of the last successful statement or reconnect; activeCheck skips its probe if
	 * this is under ten seconds old.
	 */
	private long lastUseTime = System.currentTimeMillis();

	/**
	 * Null before the first connect and after close; isClosed treats null as closed.
	 */
	private Connection conn = null;

	/**
	 * Non-null exactly while automatic checking is on, which is what getAutoActiveCheck reports.
	 */
	private Timer timer = null;

	/**
	 * When null, log writes to standard error instead.
	 */
	private Logger logger = null;

	/**
	 * Stores normalised settings, loads the driver class and opens the first connection, so a
	 * constructed object is connected unless reconnect threw.
	 */
	public DBActualConnection(String driverClass, String url, String user,
			String password, int queryTimeout, int activeInterval,
			String activeSQL) throws SQLException {
		this.driverClass = driverClass;
		this.url = url;
		// Null user and password become empty strings, a non-positive timeout becomes 0 and a
		// negative interval becomes 0, so later code never checks these for null or sign.
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.queryTimeout = queryTimeout <= 0 ? 0 : queryTimeout;
		this.activeInterval = activeInterval < 0 ? 0 : activeInterval;
		this.activeSQL = activeSQL == null ? "" : activeSQL;

		// throw null raises a NullPointerException, so a missing driver class or url fails before
		// any driver is loaded.
		if (driverClass == null || url == null)
			throw null;

		try {
			// Loading the class lets a driver that registers itself in its static initialiser
			// become visible to DriverManager.
			Class.forName(driverClass);
		} catch (Exception e) {
			SQLException e2 = new SQLException(
					"can't find database driver class! (" + e.getMessage() + ")");
			// The stack trace of the original failure is copied so the SQLException points at the
			// class-loading failure.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}

		// conn is still null here, so reconnect skips closing and just opens.
		reconnect();
	}

	/**
	 * Reads the same keys that getConnectionInfo writes, so those properties rebuild an equivalent
	 * object; missing numeric keys default to 0.
	 */
	public DBActualConnection(Properties info) throws SQLException {
		this(info.getProperty("driver-class", null), info.getProperty(
				"connect-url", null), info.getProperty("connect-user", ""),
				info.getProperty("connect-password", ""), Type.getInt(info
						.getProperty("query-timeout"), 0), Type.getInt(info
						.getProperty("active-interval"), 0), info.getProperty(
						"active-sql", ""));
	}

	public DBActualConnection(String driverClass, String url, String user,
			String password) throws SQLException {
		this(driverClass, url, user, password, 0, 0, "");
	}

	public Logger getLogger() {

		return logger;
	}

	public void setLogger(Logger l) {

		logger = l;
	}

	/**
	 * Sends errors to the logger if one is set; otherwise prints a non-empty message and the stack
	 * trace to standard error.
	 */
	private void log(String message, Throwable e) {

		if (logger != null)
			logger.error(message, e);
		else {
			if (message != null && message.length() > 0)
				System.err.println(message);
			if (e != null)
				e.printStackTrace();
		}
	}

	/**
	 * Closes the current connection if open and opens a new one with the stored credentials. If
	 * getConnection throws, conn still refers to the closed old connection, so isClosed stays
	 * true.
	 */
	public void reconnect() throws SQLException {

		if (!isClosed())
			conn.close();

		conn = DriverManager.getConnection(url, user, password);
		updateLastUseTime();
	}

	/**
	 * Every value is non-null, because the constructor rejects a null driver or url and normalises
	 * the rest; the password is included as stored.
	 */
	public Properties getConnectionInfo() {

		Properties info = new Properties();

		info.setProperty("driver-class", driverClass);
		info.setProperty("connect-url", url);
		info.setProperty("connect-user", user);
		info.setProperty("connect-password", password);
		info.setProperty("query-timeout", String.valueOf(queryTimeout));
		info.setProperty("active-interval", String.valueOf(activeInterval));
		info.setProperty("active-sql", activeSQL);

		return info;
	}

	/**
	 * May return null after close; callers receive the live connection, not a copy.
	 */
	public Connection getConnection() {

		return conn;
	}

	public long getLastUseTime() {

		return lastUseTime;
	}

	/**
	 * Called only after a statement or reconnect succeeds; metadata calls and activeCheck do not
	 * call it.
	 */
	protected void updateLastUseTime() {
		lastUseTime = System.currentTimeMillis();
	}

	/**
	 * Turning checks on with a zero interval behaves like turning them off.
	 */
	public void setAutoActiveCheck(boolean auto) {

		if (auto && activeInterval > 0) {
			// An existing timer is kept, so a repeated enable neither reschedules nor adds a
			// second task.
			if (timer == null) {
				timer = new Timer();
				// activeInterval is given in minutes; the check repeats at that interval
				timer.schedule(new CheckConnectionTask(this), activeInterval
						* 1000L * 60L, activeInterval * 1000L * 60L);
			}
		} else {
			// Cancelling discards the timer; a later enable creates a new one, because a cancelled
			// Timer cannot schedule again.
			if (timer != null)
				timer.cancel();
			timer = null;
		}
	}

	public boolean getAutoActiveCheck() {

		return timer != null;
	}

	/**
	 * Probes the connection so a dead one throws; CheckConnectionTask relies on that exception to
	 * trigger a reconnect.
	 */
	public void activeCheck() throws SQLException {

		if (isClosed())
			throw new SQLException("connection closed!");

		// The probe runs only after more than ten seconds idle and outside a transaction, so it
		// never issues a statement inside an open transaction.
		if (System.currentTimeMillis() - getLastUseTime() > 10000L
				&& conn.getAutoCommit()) {

			// A configured query runs and its result is discarded; otherwise getCatalogs serves as
			// a metadata round trip. Neither path updates lastUseTime.
			if (activeSQL.length() > 0) {
				Statement stmt = conn.createStatement();

				// The probe uses the default timeout only; there is no per-call timeout here.
				if (queryTimeout > 0)
					stmt.setQueryTimeout(queryTimeout);

				if (stmt != null) {
					try {
						ResultSet rs = stmt.executeQuery(conn
								.nativeSQL(activeSQL));

						if (rs != null)
							rs.close();
					} finally {
						stmt.close();
					}
				}
			} else
				getCatalogs();
		}
	}

	/**
	 * True when never connected, after close, or when the driver reports the connection closed.
	 */
	public boolean isClosed() throws SQLException {

		return conn == null || conn.isClosed();
	}

	/**
	 * Stops the keep-alive timer first so the task cannot reconnect while closing, then commits
	 * any open transaction before closing.
	 */
	public void close() throws SQLException {

		setAutoActiveCheck(false);

		if (!isClosed() && !conn.getAutoCommit())
			commit();

		if (!isClosed())
			conn.close();

		// Clearing conn makes isClosed true from now on; reconnect can still open a fresh
		// connection later.
		conn = null;
	}

	public int sqlExecute(String sql) throws SQLException {

		return sqlExecute(sql, 0);
	}

	/**
	 * A positive timeout argument wins; otherwise the default applies; with both at 0 no timeout
	 * is set.
	 */
	public int sqlExecute(String sql, int timeout) throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		// Forward-only, updatable statement; the SQL is passed through nativeSQL at execute time.
		Statement stmt = conn.createStatement(
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		int count;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			count = stmt.executeUpdate(conn.nativeSQL(sql));
		} finally {
			stmt.close();
		}
		// Reached only if executeUpdate succeeded, so failed statements do not count as use for
		// the idle test in activeCheck.
		updateLastUseTime();
		return count;
	}

	public int sqlExecute(String sql, Object args) throws SQLException {

		return sqlExecute(sql, args, 0);
	}

	/**
	 * args may be an Object array, a List, or a single value bound to index 1; a null args binds a
	 * VARCHAR null to index 1.
	 */
	public int sqlExecute(String sql, Object args, int timeout)
			throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		PreparedStatement stmt = conn
				.prepareStatement(
						conn.nativeSQL(sql), ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_UPDATABLE);
		int count;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			if (args instanceof Object[])
				setParameters(stmt, (Object[]) args);
			else if (args instanceof List)
				setParameters(stmt, ((List) args).toArray());
			else
				setParameter(stmt, 1, args);

			count = stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return count;
	}

	public long sqlExecuteId(String sql) throws SQLException {

		return sqlExecuteId(sql, 0);
	}

	/**
	 * Returns the last generated key in the key result set's first column, or the update count
	 * when the driver returns an empty key set.
	 */
	public long sqlExecuteId(String sql, int timeout) throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		Statement stmt = conn.createStatement(
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		long luid;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			// luid starts as the update count; for example an insert of 3 rows returning keys 7,
			// 8, 9 ends with 9.
			luid = stmt.executeUpdate(conn.nativeSQL(sql),
					Statement.RETURN_GENERATED_KEYS);

			ResultSet rs = stmt.getGeneratedKeys();
			// When the driver returns no key result set at all, the result is 0 rather than the
			// update count.
			if (rs != null) {
				while (rs.next())
					luid = rs.getLong(1);
				rs.close();
			} else
				luid = 0;
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return luid;
	}

	public long sqlExecuteId(String sql, Object args) throws SQLException {

		return sqlExecuteId(sql, args, 0);
	}

	public long sqlExecuteId(String sql, Object args, int timeout)
			throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		// Unlike sqlExecute, this prepared statement uses default result-set type and concurrency
		// and asks only for generated keys.
		PreparedStatement stmt = conn.prepareStatement(
				conn.nativeSQL(sql), Statement.RETURN_GENERATED_KEYS);
		long luid;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			if (args instanceof Object[])
				setParameters(stmt, (Object[]) args);
			else if (args instanceof List)
				setParameters(stmt, ((List) args).toArray());
			else
				setParameter(stmt, 1, args);

			luid = stmt.executeUpdate();

			ResultSet rs = stmt.getGeneratedKeys();
			if (rs != null) {
				while (rs.next())
					luid = rs.getLong(1);
				rs.close();
			} else
				luid = 0;
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return luid;
	}

	public DataSet sqlQuery(String sql) throws SQLException {

		return sqlQuery(sql, 0, 0, 0);
	}

	public DataSet sqlQuery(String sql, int timeout) throws SQLException {

		return sqlQuery(sql, 0, 0, timeout);
	}

	public DataSet sqlQuery(String sql, int start, int limit)
			throws SQLException {

		return sqlQuery(sql, start, limit, 0);
	}

	/**
	 * Scroll-insensitive, read-only statement, so DBDataSet can position within the results for
	 * paging.
	 */
	public DataSet sqlQuery(String sql, int start, int limit, int timeout)
			throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		Statement stmt = conn.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		DataSet ds;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			// start is treated as 1-based: start 11 with limit 10 caps the driver at 20 rows,
			// enough to reach row 30? No — rows 11 to 20; start 0 or 1 caps at limit.
			if (limit > 0)
				stmt.setMaxRows((start > 0 ? start - 1 : 0) + limit);

			ResultSet rs = stmt.executeQuery(conn.nativeSQL(sql));
			// The DataSet is built while rs is still open, before both rs and stmt are closed.
			ds = new DBDataSet(rs, start, limit);
			rs.close();
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return ds;
	}

	public DataSet sqlQuery(String sql, Object args) throws SQLException {

		return sqlQuery(sql, args, 0, 0, 0);
	}

	public DataSet sqlQuery(String sql, Object args, int timeout)
			throws SQLException {

		return sqlQuery(sql, args, 0, 0, timeout);
	}

	public DataSet sqlQuery(String sql, Object args, int start, int limit)
			throws SQLException {

		return sqlQuery(sql, args, start, limit, 0);
	}

	public DataSet sqlQuery(String sql, Object args, int start, int limit,
			int timeout) throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		PreparedStatement stmt = conn.prepareStatement(
				conn.nativeSQL(sql), ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		DataSet ds;
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			if (limit > 0)
				stmt.setMaxRows((start > 0 ? start - 1 : 0) + limit);

			if (args instanceof Object[])
				setParameters(stmt, (Object[]) args);
			else if (args instanceof List)
				setParameters(stmt, ((List) args).toArray());
			else
				setParameter(stmt, 1, args);

			ResultSet rs = stmt.executeQuery();
			ds = new DBDataSet(rs, start, limit);
			rs.close();
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return ds;
	}

	/**
	 * Returns the first column of the first row as a long, or defaultValue when the query yields
	 * no rows or no columns.
	 */
	public long sqlQueryInt(String sql, long defaultValue) throws SQLException {

		DataSet ds = sqlQuery(sql);
		if (ds.getRowCount() > 0 && ds.getColumnCount() > 0)
			return Type.getLong(ds.cell(0, 0).get(), defaultValue);
		else
			return defaultValue;
	}

	public long sqlQueryInt(String sql, Object args, long defaultValue)
			throws SQLException {

		DataSet ds = sqlQuery(sql, args);
		if (ds.getRowCount() > 0 && ds.getColumnCount() > 0)
			return Type.getLong(ds.cell(0, 0).get(), defaultValue);
		else
			return defaultValue;
	}

	public void sqlCall(String sql) throws SQLException {

		sqlCall(sql, 0);
	}

	/**
	 * Runs a call without arguments, so no out parameters are read back.
	 */
	public void sqlCall(String sql, int timeout) throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		CallableStatement stmt = conn.prepareCall(
				conn.nativeSQL(sql));
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			stmt.execute();
		} finally {
			stmt.close();
		}
		updateLastUseTime();
	}

	public void sqlCall(String sql, Object args) throws SQLException {

		sqlCall(sql, args, 0);
	}

	/**
	 * Binds arguments, executes, then reads out-parameter holders back from the same positions
	 * they were bound at.
	 */
	public void sqlCall(String sql, Object args, int timeout)
			throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		CallableStatement stmt = conn.prepareCall(
				conn.nativeSQL(sql));
		try {
			if (timeout > 0)
				stmt.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				stmt.setQueryTimeout(queryTimeout);

			if (args instanceof Object[])
				setParameters(stmt, (Object[]) args);
			else if (args instanceof List)
				setParameters(stmt, ((List) args).toArray());
			else
				setParameter(stmt, 1, args);

			stmt.execute();

			// Reading back follows the same array, List or single-value dispatch as binding, so a
			// single holder is read from index 1.
			if (args instanceof Object[])
				getParameters(stmt, (Object[]) args);
			else if (args instanceof List)
				getParameters(stmt, ((List) args).toArray());
			else
				getParameter(stmt, 1, args);
		} finally {
			stmt.close();
		}
		updateLastUseTime();
	}

	/**
	 * Same connection as getConnection.
	 */
	public Connection getJDBCConnection() {

		return conn;
	}

	/**
	 * Passes straight to the connection without an isClosed check or a lastUseTime update.
	 */
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {

		return conn.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {

		// The SQL goes through nativeSQL before preparing, as in the sql methods.
		return conn.prepareCall(nativeSQL(sql), resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {

		return conn.prepareStatement(nativeSQL(sql), resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {

		return conn.prepareStatement(nativeSQL(sql), autoGeneratedKeys);
	}

	/**
	 * Assumes conn is non-null; activeCheck uses this as its fallback probe.
	 */
	public DataSet getCatalogs() throws SQLException {

		ResultSet rs = conn.getMetaData().getCatalogs();
		DataSet ds = new DBDataSet(rs);
		rs.close();

		return ds;
	}

	public DataSet getSchemas() throws SQLException {

		ResultSet rs = conn.getMetaData().getSchemas();
		DataSet ds = new DBDataSet(rs);
		rs.close();

		return ds;
	}

	public DataSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {

		ResultSet rs = conn.getMetaData().getTables(catalog, schemaPattern,
				tableNamePattern, types);
		DataSet ds = new DBDataSet(rs);
		rs.close();

		return ds;
	}

	/**
	 * Describes a table's columns by running a query that returns no rows and reading its
	 * ResultSetMetaData into a 15-column DataSet, one row per table column.
	 */
	public DataSet getTableMetaData(String table) throws SQLException {

		if (isClosed())
			throw new SQLException(
					"connection closed or not yet connected!");

		Statement stmt = conn.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		DataSet ds = DataSet.wrap();

		ds.addColumn("Name");
		ds.addColumn("Label");
		ds.addColumn("Type");
		ds.addColumn("TypeName");
		ds.addColumn("Size");
		ds.addColumn("ClassName");
		ds.addColumn("Precision");
		ds.addColumn("Scale");
		ds.addColumn("IsAutoIncrement");
		ds.addColumn("IsNullable");
		ds.addColumn("IsSearchable");
		ds.addColumn("IsSigned");
		ds.addColumn("TableName");
		ds.addColumn("SchemaName");
		ds.addColumn("CatalogName");
		try {
			// an always-false condition returns only the column metadata
			ResultSet rs = stmt.executeQuery(conn.nativeSQL(new StringBuffer(
					"select * from ").append(table).append(" where 1=0")
					.toString()));
			ResultSetMetaData rsmd = rs.getMetaData();

			// JDBC metadata columns are 1-based, hence i + 1 in every accessor.
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				DataRow dr = ds.addRow();

				dr.value("Name").set(rsmd.getColumnName(i + 1));
				dr.value("Label").set(rsmd.getColumnLabel(i + 1));
				dr.value("Type").setInt(rsmd.getColumnType(i + 1));
				dr.value("TypeName").set(rsmd.getColumnTypeName(i + 1));
				dr.value("Size").setInt(rsmd.getColumnDisplaySize(i + 1));
				dr.value("ClassName").set(rsmd.getColumnClassName(i + 1));
				dr.value("Precision").setInt(rsmd.getPrecision(i + 1));
				dr.value("Scale").setInt(rsmd.getScale(i + 1));
				dr.value("IsAutoIncrement").setBoolean(
						rsmd.isAutoIncrement(i + 1));
				// Only columnNullable maps to true; both columnNoNulls and columnNullableUnknown
				// give false.
				dr.value("IsNullable").setBoolean(
						rsmd.isNullable(i + 1) == ResultSetMetaData.columnNullable);
				dr.value("IsSearchable").setBoolean(rsmd.isSearchable(i + 1));
				dr.value("IsSigned").setBoolean(rsmd.isSigned(i + 1));
				dr.value("TableName").set(rsmd.getTableName(i + 1));
				dr.value("SchemaName").set(rsmd.getSchemaName(i + 1));
				dr.value("CatalogName").set(rsmd.getCatalogName(i + 1));
			}

			rs.close();
		} finally {
			stmt.close();
		}
		updateLastUseTime();
		return ds;
	}

	/**
	 * Returns the driver's primary-key description as a DataSet; the result set is closed after
	 * DBDataSet is built.
	 */
	public DataSet getTablePrimaryKeys(String catalog, String schema,
			String table) throws SQLException {

		ResultSet rs = conn.getMetaData().getPrimaryKeys(catalog, schema, table);
		DataSet ds = new DBDataSet(rs);
		rs.close();

		return ds;
	}

	public DataSet getTableIndexInfo(String catalog, String schema,
			String table, boolean unique, boolean approximate)
			throws SQLException {

		ResultSet rs = conn.getMetaData().getIndexInfo(catalog, schema, table,
				unique, approximate);
		DataSet ds = new DBDataSet(rs);
		rs.close();

		return ds;
	}

	public String getCatalog() throws SQLException {

		return conn.getCatalog();
	}

	public void setCatalog(String catalog) throws SQLException {

		conn.setCatalog(catalog);
	}

	public DatabaseMetaData getMetaData() throws SQLException {

		return conn.getMetaData();
	}

	public String nativeSQL(String sql) throws SQLException {

		return conn.nativeSQL(sql);
	}

	/**
	 * Opens a transaction by turning off auto-commit; it stays open until commit or rollback turns
	 * auto-commit back on.
	 */
	public void beginTransaction() throws SQLException {

		conn.setAutoCommit(false);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {

		if (!conn.getAutoCommit())
			conn.releaseSavepoint(savepoint);
	}

	/**
	 * Rolling back to a savepoint leaves auto-commit off, so the transaction stays open; in
	 * auto-commit mode this does nothing.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {

		if (!conn.getAutoCommit())
			conn.rollback(savepoint);
	}

	/**
	 * Taking a savepoint starts a transaction if none is open, which the later commit or rollback
	 * ends.
	 */
	public Savepoint setSavepoint() throws SQLException {

		if (conn.getAutoCommit())
			conn.setAutoCommit(false);
		return conn.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {

		if (conn.getAutoCommit())
			conn.setAutoCommit(false);
		return conn.setSavepoint(name);
	}

	/**
	 * Commits and restores auto-commit; with no open transaction it does nothing, so repeated
	 * calls are harmless.
	 */
	public void commit() throws SQLException {

		if (!conn.getAutoCommit()) {
			conn.commit();
			conn.setAutoCommit(true);
		}
	}

	/**
	 * Rolls back the whole transaction and restores auto-commit; a no-op in auto-commit mode.
	 */
	public void rollback() throws SQLException {

		if (!conn.getAutoCommit()) {
			conn.rollback();
			conn.setAutoCommit(true);
		}
	}
}
