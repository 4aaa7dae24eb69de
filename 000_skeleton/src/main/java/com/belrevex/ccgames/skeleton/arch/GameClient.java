/*
 * Owns one outgoing TCP connection on its own NIO event loop group. Callers set the channel
 * initializer and call initClient before startClient, because startClient builds the Bootstrap
 * from those fields and connects at once. When retry is on, a failed attempt schedules another on
 * the same group one second later, and each attempt replaces the stored channel. Nothing here sets
 * active to true; only setActive does, and stopClient clears it. stopClient also sets stopped,
 * after which connect and reconnect do nothing.
 */
package com.belrevex.ccgames.skeleton.arch;

import com.belrevex.ccgames.skeleton.conf.ClientCfg;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client holding one connection. The pipeline comes from the channel initializer; host and port
 * from the settings. After stopClient nothing connects again.
 */
public class GameClient {

    private final static Logger logger = LoggerFactory.getLogger(GameClient.class);

    /**
     * Wait between a failed attempt and the next one, used by reconnect.
     */
    private final static long RECONNECT_DELAY_MILLIS = 1000;

    private final String name;

    private ChannelHandler channelInitializer;

    private String host;

    private int port;

    private EventLoopGroup group;

    private Bootstrap bootstrap;

    /**
     * volatile because retries run connect on event-loop threads, while getChannel and stopClient
     * may be called from other threads.
     */
    private volatile Channel channel;

    private volatile boolean active = false;

    /**
     * No method resets this, so once stopped, a later startClient makes a group but never
     * connects.
     */
    private volatile boolean stopped = false;

    public GameClient(String name) {
        this.name = name;
    }

    public GameClient setChannelInitializer(ChannelHandler channelInitializer) {
        this.channelInitializer = channelInitializer;
        return this;
    }

    public GameClient initClient(ClientCfg cfg) {
        this.host = cfg.HOST;
        this.port = cfg.PORT;
        return this;
    }

    /**
     * Same as startClient(threads, waitConnected, true).
     */
    public void startClient(int threads, boolean waitConnected) {
        startClient(threads, waitConnected, true);
    }

    /**
     * @param waitConnected block until the first connect attempt ends
     * @param retry keep trying when the first connect fails
     */
    public void startClient(int threads, boolean waitConnected, boolean retry) {
        // Netty treats 0 threads as its default thread count.
        group = new NioEventLoopGroup(threads);
        // TCP_NODELAY sends small frames at once instead of batching them; every channel this
        // bootstrap connects, retries included, gets the same initializer.
        bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true).handler(channelInitializer);
        ChannelFuture f = connect(retry);
        // f is null only when stopClient ran first. The wait covers the first attempt alone,
        // whether it succeeds or fails, not any retry.
        if (waitConnected && f != null) {
            f.awaitUninterruptibly();
        }
    }

    private ChannelFuture connect(boolean retry) {
        if (stopped) {
            return null;
        }
        // The connect is asynchronous; the channel is stored before the attempt ends, so
        // stopClient can close a connection still being set up.
        ChannelFuture f = bootstrap.connect(host, port);
        channel = f.channel();
        // Runs on the event loop when the attempt completes; a success needs nothing here.
        f.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                logger.warn("{} cannot connect to {}:{}: {}", name, host, port, future.cause().toString());
                if (retry) {
                    reconnect();
                }
            }
        });
        return f;
    }

    /**
     * Connects again after a short delay, and keeps trying until connected or stopped.
     */
    public void reconnect() {
        if (stopped) {
            return;
        }
        try {
            // If the group is already shut down, the task is rejected and this is logged instead
            // of thrown.
            group.schedule(() -> connect(true), RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            logger.info("{} is shutting down, no reconnect", name);
        }
    }

    public void stopClient() {
        // Set before closing, so a failing attempt's listener or an already scheduled retry finds
        // it and does not connect again.
        stopped = true;
        active = false;
        if (channel != null) {
            channel.close();
        }
        if (group != null) {
            // No quiet period, and at most one second before the threads stop.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
