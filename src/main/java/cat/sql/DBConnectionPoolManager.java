/*
 * Builds named DBConnectionPool objects from a Config tree and routes connection requests to them
 * by id, behind a process-wide singleton. initPoolManager replaces any current singleton,
 * releasing its pools first, and each getInstance overload with arguments reinitialises before
 * returning the singleton. Ids and aliases share one map, so several keys can point at the same
 * pool, and a null or empty id means the default id. After release, pool listing, lookup and
 * connection methods throw IllegalStateException.
 */
package cat.sql;

import cat.io.Logger;
import cat.types.Type;
import cat.util.Config;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * 连接池管理器，可管理多个连接池
 *
 *
 * @see    DBConnectionPool
 */
public class DBConnectionPoolManager {

  static final String defaultDBID = "default";

  private static DBConnectionPoolManager instance = null;

  public static synchronized void initPoolManager(String configFile) throws IOException, SQLException {
    initPoolManager(new File(configFile));
  }

  public static synchronized void initPoolManager(File configFile) throws IOException, SQLException {
    initPoolManager(new Config(configFile), null);
  }

  public static synchronized void initPoolManager(Config config, Logger logger) throws IOException, SQLException {
    if (instance != null)
      instance.release();
    instance = new DBConnectionPoolManager(config);
    instance.setLogger(logger);
  }

  /**
   * Each call reinitialises from the file, releasing pools already open, then returns the new
   * singleton.
   */
  public static DBConnectionPoolManager getInstance(String configFile) throws IOException, SQLException {
    initPoolManager(configFile);
    return getInstance();
  }

  public static DBConnectionPoolManager getInstance(File configFile) throws IOException, SQLException {
    initPoolManager(configFile);
    return getInstance();
  }

  public static DBConnectionPoolManager getInstance(Config config, Logger logger) throws IOException, SQLException {
    initPoolManager(config, logger);
    return getInstance();
  }

  /**
   * 取单例
   */
  public static DBConnectionPoolManager getInstance() {
    return instance;
  }

  /**
   * Maps both pool ids and aliases to pools, so one pool can appear under several keys.
   */
  private Map pools = new Hashtable();

  private boolean isReleased = false;

  private Logger logger = null;

  private Config config;

  private DBConnectionPoolManager(Config config) throws SQLException {
    this.config = config;
    init();
  }

  private DBConnectionPoolManager(File file) throws IOException, SQLException {
    this(new Config(file));
  }

  private void checkRelease() {
    if (isReleased)
      throw new IllegalStateException("instance released!");
  }

  /**
   * 取Logger
   */
  public Logger getLogger() {
    return logger;
  }

  /**
   * 设置Logger
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Reads one child Config per pool. An entry without an id becomes the default pool, and a
   * repeated id is logged as a warning and skipped. Numeric settings are read with 0 as fallback,
   * which DBConnectionPool turns into its defaults.
   */
  private void init() throws SQLException {
    int poolCount = config.getConfigCount();
    for (int i = 0; i < poolCount; i++) {
      Config poolConfig = config.getConfig(i);
      String pID = poolConfig.getAttribute("id", "");
      if (pID == null || pID.length() == 0)
        pID = defaultDBID;
      if (pools.containsKey(pID)) {
        log("duplicate connection pool id: " + pID, null, Logger.LOG_LEVEL_WARN);
        continue;
      }
      String poolAlias = poolConfig.getAttribute("alias", "").trim();

      DBConnectionPool pool = new DBConnectionPool(
        this,
        pID,
        poolConfig.getProperty("driver-class", null),
        poolConfig.getProperty("connect-url", null),
        poolConfig.getProperty("connect-user", ""),
        poolConfig.getProperty("connect-password", ""),
        Type.getInt(poolConfig.getProperty("max-connection-count"), 0),
        Type.getInt(poolConfig.getProperty("min-connection-count"), 0),
        Type.getInt(poolConfig.getProperty("query-timeout"), 0),
        Type.getInt(poolConfig.getProperty("max-idle"), 0),
        Type.getInt(poolConfig.getProperty("active-interval"), 0),
        poolConfig.getProperty("active-sql", "")
      );

      pools.put(pool.getId(), pool);

      if (poolAlias.length() > 0) {
        // Aliases are split on commas and semicolons, so "ro, report;" gives ro and report. Blank
        // parts and names already taken by an id or an earlier alias are skipped.
        String[] arrAlias = poolAlias.split("[,;]");
        for (int j = 0; j < arrAlias.length; j++) {
          String name = arrAlias[j].trim();
          if (name.length() > 0 && !pools.containsKey(name))
            pools.put(name, pool);
        }
      }
    }
  }

  public String[] getAllPoolId() {
    checkRelease();
    String[] poolIDs = new String[pools.size()];
    pools.keySet().toArray(poolIDs);
    return poolIDs;
  }

  /**
   * An aliased pool appears once per key, so the array can hold the same pool more than once.
   */
  public DBConnectionPool[] getAllPool() {
    checkRelease();
    DBConnectionPool[] poolArray = new DBConnectionPool[pools.size()];
    pools.values().toArray(poolArray);
    return poolArray;
  }

