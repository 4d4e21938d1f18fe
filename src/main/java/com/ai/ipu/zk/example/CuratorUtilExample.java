/*
 * Connects a Curator client to a ZooKeeper server, waits for the connection, and attaches a
 * children cache on BASE whose PrintWatcher prints each child event. It then runs the CuratorUtil
 * calls in a fixed order. It creates a persistent and an ephemeral child, modifies both, reads
 * them back and lists them. Next it prints the local file's bytes, deletes BASE, and checks that
 * the persistent child is gone.
 */
package com.ai.ipu.zk.example;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.CuratorUtil;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * Runs each call of CuratorUtil once against a ZooKeeper server and prints the results.
 * Arguments: the connect string (default localhost:2181) and the path of a local file
 * (default README.md).
 */
public class CuratorUtilExample {
    /**
     * Parent of both example nodes, so deleting it at the end removes them together.
     */
    private static final String BASE = "/ipu-zk-example";

    /**
     * Prints each event's type and the path of its node.
     */
    private static class PrintWatcher extends AbstractEventWatcher<PathChildrenCacheEvent> {
        private void show(PathChildrenCacheEvent event) {
            // Events with no node, such as the cache's initialization event, have null data, so
            // BASE is printed in place of a node path.
            CuratorUtil.print("watcher: " + event.getType() + " "
                    + (event.getData() == null ? BASE : event.getData().getPath()));
        }

        @Override
        public void initListener(PathChildrenCacheEvent event) {
            show(event);
        }

        @Override
        public void addListener(PathChildrenCacheEvent event) {
            show(event);
        }

        @Override
        public void removeListener(PathChildrenCacheEvent event) {
            show(event);
        }

        @Override
        public void changeListener(PathChildrenCacheEvent event) {
            show(event);
        }
    }

    public static void main(String[] args) throws Exception {
        String connectString = args.length > 0 ? args[0] : "localhost:2181";
        String file = args.length > 1 ? args[1] : "README.md";
        // Retries with exponential backoff from a 1000 ms base sleep, allowing at most 3 retries.
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString,
                CuratorUtil.getExponentialBackoffRetry(1000, 3));
        client.start();
        // Gives up after 30 seconds and closes the client before returning, so no node is touched
        // without a connection.
        if (!client.blockUntilConnected(30, TimeUnit.SECONDS)) {
            CuratorUtil.print("no ZooKeeper server at " + connectString);
            client.close();
            return;
        }
        // Added before any node is created so that the watcher prints the add events for both
        // children.
        PathChildrenCache cache = CuratorUtil.addWatcherWithPathCache(client, BASE, true, new PrintWatcher());
        String persistent = BASE + "/persistent";
        String ephemeral = BASE + "/ephemeral";

        CuratorUtil.print("createNodePersistent: " + CuratorUtil.createNodePersistent(client, persistent, "one", false, null));
        // Ephemeral, so the node lasts only as long as this client's session.
        CuratorUtil.print("createNode: " + CuratorUtil.createNode(client, ephemeral, "one"));
        CuratorUtil.print("modifyNode: " + CuratorUtil.modifyNode(client, persistent, "two"));
        CuratorUtil.print("modifyNodeWithLock: " + CuratorUtil.modifyNodeWithLock(client, ephemeral, "two"));
        CuratorUtil.print("takeNodeMessage: " + CuratorUtil.takeNodeMessage(client, persistent));
        CuratorUtil.print("takeNodeMessage: " + CuratorUtil.takeNodeMessage(client, ephemeral));
        CuratorUtil.print("getChildren: " + CuratorUtil.getChildren(client, BASE));
        CuratorUtil.print(CuratorUtil.file2Byte(file));
        CuratorUtil.print("deleteNode: " + CuratorUtil.deleteNode(client, BASE));
        // Expected to print false, since the delete of BASE took its children with it.
        CuratorUtil.print("checkExist: " + CuratorUtil.checkExist(client, persistent));

        // Closed before the client it reads from.
        cache.close();
        client.close();
    }
}
