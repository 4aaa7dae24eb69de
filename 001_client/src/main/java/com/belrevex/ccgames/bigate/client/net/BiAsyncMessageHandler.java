/*
 * Netty inbound handler for a BiAsyncClient channel. On connect it sends a login with kind -11 and
 * message id 0. A -11 reply with status 0 marks the client active, and any nonzero status is
 * logged. On disconnect it marks the client inactive and, while Global.autoReconnect is set, asks
 * it to reconnect. Writer-idle events send a -2 heartbeat.
 */
package com.belrevex.ccgames.bigate.client.net;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.bigate.client.client.BiAsyncClient;
import com.belrevex.ccgames.skeleton.arch.ExceptionHandler;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiAsyncMessageHandler extends ChannelInboundHandlerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(BiAsyncMessageHandler.class);

    private BiAsyncClient client;

    public BiAsyncMessageHandler(BiAsyncClient client) {
        this.client = client;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only MessageStatus payloads are examined and everything else is dropped. The message is
        // not passed to later handlers, so the finally block releases it on every path.
        try {
            if (msg instanceof NetMessage) {
                NetMessage msg0 = (NetMessage) msg;
                Object resp = msg0.getMessage();
                if (resp instanceof Common.MessageStatus) {
                    Common.MessageStatus resp0 = (Common.MessageStatus) resp;
                    if (msg0.getKindId() == -11 && resp0.getStatus() == 0) {
                        client.setActive(true);
                    }
                    // Checked for every kind, so a failed login is logged but leaves the active
                    // flag as it was.
                    if (resp0.getStatus() != 0) {
                        logger.error("BiService Error {} {}", resp0.getStatus(), resp0.getDescription());
                    }
                }
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Name, password and message version come from Global.biGateCfg, so Global.init must have
        // loaded the config before the channel connects.
        Common.MessageLogin loginMsg = Common.MessageLogin.newBuilder().setLoginName(Global.biGateCfg.LOGIN_NAME)
                .setLoginPass(Global.biGateCfg.LOGIN_PASS).setMsgVer(Global.biGateCfg.MESSAGE_VERSION).build();
        ctx.writeAndFlush(new NetMessage(-11, 0, loginMsg));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        client.setActive(false);
        // With autoReconnect off, the client stays inactive after a drop.
        if (Global.autoReconnect) {
            logger.error("BiAsyncMessageHandler detect disconn from BiGate, restart client");
            client.reconnect();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ExceptionHandler.handle(ctx, cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Reader-idle and all-idle events are ignored, and only writer idleness sends a
            // heartbeat.
            if (event.state() == IdleState.WRITER_IDLE) {
                ctx.writeAndFlush(new NetMessage(-2, 0, Global.heartbeat));
            }
        }
    }

}
