package com.belrevex.ccgames.center.vo;

public class LevelExp {
  // 注意：这个类的成员是公开可读写的
  
  /** level, cur_exp, and max_exp needed for upgrade. */
  public int level;
  
  public int curExp;
  
  public int maxExp;
  
  /**
   * 返回此类对象所占内存的字节数（仅考虑成员所占空间）。
   * @return 返回此类对象所占内存的字节数（仅考虑成员所占空间）
   */
  static public int getMemBytes() {
    // Counts only three 4-byte int fields. Update this if a field is added.
    return 3 * 4;
  }
  
  public LevelExp() {
  }
  
  public LevelExp(int level, int cur_exp, int max_exp) {
    this.level = level;
    this.curExp = cur_exp;
    this.maxExp = max_exp;
  }
  
  /**
   * 获取当前等级.
   * 
   * @return 当前等级
   */
  public int getLevel() {
    return level;
  }
  
  /**
   * 获取当前等级下获得的经验值.
   * 
   * @return 当前等级下获得的经验值
   */
  public int getCurExp() {
    return curExp;
  }
  
  /**
   * 获取升级至下一级所需的经验值（与当前等级经验值做减法得到距离下一级还需的经验值）.
   * 
   * @return 升级至下一级所需的经验值（与当前等级经验值做减法得到距离下一级还需的经验值）
   */
  public int getMaxExp() {
    return maxExp;
  }
  
  /**
   * 根据传入的等级计算最大需要经验值。
   * 
   * @param lv 等级
   * @return 最大需要的经验值
   */
  public int calcMaxExp(int lv) {
    // Example: lv 1 gives 0 + 0 + 15 + 35 = 50, and lv 3 gives 1 + 2.83 + 45 + 35 = 83.83, which
    // rounds to 84. For lv 0 or below, pow of a negative base yields NaN and Math.round(NaN) is 0.
    return (int) Math.round(Math.pow((lv - 1) / 2.0, 3.4) + Math.pow(lv - 1.0, 1.5) + lv * 15.0 + 35);
  }
  
  /**
   * 设置当前等级和经验值，将更新最大经验值。
   * 
   * @param lv 传入的等级
   * @param exp 传入的等级下的经验值
   * @return 如果 exp 值不小于该等级升级的 max_exp，返回 false
   *          并且不会改变对象状态，否则（成功）返回 true
   */
  public boolean setLevelExp(int lv, int exp) {
    int max_exp0 = calcMaxExp(lv); // calc max_exp with parameter lv.
    // exp equal to the maximum counts as too high. On rejection all three fields stay unchanged. A
    // level whose maximum is 0 rejects every exp of 0 or more.
    if (exp >= max_exp0)
      return false;
    this.level = lv;
    this.maxExp = max_exp0;
    this.curExp = exp;
    return true;
  }
}
