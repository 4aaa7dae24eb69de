package com.belrevex.ccgames.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrevex.ccgames.bi.protocol.Common;
import com.belrevex.ccgames.bi.protocol.Report;
import com.belrevex.ccgames.bigate.client.Global;
import com.belrevex.ccgames.bigate.client.client.BiClientFactory;
import com.belrevex.ccgames.bigate.client.client.BiSyncClient;
import com.belrevex.ccgames.bigate.client.conf.BiGateCfg;
import com.belrevex.ccgames.bigate.client.service.BiService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BiServiceTest {

    /**
     * The relative path resolves against the process working directory, so these tests only find
     * the file when run from a directory that sits beside 001_client.
     */
    static final String SETTINGS = "../001_client/conf/bigate.properties";

    /**
     * Kept so that stop() can put the real error stream back after each test.
     */
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private BiGateStub stub;
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * BiService.
     */
    private BiService bi = new BiService();

    /**
     * Polls every 50 ms and checks the deadline before each sleep, so a condition that never holds
     * fails with "timed out" after about 15 s instead of hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @BeforeEach
    void start() throws Exception {
        System.setErr(new PrintStream(log, true));
        // Global.autoReconnect is static and shared across the JVM, so each test sets it rather
        // than trusting a value left by another test.
        Global.autoReconnect = true;
        stub = new BiGateStub(SETTINGS);
        stub.start();
    }

    @AfterEach
    void stop() {
        // Runs for every test, including shutdownStopsThePoolForGood, which has already called
        // shutdown itself.
        bi.shutdown();
        stub.stop();
        System.setErr(stderr);
    }

    private BiGateCfg settings() {
        BiGateCfg cfg = new BiGateCfg();
        cfg.init(SETTINGS);
        return cfg;
    }

    @Test
    void initFromFileLogsInAndSendsReportsInOrder() throws Exception {
        bi.init(SETTINGS);
        // Waiting for both logins first means the sends below go over connections that are already
        // logged in.
        await(() -> stub.loggedIn() == 2);
        bi.send("login", "42");
        bi.send("pay", "42", "6.00");
        await(() -> stub.reports.size() == 2);
        // Two pooled connections may deliver in either order; each report keeps its args' order.
        assertTrue(stub.reports.containsAll(Arrays.asList(Arrays.asList("login", "42"), Arrays.asList("pay", "42", "6.00"))));
        // The expected log line shows BiService printing each sent report as a quoted array after
        // "BiService:".
        assertTrue(log.toString().contains("BiService:[\"pay\",\"42\",\"6.00\"]"));
    }

    @Test
    void closedConfigConnectsNothingAndDropsReports() throws Exception {
        BiGateCfg cfg = settings();
        // With IS_OPEN false the test expects no connection at all; the half-second sleep gives
        // any wrongly opened connection time to show up before the count is read.
        cfg.IS_OPEN = false;
        bi.init(cfg);
        bi.send("dropped");
        Thread.sleep(500);
        assertEquals(0, stub.connections());
        assertTrue(stub.reports.isEmpty());
    }

    @Test
    void idleClientsSendHeartbeats() throws Exception {
        BiGateCfg cfg = settings();
        // Shortened so that two heartbeats arrive well inside the await deadline; the login count
        // that follows shows that heartbeats open no extra connections.
        cfg.HEARTBEAT_SECONDS = 1;
        bi.init(cfg);
        await(() -> stub.heartbeats.get() >= 2);
        assertEquals(2, stub.loggedIn());
    }

    @Test
    void wrongPasswordIsReportedAndNothingIsRecorded() throws Exception {
        BiGateCfg cfg = settings();
        cfg.LOGIN_PASS = "wrong";
        // A pool of one connection; the test waits for the error text in the captured log, then
        // expects the send to reach nothing and the login count to stay 0.
        cfg.MAX_CONN = 1;
        bi.init(cfg);
        await(() -> log.toString().contains("BiService Error 1"));
        bi.send("refused");
        Thread.sleep(500);
        assertTrue(stub.reports.isEmpty());
        assertEquals(0, stub.loggedIn());
    }

    @Test
    void poolLogsInAgainAfterServerRestart() throws Exception {
        bi.init(SETTINGS);
        await(() -> stub.loggedIn() == 2);
        stub.stop();
        stub = new BiGateStub(SETTINGS);
        stub.start();
        await(() -> stub.loggedIn() == 2);
        bi.send("after", "restart");
        bi.send("second");
        await(() -> stub.reports.size() == 2);
        assertTrue(stub.reports.contains(Arrays.asList("after", "restart")));
    }

    @Test
    void shutdownStopsThePoolForGood() throws Exception {
        bi.init(SETTINGS);
        await(() -> stub.loggedIn() == 2);
        bi.shutdown();
        // After the connections drop to 0 the test waits 1.5 s more so that any reconnect attempt
        // would appear; the late send must neither connect nor arrive.
        await(() -> stub.connections() == 0);
        Thread.sleep(1500);
        bi.send("late");
        Thread.sleep(300);
        assertEquals(0, stub.connections());
        assertTrue(stub.reports.isEmpty());
    }

    @Test
    void syncClientRepliesArriveAsFutures() throws Exception {
        // The sync client takes its settings from the static Global, so Global is initialised here
        // instead of through BiService.init.
        Global.init(SETTINGS);
        BiSyncClient client = BiClientFactory.createAndStartSyncClient();
        try {
            await(client::isActive);
            Report.MessageReport report = Report.MessageReport.newBuilder().addArgs("sync").build();
            // The future is found by the message id that the stand-in echoes.
            Object reply = client.send(1, report).get(5, TimeUnit.SECONDS);
            assertEquals(0, ((Common.MessageStatus) reply).getStatus());
            // An empty futureTable after the reply shows that the entry for the message id was
            // removed once it was matched.
            assertTrue(Global.futureTable.isEmpty());
            assertEquals(Arrays.asList(Arrays.asList("sync")), stub.reports);
        } finally {
            // The client is stopped even when an assertion fails.
            client.stop();
        }
    }

}
