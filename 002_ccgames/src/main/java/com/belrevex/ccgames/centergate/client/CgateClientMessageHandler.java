/*
 * Netty inbound handler for a client connection to the center gate. When the channel becomes
 * active it sends a login with the configured name, password and message version, then marks the
 * client active. Each inbound NetMessage's payload is queued, and getResponse, called by
 * CgateClient.send after writing a request, takes from that queue. Replies are matched to requests
 * only by arrival order. On writer idle it sends an empty heartbeat. On disconnect it marks the
 * client inactive and, if Global.autoReconnect is set, reconnects.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.center.protocol.CommandList;
import com.belrevex.ccgames.center.protocol.CommonProto;
import com.belrevex.ccgames.center.protocol.LoginProto;
import com.belrevex.ccgames.skeleton.arch.ExceptionHandler;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgateClientMessageHandler extends ChannelInboundHandlerAdapter {
  private static final Logger logger = LoggerFactory.getLogger(CgateClientMessageHandler.class);
  /**
   * One shared empty message is reused for every heartbeat.
   */
  public static CommonProto.Empty heartbeat = CommonProto.Empty.newBuilder().build();
  
  private CgateClient client;
  /**
   * The queue is unbounded, so add in channelRead never blocks the I/O thread.
   */
  private BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
  
  public CgateClientMessageHandler(CgateClient c) {
    super();
    this.client = c;
  }
  
  /**
   * 同步阻塞获取响应消息，最多等待TIMEOUT_MILLIS毫秒，用于CgateClient的同步操作.
   * 
   * @return 返回响应消息pb对象，超时或被中断时返回null
   */
  public Object getResponse() {
    try {
      return queue.poll(Global.cgateCfg.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
    } finally {
      // Clearing runs after poll has taken its value, so with two replies queued the first is
      // returned and the second dropped.
      queue.clear(); // 每次读取后清空队列，丢弃多余的消息
    }

    return null;
  }

  /**
   * 将收到的消息放入同步队列，供getResponse读取.
   */
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    try {
      // Objects that are not NetMessage are not queued, only released below.
      if (msg instanceof NetMessage) {
        NetMessage m = (NetMessage) msg;
        // Only the payload is kept; the command of the reply is not.
        queue.add(m.getMessage());
      }
    } finally {
      // Runs for every message type; objects that are not reference-counted pass through release
      // unchanged.
      ReferenceCountUtil.release(msg);
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) {
    // Marked inactive before reconnecting so the pool's getClient skips this client meanwhile.
    client.setActive(false); // 设置连接正常标志为false，当前client不能被客户端获取
    logger.info("cgate-client2 {} set false", client.hashCode());
    if (Global.autoReconnect) {
      logger.error("CgateClientMessageHandler detect disconn from CenterGate, restart client!");
      client.reconnect();
    }
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    ExceptionHandler.handle(ctx, cause);
  }
  
  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    LoginProto.LoginInfo req = LoginProto.LoginInfo.newBuilder().setName(Global.cgateCfg.LOGIN_NAME).setPasswd(Global.cgateCfg.LOGIN_PASS)
        .setMsgVer(Global.cgateCfg.MESSAGE_VERSION).build();
    ctx.writeAndFlush(new NetMessage(CommandList.LOGIN_FROM_GAME_SERVER, 0, req)); // 登录请求
    logger.info("cgate-client3 {} from {} set true", client.hashCode(), client.isActive());
    // The client is marked active right after the login is written, without waiting for its reply.
    client.setActive(true);
    logger.info("cgate-client4 {} from {} set true", client.hashCode(), client.isActive());
  }
  
  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (evt instanceof IdleStateEvent) {
      IdleStateEvent event = (IdleStateEvent) evt;
      // Heartbeats go out only while the client is marked active.
      if (event.state() == IdleState.WRITER_IDLE && client.isActive()) {
        ctx.writeAndFlush(new NetMessage(CommandList.IGNORE, 0, heartbeat)); // 心跳
      }
    }
  }
}
