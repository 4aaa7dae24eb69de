/*
 * Wraps a GameClient connection to the center gate. send writes a request and blocks until the
 * pipeline's "MessageHandler" yields a reply or times out, while sendWithNoResp writes and returns
 * at once.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.skeleton.arch.GameClient;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgateClient extends GameClient {
  private static final Logger logger = LoggerFactory.getLogger(CgateClient.class);
  
  public CgateClient(String nodeName) {
    super(nodeName);
  }
  
  /**
   * 同步消息发送，发送后会阻塞等待要求的响应消息.
   * 
   * @param msg 要发送的消息，需要有明确的响应消息
   * @return 返回msg对应响应的pb对象
   */
  public Object send(NetMessage msg) {
    Channel c = getChannel();
    c.writeAndFlush(msg);
    CgateClientMessageHandler handler = (CgateClientMessageHandler)c.pipeline().get("MessageHandler");
    Object resp = handler.getResponse();
    // Closes only when no reply came and the channel is still this client's current, active one,
    // so a channel already replaced by a reconnect is left alone. Active is cleared first so the
    // pool's getClient stops handing this client out.
    if (resp == null && c == getChannel() && c.isActive() && isActive()) {
      // 当前channel还没有关闭，未收到响应时close当前channel
      setActive(false);
      logger.info("cgate-client {} set false", this.hashCode());
      c.close();
    }
    return resp;
  }
  
  /**
   * Nothing waits for or reads a reply here.
   */
  public void sendWithNoResp(NetMessage msg) {
    Channel c = getChannel();
    c.writeAndFlush(msg);
  }
}
