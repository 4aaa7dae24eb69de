package com.belrevex.ccgames.stubs;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.bi.protocol.Report;
import com.belrevex.ccgames.bigate.client.conf.BiGateCfg;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the BiGate game server (not part of this project). It checks the login against the
 * LOGIN_NAME and LOGIN_PASS of the settings file, prints each report from a logged-in connection
 * as one line, records its args and answers status 0 under the report's message id. Reports from
 * a connection that has not logged in are answered non-zero and not recorded; heartbeats are
 * only counted.
 */
public class BiGateStub extends StubServer<BiGateCfg> {

    /** The args of every recorded report, in arrival order. */
    public final List<List<String>> reports = Collections.synchronizedList(new ArrayList<List<String>>());

    /** Heartbeats received, unanswered. */
    public final AtomicInteger heartbeats = new AtomicInteger();

    private final ChannelGroup loggedIn = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public BiGateStub(String settingsPath) throws Exception {
        super(new BiGateCfg(), settingsPath);
        register(Common.MessageLogin.class, -11);
        register(Report.MessageReport.class, 1);
        register(Common.MessageEmpty.class, -2);
    }

    /** Open connections that logged in. */
    public int loggedIn() {
        return loggedIn.size();
    }

    @Override
    protected ChannelHandler newHandler() {
        return new SimpleChannelInboundHandler<NetMessage>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, NetMessage msg) {
                if (msg.getKindId() == -11) {
                    Common.MessageLogin login = (Common.MessageLogin) msg.getMessage();
                    boolean ok = cfg.LOGIN_NAME.equals(login.getLoginName()) && cfg.LOGIN_PASS.equals(login.getLoginPass());
                    if (ok) {
                        loggedIn.add(ctx.channel());
                    }
                    reply(ctx, msg, ok ? 0 : 1, ok ? "login ok" : "wrong login name or password");
                } else if (msg.getKindId() == 1) {
                    if (!loggedIn.contains(ctx.channel())) {
                        reply(ctx, msg, 2, "not logged in");
                        return;
                    }
                    List<String> args = ((Report.MessageReport) msg.getMessage()).getArgsList();
                    reports.add(args);
                    System.out.println("BiGate stand-in report " + String.join(" ", args));
                    reply(ctx, msg, 0, "");
                } else if (msg.getKindId() == -2) {
                    heartbeats.incrementAndGet();
                }
            }
        };
    }

    private static void reply(ChannelHandlerContext ctx, NetMessage req, int status, String description) {
        Common.MessageStatus resp = Common.MessageStatus.newBuilder().setStatus(status).setDescription(description).build();
        ctx.writeAndFlush(new NetMessage(req.getKindId(), req.getMsgId(), resp));
    }

}
