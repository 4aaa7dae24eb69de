/*
 * Declares four empty methods, each annotated as the MessageHandler for one kind id (1, -1, 2 and
 * -11) with Common.MessageStatus as the remote class, so each of those kinds maps to a no-op.
 */
package com.belrevex.ccgames.bigate.client.service;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.skeleton.dispatch.MessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseService {

	public static final Logger logger = LoggerFactory.getLogger(BaseService.class);

	/**
	 * 占位方法
	 */
	@MessageHandler(kindId = 1, remoteClass = Common.MessageStatus.class)
	public void dummy1() {

	}

	/**
	 * Negative kind ids are declared the same way as positive ones.
	 */
	@MessageHandler(kindId = -1, remoteClass = Common.MessageStatus.class)
	public void dummy2() {

	}

	@MessageHandler(kindId = 2, remoteClass = Common.MessageStatus.class)
	public void dummy3() {

	}

	@MessageHandler(kindId = -11, remoteClass = Common.MessageStatus.class)
	public void dummy4() {

	}

}
