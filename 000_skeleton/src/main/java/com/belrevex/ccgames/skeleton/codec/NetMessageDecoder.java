/*
 * Turns inbound bytes into NetMessage objects. The parent frame decoder gathers one whole
 * length-prefixed frame; then the kind id and message id are read, and the registry parses the
 * rest with the class for that kind. A frame of an unknown kind yields nothing, and decoding goes
 * on with the next frame.
 */
package com.belrevex.ccgames.skeleton.codec;

import com.belrevex.ccgames.skeleton.dispatch.CommandRegistry;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the frames NetMessageEncoder writes. A kind with no registered class is logged and dropped.
 */
public class NetMessageDecoder extends LengthFieldBasedFrameDecoder {

    private final static Logger logger = LoggerFactory.getLogger(NetMessageDecoder.class);

    /**
     * A length field above 16 MiB makes the parent decoder fail with TooLongFrameException.
     */
    private final static int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    private final CommandRegistry registry;

    public NetMessageDecoder(CommandRegistry registry) {
        // Length at offset 0, 4 bytes long, no adjustment, and those 4 bytes stripped, so a length
        // of 13 gives a 13-byte frame: kind id, message id, 5 body bytes.
        super(MAX_FRAME_LENGTH, 0, 4, 0, 4);
        this.registry = registry;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        if (frame == null) {
            // null means a whole frame has not arrived yet.
            return null;
        }
        try {
            int kindId = frame.readInt();
            int msgId = frame.readInt();
            Object message = registry.decode(kindId, ByteBufUtil.getBytes(frame));
            if (message == null) {
                logger.warn("No class registered for kind {}, message {} dropped", kindId, msgId);
                return null;
            }
            return new NetMessage(kindId, msgId, message);
        } finally {
            // This method owns the frame, so it is released on every path, parse errors included;
            // getBytes copied the body beforehand.
            frame.release();
        }
    }

}
