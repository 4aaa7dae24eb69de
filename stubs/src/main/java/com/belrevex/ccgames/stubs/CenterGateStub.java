package com.belrevex.ccgames.stubs;

import static com.belrevex.ccgames.center.protocol.CommandList.*;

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
    private static final int[] LONG_GETS = {
            GET_USER_GOLD, GET_USER_NEW_GOLD, GET_USER_MASTER_POINT, GET_USER_GEM, GET_USER_DIAMOND, GET_USER_HP,
            GET_USER_NEW_EXP, GET_USER_EXP, GET_USER_VIP_EXP, GET_USER_NEW_VIP_EXP, GET_USER_LEVEL,
            GET_USER_NEW_LEVEL, GET_BAN_STATE};

    /** Kinds that add to a long value and return it, with the kind that reads it. */
    private static final int[][] LONG_CHANGES = {
            {CHANGE_USER_GOLD, GET_USER_GOLD}, {CHANGE_USER_NEW_GOLD, GET_USER_NEW_GOLD},
            {CHANGE_USER_MASTER_POINT, GET_USER_MASTER_POINT}, {CHANGE_USER_GEM, GET_USER_GEM},
            {CHANGE_USER_DIAMOND, GET_USER_DIAMOND}, {CHANGE_USER_HP, GET_USER_HP},
            {ADD_USER_NEW_EXP, GET_USER_NEW_EXP}, {ADD_USER_EXP, GET_USER_EXP}, {ADD_USER_VIP_EXP, GET_USER_VIP_EXP},
            {ADD_USER_NEW_VIP_EXP, GET_USER_NEW_VIP_EXP}};

    /** Kinds that store a long value, with the kind that reads it. */
    private static final int[][] LONG_SETS = {
            {REPLACE_USER_GOLD, GET_USER_GOLD}, {REPLACE_USER_NEW_GOLD, GET_USER_NEW_GOLD},
            {REPLACE_USER_MASTER_POINT, GET_USER_MASTER_POINT}, {REPLACE_USER_GEM, GET_USER_GEM},
            {REPLACE_USER_DIAMOND, GET_USER_DIAMOND}, {REPLACE_USER_HP, GET_USER_HP},
            {REPLACE_USER_NEW_EXP, GET_USER_NEW_EXP}, {REPLACE_USER_EXP, GET_USER_EXP},
            {SET_USER_LEVEL, GET_USER_LEVEL}, {SET_USER_NEW_LEVEL, GET_USER_NEW_LEVEL},
            {SET_BAN_STATE, GET_BAN_STATE}};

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
        register(LoginProto.LoginInfo.class, LOGIN_FROM_GAME_SERVER);
        register(CommonProto.Empty.class, IGNORE);
        register(UserProto.UserID.class, LONG_GETS);
        register(UserProto.UserID.class, GET_PLAT_INFO, GET_USER_ITEM, CLEAR_USER_ITEM, GET_USER_ALL_ITEM,
                GET_USER_ITEM_USED, CLEAR_USER_ITEM_USED, GET_USER_ITEM_GIVE, GET_USER_NEW_VIP_LEVEL, GET_USER_BASIC_INFO,
                GET_USER_REG_TIME, GET_USER_MOBILE_NO, DELETE_USER_MOBILE_NO, DELETE_GAME_STATE, GET_GAME_STATE);
        for (int[] pair : LONG_CHANGES) {
            register(UserProto.UserLongValue.class, pair[0]);
        }
        for (int[] pair : LONG_SETS) {
            register(UserProto.UserLongValue.class, pair[0]);
        }
        register(UserProto.UserLongValue.class, GET_WIN_HISTORY, UPDATE_WIN_HISTORY, GET_NEW_WIN_HISTORY,
                UPDATE_NEW_WIN_HISTORY);
        register(UserProto.UserStringValue.class, SET_USER_BASIC_INFO, SET_USER_MOBILE_NO, GET_MOBILE_NO_USER);
        register(UserProto.UserInfo.class, GET_USER_ID, NEW_USER);
        register(UserProto.UserItemList.class, CHANGE_USER_ITEM, ADD_USER_ITEM_USED);
        register(UserProto.UserItemGiveList.class, ADD_USER_ITEM_GIVE);
        register(UserProto.UserGameState.class, SET_GAME_STATE);
        register(UserProto.TopPlayerList.class, SET_APP_TOP_PLAYERS, SET_GAME_TOP_PLAYERS);
        register(CommonProto.StringValue.class, GET_APP_TOP_PLAYERS, GET_GAME_TOP_PLAYERS);
        register(InfoProto.RangeUUIDResp.class, SET_UUID_RANGE0);
        register(CommonProto.IntValue.class, GET_UUID_RANGE0);
        register(InfoProto.RangeUUIDReq.class, GET_UUID_RANGE);
    }

    @Override
    protected ChannelHandler newHandler() {
        return new SimpleChannelInboundHandler<NetMessage>() {
            private boolean loggedIn = false;

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, NetMessage msg) {
                int kind = msg.getKindId();
                if (kind == LOGIN_FROM_GAME_SERVER) {
                    LoginProto.LoginInfo login = (LoginProto.LoginInfo) msg.getMessage();
                    loggedIn = cfg.LOGIN_NAME.equals(login.getName()) && cfg.LOGIN_PASS.equals(login.getPasswd());
                    return;
                }
                if (kind == IGNORE) {
                    return;
                }
                Message resp;
                try {
                    if (!loggedIn) {
                        throw new Failure(ErrorCode.CC_FAIL, "not logged in");
                    }
                    resp = handle(kind, (Message) msg.getMessage());
                } catch (Failure f) {
                    kind = ERROR_FROM_CENTER;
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
            case NEW_USER: {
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
            case GET_USER_ID: {
                UserProto.UserInfo info = (UserProto.UserInfo) req;
                Long userId = userIds.get(userKey(info));
                if (userId == null) {
                    throw new Failure(ErrorCode.CC_USER_NOT_FOUND, "unknown user");
                }
                return UserProto.UserID.newBuilder().setUserId(userId).build();
            }
            case GET_MOBILE_NO_USER: {
                Long userId = mobileNos.get(((UserProto.UserStringValue) req).getStringValue());
                if (userId == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "unknown mobile number");
                }
                return UserProto.UserID.newBuilder().setUserId(userId).build();
            }
            case SET_UUID_RANGE0: {
                InfoProto.RangeUUIDResp range = (InfoProto.RangeUUIDResp) req;
                uuidRanges.put(range.getRangeId(), range);
                return ok();
            }
            case GET_UUID_RANGE0: {
                InfoProto.RangeUUIDResp range = uuidRanges.get(((CommonProto.IntValue) req).getData());
                if (range == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "unknown range");
                }
                return range;
            }
            case GET_UUID_RANGE: {
                InfoProto.RangeUUIDReq range = (InfoProto.RangeUUIDReq) req;
                String key = range.getPlatform() + "|" + range.getAppID();
                long begin = nextUuids.getOrDefault(key, 1L);
                nextUuids.put(key, begin + UUID_BLOCK_SIZE);
                return InfoProto.RangeUUIDResp.newBuilder().setBegin(begin).setEnd(begin + UUID_BLOCK_SIZE - 1).build();
            }
            case SET_APP_TOP_PLAYERS:
            case SET_GAME_TOP_PLAYERS: {
                UserProto.TopPlayerList list = (UserProto.TopPlayerList) req;
                topPlayers.put(kind + ":" + list.getId(), list);
                return ok();
            }
            case GET_APP_TOP_PLAYERS:
            case GET_GAME_TOP_PLAYERS: {
                String id = ((CommonProto.StringValue) req).getData();
                int setKind = kind == GET_APP_TOP_PLAYERS ? SET_APP_TOP_PLAYERS : SET_GAME_TOP_PLAYERS;
                UserProto.TopPlayerList list = topPlayers.get(setKind + ":" + id);
                return list != null ? list : UserProto.TopPlayerList.newBuilder().setId(id).build();
            }
            default:
                return handleUser(kind, userIdOf(req), req);
        }
    }

    private Message handleUser(int kind, long userId, Message req) throws Failure {
        User u = user(userId);
        switch (kind) {
            case GET_PLAT_INFO:
                return u.platInfo;
            case GET_USER_REG_TIME:
                return longValue(userId, u.regTime);
            case GET_USER_NEW_VIP_LEVEL:
                return longValue(userId, vipLevel(u.longs.getOrDefault(GET_USER_NEW_VIP_EXP, 0L)));
            case GET_USER_MOBILE_NO:
                return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(u.mobileNo).build();
            case SET_USER_MOBILE_NO: {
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
            case DELETE_USER_MOBILE_NO:
                mobileNos.remove(u.mobileNo);
                u.mobileNo = "";
                return ok();
            case GET_USER_ITEM:
            case GET_USER_ALL_ITEM:
            case GET_USER_ITEM_USED: {
                ItemList list = kind == GET_USER_ITEM_USED ? u.itemsUsed : u.items;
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
            case CHANGE_USER_ITEM:
            case ADD_USER_ITEM_USED: {
                ItemList list = kind == ADD_USER_ITEM_USED ? u.itemsUsed : u.items;
                for (UserProto.ItemUnit item : ((UserProto.UserItemList) req).getItemsList()) {
                    list.changeNoCheck(item.getItemId(), item.getItemCount(), item.getExpireTime());
                }
                list.items.removeIf(item -> item.itemCount <= 0);
                return ok();
            }
            case CLEAR_USER_ITEM:
            case CLEAR_USER_ITEM_USED:
                (kind == CLEAR_USER_ITEM_USED ? u.itemsUsed : u.items).items.clear();
                return ok();
            case GET_USER_ITEM_GIVE:
                return UserProto.UserItemGiveList.newBuilder().setUserId(userId).addAllRecords(u.gifts).build();
            case ADD_USER_ITEM_GIVE:
                u.gifts.addAll(((UserProto.UserItemGiveList) req).getRecordsList());
                return ok();
            case GET_USER_BASIC_INFO:
                if (u.basicInfo == null) {
                    throw new Failure(ErrorCode.CC_FAIL, "no basic info");
                }
                return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(u.basicInfo).build();
            case SET_USER_BASIC_INFO:
                u.basicInfo = ((UserProto.UserStringValue) req).getStringValue();
                return ok();
            case SET_GAME_STATE: {
                UserProto.UserGameState state = (UserProto.UserGameState) req;
                u.gameState = state;
                u.gameStateExpireAt = state.getExpireMillis() > 0 ? System.currentTimeMillis() + state.getExpireMillis()
                        : Long.MAX_VALUE;
                return ok();
            }
            case DELETE_GAME_STATE:
                u.gameState = null;
                return ok();
            case GET_GAME_STATE:
                if (u.gameState == null || System.currentTimeMillis() >= u.gameStateExpireAt) {
                    return UserProto.UserGameState.newBuilder().setUserId(userId).build();
                }
                return u.gameState;
            case GET_WIN_HISTORY:
            case GET_NEW_WIN_HISTORY: {
                LinkedList<Long> history = u.histories.getOrDefault(kind, new LinkedList<Long>());
                long limit = ((UserProto.UserLongValue) req).getLongValue();
                return UserProto.WinLoseHistory.newBuilder()
                        .addAllData(history.stream().limit(Math.max(limit, 0)).collect(Collectors.toList())).build();
            }
            case UPDATE_WIN_HISTORY:
            case UPDATE_NEW_WIN_HISTORY:
                u.histories.computeIfAbsent(kind == UPDATE_WIN_HISTORY ? GET_WIN_HISTORY : GET_NEW_WIN_HISTORY,
                        k -> new LinkedList<Long>()).addFirst(((UserProto.UserLongValue) req).getLongValue());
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
