/*
 * Error path for a Netty channel: logs the remote address and the cause, with its stack trace
 * because the Throwable is the last argument, then closes the channel.
 */
package com.belrevex.ccgames.skeleton.arch;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {

    private final static Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    /**
     * Logs the cause and closes the channel.
     */
    public static void handle(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("Channel {} closed after error: {}", ctx.channel().remoteAddress(), cause.toString(), cause);
        ctx.close();
    }

}
