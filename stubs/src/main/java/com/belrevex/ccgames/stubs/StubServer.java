package com.belrevex.ccgames.stubs;

import com.belrevex.ccgames.skeleton.codec.NetMessageDecoder;
import com.belrevex.ccgames.skeleton.codec.NetMessageEncoder;
import com.belrevex.ccgames.skeleton.conf.ClientCfg;
import com.belrevex.ccgames.skeleton.dispatch.CommandRegistry;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in server base (not part of this project): listens on the host and port of a part's
 * settings file and speaks the skeleton codec. One event loop thread handles every connection,
 * so the stand-ins' handlers run one at a time.
 */
public abstract class StubServer<C extends ClientCfg> {

    protected final C cfg;

    /** Kind id -> request class, for the decoder. */
    protected final CommandRegistry registry = new CommandRegistry();

    private final ChannelGroup connections = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    private EventLoopGroup group;

    protected StubServer(C cfg, String settingsPath) {
        cfg.init(settingsPath);
        this.cfg = cfg;
    }

    protected void register(Class<?> requestClass, int... kindIds) throws Exception {
        for (int kindId : kindIds) {
            registry.register(kindId, requestClass);
        }
    }

    /** A new message handler for each connection. */
    protected abstract ChannelHandler newHandler();

    public void start() throws InterruptedException {
        group = new NioEventLoopGroup(1);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        connections.add(ch);
                        ch.pipeline().addLast(new NetMessageDecoder(registry), new NetMessageEncoder(), newHandler());
                    }
                }).bind(cfg.HOST, cfg.PORT).sync();
    }

    /** Closes every connection and the listening socket. */
    public void stop() {
        connections.close().awaitUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
    }

    /** Open client connections. */
    public int connections() {
        return connections.size();
    }

}
