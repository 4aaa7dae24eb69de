/*
 * Blocking client for a central user-data service. Each public method borrows a CgateClient from
 * the pool, sends one NetMessage carrying a command id and a protobuf request, and turns the reply
 * into a value object or primitive. A reply arrives as a plain Object: null is read as a timeout,
 * a CommonProto.Status as an error report, and any type other than the expected one as a quiet
 * failure. Failures come back as null, false, Constants.INVALID_LONG_VALUE or
 * Constants.INVALID_UID, never as exceptions. The constructor loads the shared Global
 * configuration and command registry and runs the pool warm-up, so it must come before every call;
 * shutdown ends use.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.center.protocol.CommandList;
import com.belrevex.ccgames.center.protocol.CommonProto;
import com.belrevex.ccgames.center.protocol.Constants;
import com.belrevex.ccgames.center.protocol.ErrorCode;
import com.belrevex.ccgames.center.protocol.InfoProto;
import com.belrevex.ccgames.center.protocol.UserProto;
import com.belrevex.ccgames.center.vo.BasicInfo;
import com.belrevex.ccgames.center.vo.GameState;
import com.belrevex.ccgames.center.vo.ItemGiveList;
import com.belrevex.ccgames.center.vo.ItemGiveRecord;
import com.belrevex.ccgames.center.vo.ItemList;
import com.belrevex.ccgames.center.vo.ItemUnit;
import com.belrevex.ccgames.center.vo.PlatInfo;
import com.belrevex.ccgames.center.vo.TopPlayers;
import com.belrevex.ccgames.skeleton.codec.json.JsonUtil;
import com.belrevex.ccgames.skeleton.dispatch.MessageHandler;
import com.belrevex.ccgames.skeleton.dispatch.NetMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CenterRepo with remote calls only. No user data is kept in this object, so every
 * getter costs one round trip and two calls in a row may see different values.
 */
public class CenterRepoImpl implements CenterRepo {
    private static final Logger logger = LoggerFactory.getLogger(CenterRepoImpl.class);

    /**
     * Set once in the constructor and used by every request. Each request method borrows a client
     * with getClient and hands it back in a finally block, so the client is returned even when
     * send throws.
     */
    private CgateClientPool pool;

    /**
     * Order matters here. The Global configuration is loaded before the warm-up loop reads
     * MAX_CONN, and the command registry is filled from the annotations under
     * Global.servicePackage before the pool exists. Global is accessed statically, so building a
     * second instance reloads the same shared configuration and registry. Exceptions from loading
     * propagate to the caller.
     */
    public CenterRepoImpl(String configFilePath) throws Exception {
        Global.cgateCfg.init(configFilePath);
        Global.commandRegistry.initByAnnotationWithoutService(Global.servicePackage);
        pool = new CgateClientPool();
        // init pool
        for (int i = 0; i < Global.cgateCfg.MAX_CONN; i++) {
            // Runs MAX_CONN borrow-and-return pairs before any request is sent. Each client is
            // released in the same pass that takes it, so at most one is held at a time during
            // this loop.
            pool.releaseClient(pool.getClient());
        }
        // Holds the constructing thread for one second after the warm-up, so construction always
        // takes at least that long.
        Thread.sleep(1000);
    }

    /**
     * Copies the three identity fields (platform, app id and open id) from the protobuf reply into
     * the value object, in the order the PlatInfo constructor takes them.
     */
    private static PlatInfo toPlatInfoVO(InfoProto.PlatInfo info) {
        return new PlatInfo(info.getPlatform(), info.getAppId(), info.getOpenId());
    }

    /**
     * Rebuilds an ItemList by feeding each protobuf item, in reply order, through changeNoCheck
     * with its id, count and expiry time. An empty reply yields an empty ItemList.
     */
    private static ItemList itemTO2VO(UserProto.UserItemList list) {
        ItemList rv = new ItemList();
        for (UserProto.ItemUnit item : list.getItemsList()) {
            rv.changeNoCheck(item.getItemId(), item.getItemCount(), item.getExpireTime());
        }
        return rv;
    }

    /**
     * Reuses one ItemUnit builder for every item. This works because each pass sets all three
     * fields before build snapshots the builder, so no value leaks from one item into the next. A
     * field added to ItemUnit later must also be set on every pass, or it will carry over. The
     * user id goes on the outer list, not on each item.
     */
    private static UserProto.UserItemList itemVO2TO(long userId, ItemList list) {
        UserProto.ItemUnit.Builder b0 = UserProto.ItemUnit.newBuilder();
        UserProto.UserItemList.Builder b = UserProto.UserItemList.newBuilder();
        for (ItemUnit item : list.items) {
            b.addItems(b0.setItemId(item.itemID).setItemCount(item.itemCount).
                    setExpireTime(item.expireTime).build());
        }
        return b.setUserId(userId).build();
    }

