/*
 * Drives the work queues, the timer and process-checker threads, the mutexes and the expiring data
 * cache, mostly through one shared Recorder handler. Each queue test starts a queue and then feeds
 * it 41 items. Forty come from four producer threads and one failing item comes from the calling
 * thread. The test then waits on the Recorder's latch until every item has passed through handle,
 * stops the queue, and checks what was handled and which hooks fired. Waits use latches with
 * ten-second limits or short polling loops, so slow runs fail only when work really stalls.
 */
package cat.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Jobs L10-L13: work queues, timers and background jobs, locks, and the expiring cache. */
public class QueuesTimersLocksTest {

    /** A caller's handler: records items and the hooks the queues call. */
    static class Recorder implements Handlable, ExceptionHandlable, ThreadLifeEventHandler, ServerLifeEventHandler {
        /**
         * Worker threads add to this at the same time, so it is a concurrent set; because
         * duplicates collapse, its size counts distinct items handled.
         */
        final Set<Object> handled = ConcurrentHashMap.newKeySet();
        /**
         * Names of the threads that ran handle; the single-thread queue check expects exactly one
         * entry here.
         */
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        /**
         * Hook order as the queue fires them, compared as a whole string after stop.
         */
        final List<String> life = Collections.synchronizedList(new ArrayList<>());
        final List<Object> failed = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger threadStarts = new AtomicInteger();
        /**
         * Counted down once per handle call whether it succeeds or throws, because countDown sits
         * in finally; 41 therefore means 40 good items plus "bad".
         */
        final CountDownLatch done;

        Recorder(int expected) {
            done = new CountDownLatch(expected);
        }

        public boolean handle(Object item) throws Exception {
            threads.add(Thread.currentThread().getName());
            try {
                // The "bad" item throws, so it must reach onException and never lands in handled.
                if ("bad".equals(item)) throw new IllegalArgumentException("bad item");
                handled.add(item);
                return true;
            } finally {
                done.countDown();
            }
        }

        public void onException(Object item, Throwable t) {
            // Stored as "item:message", for example "bad:bad item", which check compares against.
            failed.add(item + ":" + t.getMessage());
        }

        public void onThreadStart() {
            threadStarts.incrementAndGet();
        }

        public void onThreadEnd() {
        }

        public void onStarting(Object who) {
            life.add("starting");
        }

        public void onStarted(Object who) {
            life.add("started");
        }

        public void onStopping(Object who) {
            life.add("stopping");
        }

        public void onStopped(Object who) {
            life.add("stopped");
        }

        void await() throws InterruptedException {
            // On timeout the message shows how many handle calls were still missing.
            assertTrue("items left: " + done.getCount(), done.await(10, TimeUnit.SECONDS));
        }
    }

    /** Adds 40 items and one that throws, from 4 threads, through add. */
    static void feed(java.util.function.Predicate<Object> add) throws InterruptedException {
        // Producer p adds p*10 to p*10+9, so items 0 to 39 are each offered exactly once across
        // the four threads.
        List<Thread> producers = new ArrayList<>();
        for (int p = 0; p < 4; p++) {
            int base = p * 10;
            Thread t = new Thread(() -> {
                // A started queue must accept every item, so add has to return true here.
                for (int i = 0; i < 10; i++) assertTrue(add.test(base + i));
            });
            producers.add(t);
            t.start();
        }
        // Joining first makes "bad" the last item offered, after all 40 numbers.
        for (Thread t : producers) t.join();
        assertTrue(add.test("bad"));
    }

    static void check(Recorder r) {
        // 40 distinct items handled, exactly one failure record, and at least one worker thread
        // started.
        assertEquals(40, r.handled.size());
        assertEquals(Collections.singletonList("bad:bad item"), r.failed);
        assertTrue(r.threadStarts.get() >= 1);
    }

    @Test
    public void dispatchAndPickQueuesHandleOnSeveralThreads() throws Exception {
        Recorder r = new Recorder(41);
        WorkQueue q = new WorkQueue("dispatch", r, 2, 4, 0, 0L, null);
        q.start();
        feed(q::add);
        r.await();
        q.stop();
        check(r);
        // The Recorder is also the life-event handler, so the four hooks must appear in this exact
        // order around start and stop.
        assertEquals("[starting, started, stopping, stopped]", r.life.toString());
        // Once stopped, the queue refuses new items.
        assertFalse(q.add("late"));

        Recorder r2 = new Recorder(41);
        WorkQueue2 q2 = new WorkQueue2("pick", r2, 2, 4, 0, 0L, null);
        q2.start();
        feed(q2::add);
        r2.await();
        q2.stop();
        check(r2);
        // An unstarted queue reports zero current threads; the -1 default would show up if the key
        // were absent.
        assertEquals(0, new PickWorkQueue("unstarted", r2).getStatistics().getInt("currentThreadCount", -1));
    }

