/*
 * Wraps GameClient for fire-and-forget use: send writes and flushes on the current channel with no
 * reply tracking, and start and stop hand off to the base class.
 */
package com.belrevex.ccgames.bigate.client.client;

import com.belrevex.ccgames.skeleton.arch.GameClient;

public class BiAsyncClient extends GameClient {

    public BiAsyncClient(String name) {
        super(name);
    }

    public void start() {
        startClient(1, false, true);
    }

    public void send(Object msg) {
        getChannel().writeAndFlush(msg);
    }

    public void stop() {
        stopClient();
    }

}
