package com.belrevex.ccgames.bigate.client.client;

import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.bigate.client.net.BiAsyncMessageHandler;
import com.belrevex.ccgames.bigate.client.net.BiClientChannelInitializer;
import com.belrevex.ccgames.bigate.client.net.BiSyncMessageHandler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds BiGate clients with their pipeline and Global.biGateCfg, and starts them. Neither waits
 * for the connection: a client is active once its login is answered.
 */
public class BiClientFactory {

    private static AtomicInteger clientIdGen = new AtomicInteger(0);

    public static BiAsyncClient createAndStartAsyncClient() {
        BiAsyncClient c = new BiAsyncClient("BiAsyncClient-" + clientIdGen.incrementAndGet());
        c.setChannelInitializer(new BiClientChannelInitializer(() -> new BiAsyncMessageHandler(c))).initClient(Global.biGateCfg);
        c.start();
        return c;
    }

    public static BiSyncClient createAndStartSyncClient() {
        BiSyncClient c = new BiSyncClient("BiSyncClient-" + clientIdGen.incrementAndGet());
        c.setChannelInitializer(new BiClientChannelInitializer(() -> new BiSyncMessageHandler(c))).initClient(Global.biGateCfg);
        c.start();
        return c;
    }

}
