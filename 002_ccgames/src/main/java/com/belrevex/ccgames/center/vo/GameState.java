/*
 * Records the game, group and sub id a user is in, with a timestamp; an empty gameId marks the
 * no-state value.
 */
package com.belrevex.ccgames.center.vo;

public class GameState {
    public String gameId = "";
    public String groupId = "";
    public String subId = "";
    public long timestamp = 0;
  
    public GameState() {
    }
  
    public GameState(String gameId, String groupId, String subId, long timestamp) {
      this.gameId = gameId;
      this.groupId = groupId;
      this.subId = subId;
      this.timestamp = timestamp;
    }
  
    /**
     * Only gameId is checked, so other fields may be set on a "null" state; a null gameId returns
     * false.
     */
    public boolean isNull() {
      return "".equals(gameId);
    }
  }
