package com.belrevex.ccgames.centergate.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgateClientPool {
  private static final Logger logger = LoggerFactory.getLogger(CgateClientPool.class);
  private final static int MAX_TRY_COUNT = 5; // 尝试5次
  private int currentCount; // 要考虑同步问题，确保创建的无重复
  private volatile boolean isShutdown = false;
  private BlockingQueue<CgateClient> freeClients;
  
  public CgateClientPool() {
    currentCount = 0;
    freeClients = new LinkedBlockingQueue<CgateClient>();
  }

  public synchronized CgateClient getClient() {
    if (isShutdown) {
      return null;
    }
    CgateClient c = null;
    if (currentCount >= Global.cgateCfg.MAX_CONN) { // 达到最大连接数时，从空闲列表获取
      try {
        int tryCnt = 0;
        do { // 循环尝试获取连接
          // take() blocks until some client is released. Inactive clients are requeued, and after
          // MAX_TRY_COUNT (5) inactive ones null is returned.
          c = freeClients.take();
          // 未激活的client放回空闲队列，继续尝试下一个
          if (c.isActive()) {
            return c;
          }
          freeClients.add(c);
        } while(++tryCnt < MAX_TRY_COUNT);
        return null;
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
        Thread.currentThread().interrupt();
        c = null; // c may be an inactive client already put back in the queue
      }
    } else { // 还可以继续创建新的客户端链接
      // A connected new client is not put into freeClients; it joins the queue through
      // releaseClient. One that did not connect in time is queued by newClient and null returned.
      c = newClient();
    }
    return c;
  }
  
  /**
   * getClient is synchronized, so its currentCount check and this creation cannot interleave with
   * another caller's.
   */
  protected synchronized CgateClient newClient() {
    logger.info("Create a new CgateClient");
    ++currentCount;
    CgateClient c = new CgateClient("CgateClient-" + currentCount);
    // 先不移动加入free队列，等整个第一次活动完成后再加入空闲队列
    c.setChannelInitializer(new CgateClientChannelInitializer(c)).initClient(Global.cgateCfg);
    c.startClient(1, false);
    // 由于需要用登陆认证初始化响应已连接，需要client处于连接状态后再返回，这里通过返回true的判断来处理
    long deadline = System.currentTimeMillis() + Global.cgateCfg.TIMEOUT_MILLIS;
    while(!c.isActive() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
        Thread.currentThread().interrupt();
        break;
      }
    }
    if (!c.isActive()) {
      // It keeps reconnecting; getClient skips it in the queue until it is active, and shutdown
      // stops it from there.
      freeClients.add(c);
      return null;
    }
    return c;
  }

  public void releaseClient(CgateClient client) {
    if (client != null) {
      // There is no duplicate check, so a client released twice sits in the queue twice.
      freeClients.add(client);
    }
  }

  public synchronized void shutdown() {
    isShutdown = true;
    try {
      // Stops clients as they come back to the free queue. take() blocks until every created
      // client has been released.
      while (freeClients != null && currentCount > 0) {
        CgateClient c = freeClients.take();
        c.stopClient();
        --currentCount;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }
}
