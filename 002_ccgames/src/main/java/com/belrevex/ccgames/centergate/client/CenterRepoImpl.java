package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.center.protocol.CommonProto;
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
 * Client-side CenterRepo that turns each call into one request and reply over a pooled
 * CgateClient. Each method's kindId matches the command number it sends, and remoteClass names the
 * reply type it accepts. A CommonProto.Status reply in place of that type is treated as an error.
 * Timeouts and error replies are logged and reported as false, -1 or null, depending on the return
 * type.
 */
public class CenterRepoImpl implements CenterRepo {
    private static final Logger logger = LoggerFactory.getLogger(CenterRepoImpl.class);

    private CgateClientPool pool;

    public CenterRepoImpl(String configFilePath) throws Exception {
        // The configuration has to be loaded first, because the loop below reads
        // Global.cgateCfg.MAX_CONN.
        Global.cgateCfg.init(configFilePath);
        // Scans this package for @MessageHandler annotations, including the ones on this class, so
        // the kindId and type pairs declared here are registered before the pool is built.
        Global.commandRegistry.initByAnnotationWithoutService("com.belrevex.ccgames.centergate.client");
        pool = new CgateClientPool();
        // init pool
        for (int i = 0; i < Global.cgateCfg.MAX_CONN; i++) {
            // Each borrowed client is handed straight back. The loop runs MAX_CONN times before
            // any request is made.
            pool.releaseClient(pool.getClient());
        }
        // This makes construction take at least one more second after the pool loop finishes.
        Thread.sleep(1000);
    }

    private static PlatInfo toPlatInfoVO(InfoProto.PlatInfo info) {
        return new PlatInfo(info.getPlatform(), info.getAppId(), info.getOpenId());
    }

    private static ItemList itemTO2VO(UserProto.UserItemList list) {
        ItemList rv = new ItemList();
        // Entries are applied through changeNoCheck in the order they appear in the reply.
        for (UserProto.ItemUnit item : list.getItemsList()) {
            rv.changeNoCheck(item.getItemId(), item.getItemCount(), item.getExpireTime());
        }
        return rv;
    }

    private static UserProto.UserItemList itemVO2TO(long userId, ItemList list) {
        // One ItemUnit builder is reused for every item. All three fields are set again for each
        // item before build(), so nothing carries over between entries.
        UserProto.ItemUnit.Builder b0 = UserProto.ItemUnit.newBuilder();
        UserProto.UserItemList.Builder b = UserProto.UserItemList.newBuilder();
        for (ItemUnit item : list.items) {
            b.addItems(b0.setItemId(item.itemID).setItemCount(item.itemCount).
                    setExpireTime(item.expireTime).build());
        }
        return b.setUserId(userId).build();
    }

    private static ItemGiveList itemGiveTO2VO(UserProto.UserItemGiveList list) {
        ItemGiveList rv = new ItemGiveList();
        for (UserProto.ItemGiveRecord record : list.getRecordsList()) {
            rv.addRecord(new ItemGiveRecord(record.getSenderId(), record.getReceiverId(), record.getTime(),
                    record.getItemId(), record.getItemCount(), record.getStatus()));
        }
        return rv;
    }

    private static UserProto.UserItemGiveList itemGiveVO2TO(long userId, ItemGiveRecord record) {
        UserProto.ItemGiveRecord.Builder b0 = UserProto.ItemGiveRecord.newBuilder();
        // The single record is wrapped in a one-entry UserItemGiveList that carries the user id.
        b0.setSenderId(record.senderID).setReceiverId(record.receiverID).setTime(record.time).
                setItemId(record.itemID).setItemCount(record.itemCount).setStatus(record.status);
        UserProto.UserItemGiveList.Builder b = UserProto.UserItemGiveList.newBuilder();
        return b.setUserId(userId).addRecords(b0.build()).build();
    }

