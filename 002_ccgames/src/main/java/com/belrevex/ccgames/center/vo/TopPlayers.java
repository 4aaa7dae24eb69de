/*
 * Holds a ranking snapshot: a timestamp plus a list of TopPlayer entries that add appends, with no
 * sorting or size limit here. Each TopPlayer carries its own comparator, so sorting the list
 * follows whatever order its entries were built with. The no-arg and full-data constructors order
 * by gold, ascending.
 */
package com.belrevex.ccgames.center.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class TopPlayers {
  public long timestamp = 0;
  public List<TopPlayer> list = new ArrayList<TopPlayer>();
  
  public boolean add(TopPlayer player) {
    return list.add(player);
  }
  
  public static class TopPlayer implements Comparable<TopPlayer> {
    public long userId = 0;
    
    public long gold = 0;
    
    public long diamond = 0;
    
    public int level = 0;
    
    public int vipLevel = 0;
    
    public int goldBullet = 0;
    
    public String name = "";
    
    public String headImgUrl = "";
    
    /**
     * compareTo needs a non-null comparator. Every constructor sets one (the full-data one takes
     * the default order by gold), and transient keeps it out of serialized forms that honour the
     * modifier.
     */
    public transient BiFunction<TopPlayer, TopPlayer, Integer> comparator;
    
    public TopPlayer() {
      // Explicit comparisons avoid the overflow a subtraction of far-apart gold values could
      // cause; gold 5 against 9 gives -1.
      comparator = (o1, o2) -> {
        if (o1.gold < o2.gold)
          return -1;
        else if (o1.gold > o2.gold)
          return 1;
        return 0;
      };
    }
    
    /**
     * Data fields keep their defaults here, and the supplied comparator alone decides the order,
     * for example one comparing level.
     */
    public TopPlayer(BiFunction<TopPlayer, TopPlayer, Integer> comparator) {
      this.comparator = comparator;
    }
    
    public TopPlayer(long userId, long gold, long diamond, int level, int vipLevel, String userName, String headImgUrl,
        int goldBullet) {
      this();
      this.userId = userId;
      this.gold = gold;
      this.diamond = diamond;
      this.level = level;
      this.vipLevel = vipLevel;
      this.goldBullet = goldBullet;
      this.name = userName;
      this.headImgUrl = headImgUrl;
    }

    @Override
    public int compareTo(TopPlayer o) {
      // The receiver's comparator decides, so when Collections.sort compares two entries it uses
      // the comparator of the one it calls compareTo on.
      return comparator.apply(this, o);
    }
  }
}
