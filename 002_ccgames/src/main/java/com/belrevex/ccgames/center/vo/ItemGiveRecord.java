/*
 * Plain data for one item gift: sender and receiver ids, a time, the item id and count, and a
 * status.
 */
package com.belrevex.ccgames.center.vo;

public class ItemGiveRecord {
  public long senderID;
  public long receiverID;
  public long time;
  public String itemID;
  public int itemCount;
  public int status;

  public ItemGiveRecord(long senderID, long receiverID, long time, String itemID, int itemCount, int status) {
    this.senderID = senderID;
    this.receiverID = receiverID;
    this.time = time;
    this.itemID = itemID;
    this.itemCount = itemCount;
    this.status = status;
  }

  @Override
  public String toString() {
    // Six fields in declaration order, e.g. {1,2,3,x,4,0}.
    return "{" + senderID + "," + receiverID + "," + time + "," + itemID + "," + itemCount + "," + status + "}";
  }
}
