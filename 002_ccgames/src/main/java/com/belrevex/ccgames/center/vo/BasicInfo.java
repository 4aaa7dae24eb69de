/*
 * Holds a user's display profile and account flags as public mutable fields. The no-arg
 * constructor leaves the defaults: empty name and image URL, sex 2, isCCgames true, the other
 * flags false and level 0. The full constructor overwrites every field with its arguments, and the
 * two getters return name and headImgUrl.
 */
package com.belrevex.ccgames.center.vo;

public class BasicInfo {

  public String name = ""; // 用户昵称
  public String headImgUrl = ""; // 用户头像
  public byte sex = 2;// 0男1女2不确定
  public boolean isCCgames = true;// 是否slots用户，默认为true
  public boolean isMobile = false;// 是否使用移动登录
  public boolean isRobot = false;// 是否机器人
  public boolean isYellow = false;// 是否月黄钻
  public boolean isYearYellow = false;// 是否年费黄钻
  public int yellowLevel = 0;// 黄钻等级

  public BasicInfo() {}

  /**
   * Arguments are stored as given, so a null userName replaces the "" default.
   */
  public BasicInfo(String userName, String headImgURL, byte sex, boolean isCCgames, boolean isMobile, boolean isRobot, boolean isYellow,
          boolean isYearYellow, int yellowLevel) {
    this.name = userName;
    this.headImgUrl = headImgURL;
    this.sex = sex;
    this.isCCgames = isCCgames;
    this.isMobile = isMobile;
    this.isRobot = isRobot;
    this.isYellow = isYellow;
    this.isYearYellow = isYearYellow;
    this.yellowLevel = yellowLevel;
  }

  public String getUserName() {
    return name;
  }

  public String getHeadImgURL() {
    return headImgUrl;
  }
}
