package com.belrevex.ccgames.center.vo;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
  public List<ItemUnit> items = new ArrayList<ItemUnit>();

  /**
   * Adds count to the unit with this id, or appends a new unit, and sets its expire time. Nothing
   * is checked: a count may go to zero or below.
   */
  public void changeNoCheck(String itemId, int count, long expireTime) {
    for (ItemUnit item : items) {
      if (item.itemID.equals(itemId)) {
        item.itemCount += count;
        item.expireTime = expireTime;
        return;
      }
    }
    items.add(new ItemUnit(itemId, count, expireTime));
  }
}
