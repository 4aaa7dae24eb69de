package com.belrevex.ccgames.skeleton.dispatch;

/**
 * One message on the wire: the kind id names the command, the message id pairs a reply with its
 * request, and the message is the protobuf body.
 */
public class NetMessage {

    private final int kindId;

    private final int msgId;

    private final Object message;

    public NetMessage(int kindId, int msgId, Object message) {
        this.kindId = kindId;
        this.msgId = msgId;
        this.message = message;
    }

    public int getKindId() {
        return kindId;
    }

    public int getMsgId() {
        return msgId;
    }

    public Object getMessage() {
        return message;
    }

}