    /**
     * This method only carries the annotation for kind 1 with a Status return type. The body does
     * nothing and returns null. The next three methods follow the same pattern for kinds -1, -2
     * and -3; the last two declare Empty.
     */
    @MessageHandler(kindId = 1)
    private CommonProto.Status declareType1() {
        return null;
    }

    @MessageHandler(kindId = -1)
    private CommonProto.Status declareType2() {
        return null;
    }

    @MessageHandler(kindId = -2)
    private CommonProto.Empty declareType3() {
        return null;
    }

    @MessageHandler(kindId = -3)
    private CommonProto.Empty declareType4() {
        return null;
    }

    /** 获取操作的status */
    private boolean getStatus(String funcName, int cmd, Object req) {
        // A null client means nothing was sent and nothing needs releasing, so this returns before
        // the try block.
        CgateClient c = this.pool.getClient();
        if (c == null) return false;
        try {
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, JsonUtil.toString(req));
                return false;
            }
            // A reply of any type other than Status counts as failure. Unlike the timeout and
            // error-code paths, it is not logged.
            if (!(resp instanceof CommonProto.Status)) {
                return false;
            }
            CommonProto.Status resp0 = (CommonProto.Status) resp;
            // Only code 0 means success. Any other code is logged with its description and with
            // the request rendered as JSON.
            if (resp0.getCode() != 0) {
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), JsonUtil.toString(req));
                return false;
            }
        } finally {
            // The client goes back to the pool on every path, including an exception thrown by
            // send or by request building inside the try block.
            this.pool.releaseClient(c);
        }
        return true;
    }

    /** 获取操作的status */
    private boolean getStatus(String funcName, int cmd, long userId) {
        // Overload for commands whose only argument is the user id.
        Object req = UserProto.UserID.newBuilder().setUserId(userId).build();
        return this.getStatus(funcName, cmd, req);
    }

    /** 获取long值 */
    private long getLong(String funcName, int cmd, long userId) {
        // -1 is returned on every failure path: no client, timeout, error reply or an unexpected
        // reply type.
        CgateClient c = this.pool.getClient();
        if (c == null) return -1L;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{}]", funcName, userId);
                return -1L;
            } else if (resp instanceof CommonProto.Status) {
                // Any Status reply counts as failure here, whatever its code, because a successful
                // reply comes as UserLongValue instead.
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId);
                return -1L;
            } else if (!(resp instanceof UserProto.UserLongValue)) {
                return -1L;
            }
            return ((UserProto.UserLongValue) resp).getLongValue();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    /** 获取字符串值 */
    private String getString(String funcName, int cmd, long userId) {
        // null is returned on every failure path, in the same order of checks as getLong.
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
        // Sends userId and val together in one UserLongValue and returns the long carried by the
        // reply. It returns -1 on any failure, and the log lines include val.
        CgateClient c = this.pool.getClient();
        if (c == null) return -1L;
        try {
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(val).build();
            Object resp = c.send(new NetMessage(cmd, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::{}] Timeout Req=[{},{}]", funcName, userId, val);
                return -1L;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::{}] ErrCode={} ErrMsg={} Req=[{},{}]", funcName, resp0.getCode(),
                        resp0.getDescription(), userId, val);
                return -1L;
            } else if (!(resp instanceof UserProto.UserLongValue)) {
                return -1L;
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
            // A null val makes the protobuf builder throw NullPointerException. That happens
            // inside the try block, so the client is still released.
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
        // Returns null whenever getPlatInfo fails, for any reason.
        PlatInfo info = this.getPlatInfo(userId);
        if (info == null) return null;
        return info.appId;
    }

    @Override
    @MessageHandler(kindId = 6, remoteClass = InfoProto.PlatInfo.class)
    public PlatInfo getPlatInfo(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(6, 0, req));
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
            return toPlatInfoVO((InfoProto.PlatInfo) resp);
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 8, remoteClass = UserProto.UserID.class)
    public long getUserId(String platform, String appId, String openId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return -1L;
        try {
            // openId is trimmed before sending, but the log lines below print it untrimmed. A null
            // openId throws NullPointerException here; since that happens inside the try block,
            // the client is still released.
            UserProto.UserInfo req = UserProto.UserInfo.newBuilder().setPlatform(platform).setAppId(appId).setOpenId(openId.trim()).build();
            Object resp = c.send(new NetMessage(8, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUserId] Timeout Req=[{},{},{}]", platform, appId, openId);
                return -1L;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUserId] ErrCode={} ErrMsg={} Req=[{},{},{}]", resp0.getCode(),
                        resp0.getDescription(), platform, appId, openId);
                return -1L;
            } else if (!(resp instanceof UserProto.UserID)) {
                return -1L;
            }
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    public long newUser(String platform, String appId, String openId) {
        // Delegates with -1 as oldUserId.
        return newUser(platform, appId, openId, -1L);
    }

    @Override
    @MessageHandler(kindId = 9, remoteClass = UserProto.UserID.class)
    public long newUser(String platform, String appId, String openId, long oldUserId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return -1L;
        try {
            UserProto.UserInfo req = UserProto.UserInfo.newBuilder().setPlatform(platform).setAppId(appId).
                    setOpenId(openId.trim()).setOldUserId(oldUserId).build();
            Object resp = c.send(new NetMessage(9, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::newUser] Timeout Req=[{},{},{},{}]", platform, appId, openId, oldUserId);
                return -1L;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::newUser] ErrCode={} ErrMsg={} Req=[{},{},{},{}]", resp0.getCode(),
                        resp0.getDescription(), platform, appId, openId, oldUserId);
                return -1L;
            } else if (!(resp instanceof UserProto.UserID)) {
                return -1L;
            }
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 82, remoteClass = UserProto.UserLongValue.class)
    public long getRegTime(long userId) {
        return this.getLong("getRegTime", 82, userId);
    }

    @Override
    @MessageHandler(kindId = 83, remoteClass = UserProto.UserStringValue.class)
    public String getMobileNo(long userId) {
        return this.getString("getMobileNo", 83, userId);
    }

    @Override
    @MessageHandler(kindId = 85, remoteClass = UserProto.UserID.class)
    public long getUserIdByMobileNo(String mobileNo) {
        CgateClient c = this.pool.getClient();
        if (c == null) return -1L;
        try {
            // Only the mobile number is set; the request's user id is left unset.
            UserProto.UserStringValue req = UserProto.UserStringValue.newBuilder().setStringValue(mobileNo).build();
            Object resp = c.send(new NetMessage(85, 0, req));
            if (resp == null) {
                // timeout
                logger.error("[CenterRepoImpl::getUserIdByMobileNo] Timeout Req=[{}]", mobileNo);
                return -1L;
            } else if (resp instanceof CommonProto.Status) {
                CommonProto.Status resp0 = (CommonProto.Status) resp;
                logger.error("[CenterRepoImpl::getUserIdByMobileNo] ErrCode={} ErrMsg={} Req=[{}]", resp0.getCode(),
                        resp0.getDescription(), mobileNo);
                return -1L;
            } else if (!(resp instanceof UserProto.UserID)) {
                return -1L;
            }
            return ((UserProto.UserID) resp).getUserId();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 84, remoteClass = CommonProto.Status.class)
    public boolean setMobileNo(long userId, String mobileNo) {
        // This goes through the Object overload of getStatus because the mobile number has to
        // travel with the user id.
        Object req = UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(mobileNo).build();
        return this.getStatus("setMobileNo", 84, req);
    }

    @Override
    @MessageHandler(kindId = 86, remoteClass = CommonProto.Status.class)
    public boolean deleteMobileNo(long userId) {
        return this.getStatus("deleteMobileNo", 86, userId);
    }

    @Override
    @MessageHandler(kindId = 10, remoteClass = UserProto.UserLongValue.class)
    public long getGold(long userId) {
        return this.getLong("getGold", 10, userId);
    }

    @Override
    @MessageHandler(kindId = 13, remoteClass = UserProto.UserLongValue.class)
    public long getNewGold(long userId) {
        return this.getLong("getNewGold", 13, userId);
    }

    @Override
    @MessageHandler(kindId = 11, remoteClass = UserProto.UserLongValue.class)
    public long changeGold(long userId, long gold) {
        return this.changeLong("changeGold", 11, userId, gold);
    }

    @Override
    @MessageHandler(kindId = 14, remoteClass = UserProto.UserLongValue.class)
    public long changeNewGold(long userId, long gold) {
        return this.changeLong("changeNewGold", 14, userId, gold);
    }

    @Override
    @MessageHandler(kindId = 12, remoteClass = CommonProto.Status.class)
    public boolean replaceGold(long userId, long gold) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build();
        return this.getStatus("replaceGold", 12, req);
    }

    @Override
    @MessageHandler(kindId = 15, remoteClass = CommonProto.Status.class)
    public boolean replaceNewGold(long userId, long gold) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build();
        return this.getStatus("replaceNewGold", 15, req);
    }

    @Override
    @MessageHandler(kindId = 20, remoteClass = UserProto.UserLongValue.class)
    public long getMasterPoint(long userId) {
        return this.getLong("getMasterPoint", 20, userId);
    }

    @Override
    @MessageHandler(kindId = 21, remoteClass = UserProto.UserLongValue.class)
    public long changeMasterPoint(long userId, long mp) {
        return this.changeLong("changeMasterPoint", 21, userId, mp);
    }

    @Override
    @MessageHandler(kindId = 22, remoteClass = CommonProto.Status.class)
    public boolean replaceMasterPoint(long userId, long mp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(mp).build();
        return this.getStatus("replaceMasterPoint", 22, req);
    }

    @Override
    @MessageHandler(kindId = 23, remoteClass = UserProto.UserLongValue.class)
    public long getGem(long userId) {
        return this.getLong("getGem", 23, userId);
    }

    @Override
    @MessageHandler(kindId = 24, remoteClass = UserProto.UserLongValue.class)
    public long changeGem(long userId, long gem) {
        return this.changeLong("changeGem", 24, userId, gem);
    }

    @Override
    @MessageHandler(kindId = 25, remoteClass = CommonProto.Status.class)
    public boolean replaceGem(long userId, long gem) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gem).build();
        return this.getStatus("replaceGem", 25, req);
    }

    @Override
    @MessageHandler(kindId = 90, remoteClass = UserProto.UserLongValue.class)
    public long getDiamond(long userId) {
        return this.getLong("getDiamond", 90, userId);
    }

    @Override
    @MessageHandler(kindId = 91, remoteClass = UserProto.UserLongValue.class)
    public long changeDiamond(long userId, long diamond) {
        return this.changeLong("changeDiamond", 91, userId, diamond);
    }

    @Override
    @MessageHandler(kindId = 92, remoteClass = CommonProto.Status.class)
    public boolean replaceDiamond(long userId, long diamond) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(diamond).build();
        return this.getStatus("replaceDiamond", 92, req);
    }

    @Override
    @MessageHandler(kindId = 100, remoteClass = UserProto.UserLongValue.class)
    public long getHp(long userId) {
        return this.getLong("getHp", 100, userId);
    }

    @Override
    @MessageHandler(kindId = 101, remoteClass = UserProto.UserLongValue.class)
    public long changeHp(long userId, long hp) {
        return this.changeLong("changeHp", 101, userId, hp);
    }

    @Override
    @MessageHandler(kindId = 102, remoteClass = CommonProto.Status.class)
    public boolean replaceHp(long userId, long hp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(hp).build();
        return this.getStatus("replaceHp", 102, req);
    }

    @Override
    @MessageHandler(kindId = 73, remoteClass = UserProto.UserLongValue.class)
    public long getExp(long userId) {
        return this.getLong("getExp", 73, userId);
    }

    @Override
    @MessageHandler(kindId = 63, remoteClass = UserProto.UserLongValue.class)
    public long getNewExp(long userId) {
        return this.getLong("getNewExp", 63, userId);
    }

    @Override
    @MessageHandler(kindId = 74, remoteClass = UserProto.UserLongValue.class)
    public long addExp(long userId, long exp) {
        return this.changeLong("addExp", 74, userId, exp);
    }

    @Override
    @MessageHandler(kindId = 64, remoteClass = UserProto.UserLongValue.class)
    public long addNewExp(long userId, long exp) {
        return this.changeLong("addNewExp", 64, userId, exp);
    }

    @Override
    @MessageHandler(kindId = 75, remoteClass = CommonProto.Status.class)
    public boolean replaceExp(long userId, long exp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(exp).build();
        return this.getStatus("replaceExp", 75, req);
    }

    @Override
    @MessageHandler(kindId = 65, remoteClass = CommonProto.Status.class)
    public boolean replaceNewExp(long userId, long exp) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(exp).build();
        return this.getStatus("replaceNewExp", 65, req);
    }

    @Override
    @MessageHandler(kindId = 78, remoteClass = UserProto.UserLongValue.class)
    public long getVipExp(long userId) {
        return this.getLong("getVipExp", 78, userId);
    }

    @Override
    @MessageHandler(kindId = 68, remoteClass = UserProto.UserLongValue.class)
    public long getNewVipExp(long userId) {
        return this.getLong("getNewVipExp", 68, userId);
    }

    @Override
    @MessageHandler(kindId = 79, remoteClass = UserProto.UserLongValue.class)
    public long addVipExp(long userId, long exp) {
        return this.changeLong("addVipExp", 79, userId, exp);
    }

    @Override
    @MessageHandler(kindId = 69, remoteClass = UserProto.UserLongValue.class)
    public long addNewVipExp(long userId, long exp) {
        return this.changeLong("addNewVipExp", 69, userId, exp);
    }

    @Override
    @MessageHandler(kindId = 76, remoteClass = UserProto.UserLongValue.class)
    public int getLevel(long userId) {
        // The long reply is narrowed to int. The failure value -1 stays -1, but a value outside
        // int range wraps: 4294967297L (2^32 + 1) becomes 1.
        return (int) this.getLong("getLevel", 76, userId);
    }

    @Override
    @MessageHandler(kindId = 66, remoteClass = UserProto.UserLongValue.class)
    public int getNewLevel(long userId) {
        return (int) this.getLong("getNewLevel", 66, userId);
    }

    @Override
    @MessageHandler(kindId = 70, remoteClass = UserProto.UserLongValue.class)
    public int getVipLevel(long userId) {
        return (int) this.getLong("getVipLevel", 70, userId);
    }

    @Override
    @MessageHandler(kindId = 77, remoteClass = CommonProto.Status.class)
    public boolean setLevel(long userId, int level) {
        // The int level widens to long without loss.
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(level).build();
        return this.getStatus("setLevel", 77, req);
    }

    @Override
    @MessageHandler(kindId = 67, remoteClass = CommonProto.Status.class)
    public boolean setNewLevel(long userId, int level) {
        Object req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(level).build();
        return this.getStatus("setNewLevel", 67, req);
    }

    /** 获取/修改item列表 */
    private ItemList operateItems(String funcName, int cmd, Object req) {
        // Shared by the item reads; returns null on any failure. The request is logged as JSON
        // because its message type depends on the caller.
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
    @MessageHandler(kindId = 50, remoteClass = UserProto.UserItemList.class)
    public ItemList getItems(long userId, String gameId) {
        Object req = UserProto.UserID.newBuilder().setUserId(userId).setGameId(gameId).build();
        return this.operateItems("getItems", 50, req);
    }

    @Override
    @MessageHandler(kindId = 53, remoteClass = UserProto.UserItemList.class)
    public ItemList getAllItems(long userId, String gameId) {
        Object req = UserProto.UserID.newBuilder().setUserId(userId).setGameId(gameId).build();
        return this.operateItems("getAllItems", 53, req);
    }

    @Override
    @MessageHandler(kindId = 51, remoteClass = CommonProto.Status.class)
    public boolean changeItems(long userId, ItemList list) {
        // The whole ItemList goes out as one UserItemList request stamped with userId.
        return this.getStatus("changeItems", 51, itemVO2TO(userId, list));
    }

    @Override
    @MessageHandler(kindId = 52, remoteClass = CommonProto.Status.class)
    public boolean clearItems(long userId) {
        return this.getStatus("clearItems", 52, userId);
    }

    @Override
    @MessageHandler(kindId = 55, remoteClass = UserProto.UserItemList.class)
    public ItemList getItemUsed(long userId) {
        Object req = UserProto.UserID.newBuilder().setUserId(userId).build();
        return this.operateItems("getItemUsed", 55, req);
    }

    @Override
    @MessageHandler(kindId = 56, remoteClass = CommonProto.Status.class)
    public boolean addItemUsed(long userId, ItemList list) {
        return this.getStatus("addItemUsed", 56, itemVO2TO(userId, list));
    }

    @Override
    @MessageHandler(kindId = 57, remoteClass = CommonProto.Status.class)
    public boolean clearItemUsed(long userId) {
        return this.getStatus("clearItemUsed", 57, userId);
    }

    @Override
    @MessageHandler(kindId = 60, remoteClass = UserProto.UserItemGiveList.class)
    public ItemGiveList getItemGive(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(60, 0, req));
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
    @MessageHandler(kindId = 61, remoteClass = CommonProto.Status.class)
    public boolean addItemGive(long userId, ItemGiveRecord record) {
        return this.getStatus("addItemGive", 61, itemGiveVO2TO(userId, record));
    }

    @Override
    @MessageHandler(kindId = 5, remoteClass = InfoProto.RangeUUIDResp.class)
    public InfoProto.RangeUUIDResp getUUIDRange(int rangeId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.IntValue req = CommonProto.IntValue.newBuilder().setData(rangeId).build();
            Object resp = c.send(new NetMessage(5, 0, req));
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
            // The raw protobuf reply is returned without conversion.
            return (InfoProto.RangeUUIDResp) resp;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 4, remoteClass = CommonProto.Status.class)
    public boolean setUUIDRange(int rangeId, long beg, long end) {
        // The RangeUUIDResp message type doubles as the request for setting a range. beg and end
        // are sent exactly as given.
        Object req = InfoProto.RangeUUIDResp.newBuilder().setRangeId(rangeId).setBegin(beg).setEnd(end).build();
        return this.getStatus("setUUIDRange", 4, req);
    }

    @Override
    @MessageHandler(kindId = 7, remoteClass = InfoProto.RangeUUIDResp.class)
    public InfoProto.RangeUUIDResp getUUIDRange(String platform, String appId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            // This overload is keyed by platform and appId instead of a range id, and uses command
            // 7.
            InfoProto.RangeUUIDReq req = InfoProto.RangeUUIDReq.newBuilder().setPlatform(platform).setAppID(appId).build();
            Object resp = c.send(new NetMessage(7, 0, req));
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

    private UserProto.UserStringValue toBasicTO(long userId, BasicInfo info) {
        // BasicInfo travels as a JSON string inside UserStringValue. getBasicInfo decodes it with
        // the same JsonUtil, so both directions depend on the same field layout.
        return UserProto.UserStringValue.newBuilder().setUserId(userId).setStringValue(JsonUtil.toString(info)).build();
    }

    private BasicInfo toBasicVO(UserProto.UserStringValue info) {
        return JsonUtil.decode(info.getStringValue(), BasicInfo.class);
    }

    @Override
    @MessageHandler(kindId = 80, remoteClass = UserProto.UserStringValue.class)
    public BasicInfo getBasicInfo(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(80, 0, req));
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
    @MessageHandler(kindId = 81, remoteClass = CommonProto.Status.class)
    public boolean setBasicInfo(long userId, BasicInfo info) {
        return this.getStatus("setBasicInfo", 81, this.toBasicTO(userId, info));
    }

    @Override
    @MessageHandler(kindId = 110, remoteClass = CommonProto.Status.class)
    public boolean setGameState(long userId, long expireMillis, GameState gameState) {
        // gameState must not be null. Its fields are read here, before any client is taken.
        Object req = UserProto.UserGameState.newBuilder().setUserId(userId).setExpireMillis(expireMillis).setGameId(gameState.gameId).
                setGroupId(gameState.groupId).setSubId(gameState.subId).setTimestamp(gameState.timestamp).build();
        return this.getStatus("setGameState", 110, req);
    }

    @Override
    @MessageHandler(kindId = 112, remoteClass = UserProto.UserGameState.class)
    public GameState getGameState(long userId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            UserProto.UserID req = UserProto.UserID.newBuilder().setUserId(userId).build();
            Object resp = c.send(new NetMessage(112, 0, req));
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
            // expireMillis is not part of GameState, so setGameState sends it but this method does
            // not return it.
            return new GameState(resp0.getGameId(), resp0.getGroupId(), resp0.getSubId(), resp0.getTimestamp());
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 111, remoteClass = CommonProto.Status.class)
    public boolean deleteGameState(long userId) {
        return this.getStatus("deleteGameState", 111, userId);
    }

    @Override
    @MessageHandler(kindId = 120, remoteClass = UserProto.WinLoseHistory.class)
    public List<Long> getWinLoseHistory(long userId, int days) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            // The int days is sent in the long value field of a UserLongValue.
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(days).build();
            Object resp = c.send(new NetMessage(120, 0, req));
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
            UserProto.WinLoseHistory resp0 = (UserProto.WinLoseHistory) resp;
            // The list returned is the reply message's own list. Protobuf message lists are
            // unmodifiable, so a caller must copy it before changing it.
            return resp0.getDataList();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 121, remoteClass = CommonProto.Status.class)
    public boolean updateWinLoseHistory(long userId, long gold) {
        return this.getStatus("updateWinLoseHistory", 121,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build());
    }

    @Override
    @MessageHandler(kindId = 124, remoteClass = UserProto.WinLoseHistory.class)
    public List<Long> getNewWinLoseHistory(long userId, int days) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            // days is sent the same way as in getWinLoseHistory, under command 124.
            UserProto.UserLongValue req = UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(days).build();
            Object resp = c.send(new NetMessage(124, 0, req));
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
            UserProto.WinLoseHistory resp0 = (UserProto.WinLoseHistory) resp;
            return resp0.getDataList();
        } finally {
            this.pool.releaseClient(c);
        }
    }

    @Override
    @MessageHandler(kindId = 125, remoteClass = CommonProto.Status.class)
    public boolean updateNewWinLoseHistory(long userId, long gold) {
        return this.getStatus("updateNewWinLoseHistory", 125,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(gold).build());
    }

    @Override
    @MessageHandler(kindId = 130, remoteClass = CommonProto.Status.class)
    public boolean setAppTopPlayers(String appId, TopPlayers players) {
        UserProto.TopPlayer.Builder b = UserProto.TopPlayer.newBuilder();
        // One TopPlayer builder is reused for every player. Each build() takes the fields as they
        // are at that moment, and every field listed here is set again for each player, so no
        // value carries over between entries. This holds only because the stream runs
        // sequentially. Diamond, vip level and gold bullet are never set for app lists, so they go
        // out as protobuf defaults. A null name or headImgUrl makes the builder throw
        // NullPointerException before any client is taken.
        Object req = UserProto.TopPlayerList.newBuilder().setId(appId).setTimestamp(players.timestamp).
                addAllPlayers(players.list.stream().map(p -> b.setUserId(p.userId).setGold(p.gold).
                        setLevel(p.level).setName(p.name).setHeadImgUrl(p.headImgUrl).build()).
                        collect(Collectors.toList())).build();
        return this.getStatus("setAppTopPlayers", 130, req);
    }

    @Override
    @MessageHandler(kindId = 131, remoteClass = UserProto.TopPlayerList.class)
    public TopPlayers getAppTopPlayers(String appId) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.StringValue req = CommonProto.StringValue.newBuilder().setData(appId).build();
            Object resp = c.send(new NetMessage(131, 0, req));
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
            // Reply entries are mapped in order into TopPlayer objects, reading all eight fields.
            rv.list = resp0.getPlayersList().stream().map(p -> new TopPlayers.TopPlayer(p.getUserId(), p.getGold(),
                    p.getDiamond(), p.getLevel(), p.getVipLevel(), p.getName(), p.getHeadImgUrl(),
                    p.getGoldBullet())).collect(Collectors.toList());
            return rv;
        } finally {
            this.pool.releaseClient(c);
        }
    }

    private String getTopKey(String gameId, int type) {
        // This key is shared by setGameTopPlayers and getGameTopPlayers, so both must build it the
        // same way. For example, gameId "g7" with type 2 gives "g7-2".
        return gameId + "-" + type;
    }

    @Override
    @MessageHandler(kindId = 133, remoteClass = CommonProto.Status.class)
    public boolean setGameTopPlayers(String gameId, int type, TopPlayers players) {
        UserProto.TopPlayer.Builder b = UserProto.TopPlayer.newBuilder();
        // This reuses the builder in the same way as setAppTopPlayers. Here all eight fields are
        // set for each player, so nothing is left over from the previous entry.
        Object req = UserProto.TopPlayerList.newBuilder().setId(getTopKey(gameId, type)).setTimestamp(players.timestamp).
                addAllPlayers(players.list.stream().map(p -> b.setUserId(p.userId).setGold(p.gold).setDiamond(p.diamond).
                        setLevel(p.level).setVipLevel(p.vipLevel).setName(p.name).setHeadImgUrl(p.headImgUrl).
                        setGoldBullet(p.goldBullet).build()).collect(Collectors.toList())).build();
        return this.getStatus("setGameTopPlayers", 133, req);
    }

    @Override
    @MessageHandler(kindId = 132, remoteClass = UserProto.TopPlayerList.class)
    public TopPlayers getGameTopPlayers(String gameId, int type) {
        CgateClient c = this.pool.getClient();
        if (c == null) return null;
        try {
            CommonProto.StringValue req = CommonProto.StringValue.newBuilder().setData(getTopKey(gameId, type)).build();
            Object resp = c.send(new NetMessage(132, 0, req));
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
    @MessageHandler(kindId = 140, remoteClass = UserProto.UserLongValue.class)
    public long getBanState(long userId) {
        return this.getLong("getBanState", 140, userId);
    }

    @Override
    @MessageHandler(kindId = 141, remoteClass = CommonProto.Status.class)
    public boolean setBanState(long userId, long state) {
        return this.getStatus("setBanState", 141,
                UserProto.UserLongValue.newBuilder().setUserId(userId).setLongValue(state).build());
    }

    @Override
    public void shutdown() {
        // Auto-reconnect is switched off before the pool shuts down, so closing the pooled
        // connections is not followed by reconnecting them.
        Global.autoReconnect = false;
        this.pool.shutdown();
    }
}
