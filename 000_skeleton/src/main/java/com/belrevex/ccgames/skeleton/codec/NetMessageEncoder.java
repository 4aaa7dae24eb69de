package com.belrevex.ccgames.skeleton.codec;

import com.belrevex.ccgames.skeleton.dispatch.NetMessage;
import com.google.protobuf.MessageLite;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Frame layout: int length of the rest, int kind id, int message id, protobuf bytes.
 */
public class NetMessageEncoder extends MessageToByteEncoder<NetMessage> {

    @Override
    protected void encode(ChannelHandlerContext ctx, NetMessage msg, ByteBuf out) {
        byte[] body = ((MessageLite) msg.getMessage()).toByteArray();
        out.writeInt(8 + body.length).writeInt(msg.getKindId()).writeInt(msg.getMsgId()).writeBytes(body);
    }

}
