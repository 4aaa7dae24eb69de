/*
 * Request/reply client. send tags each message with a fresh id from a counter shared by all
 * instances and registers a future under that id in Global.futureTable. BiSyncMessageHandler
 * completes that future when a reply with the same id arrives.
 */
package com.belrevex.ccgames.bigate.client.client;

import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.skeleton.arch.GameClient;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;
import com.belrevex.ccgames.skeleton.net.SyncFuture;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiSyncClient extends GameClient {

    private final static Logger logger = LoggerFactory.getLogger(BiSyncClient.class);

    private static AtomicInteger msgIdGen = new AtomicInteger(0);

    public BiSyncClient(String name) {
        super(name);
    }

    public void start() {
        startClient(1, false, false);
    }

    public synchronized SyncFuture<Object> send(int cmdId, Object msg) {
        // Ids start at 1. The future is stored before the write, so a reply that arrives at once
        // still finds it.
        int msgId = msgIdGen.incrementAndGet();
        SyncFuture<Object> rv = new SyncFuture<Object>();
        Global.futureTable.put(msgId, rv);
        getChannel().writeAndFlush(new NetMessage(cmdId, msgId, msg));
        return rv;
    }

    public void stop() {
        stopClient();
    }

}
