package com.belrevex.ccgames.stubs;

import com.belrevex.ccgames.center.protocol.CommonProto;
import com.belrevex.ccgames.center.protocol.ErrorCode;
import com.belrevex.ccgames.center.protocol.InfoProto;
import com.belrevex.ccgames.center.protocol.LoginProto;
import com.belrevex.ccgames.center.protocol.UserProto;
import com.belrevex.ccgames.center.vo.ItemList;
import com.belrevex.ccgames.center.vo.ItemUnit;
import com.belrevex.ccgames.center.vo.LevelExp;
import com.belrevex.ccgames.centergate.client.CgateCfg;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import com.google.protobuf.Message;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the CenterGate game server (not part of this project), keeping its data in memory.
 * A success reply goes under the request's kind; a failure as kind 1 CommonProto.Status with an
 * ErrorCode (unknown user CC_USER_NOT_FOUND, else CC_FAIL). A connection must log in (kind -11, no
 * reply) with the LOGIN_NAME and LOGIN_PASS of the settings file before its requests succeed.
 */
public class CenterGateStub extends StubServer<CgateCfg> {

    /** Kinds that read a long value of the user. */
    private static final int[] LONG_GETS = {10, 13, 20, 23, 90, 100, 63, 73, 78, 68, 76, 66, 140};

    /** Kinds that add to a long value and return it, with the kind that reads it. */
    private static final int[][] LONG_CHANGES = {{11, 10}, {14, 13}, {21, 20}, {24, 23}, {91, 90}, {101, 100}, {64, 63},
            {74, 73}, {79, 78}, {69, 68}};

    /** Kinds that store a long value, with the kind that reads it. */
    private static final int[][] LONG_SETS = {{12, 10}, {15, 13}, {22, 20}, {25, 23}, {92, 90}, {102, 100}, {65, 63},
            {75, 73}, {77, 76}, {67, 66}, {141, 140}};

    private static final long UUID_BLOCK_SIZE = 10000;

    private static class User {
        InfoProto.PlatInfo platInfo;
        long regTime;
        String mobileNo = "";
        String basicInfo;
        UserProto.UserGameState gameState;
        long gameStateExpireAt;
        Map<Integer, Long> longs = new HashMap<Integer, Long>();
        ItemList items = new ItemList();
        ItemList itemsUsed = new ItemList();
        List<UserProto.ItemGiveRecord> gifts = new ArrayList<UserProto.ItemGiveRecord>();
        Map<Integer, LinkedList<Long>> histories = new HashMap<Integer, LinkedList<Long>>();
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final Map<Long, User> users = new HashMap<Long, User>();
    private final Map<String, Long> userIds = new HashMap<String, Long>();
    private final Map<String, Long> mobileNos = new HashMap<String, Long>();
    private final Map<Integer, InfoProto.RangeUUIDResp> uuidRanges = new HashMap<Integer, InfoProto.RangeUUIDResp>();
    private final Map<String, Long> nextUuids = new HashMap<String, Long>();
    private final Map<String, UserProto.TopPlayerList> topPlayers = new HashMap<String, UserProto.TopPlayerList>();
    private long lastUserId = 0;

    public CenterGateStub(String settingsPath) throws Exception {
        super(new CgateCfg(), settingsPath);
        register(LoginProto.LoginInfo.class, -11);
        register(CommonProto.Empty.class, -2);
        register(UserProto.UserID.class, LONG_GETS);
        register(UserProto.UserID.class, 6, 50, 52, 53, 55, 57, 60, 70, 80, 82, 83, 86, 111, 112);
        for (int[] pair : LONG_CHANGES) {
            register(UserProto.UserLongValue.class, pair[0]);
        }
        for (int[] pair : LONG_SETS) {
            register(UserProto.UserLongValue.class, pair[0]);
        }
        register(UserProto.UserLongValue.class, 120, 121, 124, 125);
        register(UserProto.UserStringValue.class, 81, 84, 85);
        register(UserProto.UserInfo.class, 8, 9);
        register(UserProto.UserItemList.class, 51, 56);
        register(UserProto.UserItemGiveList.class, 61);
        register(UserProto.UserGameState.class, 110);
        register(UserProto.TopPlayerList.class, 130, 133);
        register(CommonProto.StringValue.class, 131, 132);
        register(InfoProto.RangeUUIDResp.class, 4);
        register(CommonProto.IntValue.class, 5);
        register(InfoProto.RangeUUIDReq.class, 7);
    }

