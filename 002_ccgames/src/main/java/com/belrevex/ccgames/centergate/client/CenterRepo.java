/*
 * Declares the data operations the game side uses against the center store. They cover account
 * ids, mobile binding, currencies and points, experience and levels, items, UUID ranges, profile,
 * game state, win/lose history, leaderboards and ban state. Most per-user values come as a get, a
 * change that takes a delta and returns a long, and a replace that takes an absolute value and
 * returns a boolean. Several have a parallel "New" variant. Only the method shapes are fixed here;
 * storage and the meaning of return values come from the implementation.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.center.protocol.InfoProto;
import com.belrevex.ccgames.center.vo.BasicInfo;
import com.belrevex.ccgames.center.vo.GameState;
import com.belrevex.ccgames.center.vo.ItemGiveList;
import com.belrevex.ccgames.center.vo.ItemGiveRecord;
import com.belrevex.ccgames.center.vo.ItemList;
import com.belrevex.ccgames.center.vo.PlatInfo;
import com.belrevex.ccgames.center.vo.TopPlayers;

import java.util.List;

public interface CenterRepo {
  public void shutdown();

  public PlatInfo getPlatInfo(long userId);
  
  public String getAppId(long userId);
  
  /**
   * Platform, appId and openId together form the lookup key; newUser takes the same three.
   */
  public long getUserId(String platform, String appId, String openId);
  
  /**
   * The other overload takes the id of an earlier user to register under. This one passes none
   * (-1).
   */
  public long newUser(String platform, String appId, String openId);
  
  public long newUser(String platform, String appId, String openId, long oldUserId);

  public long getRegTime(long userId);

  public String getMobileNo(long userId);

  /**
   * Looks up by the number string, the opposite direction of getMobileNo, which takes a user id.
   */
  public long getUserIdByMobileNo(String mobileNo);

  public boolean setMobileNo(long userId, String mobileNo);

  public boolean deleteMobileNo(long userId);
  
  public long getGold(long userId);

  public long getNewGold(long userId);
  
  public long changeGold(long userId, long delta);

  public long changeNewGold(long userId, long delta);
  
  public boolean replaceGold(long userId, long gold);

  public boolean replaceNewGold(long userId, long gold);
  
  public long getMasterPoint(long userId);
  
  public long changeMasterPoint(long userId, long delta);

  public boolean replaceMasterPoint(long userId, long mp);

  public long getGem(long userId);

  public long changeGem(long userId, long delta);
  
  public boolean replaceGem(long userId, long gem);

  public long getExp(long userId);

  public long getNewExp(long userId);

  /**
   * Experience uses add rather than change. Vip experience has no replace, and getVipLevel has no
   * setter here, unlike level and newLevel.
   */
  public long addExp(long userId, long exp);

  public long addNewExp(long userId, long exp);

  public boolean replaceExp(long userId, long exp);

  public boolean replaceNewExp(long userId, long exp);
  
  public long getVipExp(long userId);

  public long getNewVipExp(long userId);

  public long addVipExp(long userId, long exp);
  
  public long addNewVipExp(long userId, long exp);

  public int getLevel(long userId);

  public int getNewLevel(long userId);
  
  public int getVipLevel(long userId);

  public boolean setLevel(long userId, int level);

  public boolean setNewLevel(long userId, int level);

  public long getHp(long userId);

  public long changeHp(long userId, long delta);
  
  public boolean replaceHp(long userId, long hp);

  public long getDiamond(long userId);

  public long changeDiamond(long userId, long delta);
  
  public boolean replaceDiamond(long userId, long diamond);

  /**
   * getItems takes an exact gameId, while getAllItems takes a prefix, so one call can span several
   * games whose ids share it.
   */
  public ItemList getItems(long userId, String gameId);

  public ItemList getAllItems(long userId, String gameIdPrefix);

  /**
   * Item changes, used-item additions and give records are passed as whole objects, and each clear
   * method takes only the user id.
   */
  public boolean changeItems(long userId, ItemList curItems);

  public boolean clearItems(long userId);

  public ItemList getItemUsed(long userId);

  public boolean addItemUsed(long userId, ItemList curItems);

  public boolean clearItemUsed(long userId);
  
  public ItemGiveList getItemGive(long userId);
  
  public boolean addItemGive(long userId, ItemGiveRecord record);

  /**
   * Two lookups: one by numeric uuidType, which has the matching setUUIDRange below, and one by
   * platform and appId, which has no setter here.
   */
  public InfoProto.RangeUUIDResp getUUIDRange(int uuidType);

  public boolean setUUIDRange(int uuidType, long start_uuid, long end_uuid);
  
  public InfoProto.RangeUUIDResp getUUIDRange(String platform, String appId);

  public BasicInfo getBasicInfo(long userId);
  public boolean setBasicInfo(long userId, BasicInfo info);

  /**
   * expireTime is passed apart from the GameState's own timestamp; getGameState and
   * deleteGameState take only the user id.
   */
  public boolean setGameState(long userId, long expireTime, GameState state);
  
  public GameState getGameState(long userId);
  
  public boolean deleteGameState(long userId);

  /**
   * limit bounds how many history entries the list may hold; updates add one score at a time.
   */
  public List<Long> getWinLoseHistory(long userId, int limit);

  public boolean updateWinLoseHistory(long userId, long historyScore);

  public List<Long> getNewWinLoseHistory(long userId, int limit);

  public boolean updateNewWinLoseHistory(long userId, long historyScore);

  public boolean setAppTopPlayers(String appId, TopPlayers topPlayers);
  public TopPlayers getAppTopPlayers(String appId);
  
  /**
   * Game leaderboards are keyed by gameId and topPlayersType, while app leaderboards use appId
   * alone.
   */
  public boolean setGameTopPlayers(String gameId, int topPlayersType, TopPlayers topPlayers);
  public TopPlayers getGameTopPlayers(String gameId, int topPlayersType);
  
  public long getBanState(long userId);

  /**
   * The ban state is a single long, set whole here and read back by getBanState.
   */
  public boolean setBanState(long userId, long stateMask);
}
