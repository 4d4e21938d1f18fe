/*
 * Tests each CuratorUtil call against an in-process TestingServer through one static client shared
 * by every test. Nodes are never cleaned up between tests, so each test works under its own
 * top-level path. Tests that need a second session, for ephemeral lifetime or lock contention,
 * open one with newClient and close it themselves. Watcher tests read callbacks in arrival order
 * from RecordingWatcher's queue. Its poll returns null after 10 seconds, so a missing event fails
 * the following assertEquals instead of hanging.
 */
package com.ai.ipu.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.CuratorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.RetrySleeper;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CuratorUtilTest {
    private static TestingServer server;
    private static CuratorFramework client;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
        client = newClient();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The client goes first so it does not keep retrying against a stopped server.
        client.close();
        server.close();
    }

    /**
     * Uses a 100 ms base sleep with 3 retries and asserts the connection within 10 seconds, so a
     * test fails at once instead of running on a disconnected client.
     */
    private static CuratorFramework newClient() throws InterruptedException {
        CuratorFramework c = CuratorFrameworkFactory.newClient(server.getConnectString(),
                CuratorUtil.getExponentialBackoffRetry(100, 3));
        c.start();
        assertTrue(c.blockUntilConnected(10, TimeUnit.SECONDS));
        return c;
    }

    /** Records each callback as "kind:path" of the event's node. */
    private static class RecordingWatcher<T> extends AbstractEventWatcher<T> {
        /**
         * A blocking queue, because callbacks arrive on the cache's event thread while the test
         * thread waits on next().
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        private void record(String kind, T event) {
            // Stays empty for a children-cache event without data, such as init, and for any event
            // type that carries no node, such as NodeCacheListener.
            String path = "";
            if (event instanceof PathChildrenCacheEvent && ((PathChildrenCacheEvent) event).getData() != null) {
                path = ((PathChildrenCacheEvent) event).getData().getPath();
            } else if (event instanceof TreeCacheEvent) {
                path = ((TreeCacheEvent) event).getData().getPath();
            }
            events.add(kind + ":" + path);
        }

        String next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void initListener(T event) {
            record("init", event);
        }

        @Override
        public void addListener(T event) {
            record("add", event);
        }

        @Override
        public void removeListener(T event) {
            record("remove", event);
        }

        @Override
        public void changeListener(T event) {
            record("change", event);
        }
    }

    @Test
    public void createNodePersistentStoresTextOnceWithTheAclAsked() throws Exception {
        // Grants READ only, to anyone, so the ACL read back can be told apart from the open
        // default.
        List<ACL> readOnly = Collections.singletonList(new ACL(ZooDefs.Perms.READ, ZooDefs.Ids.ANYONE_ID_UNSAFE));
        assertTrue(CuratorUtil.createNodePersistent(client, "/persistent/a", "one", true, readOnly));
        assertEquals("one", CuratorUtil.takeNodeMessage(client, "/persistent/a"));
        assertEquals(readOnly, client.getACL().forPath("/persistent/a"));
        // Creating an existing node returns false and keeps the first value "one".
        assertFalse(CuratorUtil.createNodePersistent(client, "/persistent/a", "two", false, null));
        assertEquals("one", CuratorUtil.takeNodeMessage(client, "/persistent/a"));

        // With the flag false the ACL list is ignored and the node gets OPEN_ACL_UNSAFE.
        assertTrue(CuratorUtil.createNodePersistent(client, "/persistent/b", "b", false, readOnly));
        assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, client.getACL().forPath("/persistent/b"));
    }

    @Test
    public void createNodeIsEphemeralAndOverwritesAnExistingNode() throws Exception {
        // A separate session, so closing it ends the ephemeral node while the shared client
        // watches.
        CuratorFramework other = newClient();
        assertTrue(CuratorUtil.createNode(other, "/ephemeral/a", "one"));
        assertTrue(CuratorUtil.checkExist(client, "/ephemeral/a"));
        // Unlike createNodePersistent, this returns true on an existing path and replaces the
        // data.
        assertTrue(CuratorUtil.createNode(other, "/ephemeral/a", "two"));
        assertEquals("two", CuratorUtil.takeNodeMessage(client, "/ephemeral/a"));
        other.close();
        assertFalse(CuratorUtil.checkExist(client, "/ephemeral/a"));
    }

    @Test
    public void modifyNodeWritesTextAndFailsOnMissingNode() throws Exception {
        CuratorUtil.createNodePersistent(client, "/modify", "old", false, null);
        assertTrue(CuratorUtil.modifyNode(client, "/modify", "new"));
        assertEquals("new", CuratorUtil.takeNodeMessage(client, "/modify"));
        // Writing to a node that does not exist returns false.
        assertFalse(CuratorUtil.modifyNode(client, "/modify-missing", "new"));
    }

    @Test
    public void modifyNodeWithLockWritesTextUnlessAnotherClientHoldsTheWriteLock() throws Exception {
        CuratorUtil.createNodePersistent(client, "/locked", "old", false, null);
        assertTrue(CuratorUtil.modifyNodeWithLock(client, "/locked", "new"));
        assertEquals("new", CuratorUtil.takeNodeMessage(client, "/locked"));

        CuratorFramework other = newClient();
        // The lock lives under "/LOCK" followed by the node path. Holding its write lock from
        // another session makes modifyNodeWithLock return false and leave "new" in place.
        InterProcessMutex writeLock = new InterProcessReadWriteLock(other, "/LOCK/locked").writeLock();
        writeLock.acquire();
        try {
            assertFalse(CuratorUtil.modifyNodeWithLock(client, "/locked", "blocked"));
            assertEquals("new", new String(client.getData().forPath("/locked")));
        } finally {
            writeLock.release();
            other.close();
        }
    }

    @Test
    public void getChildrenListsNamesNullForMissingAndEmptyForLeaf() throws Exception {
        // Creating a child also creates the missing parent /children.
        CuratorUtil.createNodePersistent(client, "/children/a", "", false, null);
        CuratorUtil.createNodePersistent(client, "/children/b", "", false, null);
        List<String> names = CuratorUtil.getChildren(client, "/children");
        // Sorted because ZooKeeper does not promise an order for child names.
        Collections.sort(names);
        assertEquals(Arrays.asList("a", "b"), names);
        // A missing node yields null, while a leaf yields an empty list.
        assertNull(CuratorUtil.getChildren(client, "/children-missing"));
        assertEquals(Collections.emptyList(), CuratorUtil.getChildren(client, "/children/a"));
    }

    @Test
    public void deleteNodeRemovesTheSubtreeAndFailsOnMissingNode() throws Exception {
        // Creates /delete and /delete/x as parents, so the delete below must remove two levels of
        // children.
        CuratorUtil.createNodePersistent(client, "/delete/x/y", "", false, null);
        assertTrue(CuratorUtil.checkExist(client, "/delete"));
        assertTrue(CuratorUtil.deleteNode(client, "/delete"));
        assertFalse(CuratorUtil.checkExist(client, "/delete"));
        // Deleting again finds no node and returns false.
        assertFalse(CuratorUtil.deleteNode(client, "/delete"));
    }

    @Test
    public void takeNodeMessageReadsTextOrEmptyForMissingNode() throws Exception {
        CuratorUtil.createNodePersistent(client, "/message", "hello", false, null);
        assertEquals("hello", CuratorUtil.takeNodeMessage(client, "/message"));
        // A missing node reads as an empty string, not null.
        assertEquals("", CuratorUtil.takeNodeMessage(client, "/message-missing"));
    }

    @Test
    public void pathCacheWatcherHearsChildEvents() throws Exception {
        // With a null watcher no cache is built and null is returned.
        assertNull(CuratorUtil.addWatcherWithPathCache(client, "/path", true, null));
        // Created before the cache starts, so it shows up during the first load, as an add that
        // arrives before init.
        CuratorUtil.createNodePersistent(client, "/path/first", "", false, null);
        RecordingWatcher<PathChildrenCacheEvent> watcher = new RecordingWatcher<>();
        PathChildrenCache cache = CuratorUtil.addWatcherWithPathCache(client, "/path", true, watcher);
        try {
            assertEquals("add:/path/first", watcher.next());
            assertEquals("init:", watcher.next());
            CuratorUtil.createNodePersistent(client, "/path/c", "one", false, null);
            assertEquals("add:/path/c", watcher.next());
            CuratorUtil.modifyNode(client, "/path/c", "two");
            assertEquals("change:/path/c", watcher.next());
            CuratorUtil.deleteNode(client, "/path/c");
            assertEquals("remove:/path/c", watcher.next());
        } finally {
            cache.close();
        }
    }

    @Test
    public void nodeCacheWatcherHearsAChange() throws Exception {
        CuratorUtil.createNodePersistent(client, "/node", "one", false, null);
        final Semaphore changes = new Semaphore(0);
        // Only changeListener is overridden, and it releases one permit per call so the test can
        // count changes.
        NodeCache cache = CuratorUtil.addWatcherWithNodeCache(client, "/node", false,
                new RecordingWatcher<NodeCacheListener>() {
                    @Override
                    public void changeListener(NodeCacheListener event) {
                        changes.release();
                    }
                });
        try {
            // The first load of the node is reported as a change too.
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            // Each modification must release one more permit within 10 seconds.
            CuratorUtil.modifyNode(client, "/node", "two");
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            // The cache holds the latest data, which shows it reloaded after the change.
            assertEquals("two", new String(cache.getCurrentData().getData()));
        } finally {
            cache.close();
        }
    }

    @Test
    public void treeCacheWatcherHearsNestedEvents() throws Exception {
        CuratorUtil.createNodePersistent(client, "/tree", "", false, null);
        RecordingWatcher<TreeCacheEvent> watcher = new RecordingWatcher<>();
        TreeCache cache = CuratorUtil.addWatcherWithTreeCache(client, "/tree", watcher);
        try {
            // A tree cache reports its root node itself as an add.
            assertEquals("add:/tree", watcher.next());
            CuratorUtil.createNodePersistent(client, "/tree/a/b", "one", false, null);
            // The missing parent /tree/a is created first and reported before /tree/a/b.
            assertEquals("add:/tree/a", watcher.next());
            assertEquals("add:/tree/a/b", watcher.next());
            CuratorUtil.modifyNode(client, "/tree/a/b", "two");
            assertEquals("change:/tree/a/b", watcher.next());
            CuratorUtil.deleteNode(client, "/tree/a/b");
            assertEquals("remove:/tree/a/b", watcher.next());
        } finally {
            cache.close();
        }
    }

    @Test
    public void retryPoliciesAllowExactlyTheRetriesAsked() {
        // A no-op sleeper, so allowRetry never waits.
        RetrySleeper sleeper = (time, unit) -> {
        };
        RetryPolicy exponential = CuratorUtil.getExponentialBackoffRetry(1000, 3);
        // Retry counts start at zero, so 3 retries allow counts 0 to 2 and refuse count 3.
        assertTrue(exponential.allowRetry(2, 0, sleeper));
        assertFalse(exponential.allowRetry(3, 0, sleeper));
        // Two retries allow counts 0 and 1 and refuse count 2.
        RetryPolicy nTimes = CuratorUtil.getRetryNTime(2, 1000);
        assertTrue(nTimes.allowRetry(1, 0, sleeper));
        assertFalse(nTimes.allowRetry(2, 0, sleeper));
        RetryPolicy oneTime = CuratorUtil.getRetryOneTime(1000);
        assertTrue(oneTime.allowRetry(0, 0, sleeper));
        assertFalse(oneTime.allowRetry(1, 0, sleeper));
        // Allows a retry only while the elapsed time stays below 5000 ms: 4999 passes, 5000 fails.
        RetryPolicy elapsed = CuratorUtil.getRetryUtilElapsed(5000, 100);
        assertTrue(elapsed.allowRetry(0, 4999, sleeper));
        assertFalse(elapsed.allowRetry(0, 5000, sleeper));
    }

    @Test
    public void file2ByteReadsFilesNullForDirectoryAndThrowsForMissingPath() throws Exception {
        File file = folder.newFile("data.txt");
        Files.write(file.toPath(), "hello".getBytes());
        assertArrayEquals("hello".getBytes(), CuratorUtil.file2Byte(file.getPath()));
        // An empty file gives a zero-length array, not null.
        assertEquals(0, CuratorUtil.file2Byte(folder.newFile("empty.txt").getPath()).length);
        // A directory gives null, while a missing path throws.
        assertNull(CuratorUtil.file2Byte(folder.getRoot().getPath()));
        assertThrows(Exception.class, () -> CuratorUtil.file2Byte(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void printWritesBytesAsTextAndOtherObjectsByToString() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is captured with autoflush, and System.out is restored in finally so later tests
        // print normally.
        System.setOut(new PrintStream(captured, true));
        try {
            CuratorUtil.print("text".getBytes());
            CuratorUtil.print(Integer.valueOf(42));
        } finally {
            System.setOut(out);
        }
        String lineSeparator = System.lineSeparator();
        // Byte arrays are printed as their text and other objects through toString. Each print
        // ends with the platform line separator.
        assertEquals("text" + lineSeparator + "42" + lineSeparator, captured.toString());
    }
}