    /**
     * Copies every give record field by field and keeps reply order. The constructor arguments run
     * sender, receiver, time, item id, count, status.
     */
    private static ItemGiveList itemGiveTO2VO(UserProto.UserItemGiveList list) {
        ItemGiveList rv = new ItemGiveList();
        for (UserProto.ItemGiveRecord record : list.getRecordsList()) {
            rv.addRecord(new ItemGiveRecord(record.getSenderId(), record.getReceiverId(), record.getTime(),
                    record.getItemId(), record.getItemCount(), record.getStatus()));
        }
        return rv;
    }

    /**
     * Wraps a single record in a one-element UserItemGiveList tagged with userId, so addItemGive
     * always sends exactly one record.
     */
    private static UserProto.UserItemGiveList itemGiveVO2TO(long userId, ItemGiveRecord record) {
        UserProto.ItemGiveRecord.Builder b0 = UserProto.ItemGiveRecord.newBuilder();
        b0.setSenderId(record.senderID).setReceiverId(record.receiverID).setTime(record.time).
                setItemId(record.itemID).setItemCount(record.itemCount).setStatus(record.status);
        UserProto.UserItemGiveList.Builder b = UserProto.UserItemGiveList.newBuilder();
        return b.setUserId(userId).addRecords(b0.build()).build();
    }

    @MessageHandler(kindId = CommandList.ERROR_FROM_CENTER)
    private CommonProto.Status declareErrorFromCenter() {
        return null;
    }

    @MessageHandler(kindId = CommandList.ERROR)
    private CommonProto.Status declareError() {
        return null;
    }

    @MessageHandler(kindId = CommandList.IGNORE)
    private CommonProto.Empty declareIgnore() {
        return null;
    }

    @MessageHandler(kindId = CommandList.HEART_BEAT)
    private CommonProto.Empty declareHeartBeat() {
        return null;
    }

