/*
 * Tests the JDBC pool manager and its SQL helpers against an in-memory H2 database whose pools
 * come from the /db/pools.xml test resource. Before each test the manager is initialised from that
 * file and the person table is dropped and recreated, so auto-increment ids restart at 1. After
 * each test the manager is released, unless the test already did so. DBLink runs statements
 * through the pool, while DBPooledConnection objects taken from the pool are held until closed,
 * which the tests use to exhaust the two-connection limit.
 */
package cat.sql;

import static org.junit.Assert.*;

import cat.util.DataSet;

import java.io.File;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job L17: JDBC pooling and SQL helpers, on an embedded H2 database configured by a file. */
public class ConnectionPoolTest {

    @Before
    public void init() throws Exception {
        File config = new File(getClass().getResource("/db/pools.xml").toURI());
        DBConnectionPoolManager.initPoolManager(config);
        DBLink link = new DBLink("main");
        link.sqlExecute("DROP TABLE IF EXISTS person");
        link.sqlExecute("CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), age INT)");
    }

    @After
    public void release() {
        // Guarded because a test that calls release itself leaves getInstance returning null.
        if (DBConnectionPoolManager.getInstance() != null) DBConnectionPoolManager.getInstance().release();
    }

    @Test
    public void linkRunsQueriesUpdatesAndTransactions() throws Exception {
        DBLink link = new DBLink("db");
        Object[][] people = {{"ann", 31}, {"bob", 7}, {"cy", 19}, {"dee", 55}};
        long id = 0;
        for (Object[] p : people) {
            // Each insert returns its generated key, which must be one more than the last: 1, 2,
            // 3, 4.
            long next = link.sqlExecuteId("INSERT INTO person (name, age) VALUES (?, ?)", p);
            assertEquals(id + 1, next);
            id = next;
        }
        assertEquals(4, link.sqlQueryInt("SELECT COUNT(*) FROM person", -1));

        // Two rows after one skipped: ordered by id, that is bob and cy, with ann left out.
        DataSet page = link.sqlQuery("SELECT name FROM person ORDER BY id", 2, 1);
        assertEquals(2, page.getRowCount());
        assertEquals("bob", page.cell("name", 0).getString());
        assertEquals("cy", page.cell("name", 1).getString());
        assertEquals(7, link.sqlQuery("SELECT age FROM person WHERE name = ?", "bob").cell(0, 0).getInt());

        // Only bob (7) and cy (19) are under 20, so two rows change and cy becomes 20.
        assertEquals(2, link.sqlExecute("UPDATE person SET age = age + 1 WHERE age < ?", new Object[]{20}));
        assertEquals(20, link.sqlQueryInt("SELECT age FROM person WHERE name = ?", "cy", -1));

        DBPooledConnection conn = DBPooledConnection.getInstance("main");
        conn.beginTransaction();
        // The delete is visible on the same connection inside the transaction, and rollback brings
        // all four rows back.
        conn.sqlExecute("DELETE FROM person", 0);
        assertEquals(0, conn.sqlQueryInt("SELECT COUNT(*) FROM person", -1));
        conn.rollback();
        conn.close();
        assertEquals(4, link.sqlQueryInt("SELECT COUNT(*) FROM person", -1));

        // The open prepared statement keeps one of the pool's two connections busy, so once other
        // is taken a third request times out after 100 ms.
        java.sql.PreparedStatement st = link.prepareStatement("SELECT COUNT(*) FROM person", java.sql.Statement.NO_GENERATED_KEYS);
        DBConnectionPool pool = DBConnectionPoolManager.getInstance().getPool("main");
        DBPooledConnection other = pool.getConnection(100);
        try {
            pool.getConnection(100);
            fail("the open statement holds the pool's second connection");
        } catch (SQLException e) {
        }
        java.sql.ResultSet rs = st.executeQuery();
        assertTrue(rs.next());
        assertEquals(4, rs.getInt(1));
        st.close();
        other.close();
        link.sqlCall("CALL 1");
        // H2 stores unquoted names in upper case, so the table is looked up as PERSON.
        assertEquals(1, link.getTables(null, null, "PERSON", null).getRowCount());
    }

    @Test
    public void poolsAreSharedReusedLimitedAndReleased() throws Exception {
        DBConnectionPoolManager manager = DBConnectionPoolManager.getInstance();
        DBConnectionPool pool = manager.getPool("main");
        // main, db and primary all resolve to the same pool object.
        assertSame(pool, manager.getPool("db"));
        assertSame(pool, manager.getPool("primary"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
        assertEquals("jdbc:h2:mem:cat_main;DB_CLOSE_DELAY=-1", pool.getURL());
        assertEquals(2, pool.getMaxConn());

        DBPooledConnection first = pool.getConnection(100);
        // Closing a pooled connection returns its underlying connection, and the next request gets
        // that same one again.
        DBConnection actual = first.dbConn;
        first.close();
        DBPooledConnection second = pool.getConnection(100);
        assertSame(actual, second.dbConn);
        DBPooledConnection third = pool.getConnection(100);
        try {
            pool.getConnection(100);
            fail("the pool holds two connections at most");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("timeout"));
        }
        // Closing hands the connection back; any later use fails with a message about release.
        third.close();
        try {
            third.sqlQuery("SELECT 1");
            fail("a returned connection can't be used");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("released"));
        }

        // Releasing clears the singleton and closes the pooled connections, including second,
        // which the test never closed.
        manager.release();
        assertNull(DBConnectionPoolManager.getInstance());
        assertTrue(actual.isClosed());
        assertTrue(second.isClosed());
    }

    @Test
    public void concurrentRequestsOpenNoMoreThanTheLimit() throws Exception {
        DBConnectionPool pool = DBConnectionPoolManager.getInstance().getPool("main");
        // One connection is held, so eight threads race for the single remaining slot. The winner
        // never closes it, the rest time out after 500 ms, and their swallowed exceptions count as
        // misses.
        DBPooledConnection held = pool.getConnection(100);
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicInteger got = new java.util.concurrent.atomic.AtomicInteger();
        java.util.List<Thread> threads = new java.util.ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Thread t = new Thread(() -> {
                try {
                    go.await();
                    pool.getConnection(500);
                    got.incrementAndGet();
                } catch (Exception e) {
                }
            });
            t.start();
            threads.add(t);
        }
        go.countDown();
        for (Thread t : threads) t.join();
        assertEquals(1, got.get());
        // The total stays at the limit of two despite the contention.
        assertEquals(2, pool.getTotalConnection());
        held.close();
    }
}
