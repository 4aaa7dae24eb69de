/*
 * Sets up each CenterGate connection's pipeline: writer-idle detection after HEARTBEAT_SECONDS
 * from the global settings, the frame decoder and encoder using the global registry, then the
 * message handler. Every connection gets a new handler, and each of these handlers is tied to the
 * same client.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.skeleton.codec.NetMessageDecoder;
import com.belrevex.ccgames.skeleton.codec.NetMessageEncoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Pipeline of a CenterGate connection. The message handler goes under the name "MessageHandler",
 * where CgateClient.send looks it up.
 */
public class CgateClientChannelInitializer extends ChannelInitializer<SocketChannel> {
  private CgateClient client;

  public CgateClientChannelInitializer(CgateClient client) {
    this.client = client;
  }

  @Override
  protected void initChannel(SocketChannel ch) {
    ch.pipeline().addLast(new IdleStateHandler(0, Global.cgateCfg.HEARTBEAT_SECONDS, 0))
        .addLast(new NetMessageDecoder(Global.commandRegistry))
        .addLast(new NetMessageEncoder())
        .addLast("MessageHandler", new CgateClientMessageHandler(client));
  }
}
