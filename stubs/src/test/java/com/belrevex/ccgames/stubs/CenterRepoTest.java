/*
 * Exercises CenterRepoImpl's calls against a single CenterGateStub shared by every test in the
 * class, started once in start() and stopped once in stop(). State persists across tests, so most
 * tests create fresh users through newUser(). Its counter gives each user a distinct open id,
 * which keeps the tests independent of their order. The checks cover users, mobile numbers,
 * currencies, experience and levels, items, UUID ranges, basic info, game state, win/lose
 * histories, top lists, bans and failure values for unknown users.
 */
package com.belrevex.ccgames.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrevex.ccgames.center.protocol.Constants;
import com.belrevex.ccgames.center.protocol.InfoProto;
import com.belrevex.ccgames.center.vo.BasicInfo;
import com.belrevex.ccgames.center.vo.GameState;
import com.belrevex.ccgames.center.vo.ItemGiveList;
import com.belrevex.ccgames.center.vo.ItemGiveRecord;
import com.belrevex.ccgames.center.vo.ItemList;
import com.belrevex.ccgames.center.vo.PlatInfo;
import com.belrevex.ccgames.center.vo.TopPlayers;
import com.belrevex.ccgames.centergate.client.CenterRepo;
import com.belrevex.ccgames.centergate.client.CenterRepoImpl;
import com.belrevex.ccgames.centergate.client.Global;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiPredicate;
import java.util.function.LongBinaryOperator;
import java.util.function.LongUnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CenterRepoTest {

  static final String SETTINGS = "../002_ccgames/conf/cgate.properties";
  static final long UNKNOWN = 999999;

  static CenterGateStub stub;
  static CenterRepo repo;
  static int openIds = 0;

  @BeforeAll
  static void start() throws Exception {
    Global.autoReconnect = true;
    stub = new CenterGateStub(SETTINGS);
    stub.start();
    repo = new CenterRepoImpl(SETTINGS);
  }

  @AfterAll
  static void stop() {
    repo.shutdown();
    stub.stop();
  }

  static long newUser() {
    return repo.newUser("qq", "app", "open-" + ++openIds);
  }

  @Test
  void users() {
    // The lookup with "open1" returns this user, so the open id is expected to be trimmed on
    // creation. A repeat with "open1" then fails with -1, and the four-argument newUser returns
    // the requested id 5000.
    long user = repo.newUser("qq", "app1", " open1 ");
    assertTrue(user > 0);
    assertEquals(user, repo.getUserId("qq", "app1", "open1"));
    assertEquals(-1, repo.newUser("qq", "app1", "open1"));
    assertEquals(5000, repo.newUser("qq", "app1", "open2", 5000));
    PlatInfo info = repo.getPlatInfo(user);
    assertEquals(Arrays.asList("qq", "app1", "open1"), Arrays.asList(info.platform, info.appId, info.openId));
    assertEquals("app1", repo.getAppId(user));
    // The registration time is compared in milliseconds and must fall within a minute of now.
    assertTrue(Math.abs(System.currentTimeMillis() - repo.getRegTime(user)) < 60000);
  }

  @Test
  void mobileNumbers() {
    long user = newUser();
    long other = newUser();
    assertTrue(repo.setMobileNo(user, "13800000000"));
    assertEquals("13800000000", repo.getMobileNo(user));
    assertEquals(user, repo.getUserIdByMobileNo("13800000000"));
    // A second user cannot take a number already held; once the number is deleted, the lookup
    // gives -1.
    assertFalse(repo.setMobileNo(other, "13800000000"));
    assertTrue(repo.deleteMobileNo(user));
    assertEquals(-1, repo.getUserIdByMobileNo("13800000000"));
  }

  /**
   * For multiplier n: adding 100n returns 100n, subtracting 10n returns 90n, get returns 90n, and
   * replace then sets the value to n. For example, n = 3 gives 300, 270, 270, and then 3.
   */
  static void checkCurrency(long user, long n, LongUnaryOperator get, LongBinaryOperator change,
      BiPredicate<Long, Long> replace) {
    assertEquals(100 * n, change.applyAsLong(user, 100 * n));
    assertEquals(90 * n, change.applyAsLong(user, -10 * n));
    assertEquals(90 * n, get.applyAsLong(user));
    assertTrue(replace.test(user, n));
  }

  @Test
  void currenciesAreKeptApart() {
    long u = newUser();
    checkCurrency(u, 1, repo::getGold, repo::changeGold, repo::replaceGold);
    checkCurrency(u, 2, repo::getNewGold, repo::changeNewGold, repo::replaceNewGold);
    checkCurrency(u, 3, repo::getMasterPoint, repo::changeMasterPoint, repo::replaceMasterPoint);
    checkCurrency(u, 4, repo::getGem, repo::changeGem, repo::replaceGem);
    checkCurrency(u, 5, repo::getDiamond, repo::changeDiamond, repo::replaceDiamond);
    checkCurrency(u, 6, repo::getHp, repo::changeHp, repo::replaceHp);
    // Each currency should end at its own n, so a call that wrote another currency's field would
    // show up here.
    assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), Arrays.asList(repo.getGold(u), repo.getNewGold(u),
        repo.getMasterPoint(u), repo.getGem(u), repo.getDiamond(u), repo.getHp(u)));
  }

  @Test
  void expAndLevels() {
    long u = newUser();
    // addExp returns the new total: 30, then 30 + 10 = 40; replaceExp later sets it to 5.
    assertEquals(30, repo.addExp(u, 30));
    assertEquals(40, repo.addExp(u, 10));
    assertEquals(7, repo.addNewExp(u, 7));
    assertTrue(repo.replaceExp(u, 5));
    assertTrue(repo.replaceNewExp(u, 6));
    assertTrue(repo.setLevel(u, 3));
    assertTrue(repo.setNewLevel(u, 4));
    assertEquals(20, repo.addVipExp(u, 20));
    // The expected VIP level goes from 1 here to 2 after addNewVipExp, so the test expects new VIP
    // experience to count toward getVipLevel.
    assertEquals(1, repo.getVipLevel(u));
    assertEquals(60, repo.addNewVipExp(u, 60));
    assertEquals(Arrays.asList(5L, 6L, 3L, 4L, 20L, 60L, 2L), Arrays.asList(repo.getExp(u), repo.getNewExp(u),
        (long) repo.getLevel(u), (long) repo.getNewLevel(u), repo.getVipExp(u), repo.getNewVipExp(u),
        (long) repo.getVipLevel(u)));
  }

  @Test
  void itemsUsedItemsAndGifts() {
    long u = newUser();
    ItemList add = new ItemList();
    add.changeNoCheck("slots.spin", 3, 0);
    add.changeNoCheck("slots.bomb", 1, 99);
    add.changeNoCheck("fish.net", 2, 0);
    assertTrue(repo.changeItems(u, add));
    ItemList use = new ItemList();
    use.changeNoCheck("slots.spin", -1, 50);
    use.changeNoCheck("slots.bomb", -1, 99);
    // Spin goes from 3 to 2 and takes the new expire time 50, and bomb goes from 1 to 0 and is
    // expected to vanish. So the "slots." prefix returns one item, and the empty prefix returns
    // two (spin and net).
    assertTrue(repo.changeItems(u, use));
    ItemList slots = repo.getItems(u, "slots.");
    assertEquals(1, slots.items.size());
    assertEquals(2, slots.items.get(0).itemCount);
    assertEquals(50, slots.items.get(0).expireTime);
    assertEquals(2, repo.getAllItems(u, "").items.size());
    assertTrue(repo.clearItems(u));
    assertTrue(repo.getAllItems(u, "").items.isEmpty());

    assertTrue(repo.addItemUsed(u, add));
    // The used-items list records one entry for each of the three ids in add.
    assertEquals(3, repo.getItemUsed(u).items.size());
    assertTrue(repo.clearItemUsed(u));
    assertTrue(repo.getItemUsed(u).items.isEmpty());

    assertTrue(repo.addItemGive(u, new ItemGiveRecord(u, 7, 1000, "slots.spin", 1, 0)));
    assertTrue(repo.addItemGive(u, new ItemGiveRecord(u, 8, 2000, "fish.net", 2, 1)));
    ItemGiveList gifts = repo.getItemGive(u);
    assertEquals(2, gifts.records.size());
    ItemGiveRecord last = gifts.records.get(1);
    // Gift records are expected back in the order they were added.
    assertEquals(Arrays.asList(u, 8L, 2000L, "fish.net", 2, 1),
        Arrays.asList(last.senderID, last.receiverID, last.time, last.itemID, last.itemCount, last.status));
  }

  @Test
  void uuidRanges() {
    assertTrue(repo.setUUIDRange(3, 100, 200));
    InfoProto.RangeUUIDResp range = repo.getUUIDRange(3);
    assertEquals(Arrays.asList(100L, 200L), Arrays.asList(range.getBegin(), range.getEnd()));
    // An id with no range set gives null.
    assertNull(repo.getUUIDRange(4));
    InfoProto.RangeUUIDResp first = repo.getUUIDRange("qq", "app");
    InfoProto.RangeUUIDResp second = repo.getUUIDRange("qq", "app");
    assertTrue(first.getEnd() > first.getBegin());
    // Consecutive ranges for the same platform and app are expected to be contiguous: the second
    // begins one past the first's end.
    assertEquals(first.getEnd() + 1, second.getBegin());
  }

  @Test
  void basicInfoAndGameState() {
    long u = newUser();
    // Basic info is null until it is set.
    assertNull(repo.getBasicInfo(u));
    assertTrue(repo.setBasicInfo(u, new BasicInfo("neo", "http://img", (byte) 0, true, false, false, true, true, 3)));
    BasicInfo info = repo.getBasicInfo(u);
    assertEquals("neo", info.getUserName());
    assertEquals(0, info.sex);
    assertEquals(3, info.yellowLevel);

    // An unset game state comes back as an object whose isNull() is true, not as null.
    assertTrue(repo.getGameState(u).isNull());
    assertTrue(repo.setGameState(u, 0, new GameState("slots", "g1", "s1", 77)));
    GameState state = repo.getGameState(u);
    assertEquals(Arrays.asList("slots", "g1", "s1", 77L), Arrays.asList(state.gameId, state.groupId, state.subId, state.timestamp));
    assertTrue(repo.deleteGameState(u));
    assertTrue(repo.getGameState(u).isNull());
  }

  @Test
  void winLoseHistoriesNewestFirstUpToTheLimit() {
    long u = newUser();
    for (long score : new long[] {10, -5, 30}) {
      assertTrue(repo.updateWinLoseHistory(u, score));
    }
    assertTrue(repo.updateNewWinLoseHistory(u, 99));
    // With scores 10, -5 and 30 and a limit of 2, the newest come first: [30, -5]. The new history
    // is kept apart and holds only 99.
    assertEquals(Arrays.asList(30L, -5L), repo.getWinLoseHistory(u, 2));
    assertEquals(Arrays.asList(99L), repo.getNewWinLoseHistory(u, 5));
  }

  @Test
  void topPlayersAndBans() {
    TopPlayers players = new TopPlayers();
    players.timestamp = 123;
    players.add(new TopPlayers.TopPlayer(1, 500, 7, 3, 2, "a", "img", 9));
    players.add(new TopPlayers.TopPlayer(2, 100, 0, 1, 0, "b", "img", 0));
    assertTrue(repo.setAppTopPlayers("app1", players));
    assertTrue(repo.setGameTopPlayers("slots", 1, players));
    TopPlayers app = repo.getAppTopPlayers("app1");
    assertEquals(123, app.timestamp);
    assertEquals("a", app.list.get(0).name);
    // The list comes back in insertion order; sorting by TopPlayer's natural order puts the second
    // entry, "b", first.
    Collections.sort(app.list);
    assertEquals("b", app.list.get(0).name);
    TopPlayers.TopPlayer game = repo.getGameTopPlayers("slots", 1).list.get(0);
    assertEquals(Arrays.asList(500L, 7L, 9), Arrays.asList(game.gold, game.diamond, game.goldBullet));
    // A rank that was never set gives an empty list, not null.
    assertTrue(repo.getGameTopPlayers("slots", 2).list.isEmpty());

    long u = newUser();
    assertEquals(Constants.BAN_NONE, repo.getBanState(u));
    assertTrue(repo.setBanState(u, Constants.BAN_SPEAK | Constants.BAN_HORN));
    // The test expects the OR of BAN_SPEAK and BAN_HORN to read back as 3.
    assertEquals(3, repo.getBanState(u));
  }

  @Test
  void unknownUserGivesFailureValues() {
    // Lookups for unknown users are expected to return -1, false or null, each according to its
    // return type.
    assertEquals(-1, repo.getUserId("qq", "app", "nobody"));
    assertEquals(-1, repo.getGold(UNKNOWN));
    assertEquals(-1, repo.changeGold(UNKNOWN, 1));
    assertFalse(repo.replaceGold(UNKNOWN, 1));
    assertNull(repo.getAppId(UNKNOWN));
    assertNull(repo.getMobileNo(UNKNOWN));
    assertNull(repo.getItems(UNKNOWN, ""));
    assertNull(repo.getWinLoseHistory(UNKNOWN, 1));
  }

}
