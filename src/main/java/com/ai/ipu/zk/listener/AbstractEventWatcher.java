package com.ai.ipu.zk.listener;

/**
 * Callbacks for the watchers that CuratorUtil sets with addWatcherWithPathCache,
 * addWatcherWithNodeCache and addWatcherWithTreeCache. The caller extends this class and hands
 * it in.
 * @param <T> the event type that the cache delivers
 */
public abstract class AbstractEventWatcher<T> {

    /**
     * The cache has finished its first load.
     * @param event the cache's event
     * @throws Exception
     */
    public abstract void initListener(T event) throws Exception;

    /**
     * A node was added.
     * @param event the cache's event
     * @throws Exception
     */
    public abstract void addListener(T event) throws Exception;

    /**
     * A node was removed.
     * @param event the cache's event
     * @throws Exception
     */
    public abstract void removeListener(T event) throws Exception;

    /**
     * A node's data changed.
     * @param event the cache's event
     * @throws Exception
     */
    public abstract void changeListener(T event) throws Exception;
}
