package com.belrevex.ccgames.bigate.client.service;

import com.belrevex.ccgames.bi.protocol.Report;
import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.bigate.client.client.BiAsyncClient;
import com.belrevex.ccgames.bigate.client.client.BiClientPool;
import com.belrevex.ccgames.bigate.client.conf.BiGateCfg;
import com.belrevex.ccgames.skeleton.codec.json.JsonUtil;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BI操作接口，上报打点
 */
public class BiService {

	private static final Logger logger = LoggerFactory.getLogger(BiService.class);

	private BiClientPool pool;

	/**
	 * The pool is only created when IS_OPEN is set; otherwise every send is dropped.
	 */
	public void init(BiGateCfg config) {
		Global.biGateCfg = config;
		if (config.IS_OPEN) {
			pool = new BiClientPool();
			pool.warmUp();
		}
	}

	public void init(String configFilePath) {
		Global.init(configFilePath);
		if (Global.biGateCfg.IS_OPEN) {
			pool = new BiClientPool();
			pool.warmUp();
		}
	}

	/**
	 * Reports are dropped silently, with no error or log, when init was never called, the pool is
	 * closed or it has been shut down, or the wait for a client is interrupted.
	 */
	public void send(String... args) {
		if (pool == null || !pool.isOpen() || pool.isShutdown())
			return;
		Report.MessageReport.Builder b = Report.MessageReport.newBuilder();
		for (String x : args) {
			b.addArgs(x);
		}
		Report.MessageReport msg = b.build();
		BiAsyncClient c = pool.getClient();
		if (c == null) return;
		try {
			c.send(new NetMessage(1, 0, msg));
			if (Global.biGateCfg.IS_LOG4J) {
				logger.info("BiService:" + JsonUtil.toString(args));
			}
		} finally {
			// The client goes back to the pool even if sending or logging throws.
			pool.releaseClient(c);
		}
	}

	/**
	 * 资源释放，如：连接池等
	 */
	public void shutdown() {
		Global.autoReconnect = false;
		if (pool != null) {
			pool.shutdownAll();
		}
	}

}
