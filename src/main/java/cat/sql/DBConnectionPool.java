/*
 * Keeps a bounded set of database connections for one configured source, handing them out as
 * DBPooledConnection wrappers and taking them back. Idle DBActualConnection objects sit in a free
 * list while handed-out wrappers sit in a used set. Callers block on the pool's monitor when the
 * total reaches maxConn, and freeConnection wakes them. A per-pool Timer fires each minute to drop
 * broken idle connections, trim long-idle ones down to minConn and probe or reconnect the rest.
 * After release, the calls that check the released flag throw IllegalStateException.
 */
package cat.sql;

import cat.io.Logger;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接池
 *
 *
 * @see    DBConnectionPoolManager
 */
public class DBConnectionPool {

  /**
   * Timer callback that forwards to timerEvent and discards any exception, because an uncaught
   * exception would end the Timer thread and stop all later checks.
   */
  private static class PoolTimerTask
    extends TimerTask {

    final DBConnectionPool pool;

    private PoolTimerTask(DBConnectionPool pool) {
      this.pool = pool;
    }

    public void run() {
      try {
        pool.timerEvent();
      }
      catch (Exception e) {
      }
    }
  }

  static final int DEFAULT_MAXCONN = 10;

  static final int DEFAULT_MINCONN = 1;

  /**
   * Minutes a free connection may stay unused before the health pass may close it.
   */
  static final int DEFAULT_MAXIDLE = 10;

  static final int DEFAULT_QUERY_TIMEOUT = 0;

  /**
   * Minutes between health passes over the free connections.
   */
  static final int DEFAULT_ACTIVE_INTERVAL = 5;

  static final String DEFAULT_ACTIVE_SQL = "";

  private DBConnectionPoolManager poolManager;

  private String id;

  private String driverClass;

  private String url;

  private String user;

  private String password;

  private int maxConn = DEFAULT_MAXCONN;

  private int minConn = DEFAULT_MINCONN;

  private int maxIdle = DEFAULT_MAXIDLE;

  private int queryTimeout = DEFAULT_QUERY_TIMEOUT;

  private int activeInterval = DEFAULT_ACTIVE_INTERVAL;

  private String activeSQL = DEFAULT_ACTIVE_SQL;

  /**
   * Idle physical connections; getConnection takes from the tail and freeConnection appends, so
   * the most recently returned connection is reused first.
   */
  private List freeConnections = new LinkedList();

  /**
   * Wrappers currently handed out; their count plus the free list size is the total checked
   * against maxConn.
   */
  private Set usedConnections = new HashSet();

  /**
   * End time of the last health pass; timerEvent does nothing until activeInterval minutes have
   * passed since then.
   */
  private long lastTimerTime = System.currentTimeMillis();

  private Timer timer = null;

  private boolean isReleased = false;

  /** Connections being opened outside the lock, counted against maxConn. */
  private int openingConnections = 0;

  /**
   * Non-positive numbers and a null check SQL fall back to the defaults, so maxConn 0 becomes 10.
   * A null or empty id becomes the manager's default id. No connection is opened here; the first
   * getConnection opens one. The timer starts after one minute and repeats every minute.
   */
  DBConnectionPool(
    DBConnectionPoolManager poolManager,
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
  ) {
    this.poolManager = poolManager;
    this.id = poolID == null || poolID.length() == 0 ? DBConnectionPoolManager.defaultDBID : poolID;
    this.driverClass = driverClass;
    this.url = url;
    this.user = user;
    this.password = password;
    this.maxConn = maxConn > 0 ? maxConn : DEFAULT_MAXCONN;
    this.minConn = minConn > 0 ? minConn : DEFAULT_MINCONN;
    this.queryTimeout = queryTimeout > 0 ? queryTimeout : DEFAULT_QUERY_TIMEOUT;
    this.maxIdle = maxIdle > 0 ? maxIdle : DEFAULT_MAXIDLE;
    this.activeInterval = activeInterval > 0 ? activeInterval : DEFAULT_ACTIVE_INTERVAL;
    this.activeSQL = activeSQL != null ? activeSQL : DEFAULT_ACTIVE_SQL;
    this.timer = new Timer();
    timer.schedule(new PoolTimerTask(this), 1000 * 60, 1000 * 60);
  }

  private void checkRelease() {
    if (isReleased)
      throw new IllegalStateException("instance released!");
  }

  /**
   * With activeInterval 5, the minute timer returns early until 300000 ms have passed. Each free
   * connection is then dropped if already closed. It is closed if idle for at least maxIdle
   * minutes (10 gives 600000 ms) while more than minConn are free. Otherwise it is probed with
   * activeCheck and reconnected on failure, and dropped only when reconnecting also fails.
   */
  private synchronized void timerEvent() {
    long now = System.currentTimeMillis();
    if ((now - lastTimerTime) < (1000l * 60l * (long)activeInterval))
      return;

    try {
      for (Iterator iterator = freeConnections.iterator(); iterator.hasNext(); ) {
        try {
          DBActualConnection connection = (DBActualConnection)iterator.next();
          if (connection.isClosed()) {
            connection.close();
            iterator.remove();
          }
          else {
            if (now - connection.getLastUseTime() >= (long)maxIdle * 1000l * 60l
              && freeConnections.size() > minConn) {
              connection.close();
              iterator.remove();
            }
            else {
              try {
                connection.activeCheck();
              }
              catch (SQLException ex) {
                poolManager.log("test connection \"" + getId() + "\" error!", ex, Logger.LOG_LEVEL_ERROR);
                try {
                  connection.reconnect();
                }
                catch (SQLException rex) {
                  connection.close();
                  iterator.remove();
                  poolManager.log("reconnect connection \"" + getId() + "\" error!", rex, Logger.LOG_LEVEL_ERROR);
                }
              }
            }
          }
        }
        catch (Exception ex1) {
          poolManager.log("close connection \"" + getId() + "\" error!", ex1, Logger.LOG_LEVEL_ERROR);
        }
      }
      // Once the pool is released this throws IllegalStateException, which the outer catch logs.
      getTotalConnection();
    }
    catch (Exception e) {
      poolManager.log("test connnection \"" + getId() + "\" error!", e, Logger.LOG_LEVEL_ERROR);
    }
    // The stamp is set even after a failed pass, so the next attempt waits a full interval.
    lastTimerTime = System.currentTimeMillis();
  }

