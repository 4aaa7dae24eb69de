package com.belrevex.ccgames.centergate.client;

import com.belrevex.ccgames.skeleton.conf.ClientCfg;

/**
 * CenterGate settings, loaded by init(path) from a .properties file keyed by these field names.
 */
public class CgateCfg extends ClientCfg {
  public String LOGIN_NAME = "";
  public String LOGIN_PASS = "";
  public int MESSAGE_VERSION = 1;
  public int MAX_CONN = 1;
  /** How long a request waits for its reply, and a new client for its connection. */
  public long TIMEOUT_MILLIS = 3000;
}
