package com.belrevex.ccgames.bigate.client.conf;

import com.belrevex.ccgames.skeleton.conf.ClientCfg;

/**
 * BiGate settings, loaded by init(path) from a .properties file keyed by these field names.
 */
public class BiGateCfg extends ClientCfg {

    public String LOGIN_NAME = "";

    public String LOGIN_PASS = "";

    public int MESSAGE_VERSION = 1;

    /**
     * False turns reporting off: no client connects and every send is dropped.
     */
    public boolean IS_OPEN = true;

    /**
     * True logs each report that is sent.
     */
    public boolean IS_LOG4J = false;

    public int MAX_CONN = 1;

}
