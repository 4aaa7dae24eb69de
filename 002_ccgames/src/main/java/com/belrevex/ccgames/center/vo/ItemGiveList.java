/*
 * Keeps item give records in the order addRecord appends them and prints them as one bracketed
 * string.
 */
package com.belrevex.ccgames.center.vo;

import java.util.LinkedList;

public class ItemGiveList {
  public LinkedList<ItemGiveRecord> records = new LinkedList<ItemGiveRecord>();
  
  public void addRecord(ItemGiveRecord r) {
    records.addLast(r);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    // Records are joined with no separator: two records give "[" + r1 + r2 + "]", and none gives
    // "[]".
    for (ItemGiveRecord r : records)
      sb.append(r.toString());
    sb.append(']');
    return sb.toString();
  }
}