    /** 获取操作的status */
    private boolean getStatus(String funcName, int cmd, Object req) {
        CgateClient c = this.pool.getClient();
        // When the pool hands back no client, the call fails before anything is sent and nothing
        // is logged.
        if (c == null) return false;
        try {
            // The second NetMessage argument is 0 in every request built in this class. Only the
            // runtime type of the returned object decides which branch below is taken.
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, JsonUtil.toString(req));
                return false;
            }
            if (!(resp instanceof CommonProto.Status)) {
                // A reply that is neither null nor a Status ends as false with no log line, unlike
                // the timeout and error-code branches.
                return false;
            }
            CommonProto.Status resp0 = (CommonProto.Status) resp;
            // Any code other than ErrorCode.CC_OK counts as failure, and the server's description
            // is logged beside the code.
            if (resp0.getCode() != ErrorCode.CC_OK) {
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), JsonUtil.toString(req));
                return false;
            }
        } finally {
            this.pool.releaseClient(c);
        }
        return true;
    }

    /** 获取操作的status */
    private boolean getStatus(String funcName, int cmd, long userId) {
        Object req = UserProto.UserID.newBuilder().setUserId(userId).build();
        return this.getStatus(funcName, cmd, req);
    }

    /** 获取long值 */
    private long getLong(String funcName, int cmd, long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return Constants.INVALID_LONG_VALUE;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, userId);
                return Constants.INVALID_LONG_VALUE;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId);
                return Constants.INVALID_LONG_VALUE;
            } else if (!(resp instanceof UserProto.UserLongValue)) {
                return Constants.INVALID_LONG_VALUE;
            }
            // Reached only when the reply is a UserLongValue. The value is not range-checked and
            // is returned exactly as sent.
            return ((UserProto.UserLongValue) resp).getLongValue();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /** 获取字符串值 */
    private String getString(String funcName, int cmd, long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, userId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId);
                return null;
            } else if (!(resp instanceof UserProto.UserStringValue)) {
                return null;
            }
            return ((UserProto.UserStringValue) resp).getStringValue();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /** 修改long值 */
    private long changeLong(String funcName, int cmd, long userId, long val) {
        CgateClient c = this.pool.getClient();
        if (c == null) return Constants.INVALID_LONG_VALUE;
        try {
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(val).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{},{}]", funcName, userId, val);
                return Constants.INVALID_LONG_VALUE;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{},{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId, val);
                return Constants.INVALID_LONG_VALUE;
            } else if (!(resp instanceof UserProto.UserLongValue)) {
                return Constants.INVALID_LONG_VALUE;
            }
            return ((UserProto.UserLongValue) resp).getLongValue();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /** 修改字符串值 */
    private String changeString(String funcName, int cmd, long userId, String val) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserStringValue req = UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(val).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{},{}]", funcName, userId, val);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{},{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId, val);
                return null;
            } else if (!(resp instanceof UserProto.UserStringValue)) {
                return null;
            }
            return ((UserProto.UserStringValue) resp).getStringValue();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    public String getAppId(long userId) {
        PlatInfo info = this.getPlatInfo(userId);
        if (info == null) return null;
        return info.appId;
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_PLAT_INFO, remoteClass = InfoProto.PlatInfo.class)
    public PlatInfo getPlatInfo(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_PLAT_INFO, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getPlatInfo] Timeout Req=[{}]", userId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getPlatInfo] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), userId);
                return null;
            } else if (!(resp instanceof InfoProto.PlatInfo)) {
                return null;
            }
            // Reached only for a PlatInfo reply, which is then converted field by field through
            // toPlatInfoVO.
            return toPlatInfoVO((InfoProto.PlatInfo) resp);
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_ID, remoteClass = UserProto.UserID.class)
    public long getUserId(String platform, String appId, String openId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return Constants.INVALID_UID;
        try {
            UserProto.UserInfo req = UserProto.UserInfo.newBuilder().setPlatform(platform).setAppId(appId).setOpenId(openId.trim()).build();
            Object resp = c.send(new NetMessage(CommandList.GET_USER_ID, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUserId] Timeout Req=[{},{},{}]", platform, appId, openId);
                return Constants.INVALID_UID;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUserId] ErrCode={} ErrMsg={} Req=[{},{},{}]", resp0.getCode(),
                        resp0.getDescription(), platform, appId, openId);
                return Constants.INVALID_UID;
            } else if (!(resp instanceof UserProto.UserID)) {
                return Constants.INVALID_UID;
            }
            // The id comes straight from the UserID reply and is not compared with
            // Constants.INVALID_UID here.
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    public long newUser(String platform, String appId, String openId) {
        // Delegates with Constants.INVALID_UID as the old user id, so the request always carries
        // an oldUserId field, even when the caller has none to give.
        return newUser(platform, appId, openId, Constants.INVALID_UID);
    }

    @Override
    @MessageHandler(kindId = CommandList.NEW_USER, remoteClass = UserProto.UserID.class)
    public long newUser(String platform, String appId, String openId, long oldUserId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return Constants.INVALID_UID;
        try {
            UserProto.UserInfo req = UserProto.UserInfo.newBuilder().setPlatform(platform).setAppId(appId).
                    setOpenId(openId.trim()).setOldUserId(oldUserId).build();
            Object resp = c.send(new NetMessage(CommandList.NEW_USER, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::newUser] Timeout Req=[{},{},{},{}]", platform, appId, openId, oldUserId);
                return Constants.INVALID_UID;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::newUser] ErrCode={} ErrMsg={} Req=[{},{},{},{}]", resp0.getCode(),
                        resp0.getDescription(), platform, appId, openId, oldUserId);
                return Constants.INVALID_UID;
            } else if (!(resp instanceof UserProto.UserID)) {
                return Constants.INVALID_UID;
            }
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_REG_TIME, remoteClass = UserProto.UserLongValue.class)
    public long getRegTime(long userId) {
        return this.getLong("getRegTime", CommandList.GET_USER_REG_TIME, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_MOBILE_NO, remoteClass = UserProto.UserStringValue.class)
    public String getMobileNo(long userId) {
        return this.getString("getMobileNo", CommandList.GET_USER_MOBILE_NO, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_MOBILE_NO_USER, remoteClass = UserProto.UserID.class)
    public long getUserIdByMobileNo(String mobileNo) {
        CgateClient c = this.pool.getClient();
        if (c == null) return Constants.INVALID_UID;
        try {
            UserProto.UserStringValue req = UserProto.UserStringValue.newBuilder().setStringValue(mobileNo).build();
            Object resp = c.send(new NetMessage(CommandList.GET_MOBILE_NO_USER, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUserIdByMobileNo] Timeout Req=[{}]", mobileNo);
                return Constants.INVALID_UID;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUserIdByMobileNo] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), mobileNo);
                return Constants.INVALID_UID;
            } else if (!(resp instanceof UserProto.UserID)) {
                return Constants.INVALID_UID;
            }
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_USER_MOBILE_NO, remoteClass = CommonProto.Status.class)
    public boolean setMobileNo(long userId, String mobileNo) {
        Object req = UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(mobileNo).build();
        return this.getStatus("setMobileNo", CommandList.SET_USER_MOBILE_NO, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.DELETE_USER_MOBILE_NO, remoteClass = CommonProto.Status.class)
    public boolean deleteMobileNo(long userId) {
        return this.getStatus("deleteMobileNo", CommandList.DELETE_USER_MOBILE_NO, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_GOLD, remoteClass = UserProto.UserLongValue.class)
    public long getGold(long userId) {
        return this.getLong("getGold", CommandList.GET_USER_GOLD, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_NEW_GOLD, remoteClass = UserProto.UserLongValue.class)
    public long getNewGold(long userId) {
        // Reads the NEW_ variant of gold through its own command, so it is fetched independently
        // of getGold.
        return this.getLong("getNewGold", CommandList.GET_USER_NEW_GOLD, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_GOLD, remoteClass = UserProto.UserLongValue.class)
    public long changeGold(long userId, long gold) {
        return this.changeLong("changeGold", CommandList.CHANGE_USER_GOLD, userId, gold);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_NEW_GOLD, remoteClass = UserProto.UserLongValue.class)
    public long changeNewGold(long userId, long gold) {
        return this.changeLong("changeNewGold", CommandList.CHANGE_USER_NEW_GOLD, userId, gold);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_GOLD, remoteClass = CommonProto.Status.class)
    public boolean replaceGold(long userId, long gold) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build();
        return this.getStatus("replaceGold", CommandList.REPLACE_USER_GOLD, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_NEW_GOLD, remoteClass = CommonProto.Status.class)
    public boolean replaceNewGold(long userId, long gold) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build();
        return this.getStatus("replaceNewGold", CommandList.REPLACE_USER_NEW_GOLD, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_MASTER_POINT, remoteClass = UserProto.UserLongValue.class)
    public long getMasterPoint(long userId) {
        return this.getLong("getMasterPoint", CommandList.GET_USER_MASTER_POINT, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_MASTER_POINT, remoteClass = UserProto.UserLongValue.class)
    public long changeMasterPoint(long userId, long mp) {
        return this.changeLong("changeMasterPoint", CommandList.CHANGE_USER_MASTER_POINT, userId, mp);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_MASTER_POINT, remoteClass = CommonProto.Status.class)
    public boolean replaceMasterPoint(long userId, long mp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(mp).build();
        return this.getStatus("replaceMasterPoint", CommandList.REPLACE_USER_MASTER_POINT, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_GEM, remoteClass = UserProto.UserLongValue.class)
    public long getGem(long userId) {
        return this.getLong("getGem", CommandList.GET_USER_GEM, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_GEM, remoteClass = UserProto.UserLongValue.class)
    public long changeGem(long userId, long gem) {
        return this.changeLong("changeGem", CommandList.CHANGE_USER_GEM, userId, gem);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_GEM, remoteClass = CommonProto.Status.class)
    public boolean replaceGem(long userId, long gem) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gem).build();
        return this.getStatus("replaceGem", CommandList.REPLACE_USER_GEM, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_DIAMOND, remoteClass = UserProto.UserLongValue.class)
    public long getDiamond(long userId) {
        return this.getLong("getDiamond", CommandList.GET_USER_DIAMOND, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_DIAMOND, remoteClass = UserProto.UserLongValue.class)
    public long changeDiamond(long userId, long diamond) {
        return this.changeLong("changeDiamond", CommandList.CHANGE_USER_DIAMOND, userId, diamond);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_DIAMOND, remoteClass = CommonProto.Status.class)
    public boolean replaceDiamond(long userId, long diamond) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(diamond).build();
        return this.getStatus("replaceDiamond", CommandList.REPLACE_USER_DIAMOND, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_HP, remoteClass = UserProto.UserLongValue.class)
    public long getHp(long userId) {
        return this.getLong("getHp", CommandList.GET_USER_HP, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_HP, remoteClass = UserProto.UserLongValue.class)
    public long changeHp(long userId, long hp) {
        return this.changeLong("changeHp", CommandList.CHANGE_USER_HP, userId, hp);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_HP, remoteClass = CommonProto.Status.class)
    public boolean replaceHp(long userId, long hp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(hp).build();
        return this.getStatus("replaceHp", CommandList.REPLACE_USER_HP, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_EXP, remoteClass = UserProto.UserLongValue.class)
    public long getExp(long userId) {
        return this.getLong("getExp", CommandList.GET_USER_EXP, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_NEW_EXP, remoteClass = UserProto.UserLongValue.class)
    public long getNewExp(long userId) {
        return this.getLong("getNewExp", CommandList.GET_USER_NEW_EXP, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_EXP, remoteClass = UserProto.UserLongValue.class)
    public long addExp(long userId, long exp) {
        return this.changeLong("addExp", CommandList.ADD_USER_EXP, userId, exp);
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_NEW_EXP, remoteClass = UserProto.UserLongValue.class)
    public long addNewExp(long userId, long exp) {
        return this.changeLong("addNewExp", CommandList.ADD_USER_NEW_EXP, userId, exp);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_EXP, remoteClass = CommonProto.Status.class)
    public boolean replaceExp(long userId, long exp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(exp).build();
        return this.getStatus("replaceExp", CommandList.REPLACE_USER_EXP, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.REPLACE_USER_NEW_EXP, remoteClass = CommonProto.Status.class)
    public boolean replaceNewExp(long userId, long exp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(exp).build();
        return this.getStatus("replaceNewExp", CommandList.REPLACE_USER_NEW_EXP, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_VIP_EXP, remoteClass = UserProto.UserLongValue.class)
    public long getVipExp(long userId) {
        return this.getLong("getVipExp", CommandList.GET_USER_VIP_EXP, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_NEW_VIP_EXP, remoteClass = UserProto.UserLongValue.class)
    public long getNewVipExp(long userId) {
        return this.getLong("getNewVipExp", CommandList.GET_USER_NEW_VIP_EXP, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_VIP_EXP, remoteClass = UserProto.UserLongValue.class)
    public long addVipExp(long userId, long exp) {
        return this.changeLong("addVipExp", CommandList.ADD_USER_VIP_EXP, userId, exp);
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_NEW_VIP_EXP, remoteClass = UserProto.UserLongValue.class)
    public long addNewVipExp(long userId, long exp) {
        return this.changeLong("addNewVipExp", CommandList.ADD_USER_NEW_VIP_EXP, userId, exp);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_LEVEL, remoteClass = UserProto.UserLongValue.class)
    public int getLevel(long userId) {
        // Narrows the long reply to int. The failure sentinel is narrowed too, so callers compare
        // against (int) Constants.INVALID_LONG_VALUE. Values outside the int range wrap: a reply
        // of 4294967301 (2^32 + 5) casts to 5.
        return (int) this.getLong("getLevel", CommandList.GET_USER_LEVEL, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_NEW_LEVEL, remoteClass = UserProto.UserLongValue.class)
    public int getNewLevel(long userId) {
        return (int) this.getLong("getNewLevel", CommandList.GET_USER_NEW_LEVEL, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_NEW_VIP_LEVEL, remoteClass = UserProto.UserLongValue.class)
    public int getVipLevel(long userId) {
        // Sends GET_USER_NEW_VIP_LEVEL and narrows the reply to int, with the same wrap and
        // sentinel rules as getLevel.
        return (int) this.getLong("getVipLevel", CommandList.GET_USER_NEW_VIP_LEVEL, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_USER_LEVEL, remoteClass = CommonProto.Status.class)
    public boolean setLevel(long userId, int level) {
        // The int level widens to long without loss for the UserLongValue request.
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(level).build();
        return this.getStatus("setLevel", CommandList.SET_USER_LEVEL, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_USER_NEW_LEVEL, remoteClass = CommonProto.Status.class)
    public boolean setNewLevel(long userId, int level) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(level).build();
        return this.getStatus("setNewLevel", CommandList.SET_USER_NEW_LEVEL, req);
    }

    /** 获取/修改item列表 */
    private ItemList operateItems(String funcName, int cmd, Object req) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, JsonUtil.toString(req));
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), JsonUtil.toString(req));
                return null;
            } else if (!(resp instanceof UserProto.UserItemList)) {
                return null;
            }
            return itemTO2VO((UserProto.UserItemList) resp);
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_ITEM, remoteClass = UserProto.UserItemList.class)
    public ItemList getItems(long userId, String gameId) {
        // The game id travels on the UserID message together with the user id. getAllItems builds
        // the identical request and differs only in the command id.
        Object req = UserProto.UserID.newBuilder().setUserId(userId).setGameId(gameId).build();
        return this.operateItems("getItems", CommandList.GET_USER_ITEM, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_ALL_ITEM, remoteClass = UserProto.UserItemList.class)
    public ItemList getAllItems(long userId, String gameId) {
        Object req = UserProto.UserID.newBuilder().setUserId(userId).setGameId(gameId).build();
        return this.operateItems("getAllItems", CommandList.GET_USER_ALL_ITEM, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.CHANGE_USER_ITEM, remoteClass = CommonProto.Status.class)
    public boolean changeItems(long userId, ItemList list) {
        // Converts the whole list through itemVO2TO. The server answers with a status only, so the
        // resulting item counts are not returned.
        return this.getStatus("changeItems", CommandList.CHANGE_USER_ITEM, itemVO2TO(userId, list));
    }

    @Override
    @MessageHandler(kindId = CommandList.CLEAR_USER_ITEM, remoteClass = CommonProto.Status.class)
    public boolean clearItems(long userId) {
        return this.getStatus("clearItems", CommandList.CLEAR_USER_ITEM, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_ITEM_USED, remoteClass = UserProto.UserItemList.class)
    public ItemList getItemUsed(long userId) {
        // Unlike getItems and getAllItems, no game id is set on this request.
        Object req = UserProto.UserID.newBuilder().setUserId(userId).build();
        return this.operateItems("getItemUsed", CommandList.GET_USER_ITEM_USED, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_ITEM_USED, remoteClass = CommonProto.Status.class)
    public boolean addItemUsed(long userId, ItemList list) {
        return this.getStatus("addItemUsed", CommandList.ADD_USER_ITEM_USED, itemVO2TO(userId, list));
    }

    @Override
    @MessageHandler(kindId = CommandList.CLEAR_USER_ITEM_USED, remoteClass = CommonProto.Status.class)
    public boolean clearItemUsed(long userId) {
        return this.getStatus("clearItemUsed", CommandList.CLEAR_USER_ITEM_USED, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_ITEM_GIVE, remoteClass = UserProto.UserItemGiveList.class)
    public ItemGiveList getItemGive(long userId) {
        // Same decision chain as the other readers, with UserItemGiveList as the expected reply.
        // Records keep the server's order after itemGiveTO2VO.
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_USER_ITEM_GIVE, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getItemGive] Timeout Req=[{}]", userId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getItemGive] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), userId);
                return null;
            } else if (!(resp instanceof UserProto.UserItemGiveList)) {
                return null;
            }
            return itemGiveTO2VO((UserProto.UserItemGiveList) resp);
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.ADD_USER_ITEM_GIVE, remoteClass = CommonProto.Status.class)
    public boolean addItemGive(long userId, ItemGiveRecord record) {
        // Sends one record per call. Adding several records takes several round trips, each
        // reported separately as true or false.
        return this.getStatus("addItemGive", CommandList.ADD_USER_ITEM_GIVE, itemGiveVO2TO(userId, record));
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_UUID_RANGE0, remoteClass = InfoProto.RangeUUIDResp.class)
    public InfoProto.RangeUUIDResp getUUIDRange(int rangeId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.IntValue req = CommonProto.IntValue.newBuilder().setData(rangeId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_UUID_RANGE0, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUUIDRange] Timeout Req=[{}]", rangeId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUUIDRange] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), rangeId);
                return null;
            } else if (!(resp instanceof InfoProto.RangeUUIDResp)) {
                return null;
            }
            return (InfoProto.RangeUUIDResp) resp;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_UUID_RANGE0, remoteClass = CommonProto.Status.class)
    public boolean setUUIDRange(int rangeId, long beg, long end) {
        // Reuses the reply type RangeUUIDResp as the request, carrying the range id and the begin
        // and end bounds exactly as given.
        Object req = InfoProto.RangeUUIDResp.newBuilder().setRangeId(rangeId).setBegin(beg).setEnd(end).build();
        return this.getStatus("setUUIDRange", CommandList.SET_UUID_RANGE0, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_UUID_RANGE, remoteClass = InfoProto.RangeUUIDResp.class)
    public InfoProto.RangeUUIDResp getUUIDRange(String platform, String appId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            InfoProto.RangeUUIDReq req = InfoProto.RangeUUIDReq.newBuilder().setPlatform(platform).setAppID(appId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_UUID_RANGE, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUUIDRange] Timeout Req=[{},{}]", platform, appId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUUIDRange] ErrCode={} ErrMsg={} Req=[{},{}]", resp0.getCode(),
                        resp0.getDescription(), platform, appId);
                return null;
            } else if (!(resp instanceof InfoProto.RangeUUIDResp)) {
                return null;
            }
            return (InfoProto.RangeUUIDResp) resp;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /**
     * BasicInfo travels as a JSON string inside a UserStringValue, and toBasicVO reverses this.
     * Both directions go through JsonUtil, so a field that JsonUtil does not map is lost on the
     * round trip.
     */
    private UserProto.UserStringValue toBasicTO(long userId, BasicInfo info) {
        return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(JsonUtil.toString(info)).build();
    }

    private BasicInfo toBasicVO(UserProto.UserStringValue info) {
        return JsonUtil.decode(info.getStringValue(), BasicInfo.class);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_USER_BASIC_INFO, remoteClass = UserProto.UserStringValue.class)
    public BasicInfo getBasicInfo(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_USER_BASIC_INFO, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getBasicInfo] Timeout Req=[{}]", userId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getBasicInfo] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), userId);
                return null;
            } else if (!(resp instanceof UserProto.UserStringValue)) {
                return null;
            }
            return toBasicVO((UserProto.UserStringValue) resp);
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_USER_BASIC_INFO, remoteClass = CommonProto.Status.class)
    public boolean setBasicInfo(long userId, BasicInfo info) {
        // Serialises info to JSON via toBasicTO before sending. The answer is a status only.
        return this.getStatus("setBasicInfo", CommandList.SET_USER_BASIC_INFO, this.toBasicTO(userId, info));
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_GAME_STATE, remoteClass = CommonProto.Status.class)
    public boolean setGameState(long userId, long expireMillis, GameState gameState) {
        Object req = UserProto.UserGameState.newBuilder().setUserId(userId).setExpireMillis(expireMillis).setGameId(gameState.gameId).
                setGroupId(gameState.groupId).setSubId(gameState.subId).setTimestamp(gameState.timestamp).build();
        return this.getStatus("setGameState", CommandList.SET_GAME_STATE, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_GAME_STATE, remoteClass = UserProto.UserGameState.class)
    public GameState getGameState(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_GAME_STATE, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getGameState] Timeout Req=[{}]", userId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getGameState] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), userId);
                return null;
            } else if (!(resp instanceof UserProto.UserGameState)) {
                return null;
            }
            UserProto.UserGameState resp0 = (UserProto.UserGameState) resp;
            return new GameState(resp0.getGameId(), resp0.getGroupId(), resp0.getSubId(), resp0.getTimestamp());
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.DELETE_GAME_STATE, remoteClass = CommonProto.Status.class)
    public boolean deleteGameState(long userId) {
        return this.getStatus("deleteGameState", CommandList.DELETE_GAME_STATE, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_WIN_HISTORY, remoteClass = UserProto.WinLoseHistory.class)
    public List<Long> getWinLoseHistory(long userId, int days) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(days).build();
            Object resp = c.send(new NetMessage(CommandList.GET_WIN_HISTORY, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getWinLoseHistory] Timeout Req=[{},{}]", userId, days);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getWinLoseHistory] ErrCode={} ErrMsg={} Req=[{},{}]", resp0.getCode(),
                        resp0.getDescription(), userId, days);
                return null;
            } else if (!(resp instanceof UserProto.WinLoseHistory)) {
                return null;
            }
            return ((UserProto.WinLoseHistory) resp).getDataList();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.UPDATE_WIN_HISTORY, remoteClass = CommonProto.Status.class)
    public boolean updateWinLoseHistory(long userId, long gold) {
        return this.getStatus("updateWinLoseHistory", CommandList.UPDATE_WIN_HISTORY,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build());
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_NEW_WIN_HISTORY, remoteClass = UserProto.WinLoseHistory.class)
    public List<Long> getNewWinLoseHistory(long userId, int days) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(days).build();
            Object resp = c.send(new NetMessage(CommandList.GET_NEW_WIN_HISTORY, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getNewWinLoseHistory] Timeout Req=[{},{}]", userId, days);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getNewWinLoseHistory] ErrCode={} ErrMsg={} Req=[{},{}]", resp0.getCode(),
                        resp0.getDescription(), userId, days);
                return null;
            } else if (!(resp instanceof UserProto.WinLoseHistory)) {
                return null;
            }
            return ((UserProto.WinLoseHistory) resp).getDataList();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.UPDATE_NEW_WIN_HISTORY, remoteClass = CommonProto.Status.class)
    public boolean updateNewWinLoseHistory(long userId, long gold) {
        return this.getStatus("updateNewWinLoseHistory", CommandList.UPDATE_NEW_WIN_HISTORY,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build());
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_APP_TOP_PLAYERS, remoteClass = CommonProto.Status.class)
    public boolean setAppTopPlayers(String appId, TopPlayers players) {
        UserProto.TopPlayer.Builder b = UserProto.TopPlayer.newBuilder();
        Object req = UserProto.TopPlayerList.newBuilder().setId(appId).setTimestamp(players.timestamp).
                addAllPlayers(players.list.stream().map(p -> b.setUserId(p.userId).setGold(p.gold).
                        setLevel(p.level).setName(p.name).setHeadImgUrl(p.headImgUrl).build()).
                        collect(Collectors.toList())).build();
        return this.getStatus("setAppTopPlayers", CommandList.SET_APP_TOP_PLAYERS, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_APP_TOP_PLAYERS, remoteClass = UserProto.TopPlayerList.class)
    public TopPlayers getAppTopPlayers(String appId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.StringValue req = CommonProto.StringValue.newBuilder().setData(appId).build();
            Object resp = c.send(new NetMessage(CommandList.GET_APP_TOP_PLAYERS, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getAppTopPlayers] Timeout Req=[{}]", appId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getAppTopPlayers] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), appId);
                return null;
            } else if (!(resp instanceof UserProto.TopPlayerList)) {
                return null;
            }
            UserProto.TopPlayerList resp0 = (UserProto.TopPlayerList) resp;
            TopPlayers rv = new TopPlayers();
            rv.timestamp = resp0.getTimestamp();
            rv.list = resp0.getPlayersList().stream().map(p -> new TopPlayers.TopPlayer(p.getUserId(), p.getGold(),
                    p.getDiamond(), p.getLevel(), p.getVipLevel(), p.getName(), p.getHeadImgUrl(),
                    p.getGoldBullet())).collect(Collectors.toList());
            return rv;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /**
     * Joins game id and ranking type with a hyphen: game "g1" with type 3 gives "g1-3".
     * setGameTopPlayers and getGameTopPlayers both build their key here, so writes and reads
     * address the same entry.
     */
    private String getTopKey(String gameId, int type) {
        return gameId + "-" + type;
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_GAME_TOP_PLAYERS, remoteClass = CommonProto.Status.class)
    public boolean setGameTopPlayers(String gameId, int type, TopPlayers players) {
        UserProto.TopPlayer.Builder b = UserProto.TopPlayer.newBuilder();
        Object req = UserProto.TopPlayerList.newBuilder().setId(getTopKey(gameId, type)).setTimestamp(players.timestamp).
                addAllPlayers(players.list.stream().map(p -> b.setUserId(p.userId).setGold(p.gold).setDiamond(p.diamond).
                        setLevel(p.level).setVipLevel(p.vipLevel).setName(p.name).setHeadImgUrl(p.headImgUrl).
                        setGoldBullet(p.goldBullet).build()).collect(Collectors.toList())).build();
        return this.getStatus("setGameTopPlayers", CommandList.SET_GAME_TOP_PLAYERS, req);
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_GAME_TOP_PLAYERS, remoteClass = UserProto.TopPlayerList.class)
    public TopPlayers getGameTopPlayers(String gameId, int type) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.StringValue req = CommonProto.StringValue.newBuilder().setData(getTopKey(gameId, type)).build();
            Object resp = c.send(new NetMessage(CommandList.GET_GAME_TOP_PLAYERS, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getGameTopPlayers] Timeout Req=[{}]", gameId);
                return null;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getGameTopPlayers] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), gameId);
                return null;
            } else if (!(resp instanceof UserProto.TopPlayerList)) {
                return null;
            }
            UserProto.TopPlayerList resp0 = (UserProto.TopPlayerList) resp;
            TopPlayers rv = new TopPlayers();
            rv.timestamp = resp0.getTimestamp();
            rv.list = resp0.getPlayersList().stream().map(p -> new TopPlayers.TopPlayer(p.getUserId(), p.getGold(),
                    p.getDiamond(), p.getLevel(), p.getVipLevel(), p.getName(), p.getHeadImgUrl(),
                    p.getGoldBullet())).collect(Collectors.toList());
            return rv;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = CommandList.GET_BAN_STATE, remoteClass = UserProto.UserLongValue.class)
    public long getBanState(long userId) {
        return this.getLong("getBanState", CommandList.GET_BAN_STATE, userId);
    }

    @Override
    @MessageHandler(kindId = CommandList.SET_BAN_STATE, remoteClass = CommonProto.Status.class)
    public boolean setBanState(long userId, long state) {
        // Sends user id and state together in a UserLongValue. The result is true only on a CC_OK
        // status.
        return this.getStatus("setBanState", CommandList.SET_BAN_STATE,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(state).build());
    }

    @Override
    public void shutdown() {
        Global.autoReconnect = false;
        this.pool.shutdown();
    }
}
