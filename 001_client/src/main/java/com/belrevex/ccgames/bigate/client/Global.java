package com.belrevex.ccgames.bigate.client;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.bigate.client.conf.BiGateCfg;
import com.belrevex.ccgames.skeleton.dispatch.CommandRegistry;
import com.belrevex.ccgames.skeleton.net.SyncFuture;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Global {

    private final static Logger logger = LoggerFactory.getLogger(Global.class);

    private final static String servicePackage = "com.belrevex.ccgames.bigate.client.service";

    public static boolean autoReconnect = true;

    public static BiGateCfg biGateCfg = new BiGateCfg();

    public static CommandRegistry commandRegistry = new CommandRegistry();

    /**
     * One empty message shared by all heartbeats.
     */
    public static Common.MessageEmpty heartbeat = Common.MessageEmpty.newBuilder().build();

    /**
     * Maps a message id to the future waiting for its reply. BiSyncClient.send adds entries, and
     * BiSyncMessageHandler removes and completes them when a reply with the same id arrives.
     */
    public static ConcurrentMap<Integer, SyncFuture<Object>> futureTable = new ConcurrentHashMap<Integer, SyncFuture<Object>>();

    static {
        // Runs once when the class loads. A failure is only logged, so the class still loads with
        // whatever the registry holds.
        try {
            commandRegistry.initByAnnotationWithoutService(servicePackage);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void init(String configFile) {
        biGateCfg.init(configFile);
    }

}
