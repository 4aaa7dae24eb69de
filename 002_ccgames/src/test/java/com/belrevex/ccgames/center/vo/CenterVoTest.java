/*
 * Unit checks of the center value classes with no network: LevelExp limits, TopPlayer ordering,
 * ItemList merging, the text of ItemGiveList, and a JSON round trip of BasicInfo through JsonUtil.
 */
package com.belrevex.ccgames.center.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrevex.ccgames.skeleton.codec.json.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CenterVoTest {

  @Test
  void levelExpRejectsExpAtTheLevelMaximum() {
    LevelExp le = new LevelExp();
    assertEquals(50, le.calcMaxExp(1));
    assertEquals(84, le.calcMaxExp(3));
    assertEquals(0, le.calcMaxExp(0));
    // 83 is one below the level 3 maximum of 84, so it is accepted; exp equal to a level's maximum
    // is refused.
    assertTrue(le.setLevelExp(3, 83));
    assertEquals(84, le.getMaxExp());
    // A refused set keeps the earlier level 3 and exp 83.
    assertFalse(le.setLevelExp(1, 50));
    assertEquals(3, le.getLevel());
    assertEquals(83, le.getCurExp());
    assertFalse(le.setLevelExp(0, 0));
  }

  @Test
  void topPlayersSortByGoldUnlessGivenAComparator() {
    TopPlayers.TopPlayer rich = new TopPlayers.TopPlayer();
    // The two extreme golds would overflow a comparison done by subtraction, so the ascending
    // result guards against that.
    rich.gold = Long.MAX_VALUE;
    TopPlayers.TopPlayer poor = new TopPlayers.TopPlayer();
    poor.gold = Long.MIN_VALUE;
    List<TopPlayers.TopPlayer> list = new ArrayList<>(Arrays.asList(rich, poor));
    Collections.sort(list);
    assertEquals(Arrays.asList(poor, rich), list);

    // This comparator orders by descending level, so byLevel at level 1 sorts after poor at level
    // 9.
    TopPlayers.TopPlayer byLevel = new TopPlayers.TopPlayer((a, b) -> Integer.compare(b.level, a.level));
    byLevel.level = 1;
    poor.level = 9;
    assertTrue(byLevel.compareTo(poor) > 0);
  }

  @Test
  void changeNoCheckMergesByIdAndKeepsOrder() {
    ItemList list = new ItemList();
    list.changeNoCheck("a", 2, 10);
    list.changeNoCheck("b", 1, 0);
    // "a" is merged rather than appended: 2 + (-5) gives -3 and the expire time becomes 20, while
    // "b" stays second.
    list.changeNoCheck("a", -5, 20);
    assertEquals(2, list.items.size());
    assertEquals("a", list.items.get(0).itemID);
    assertEquals(-3, list.items.get(0).itemCount);
    assertEquals(20, list.items.get(0).expireTime);
  }

  @Test
  void itemGiveListJoinsRecordsInOrder() {
    ItemGiveList list = new ItemGiveList();
    assertEquals("[]", list.toString());
    list.addRecord(new ItemGiveRecord(1, 2, 3, "x", 4, 0));
    list.addRecord(new ItemGiveRecord(2, 1, 5, "y", 6, 1));
    // The expected text is the records' own toString joined inside brackets with no separator.
    assertEquals("[" + list.records.get(0) + list.records.get(1) + "]", list.toString());
    assertTrue(list.toString().indexOf("x") < list.toString().indexOf("y"));
  }

  @Test
  void basicInfoSurvivesJson() {
    // A non-ASCII name and mixed flags; the JSON text before and after is compared instead of the
    // objects.
    BasicInfo in = new BasicInfo("名字", "http://img", (byte) 1, false, true, true, true, false, 7);
    BasicInfo out = JsonUtil.decode(JsonUtil.toString(in), BasicInfo.class);
    assertEquals(JsonUtil.toString(in), JsonUtil.toString(out));
    assertEquals("名字", out.getUserName());
    assertEquals(1, out.sex);
    assertFalse(out.isCCgames);
    assertTrue(out.isRobot);
    assertEquals(7, out.yellowLevel);
  }
}
