/*
 * Builds the pipeline of every BiGate client channel, in order: a writer-idle check using
 * HEARTBEAT_SECONDS read from the global settings on each call, the frame decoder and encoder
 * bound to the global registry, and a message handler. Netty calls initChannel for every new
 * connection, reconnects included, so the supplier is asked for a new handler each time instead of
 * sharing one.
 */
package com.belrevex.ccgames.bigate.client.net;

import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.skeleton.codec.NetMessageDecoder;
import com.belrevex.ccgames.skeleton.codec.NetMessageEncoder;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.function.Supplier;

/**
 * Pipeline of a BiGate connection: heartbeat idle check, codec, then a new message handler from
 * the supplier for each connection.
 */
public class BiClientChannelInitializer extends ChannelInitializer<SocketChannel> {

    private Supplier<ChannelHandler> messageHandler;

    public BiClientChannelInitializer(Supplier<ChannelHandler> messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        // Only writer idle is tracked; the zeros turn off the reader-idle and all-idle checks.
        ch.pipeline().addLast(new IdleStateHandler(0, Global.biGateCfg.HEARTBEAT_SECONDS, 0))
                .addLast(new NetMessageDecoder(Global.commandRegistry))
                .addLast(new NetMessageEncoder())
                .addLast(messageHandler.get());
    }

}