    @Override
    protected ChannelHandler newHandler() {
        return new SimpleChannelInboundHandler<NetMessage>() {
            private boolean loggedIn = false;

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, NetMessage msg) {
                int kind = msg.getKindId();
                if (kind == -11) {
                    LoginProto.LoginInfo login = (LoginProto.LoginInfo) msg.getMessage();
                    loggedIn = cfg.LOGIN_NAME.equals(login.getName()) && cfg.LOGIN_PASS.equals(login.getPasswd());
                    return;
                }
                if (kind == -2) {
                    return;
                }
                Message resp;
                try {
                    if (!loggedIn) {
                        throw new Failure(ErrorCode.CC_FAIL, "not logged in");
                    }
                    resp = handle(kind, (Message) msg.getMessage());
                } catch (Failure f) {
                    kind = 1;
                    resp = CommonProto.Status.newBuilder().setCode(f.code).setDescription(f.getMessage()).build();
                }
                ctx.writeAndFlush(new NetMessage(kind, msg.getMsgId(), resp));
            }
        };
    }

    private static CommonProto.Status ok() {
        return CommonProto.Status.newBuilder().setCode(ErrorCode.CC_OK).build();
    }

    private static UserProto.UserLongValue longValue(long userId, long value) {
        return UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(value).build();
    }

    private User user(long userId) throws Failure {
        User u = users.get(userId);
        if (u == null) {
            throw new Failure(ErrorCode.CC_USER_NOT_FOUND, "unknown user " + userId);
        }
        return u;
    }

    /** Users are found by their (platform, appId, openId) triple. */
    private static String userKey(UserProto.UserInfo info) {
        return info.getPlatform() + "|" + info.getAppId() + "|" + info.getOpenId();
    }

    private static long userIdOf(Message req) {
        return (Long) req.getField(req.getDescriptorForType().findFieldByName("userId"));
    }

    /** Mirrors LevelExp: each level needs calcMaxExp(level) exp to pass. */
    private static int vipLevel(long exp) {
        LevelExp levelExp = new LevelExp();
        int level = 1;
        while (!levelExp.setLevelExp(level, (int) exp)) {
            exp -= levelExp.calcMaxExp(level);
            level++;
        }
        return level;
    }