    @Test
    public void fifoAndSingleQueuesHandleEveryItem() throws Exception {
        Recorder r = new Recorder(41);
        FifoWorkQueue q = new FifoWorkQueue("fifo", r, 1, 3, null);
        q.start();
        // Integer items hash to their own value, so item i goes to source-(i % 3), for example 7
        // to source-1, spreading the items over three sources.
        feed(item -> q.add("source-" + (item.hashCode() % 3), item));
        r.await();
        q.stop();
        check(r);
        assertEquals("[starting, started, stopping, stopped]", r.life.toString());
        // A stopped FIFO queue can be started again and still delivers new items.
        q.start();
        q.add("source-0", "again");
        // Polls for up to 100 × 50 ms, five seconds in all.
        for (int i = 0; i < 100 && !r.handled.contains("again"); i++) Thread.sleep(50);
        q.stop();
        assertTrue(r.handled.contains("again"));

        CountDownLatch interrupted = new CountDownLatch(1);
        // Only item 0 blocks, for 20 s; with a 300 ms maximum handle time the queue is expected to
        // interrupt it, which counts the latch down.
        FifoWorkQueue slow = new FifoWorkQueue("slow", item -> {
            try {
                if (item.equals(0)) Thread.sleep(20000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return true;
        }, 1, 1, null);
        slow.setMaxHandleTime(300);
        slow.start();
        // Keeps offering items every 50 ms, for up to 15 s, until the interrupt is seen.
        for (int i = 0; i < 300 && interrupted.getCount() > 0; i++) {
            slow.add("one", i);
            Thread.sleep(50);
        }
        slow.stop();
        assertEquals(0, interrupted.getCount());

        Recorder r2 = new Recorder(41);
        SingleWorkQueue s = new SingleWorkQueue("single", r2, 0, null);
        s.start();
        feed(s::add);
        r2.await();
        s.stop();
        check(r2);
        // All 41 items ran on one thread.
        assertEquals(1, r2.threads.size());
    }

    @Test
    public void aFullQueueRefusesAfterItsTimeout() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Each handle call holds the worker until release opens or ten seconds pass.
        Handlable blocking = item -> release.await(10, TimeUnit.SECONDS);
        SingleWorkQueue s = new SingleWorkQueue("full", blocking, 1, null);
        s.start();
        assertTrue(s.add("busy"));
        // Waits until the worker has taken "busy" off the queue, so the queue is empty again.
        for (int i = 0; i < 100 && s.getQueueLength() > 0; i++) Thread.sleep(20);
        // The worker is busy and the queue holds "queued", so the next add waits 100 ms and is
        // refused.
        assertTrue(s.add("queued", false, 100));
        assertFalse(s.add("refused", false, 100));
        // The latch is released before stop, so the worker is not left blocked.
        release.countDown();
        s.stop();
        assertFalse(s.add("after stop"));
    }

    @Test
    public void timersRunnersAndCheckersRunTheirWork() throws Exception {
        CountDownLatch ticks = new CountDownLatch(3);
        MTimers timers = new MTimers();
        assertTrue(timers.startTimer());
        // The latch needs three runs of the timer task before the wait ends.
        assertTrue(timers.addTimer("tick", ticks::countDown, 10, 10));
        assertTrue(timers.hasTimer("tick"));
        assertTrue(ticks.await(10, TimeUnit.SECONDS));
        timers.removeTimer("tick");
        assertFalse(timers.hasTimer("tick"));
        timers.stopTimer();

        StringBuilder sb = new StringBuilder();
        // Methods are called by name: "abc".length() gives 3, and substring needs its int
        // parameter type given explicitly to return "bc".
        assertEquals(3, Runner.invoke("abc", "length"));
        assertEquals(true, Runner.invoke(new java.util.LinkedHashMap(), "isEmpty"));
        assertEquals("bc", Runner.invoke("abc", "substring", int.class, 1));
        // Run with a target, method name, parameter types and arguments appends "ran" to the
        // builder.
        new Runner(sb, "append", new Class[]{String.class}, new Object[]{"ran"}).run();
        assertEquals("ran", sb.toString());

        AtomicInteger calls = new AtomicInteger();
        CountDownLatch processed = new CountDownLatch(3);
        // The checker repeatedly calls the process target; three calls are enough to release the
        // wait.
        ProcessChecker checker = new ProcessChecker(() -> {
            calls.incrementAndGet();
            processed.countDown();
            return true;
        }, null, 5, 5, 50, 50, 5);
        checker.start();
        assertTrue(processed.await(10, TimeUnit.SECONDS));
        checker.stop();
        // After stop, the call count must not rise during a further 50 ms.
        int after = calls.get();
        Thread.sleep(50);
        assertEquals(after, calls.get());

        // A thread can be looked up by its name; the running test thread is found.
        assertNotNull(ThreadUtil.findThread(Thread.currentThread().getName()));
    }

    @Test
    public void aFailingProcessReachesItsExceptionHandler() throws Exception {
        CountDownLatch seen = new CountDownLatch(1);
        // One object is both the process target and its exception handler, so a throw from process
        // is expected to arrive at onException.
        class Failing implements Processable, ExceptionHandlable {
            public boolean process() {
                throw new IllegalStateException("down");
            }

            public void onException(Object item, Throwable t) {
                if ("down".equals(t.getMessage())) seen.countDown();
            }
        }
        ProcessChecker checker = new ProcessChecker(new Failing(), null, 5, 5, 50, 50, 5);
        checker.start();
        assertTrue(seen.await(10, TimeUnit.SECONDS));
        checker.stop();

        try {
            // A checker built without a target throws IllegalStateException when process is
            // called.
            new ProcessChecker().process();
            fail();
        } catch (IllegalStateException e) {
            // no target set
        }
    }

    @Test
    public void readersShareAndAWriterIsAlone() throws Exception {
        ReadWriteMutex m = new ReadWriteMutex();
        // Two readers may hold the lock together; a writer waiting 50 ms times out while they do.
        assertTrue(m.readEnter(100));
        assertTrue(m.readEnter(100));
        assertFalse(m.writeEnter(50));
        m.readLeave();
        m.readLeave();
        // Once both readers leave, a writer gets in, and a reader then times out until writeLeave.
        assertTrue(m.writeEnter(100));
        assertFalse(m.readEnter(50));
        m.writeLeave();
        assertTrue(m.readEnter(100));

        Mutex mutex = new Mutex();
        assertTrue(mutex.enter(100));
        AtomicInteger other = new AtomicInteger(-1);
        // Another thread cannot enter while this one holds the mutex; starting at -1 proves the
        // call ran and returned false.
        Thread t = new Thread(() -> other.set(mutex.enter(50) ? 1 : 0));
        t.start();
        t.join();
        assertEquals(0, other.get());
        mutex.leave();
        assertTrue(mutex.enter(100));

        LockFactory locks = new LockFactory();
        Lock a = locks.getLock("a");
        // The same key returns the same lock, and only one lock exists so far.
        assertSame(a, locks.getLock("a"));
        assertEquals(1, locks.size());
        // After 30 ms "a" is older than the 20 ms limit while "b" is fresh, so checkOutLocks keeps
        // only "b".
        Thread.sleep(30);
        locks.getLock("b");
        locks.checkOutLocks(20);
        assertArrayEquals(new String[]{"b"}, locks.getKeys());
    }

    @Test
    public void cacheLoadsOnceAndReloadsAfterExpiry() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // Entries expire after 50 ms; each load tags the key with a running count so each reload
        // is visible.
        DataCache cache = new DataCache(50) {
            protected Object load(Object key) {
                return key + "#" + loads.incrementAndGet();
            }
        };
        // The first get loads k#1 and the second is served from the cache.
        assertEquals("k#1", cache.get("k"));
        assertEquals("k#1", cache.get("k"));
        assertTrue(cache.contains("k"));
        Thread.sleep(80);
        // After 80 ms the 50 ms entry has expired, so get loads again and returns k#2.
        assertEquals("k#2", cache.get("k"));
        // reload loads even though k#2 is fresh, giving k#3; remove returns that cached value, and
        // the next get loads k#4.
        assertEquals("k#3", cache.reload("k"));
        assertEquals("k#3", cache.remove("k"));
        assertEquals("k#4", cache.get("k"));
        Thread.sleep(80);
        // Once idle past expiry, checkIdle evicts the entry.
        cache.checkIdle();
        assertFalse(cache.contains("k"));
    }
}
