/*
 * One item stack: id, count and expire time; ItemList merges stacks with equal itemID.
 */
package com.belrevex.ccgames.center.vo;

public class ItemUnit {
  public String itemID;
  public int itemCount;
  public long expireTime;

  public ItemUnit(String itemID, int itemCount, long expireTime) {
    this.itemID = itemID;
    this.itemCount = itemCount;
    this.expireTime = expireTime;
  }
}
