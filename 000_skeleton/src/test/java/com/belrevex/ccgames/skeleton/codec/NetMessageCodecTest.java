/*
 * Round-trips frames through the real encoder and decoder on Netty embedded channels, with kind
 * classes found by scanning this test's own package for @MessageHandler. It checks a registered
 * kind, a kind with no class, and a frame that arrives in two writes.
 */
package com.belrevex.ccgames.skeleton.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belrevex.ccgames.skeleton.dispatch.CommandRegistry;
import com.belrevex.ccgames.skeleton.dispatch.MessageHandler;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class NetMessageCodecTest {

    /**
     * Kind 5 names its class through remoteClass, so the method's void return type plays no part.
     */
    @MessageHandler(kindId = 5, remoteClass = StringValue.class)
    private void declared() {
    }

    /**
     * Kind 6 takes its class from the return type; the registry only reads the annotation and
     * never calls the method.
     */
    @MessageHandler(kindId = 6)
    private Int32Value returned() {
        return null;
    }

    /**
     * Runs one message through an encoder on its own channel and returns the written bytes:
     * length, kind, message id, body.
     */
    private static ByteBuf encode(NetMessage msg) {
        EmbeddedChannel out = new EmbeddedChannel(new NetMessageEncoder());
        out.writeOutbound(msg);
        return out.readOutbound();
    }

    @Test
    void framesDecodeByRegisteredKindAndUnknownKindsAreDropped() throws Exception {
        CommandRegistry registry = new CommandRegistry();
        // The scan also finds private methods, which is how both methods above get registered.
        registry.initByAnnotationWithoutService("com.belrevex.ccgames.skeleton.codec");
        EmbeddedChannel in = new EmbeddedChannel(new NetMessageDecoder(registry));

        in.writeInbound(encode(new NetMessage(5, 7, StringValue.of("hello"))));
        NetMessage declared = in.readInbound();
        assertEquals(5, declared.getKindId());
        assertEquals(7, declared.getMsgId());
        assertEquals(StringValue.of("hello"), declared.getMessage());

        // A kind with no class is dropped, and the frame after it still decodes, even when it
        // arrives in two pieces.
        in.writeInbound(encode(new NetMessage(9, 1, StringValue.of("lost"))));
        // Kind 9 has no class, so the decoder returns null and the inbound queue stays empty.
        assertNull(in.readInbound());
        ByteBuf frame = encode(new NetMessage(6, 8, Int32Value.of(42)));
        // The first 6 bytes hold the 4-byte length and part of the kind id, too few for a frame.
        // The retained slice keeps the buffer alive for the second write.
        in.writeInbound(frame.readRetainedSlice(6));
        assertNull(in.readInbound());
        // The remaining bytes complete the cumulated frame, which decodes as kind 6, message id 8.
        in.writeInbound(frame);
        NetMessage returned = in.readInbound();
        assertEquals(8, returned.getMsgId());
        assertEquals(Int32Value.of(42), returned.getMessage());
    }

}
