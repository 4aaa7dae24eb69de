package com.belrevex.ccgames.stubs;

import static com.belrevex.ccgames.stubs.BiServiceTest.await;
import static com.belrevex.ccgames.stubs.CenterRepoTest.SETTINGS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrevex.ccgames.centergate.client.CenterRepo;
import com.belrevex.ccgames.centergate.client.CenterRepoImpl;
import com.belrevex.ccgames.centergate.client.Global;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CenterRepoErrorTest {

  CenterGateStub stub;
  CenterRepo repo;

  @BeforeEach
  void start() throws Exception {
    Global.autoReconnect = true;
    stub = new CenterGateStub(SETTINGS);
    stub.start();
  }

  @AfterEach
  void stop() {
    // Every test must assign repo, because this calls repo.shutdown() without a null check.
    repo.shutdown();
    stub.stop();
  }

  @Test
  void wrongPasswordFailsEveryCall(@TempDir Path dir) throws Exception {
    Properties props = new Properties();
    try (Reader in = new FileReader(SETTINGS)) {
      props.load(in);
    }
    props.setProperty("LOGIN_PASS", "wrong");
    String wrong = dir.resolve("cgate.properties").toString();
    try (Writer out = new FileWriter(wrong)) {
      props.store(out, null);
    }
    repo = new CenterRepoImpl(wrong);
    // Failure values depend on the return type: -1 for ids and amounts, false for setters, and
    // null for objects.
    assertEquals(-1, repo.newUser("qq", "app", "x"));
    assertEquals(-1, repo.getGold(1));
    assertFalse(repo.setBanState(1, 1));
    assertNull(repo.getUUIDRange("qq", "app"));
  }

  @Test
  void callsFailWhileServerIsDownAndSucceedAfterRestart() throws Exception {
    repo = new CenterRepoImpl(SETTINGS);
    long user = repo.newUser("qq", "app", "x");
    assertTrue(user > 0);
    stub.stop();
    Thread.sleep(500);
    long begin = System.currentTimeMillis();
    assertEquals(-1, repo.getGold(user));
    assertNull(repo.getPlatInfo(user));
    // Both calls together must fail in under a second, so the client is expected to fail fast on a
    // closed pool rather than wait out a timeout for each call.
    assertTrue(System.currentTimeMillis() - begin < 1000);

    stub = new CenterGateStub(SETTINGS);
    stub.start();
    // Retried through await because reconnection happens in the background; the first successful
    // newUser ends the loop.
    await(() -> repo.newUser("qq", "app", "x") > 0);
  }

  @Test
  void repoBuiltWhileServerIsDownFailsCallsThenConnects() throws Exception {
    stub.stop();
    // Runs the constructor on another thread and fails after 20 s, so a constructor that blocks
    // waiting for the server cannot hang the suite.
    repo = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new CenterRepoImpl(SETTINGS));
    assertEquals(-1, repo.newUser("qq", "app", "x"));
    stub = new CenterGateStub(SETTINGS);
    stub.start();
    await(() -> repo.newUser("qq", "app", "x") > 0);
  }

  @Test
  void shutdownStopsThePoolForGood() throws Exception {
    repo = new CenterRepoImpl(SETTINGS);
    // The test expects this repo's pool to hold two connections.
    await(() -> stub.connections() == 2);
    repo.shutdown();
    await(() -> stub.connections() == 0);
    Thread.sleep(1500);
    assertEquals(0, stub.connections());
    assertEquals(-1, repo.newUser("qq", "app", "late"));
  }

}
