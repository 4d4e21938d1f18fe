/*
 * Wraps Curator calls for creating, updating, reading, listing, deleting and checking ZooKeeper
 * nodes, and adds cache watchers, retry-policy factories and a local file reader. Most node
 * helpers first take a distributed lock on a mirror path from getLockPath, with a short timeout,
 * and report failure by returning false, null or an empty string rather than throwing. createNode
 * and modifyNodeWithLock hold the write side of a read-write lock, while getChildren and
 * takeNodeMessage hold the read side. createNodePersistent and deleteNode use a plain mutex on the
 * same lock path. Each addWatcher method registers a listener that forwards cache events to an
 * AbstractEventWatcher, then starts the cache and returns it.
 */
package com.ai.ipu.zk.util;

import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.retry.RetryUntilElapsed;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CuratorUtil.class);

    /**
     * 创建持久无编号的ZNODE
     * @param client "zookeeper客户端"
     * @param path     "zookeeper路径"
     * @param message  "数据"
     * @param aclFlag  "acl权限是否开启"
     * @param aclList  "acl列表"
     * @return boolean 
     * 	true 成功创建 
     * 	false 失败创建
     */
    public static boolean createNodePersistent(CuratorFramework client, String path, String message, boolean aclFlag,
            List<ACL> aclList) {

        boolean success = false;
        // When ACLs are turned off, the caller's list is ignored and replaced by the world-open
        // ACL, so aclList may be null in that case.
        if (!aclFlag) {
            aclList = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        }
        // A new lock object is built on every call, so the lock is shared with other callers only
        // through the ZooKeeper lock path, not through this object.
        InterProcessMutex sharedLock = new InterProcessMutex(client, CuratorUtil.getLockPath(path));
        try {
            // The wait is capped at 50 ms. If the lock is not obtained in time, nothing is created
            // and the method returns false without logging an error.
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                // Missing parent nodes are created as well. If the node already exists, create
                // throws, the catch below swallows it, and the method returns false.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).withACL(aclList)
                        .forPath(path, message.getBytes("utf-8"));
                success = true;
                LOG.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            LOG.debug("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
        } finally {
            try {
                LOG.debug("{}  the flag is {}", Thread.currentThread().getName(),
                        sharedLock.isAcquiredInThisProcess());
                // Release runs only when this call actually holds the lock. That covers both a
                // timed-out acquire and an exception thrown after a successful one.
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            } catch (Exception e) {
                LOG.debug("Exception is {}", e);
            }
        }
        return success;
    }

    /**
     * 创建临时无编号的ZNODE
     * @param client "zookeeper客户端"
     * @param path     "zookeeper路径"
     * @param message  "数据"
     * @return boolean 
     * 	true 成功创建 
     * 	false 失败创建
     */
    public static boolean createNode(CuratorFramework client, String path, String message) {
        boolean success = false;
        // Lock paths mirror node paths under /LOCK, so a node at /app/cfg is guarded by
        // /LOCK/app/cfg.
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            // The write lock waits at most 20 ms. On timeout the else branch logs an error and the
            // method returns false.
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u5bee\ufffd\u6fee\ufffd", Thread.currentThread().getName());
                try {
                    // Checking existence and then creating both happen under the write lock, so
                    // callers using this lock cannot race between the check and the create.
                    if (!checkExist(client, path)) {
                        // The node is ephemeral, so ZooKeeper removes it when the creating
                        // client's session ends.
                        client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
                                .forPath(path, message.getBytes("utf-8"));
                        success = true;
                    } else {
                        // For an existing node, the call falls back to a versioned update, and
                        // success reflects whether that update succeeded.
                        success = modifyNode(client, path, message);
                    }
                } catch (Exception e) {
                    LOG.error("Exception is {}", e);
                }
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u7039\u5c7e\u762f", Thread.currentThread().getName());
            } else {
                LOG.error("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            LOG.error("Exception is {}", e);
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * 更新节点
     * @param client "zookeeper客户端"
     * @param path  "zookeeper路径"
     * @param message   "数据"
     * @return boolean 
     * 	true 成功更新 
     * 	false 失败更新
     */
    public static boolean modifyNode(CuratorFramework client, String path, String message) {
        // The read fills this Stat with the node's current version, which then guards the write
        // below as an optimistic check.
        Stat stat = new Stat();
        boolean success = false;
        try {
            // A failed read is only logged. The write is still attempted, using whatever version
            // the Stat holds.
            client.getData().storingStatIn(stat).forPath(path);
        } catch (Exception e) {
            LOG.error("Exception is {}", e);
        }

        try {
            // setData with a version succeeds only if the node has not changed since the read. Any
            // failure, including a version mismatch or a missing node, returns false.
            client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
            success = true;
        } catch (Exception e) {
            LOG.error("Exception is {}", e);

        }
        return success;
    }

    /**
     * 更新节点
     * @param client "zookeeper客户端"
     * @param path 	"zookeeper路径"
     * @param message "数据"
     * @return "boolean true 成功更新  false 失败更新"
     */
    public static boolean modifyNodeWithLock(CuratorFramework client, String path, String message) {
        Stat stat = new Stat();
        boolean success = false;
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            // This is the same read-then-versioned-write sequence as modifyNode, but it runs while
            // holding the write lock for the path, so it also excludes lock-based readers.
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u5bee\ufffd\u6fee\ufffd", Thread.currentThread().getName());
                try {
                    client.getData().storingStatIn(stat).forPath(path);
                } catch (Exception e) {
                    LOG.error("Exception is {}", e);
                }

                try {
                    client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
                    success = true;
                } catch (Exception e) {
                    LOG.error("Exception is {}", e);

                }
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u7039\u5c7e\u762f", Thread.currentThread().getName());
            } else {
                LOG.error("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            LOG.error("Exception is {}", e);
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * 获取目录下的所有子目录
     * @param client "zookeeper客户端"
     * @param path  "zookeeper路径"
     * @return 子目录list
     */
    public static List<String> getChildren(CuratorFramework client, String path) {
        // The read lock lets several readers list children at once while blocking writers that
        // hold the write side of the same lock.
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex readLock = readWriteLock.readLock();
        List<String> list;
        try {
            if (!readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.error("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
                // A null result means the lock timed out or the listing failed. A node with no
                // children instead yields an empty list, so callers can tell the two cases apart.
                return null;
            }
            try {
                list = client.getChildren().forPath(path);
            } catch (Exception e) {
                LOG.error("ERROR:" + e.getLocalizedMessage());
                return null;
            }

        } catch (Exception e) {
            LOG.error("Exception is {}", e);
            return null;
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }

        return list;
    }

    /**
     * 删除节点
     * @param client "zookeeper客户端"
     * @param path "zookeeper路径"
     * @return "boolean true 成功删除  false 失败删除"
     */
    public static boolean deleteNode(CuratorFramework client, String path) {
        boolean success = false;
        InterProcessMutex sharedLock = new InterProcessMutex(client, CuratorUtil.getLockPath(path));
        try {
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                try {
                    // The delete removes the whole subtree under the path. A failure is logged and
                    // leaves success false.
                    client.delete().deletingChildrenIfNeeded().forPath(path);
                    success = true;
                } catch (Exception e) {
                    LOG.error("Exception is {}", e);
                }
                LOG.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            LOG.debug("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
        } finally {
            try {
                LOG.debug("{}  the flag is {}", Thread.currentThread().getName(),
                        sharedLock.isAcquiredInThisProcess());
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            } catch (Exception e) {
                LOG.error("Exception is {}", e);
            }
        }
        return success;
    }

    /**
     * 检测节点是否存在
     * @param client "zookeeper客户端"
     * @param path "zookeeper路径"
     * @return "boolean true 成功  false 失败"
     */
    public static boolean checkExist(CuratorFramework client, String path) {
        boolean success = false;
        try {
            // checkExists returns a Stat for a present node and null for a missing one. A thrown
            // exception also ends as false, so false covers both absent and unknown.
            if (client.checkExists().forPath(path) != null) {
                success = true;
            }
        } catch (Exception e) {
            LOG.error("Exception is {}", e);
        }
        return success;
    }

    /**
     * 打印输入字符串
     * @param cmds 
     */
    public static void print(String... cmds) {
        // Each argument is followed by a space. For example, print("ls", "/") logs "$ ls / ".
        StringBuilder text = new StringBuilder("$ ");
        for (String cmd : cmds) {
            text.append(cmd).append(" ");
        }
        LOG.debug(text.toString());
    }

    public static void print(Object result) {
        // A byte array is decoded with the platform default charset before printing. Any other
        // value goes to standard output through its string form.
        System.out.println(result instanceof byte[] ? new String((byte[]) result) : result);
    }

    /**
     * 实例化PathChildrenCache
     * @param client "zookeeper客户端"
     * @param path 监听路径
     * @param needCached 是否需要缓存节点数据
     * @param watcher 回调函数
     * @return PathChildrenCache
     * @throws Exception
     */
    public static PathChildrenCache addWatcherWithPathCache(CuratorFramework client, String path, boolean needCached,
            final AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        // A null watcher short-circuits the method: no cache is created and null is returned.
        if (watcher == null) {
            return null;
        }
        // needCached controls whether the cache keeps each child's data bytes in addition to its
        // stat.
        PathChildrenCache pc = new PathChildrenCache(client, path, needCached);
        PathChildrenCacheListener pl = new PathChildrenCacheListener() {

            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                // 按事件类型分发给回调函数
                if (event.getData() == null && !event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    return;
                } else {
                    if (event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                        watcher.initListener(event);
                    } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)) {
                        watcher.addListener(event);

                    } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
                        watcher.removeListener(event);

                    } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
                        watcher.changeListener(event);
                    }
                }
            }
        };
        // The listener is attached before start so that events from the initial load are not
        // missed.
        pc.getListenable().addListener(pl);
        // POST_INITIALIZED_EVENT loads the existing children as CHILD_ADDED events first, then
        // sends one INITIALIZED event, which is routed to initListener.
        pc.start(PathChildrenCache.StartMode.POST_INITIALIZED_EVENT);
        return pc;
    }

    /**
     * 实例化NodeCache
     * @param client "zookeeper客户端"
     * @param path 监听路径
     * @param needCompressed 节点数据是否压缩
     * @param watcher 回调函数
     * @return NodeCache
     * @throws Exception
     */
    public static NodeCache addWatcherWithNodeCache(CuratorFramework client, String path, boolean needCompressed,
            final AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }
        // The third argument tells NodeCache whether the node's data is stored compressed.
        NodeCache nc = new NodeCache(client, path, needCompressed);
        NodeCacheListener pl = new NodeCacheListener() {

            @Override
            public void nodeChanged() throws Exception {
                // NodeCache gives no event object, so the watcher receives null and must read the
                // cache itself to learn the new state.
                watcher.changeListener(null);
            }
        };
        nc.getListenable().addListener(pl);
        nc.start();
        return nc;
    }

    /**
     * 实例化TreeCache
     * @param client "zookeeper客户端"
     * @param path 监听路径
     * @param watcher 回调函数
     * @return TreeCache
     * @throws Exception
     */
    public static TreeCache addWatcherWithTreeCache(CuratorFramework client, String path,
            final AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }
        TreeCache treeCache = new TreeCache(client, path);
        TreeCacheListener pl = new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                ChildData data = event.getData();
                // Events that carry no node data, such as connection or initialization events, are
                // ignored. Only add, update and remove events reach the watcher.
                if (data != null) {
                    switch (event.getType()) {
                        case NODE_ADDED:
                            // The watcher is called before the log line, so its callback runs even
                            // if decoding the data for logging fails.
                            watcher.addListener(event);
                            LOG.debug("[TreeCache]\u947a\u509c\u5063\u6fa7\u70b2\u59de, path={}, data={}", data.getPath(),
                                    new String(data.getData(), "utf-8"));
                            break;
                        case NODE_UPDATED:
                            watcher.changeListener(event);
                            LOG.debug("[TreeCache]\u947a\u509c\u5063\u93c7\u5b58\u67ca, path={}, data={}", data.getPath(),
                                    new String(data.getData(), "utf-8"));
                            break;
                        case NODE_REMOVED:
                            watcher.removeListener(event);
                            LOG.debug("[TreeCache]\u947a\u509c\u5063\u9352\u72bb\u6ace, path={}, data={}", data.getPath());
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        treeCache.getListenable().addListener(pl);
        treeCache.start();
        return treeCache;
    }

    /**
     * 重试策略  Curator客户端提供了4种重试策略可以实现：
     * ExponentialBackoffRetry【重试一组次数，重试之间的睡眠时间增加】
     * RetryNTime【重试最大次数】
     * RetryOneTime【重试一次】
     * RetryUntilElapsed【从第一次尝试开始一段时间的重试，在执行重试Sleep之间，将检查这段时间是否已经过期】
     * @param baseSleepTimeMs 初始的时间间隔
     * @param maxRetries 最大重试次数
     * @return RetryPolicy
     */
    public static RetryPolicy getExponentialBackoffRetry(int baseSleepTimeMs, int maxRetries) {
        // The sleep between retries grows from baseSleepTimeMs as the retry count rises, up to
        // maxRetries attempts.
        return new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries);
    }

    /**
     * The parameter order is count first, then fixed sleep: for example, (3, 1000) retries three
     * times with one second between tries.
     */
    public static RetryPolicy getRetryNTime(int n, int sleepMsBetweenRetries) {
        return new RetryNTimes(n, sleepMsBetweenRetries);
    }

    public static RetryPolicy getRetryOneTime(int sleepMsBetweenRetry) {
        return new RetryOneTime(sleepMsBetweenRetry);
    }

    /**
     * Retries keep going, with a fixed sleep between them, until maxElapsedTimeMs has passed since
     * the first attempt.
     */
    public static RetryPolicy getRetryUtilElapsed(int maxElapsedTimeMs, int sleepMsBetweenRetries) {
        return new RetryUntilElapsed(maxElapsedTimeMs, sleepMsBetweenRetries);
    }

    /**
     * 将zookeeper节点中的数据一次性全部读取出来的函数
     * @param client "zookeeper客户端"
     * @param path "zookeeper路径"
     * @return "zookeeper中的String信息"
     */
    public static String takeNodeMessage(CuratorFramework client, String path) {
        // The empty string is returned when the lock times out, when the node is missing, or when
        // the read fails, so it cannot be told apart from a node holding empty data.
        String result = "";
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex readLock = readWriteLock.readLock();
        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u5bee\ufffd\u6fee\ufffd", Thread.currentThread().getName());
                // The existence check avoids an exception on a missing node. Both the check and
                // the read happen while the read lock is held.
                if (CuratorUtil.checkExist(client, path)) {
                    result = new String(client.getData().forPath(path), "utf-8");
                }
                LOG.debug("{} \u93b5\u0446\ue511\u6d60\u8bf2\u59df\u7039\u5c7e\u762f", Thread.currentThread().getName());
            } else {
                LOG.error("{} \u7edb\u590a\u7ddf\u74d2\u546e\u6902\u93c3\u72b3\u7876\u947e\u5cf0\u5f47\u9352\u4f34\u6523", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            LOG.error("Exception is {}", e);
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static String getLockPath(String path) {
        // The lock path is a plain prefix of the node path. A path without a leading slash, such
        // as cfg, would become /LOCKcfg.
        return "/LOCK" + path;
    }

    /** 
     * 读取本地文件转为字节数组
     * @param path 文件路径 
     * @return byte[] 
     * @throws Exception 
     */
    public static byte[] file2Byte(String path) throws Exception {
        File file = new File(path);
        // Directories return null, regular files return their bytes, and any other path, such as
        // one that does not exist, throws a bare Exception.
        if (file.isDirectory())
            return null;
        else if (file.isFile()) {
            FileChannel channel = null;
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(file);
                channel = fs.getChannel();
                // The buffer is sized to the file's length at open time.
                ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
                // The loop stops once read returns 0, which happens when the buffer is full, or -1
                // at end of file. The backing array is then returned whole.
                while ((channel.read(byteBuffer)) > 0) {
                }
                return byteBuffer.array();
            } catch (IOException e) {
                LOG.error("Exception:", e);
                // A read error is logged and rethrown after the finally block closes the channel
                // and the stream.
                throw e;
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        LOG.error("Exception is {}", e);
                    }
                }
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        LOG.error("Exception is {}", e);
                    }
                }
            }
        } else
            throw new Exception();
    }
}
