/*
 * Process-wide static settings: the auto-reconnect switch, read on disconnect, and the config used
 * for timeouts and login.
 */
package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.skeleton.dispatch.CommandRegistry;

public class Global {
  public static final String servicePackage = "com.belrevex.ccgames.centergate.client";
  public static volatile boolean autoReconnect = true;
  public static CgateCfg cgateCfg = new CgateCfg();
  public static CommandRegistry commandRegistry = new CommandRegistry();
}