  private DBActualConnection newConnection() throws SQLException {
    return new DBActualConnection(driverClass, url, user, password, queryTimeout, activeInterval, activeSQL);
  }

  /**
   * 所属的连接池管理器
   */
  public DBConnectionPoolManager getPoolManager() {
    return poolManager;
  }

  /**
   * ID
   */
  public String getId() {
    return id;
  }

  /**
   * Driver Class
   */
  public String getDriver() {
    return driverClass;
  }

  /**
   * 连接URL
   */
  public String getURL() {
    return url;
  }

  /**
   * 连接用户名
   */
  public String getUser() {
    return user;
  }

  /**
   * 连接密码
   */
  public String getPasswd() {
    return password;
  }

  /**
   * 最大连接数
   */
  public int getMaxConn() {
    return maxConn;
  }

  /**
   * 最小连接数
   */
  public int getMinConn() {
    return minConn;
  }

  /**
   * 最大空闲时间，单位：分
   */
  public int getMaxIdle() {
    return maxIdle;
  }

  /**
   * 查询超时
   */
  public int getQueryTimeout() {
    return queryTimeout;
  }

  /**
   * 连接检查时间间隔（单位：分）
   */
  public int getActiveInterval() {
    return activeInterval;
  }

  /**
   * 连接检查SQL
   */
  public String getActiveSQL() {
    return activeSQL;
  }

  /**
   * 返回当前连接池总连接数
   */
  public synchronized int getTotalConnection() {
    checkRelease();
    return freeConnections.size() + usedConnections.size();
  }

  /**
   * 取连接
   */
  public DBPooledConnection getConnection(long timeout) throws SQLException {
    DBActualConnection conn = null;
    synchronized (this) {
      long waitTime = 0l;
      long waitLast = System.currentTimeMillis();
      while (true) {
        checkRelease();
        if (freeConnections.size() > 0) {
          conn = (DBActualConnection)freeConnections.remove(freeConnections.size() - 1);
          DBPooledConnection dbConn = new DBPooledConnection(this, conn);
          usedConnections.add(dbConn);
          return dbConn;
        }
        else if (getTotalConnection() + openingConnections < maxConn) {
          openingConnections++;
          break;
        }
        else {
          // waitTime adds up real elapsed time across wake-ups. With timeout 3000 and 1200 ms
          // already waited, the next wait is 1800 ms, and the call throws once 3000 is reached.
          long now = System.currentTimeMillis();
          waitTime += now - waitLast;
          waitLast = now;

          if (timeout != 0l && waitTime >= timeout)
            throw new SQLException("fetch connection \"" + getId() + "\" timeout!");

          try {
            if (timeout != 0l)
              wait(timeout - waitTime);
            else
              wait(1000);
          }
          catch (InterruptedException ex) {
            throw new SQLException("fetch connection was interrupted! [" + getId() + "]");
          }
        }
      }
    }

    // The connection is opened outside the lock so a slow connect does not block returns or other
    // borrowers. The reserved slot is given back in finally even when opening throws.
    try {
      conn = newConnection();
    }
    finally {
      synchronized (this) {
        openingConnections--;
      }
    }
    synchronized (this) {
      DBPooledConnection dbConn = new DBPooledConnection(this, conn);
      usedConnections.add(dbConn);
      return dbConn;
    }
  }

  /**
   * 关闭取得的连接，归还到连接池
   */
  public synchronized void freeConnection(DBPooledConnection connection) throws SQLException {
    checkRelease();
    if (!equals(connection.pool))
      throw new SQLException("can't free outer connection! [" + getId() + "]");

    synchronized (this) {
      if (connection.canUse) {
        connection.canUse = false;
        usedConnections.remove(connection);
        freeConnections.add(connection.dbConn);
        notifyAll();
      }
    }
  }

  /**
   * 释放连接池的资源
   */
  synchronized void release() throws SQLException {
    if (isReleased)
      return;

    timer.cancel();

    for (Iterator iterator = usedConnections.iterator(); iterator.hasNext(); ) {
      DBPooledConnection conn = (DBPooledConnection)iterator.next();
      conn.canUse = false;
      freeConnections.add(conn.dbConn);
    }
    usedConnections.clear();
    usedConnections = null;

    for (int i = 0; i < freeConnections.size(); i++) {
      try {
        DBActualConnection conn = (DBActualConnection)freeConnections.get(i);
        conn.close();
      }
      catch (Exception ex) {
        poolManager.log("close connection error! [" + getId() + "]", ex, Logger.LOG_LEVEL_ERROR);
      }
    }
    freeConnections.clear();
    freeConnections = null;

    maxConn = 0;
    isReleased = true;
    notifyAll();
  }
}
