/*
 * Plain holder of three strings: platform, app id and open id.
 */
package com.belrevex.ccgames.center.vo;

public class PlatInfo {
  public String platform;
  public String appId;
  public String openId;

  public PlatInfo(String platform, String appId, String openId) {
    this.platform = platform;
    this.appId = appId;
    this.openId = openId;
  }
}
