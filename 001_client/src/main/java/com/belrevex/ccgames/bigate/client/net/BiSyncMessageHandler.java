/*
 * Netty inbound handler for a BiSyncClient channel that completes the futures BiSyncClient.send
 * registers. It logs in with kind -11 on connect and sets the active flag from the status of the
 * -11 reply. Every other NetMessage is looked up in Global.futureTable by its message id. Unlike
 * the async handler, it does not reconnect on disconnect; it only clears the active flag. It sends
 * heartbeats with its own empty message under kind -2.
 */
package com.belrevex.ccgames.bigate.client.net;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.bigate.client.client.BiSyncClient;
import com.belrevex.ccgames.skeleton.arch.ExceptionHandler;
import com.belrevex.ccgames.skeleton.codec.json.JsonUtil;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;
import com.belrevex.ccgames.skeleton.net.SyncFuture;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiSyncMessageHandler extends ChannelInboundHandlerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(BiSyncMessageHandler.class);

    /**
     * Built the same way as Global.heartbeat but kept separately, and used only by
     * userEventTriggered.
     */
    public static Common.MessageEmpty heartbeat = Common.MessageEmpty.newBuilder().build();

    private BiSyncClient client;

    public BiSyncMessageHandler(BiSyncClient client) {
        this.client = client;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            // Every inbound object is converted to JSON before the type check, even ones that are
            // then ignored, and even when debug logging is off.
            logger.debug(JsonUtil.toString(msg));
            if (!(msg instanceof NetMessage)) {
                return;
            }
            NetMessage msg0 = (NetMessage) msg;
            Object resp = msg0.getMessage();
            // A -11 reply marks the client active only when its status is 0, as in the async handler.
            if (msg0.getKindId() == -11) {
                // A -11 reply that is not a MessageStatus, or has a nonzero status, sets the flag
                // to false, whereas the async handler leaves it unchanged.
                this.client.setActive(resp instanceof Common.MessageStatus
                        && ((Common.MessageStatus) resp).getStatus() == 0);
            } else {
                int msgId = msg0.getMsgId();
                // Other replies are matched to senders by message id, and the future leaves the
                // table. A reply with no registered future is dropped.
                SyncFuture<Object> future = Global.futureTable.remove(msgId);
                if (future != null) {
                    // Completes with the raw payload, which may be a MessageStatus or any other
                    // decoded message.
                    future.setResponse(resp);
                }
            }
        } finally {
            // Runs on every path, including the early return for input that is not a NetMessage.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Same login as the async handler, sent with message id 0. The reply is recognised by kind
        // -11, not by id, so no future is registered for it.
        Common.MessageLogin loginMsg = Common.MessageLogin.newBuilder().setLoginName(Global.biGateCfg.LOGIN_NAME)
                .setLoginPass(Global.biGateCfg.LOGIN_PASS).setMsgVer(Global.biGateCfg.MESSAGE_VERSION).build();
        ctx.writeAndFlush(new NetMessage(-11, 0, loginMsg));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Does not reconnect, and pending futures in Global.futureTable are left as they are.
        this.client.setActive(false);
        logger.info("BiGateClient disconnect from {}", ctx.channel().remoteAddress());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ExceptionHandler.handle(ctx, cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Only writer idleness sends a heartbeat, and other idle states are ignored.
            if (event.state() == IdleState.WRITER_IDLE) {
                ctx.writeAndFlush(new NetMessage(-2, 0, heartbeat));
            }
        }
    }
}
