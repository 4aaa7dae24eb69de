package com.belrevex.ccgames.stubs;

/**
 * Starts both stand-in servers (not part of this project) until the process is stopped.
 * Arguments: the BiGate settings file, then the CenterGate settings file.
 */
public class StubMain {

    public static void main(String[] args) throws Exception {
        String biSettings = args.length > 0 ? args[0] : "001_client/conf/bigate.properties";
        String centerSettings = args.length > 1 ? args[1] : "002_ccgames/conf/cgate.properties";
        BiGateStub bi = new BiGateStub(biSettings);
        bi.start();
        CenterGateStub center = new CenterGateStub(centerSettings);
        center.start();
        System.out.println("BiGate stand-in on " + bi.cfg.HOST + ":" + bi.cfg.PORT + ", CenterGate stand-in on "
                + center.cfg.HOST + ":" + center.cfg.PORT + "; Ctrl-C stops them");
        Thread.currentThread().join();
    }

}