  public boolean hasPool(String poolID) {
    if (poolID == null || poolID.length() == 0)
      poolID = defaultDBID;
    return pools.containsKey(poolID);
  }

  /**
   * Refuses an id already used as a pool id or alias. Unlike init, it registers no aliases.
   */
  public void addPool(
    String poolID,
    String driverClass,
    String url,
    String user,
    String password,
    int maxConn,
    int minConn,
    int queryTimeout,
    int maxIdle,
    int activeInterval,
    String activeSQL
  ) throws SQLException {

    if (hasPool(poolID))
      throw new SQLException("connection pool \"" + poolID + "\" already exists!");

    DBConnectionPool pool = new DBConnectionPool(
      this,
      poolID,
      driverClass,
      url,
      user,
      password,
      maxConn,
      minConn,
      queryTimeout,
      maxIdle,
      activeInterval,
      activeSQL
    );
    pools.put(pool.getId(), pool);
  }

  public void releasePool(String poolID) throws SQLException {
    if (poolID == null || poolID.length() == 0)
      poolID = defaultDBID;
    // Removing only the given key would leave other keys pointing at a released pool, so every key
    // mapped to the same object is removed. This works whether poolID is the id or an alias.
    DBConnectionPool pool = (DBConnectionPool)pools.remove(poolID);
    if (pool == null)
      return;

    String[] poolIDs = getAllPoolId();
    for (int i = 0; i < poolIDs.length; i++) {
      if (pools.get(poolIDs[i]) == pool)
        pools.remove(poolIDs[i]);
    }

    pool.release();
  }

  public DBConnectionPool getPool() throws SQLException {
    return getPool("");
  }

  public DBConnectionPool getPool(String poolID) throws SQLException {
    checkRelease();
    if (poolID == null || poolID.length() == 0)
      poolID = defaultDBID;

    DBConnectionPool pool = (DBConnectionPool)pools.get(poolID);
    if (pool == null)
      throw new SQLException("connection pool \"" + poolID + "\" not exists!");

    return pool;
  }

  /**
   * 释放连接池管理器
   *
   * 用此方法退出程序前不用手动关闭连接
   */
  public void release() {
    // A pool listed under several keys is released more than once here, but
    // DBConnectionPool.release returns at once after its first call. Clearing the static instance
    // makes getInstance return null until initPoolManager runs again.
    DBConnectionPool[] pl = getAllPool();
    for (int i = 0; i < pl.length; i++) {
      try {
        pl[i].release();
      }
      catch (SQLException ex) {
        log("close connection pool " + pl[i].getId() + " error!", ex, Logger.LOG_LEVEL_ERROR);
      }
    }
    isReleased = true;
    pools.clear();

    instance = null;
  }

  /**
   * Borrows a connection, runs getCatalogs and discards the result, and closes the connection in
   * finally even when the call fails. Errors reach the caller.
   */
  public void testInvokeConnection(String poolID) throws SQLException {
    checkRelease();
    if (poolID == null || poolID.length() == 0)
      poolID = defaultDBID;
    DBConnection conn = getConnection(poolID);

    try {
      conn.getCatalogs().clear();
    }
    finally {
      conn.close();
    }
  }

  /**
   * 测试连接池有效性，更新失效连接
   */
  public void testInvokeAllConnection() {
    checkRelease();
    DBConnectionPool[] pl = getAllPool();
    for (int i = 0; i < pl.length; i++) {
      try {
        DBConnection conn = pl[i].getConnection(0l);
        try {
          conn.getCatalogs().clear();
        }
        finally {
          conn.close();
        }
      }
      catch (SQLException ex) {
        log("test connection \"" + pl[i].getId() + "\" error!", ex, Logger.LOG_LEVEL_ERROR);
      }
    }
  }

  public DBPooledConnection getConnection() throws SQLException {
    return getConnection("", 0l);
  }

  public DBPooledConnection getConnection(long timeout) throws SQLException {
    return getConnection("", timeout);
  }

  public DBPooledConnection getConnection(String poolID) throws SQLException {
    return getConnection(poolID, 0l);
  }

  /**
   * An empty id maps to the default pool. The timeout is in milliseconds, and 0 means no limit.
   */
  public DBPooledConnection getConnection(String poolID, long timeout) throws SQLException {
    checkRelease();
    return getPool(poolID).getConnection(timeout);
  }

  /**
   * The wrapper goes back to the pool held in its pool field, not to one looked up by id.
   */
  public void freeConnection(DBPooledConnection connection) throws SQLException {
    checkRelease();
    connection.pool.freeConnection(connection);
  }

  /**
   * Without a logger, the message goes to standard error and the stack trace is printed, and the
   * level is ignored.
   */
  void log(String info, Throwable ex, int level) {
    if (logger != null)
      logger.log(info, ex, level);
    else {
      if (info != null && info.length() > 0)
        System.err.println(info);
      if (ex != null)
        ex.printStackTrace();
    }
  }
}
