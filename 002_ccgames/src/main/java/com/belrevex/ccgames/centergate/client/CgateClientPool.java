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

  public CgateClient getClient() {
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
      }
    } else { // 还可以继续创建新的客户端链接
      // New clients are not put into freeClients. They join the queue only through releaseClient.
      c = newClient();
    }
    return c;
  }
  
  /**
   * 可能存在在瞬时，查看currentCount小于maxConn，容易产生多余新连接建立的问题
   */
  protected synchronized CgateClient newClient() {
    logger.info("Create a new CgateClient");
    CgateClient c = null;
    ++currentCount;
    c = new CgateClient("CgateClient-" + currentCount);
    // 先不移动加入free队列，等整个第一次活动完成后再加入空闲队列
    c.setChannelInitializer(new CgateClientChannelInitializer(c)).initClient(Global.cgateCfg);
    c.startClient(1, false);
    // 由于需要用登陆认证初始化响应已连接，需要client处于连接状态后再返回，这里通过返回true的判断来处理
    while(!c.isActive()) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
      }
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
