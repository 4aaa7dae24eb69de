/*
 * Bounded pool of BiAsyncClient connections sized by Global.biGateCfg.MAX_CONN. Callers take a
 * client with getClient and hand it back with releaseClient. Until MAX_CONN clients exist,
 * getClient creates and starts a new one; after that it blocks on the free queue.
 */
package com.belrevex.ccgames.bigate.client.client;

import com.belrevex.ccgames.bigate.client.Global;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiClientPool {

    private final static Logger logger = LoggerFactory.getLogger(BiClientPool.class);

    /**
     * Counts clients created so far, whether checked out or queued, not just free ones. It is
     * changed only inside synchronized methods.
     */
    private int currentCount;

    private volatile boolean isShutdown = false;

    private BlockingQueue<BiAsyncClient> freeClients;

    public BiClientPool() {
        this.currentCount = 0;
        this.freeClients = new LinkedBlockingQueue<BiAsyncClient>();
    }

    /**
     * Creates MAX_CONN clients up front and queues them all. For example, with MAX_CONN 3 the
     * count goes from 0 to 3 and the queue holds three.
     */
    public void warmUp() {
        for (int i = 0; i < Global.biGateCfg.MAX_CONN; i++) {
            releaseClient(this.getClient());
        }
    }

    public boolean isOpen() {
        return Global.biGateCfg.IS_OPEN;
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Returns null after shutdown, or when interrupted while waiting. The lock stays held while
     * blocked on take. releaseClient is not synchronized, so a returned client can still wake the
     * waiter.
     */
    public synchronized BiAsyncClient getClient() {
        if (isShutdown) {
            return null;
        }
        BiAsyncClient c = null;
        if (currentCount >= Global.biGateCfg.MAX_CONN) {
            try {
                c = freeClients.take();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        } else {
            c = newClient();
        }
        return c;
    }

    public synchronized BiAsyncClient newClient() {
        logger.info("Create a new BiAsyncClient");
        currentCount++;
        return BiClientFactory.createAndStartAsyncClient();
    }

    /**
     * Ignores null, so a null returned by getClient after shutdown can be passed back without
     * effect.
     */
    public void releaseClient(BiAsyncClient client) {
        if (client != null) {
            freeClients.add(client);
        }
    }

    /**
     * Blocks until every created client has been returned to the queue, stopping each one as it
     * arrives.
     */
    public synchronized void shutdownAll() {
        isShutdown = true;
        try {
            while (freeClients != null && currentCount > 0) {
                BiAsyncClient c = freeClients.take();
                c.stop();
                currentCount--;
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
    }

}