    private Message handle(int kind, Message req) throws Failure {
        switch (kind) {
            case 9: {
                UserProto.UserInfo info = (UserProto.UserInfo) req;
                String key = userKey(info);
                long userId = info.getOldUserId() > 0 ? info.getOldUserId() : lastUserId + 1;
                if (userIds.containsKey(key) || users.containsKey(userId)) {
                    throw new Failure(ErrorCode.CC_FAIL, "user exists");
                }
                User u = new User();
                u.platInfo = InfoProto.PlatInfo.newBuilder().setPlatform(info.getPlatform()).setAppId(info.getAppId())
                        .setOpenId(info.getOpenId()).build();
                u.regTime = System.currentTimeMillis();
                users.put(userId, u);
                userIds.put(key, userId);
                lastUserId = Math.max(lastUserId, userId);
                return UserProto.UserID.newBuilder().setUserId(userId).build();
            }
            case 8: {
                UserProto.UserInfo info = (UserProto.UserInfo) req;
                Long userId = userIds.get(userKey(info));
                if (userId == null) {
                    throw new Failure(ErrorCode.CC_USER_NOT_FOUND, "unknown user");
                }
                return UserProto.UserID.newBuilder().setUserId(userId).build();
            }
            case 85: {
                Long userId = mobileNos.get(((UserProto.UserStringValue) req).getStringValue());
                if (userId == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "unknown mobile number");
                }
                return UserProto.UserID.newBuilder().setUserId(userId).build();
            }
            case 4: {
                InfoProto.RangeUUIDResp range = (InfoProto.RangeUUIDResp) req;
                uuidRanges.put(range.getRangeId(), range);
                return ok();
            }
            case 5: {
                InfoProto.RangeUUIDResp range = uuidRanges.get(((CommonProto.IntValue) req).getData());
                if (range == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "unknown range");
                }
                return range;
            }
            case 7: {
                InfoProto.RangeUUIDReq range = (InfoProto.RangeUUIDReq) req;
                String key = range.getPlatform() + "|" + range.getAppID();
                long begin = nextUuids.getOrDefault(key, 1L);
                nextUuids.put(key, begin + UUID_BLOCK_SIZE);
                return InfoProto.RangeUUIDResp.newBuilder().setBegin(begin).setEnd(begin + UUID_BLOCK_SIZE - 1).build();
            }
            case 130:
            case 133: {
                UserProto.TopPlayerList list = (UserProto.TopPlayerList) req;
                topPlayers.put(kind + ":" + list.getId(), list);
                return ok();
            }
            case 131:
            case 132: {
                String id = ((CommonProto.StringValue) req).getData();
                UserProto.TopPlayerList list = topPlayers.get((kind == 131 ? 130 : 133) + ":" + id);
                return list != null ? list : UserProto.TopPlayerList.newBuilder().setId(id).build();
            }
            default:
                return handleUser(kind, userIdOf(req), req);
        }
    }

    private Message handleUser(int kind, long userId, Message req) throws Failure {
        User u = user(userId);
        switch (kind) {
            case 6:
                return u.platInfo;
            case 82:
                return longValue(userId, u.regTime);
            case 70:
                return longValue(userId, vipLevel(u.longs.getOrDefault(68, 0L)));
            case 83:
                return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(u.mobileNo).build();
            case 84: {
                String mobileNo = ((UserProto.UserStringValue) req).getStringValue();
                Long owner = mobileNos.get(mobileNo);
                if (owner != null && owner != userId) {
                    throw new Failure(ErrorCode.CC_FAIL, "mobile number bound to another user");
                }
                mobileNos.remove(u.mobileNo);
                mobileNos.put(mobileNo, userId);
                u.mobileNo = mobileNo;
                return ok();
            }
            case 86:
                mobileNos.remove(u.mobileNo);
                u.mobileNo = "";
                return ok();
            case 50:
            case 53:
            case 55: {
                ItemList list = kind == 55 ? u.itemsUsed : u.items;
                String prefix = ((UserProto.UserID) req).getGameId();
                UserProto.UserItemList.Builder b = UserProto.UserItemList.newBuilder().setUserId(userId);
                for (ItemUnit item : list.items) {
                    if (item.itemID.startsWith(prefix)) {
                        b.addItems(UserProto.ItemUnit.newBuilder().setItemId(item.itemID).setItemCount(item.itemCount)
                                .setExpireTime(item.expireTime));
                    }
                }
                return b.build();
            }
            case 51:
            case 56: {
                ItemList list = kind == 56 ? u.itemsUsed : u.items;
                for (UserProto.ItemUnit item : ((UserProto.UserItemList) req).getItemsList()) {
                    list.changeNoCheck(item.getItemId(), item.getItemCount(), item.getExpireTime());
                }
                list.items.removeIf(item -> item.itemCount <= 0);
                return ok();
            }
            case 52:
            case 57:
                (kind == 57 ? u.itemsUsed : u.items).items.clear();
                return ok();
            case 60:
                return UserProto.UserItemGiveList.newBuilder().setUserId(userId).addAllRecords(u.gifts).build();
            case 61:
                u.gifts.addAll(((UserProto.UserItemGiveList) req).getRecordsList());
                return ok();
            case 80:
                if (u.basicInfo == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "no basic info");
                }
                return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(u.basicInfo).build();
            case 81:
                u.basicInfo = ((UserProto.UserStringValue) req).getStringValue();
                return ok();
            case 110: {
                UserProto.UserGameState state = (UserProto.UserGameState) req;
                u.gameState = state;
                u.gameStateExpireAt = state.getExpireMillis() > 0 ? System.currentTimeMillis() + state.getExpireMillis()
                        : Long.MAX_VALUE;
                return ok();
            }
            case 111:
                u.gameState = null;
                return ok();
            case 112:
                if (u.gameState == null || System.currentTimeMillis() >= u.gameStateExpireAt) {
                    return UserProto.UserGameState.newBuilder().setUserId(userId).build();
                }
                return u.gameState;
            case 120:
            case 124: {
                LinkedList<Long> history = u.histories.getOrDefault(kind, new LinkedList<Long>());
                long limit = ((UserProto.UserLongValue) req).getLongValue();
                return UserProto.WinLoseHistory.newBuilder()
                        .addAllData(history.stream().limit(Math.max(limit, 0)).collect(Collectors.toList())).build();
            }
            case 121:
            case 125:
                u.histories.computeIfAbsent(kind - 1, k -> new LinkedList<Long>())
                        .addFirst(((UserProto.UserLongValue) req).getLongValue());
                return ok();
            default:
                break;
        }
        for (int get : LONG_GETS) {
            if (kind == get) {
                return longValue(userId, u.longs.getOrDefault(kind, 0L));
            }
        }
        long value = ((UserProto.UserLongValue) req).getLongValue();
        for (int[] pair : LONG_CHANGES) {
            if (kind == pair[0]) {
                long now = u.longs.getOrDefault(pair[1], 0L) + value;
                u.longs.put(pair[1], now);
                return longValue(userId, now);
            }
        }
        for (int[] pair : LONG_SETS) {
            if (kind == pair[0]) {
                u.longs.put(pair[1], value);
                return ok();
            }
        }
        throw new Failure(ErrorCode.CC_FAIL, "unknown kind " + kind);
    }

}
