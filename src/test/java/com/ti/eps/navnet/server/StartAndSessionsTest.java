/*
 * Tests the server's life cycle. It covers startup logging at the chosen level, that only one
 * instance runs per working folder, starting from a jar in an awkwardly named folder, and parsing
 * the log-level arguments. It also covers counting clients over repeated init and shutdown calls,
 * dropping clients that stop answering, exit, and a failed init. Most tests start the server
 * through ServerProcess and check that the child process ends, or stays alive, with a timed wait.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.eps.navnet.ConnectionHandle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndSessionsTest {
  @TempDir
  Path dir;

  @Test
  void startBindsTheServerLogsAtTheChosenLevelAndKeepsOneInstance() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      // a call before init is refused by NavNet, and logged at FINEST under -da 7
      assertTrue(s.server.disconnect(new ConnectionHandle()) < 0);
      assertFalse(s.server.isServerDying());
      // Log lines show the level followed by the class and method in brackets.
      assertTrue(s.log().contains(" FINEST [com.ti.eps.navnet.server.RemoteNavnetServer disconnect]"));

      // A second launch in the same folder exits with code 0 within 15 seconds while the first
      // server keeps running.
      Process second = ServerProcess.launch(dir);
      assertTrue(second.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, second.exitValue());
      assertTrue(s.process.isAlive());
    }
  }

  @Test
  void startsFromAJarInAFolderWithAPlusInItsName() throws Exception {
    // NavNet, when in a jar, loads the library beside it: the jar's name with .dll for .jar
    Path lib = Files.createDirectories(dir.resolve("lib+jar"));
    // The compiled classes folder is packed into lib+jar/navnet.jar.
    Path classes = Path.of(RemoteNavnetServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Process jar = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jar").toString(),
        "cf", lib.resolve("navnet.jar").toString(), "-C", classes.toString(), ".").start();
    assertEquals(0, jar.waitFor());
    // The native library is copied beside the jar under the jar's name with .dll.
    Files.copy(Path.of(System.getProperty("java.library.path"), "libnavnet.so"), lib.resolve("navnet.dll"));
    Path work = Files.createDirectories(dir.resolve("work"));
    // The class path is only the jar, so both classes and library must be found in lib+jar.
    try (ServerProcess s = ServerProcess.start(work, lib.resolve("navnet.jar").toString())) {
      assertEquals(SUCCESS, s.server.init(s.home().toString(), new TestClient()));
    }
  }

  @Test
  void logLevelOptions() {
    // The level can follow the flag joined or as the next argument, and a later flag overrides an
    // earlier one: -da2 after -d 5 ends at WARNING.
    RemoteNavnetServer.processArgs(new String[] {"-d5"});
    assertEquals(Level.FINE, RemoteNavnetServer.server_logger.getLevel());
    RemoteNavnetServer.processArgs(new String[] {"-d", "5", "-da2"});
    assertEquals(Level.WARNING, RemoteNavnetServer.server_logger.getLevel());
    RemoteNavnetServer.processArgs(new String[] {"-da", "9"});
    assertEquals(Level.INFO, RemoteNavnetServer.server_logger.getLevel());
  }

  @Test
  void clientsAreCountedAndTheLastShutdownEndsTheServer() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      String home = s.home().toString();
      TestClient a = new TestClient(), b = new TestClient();
      assertEquals(SUCCESS, s.server.init(home, a));
      // A repeated init by the same client returns ERR_MULTIPLE_CALL, and a second client's init
      // succeeds without calling NavNet.init again. Splitting with limit -1 counts a match even at
      // the end of the log.
      assertEquals(ERR_MULTIPLE_CALL, s.server.init(home, a));
      assertEquals(SUCCESS, s.server.init(home, b));
      assertEquals(1, s.log().split("calling NavNet.init", -1).length - 1);

      // Shutting down the same client twice succeeds both times; only b's shutdown, as the last
      // counted client, returns LAST_CLIENT_SHUTDOWN and ends the process.
      assertEquals(SUCCESS, s.server.shutdown(a));
      assertEquals(SUCCESS, s.server.shutdown(a));
      assertEquals(LAST_CLIENT_SHUTDOWN, s.server.shutdown(b));
      assertTrue(s.exits());
    }
  }

  @Test
  void thePingDropsClientsThatAreGoneAndEndsTheServerWithTheLast() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      String home = s.home().toString();
      TestClient a = new TestClient(), b = new TestClient();
      s.server.init(home, a);
      s.server.init(home, b);
      // Unexporting b makes its callbacks fail. The loop waits up to 10 seconds for the log to
      // show one client left, and the server must still be running until a goes too.
      b.unexport();
      long end = System.currentTimeMillis() + 10000;
      while (!s.log().contains("clientCount = 1") && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      assertTrue(s.process.isAlive());
      assertFalse(s.server.isServerDying());
      a.unexport();
      assertTrue(s.exits());
    }
  }

  @Test
  void exitEndsTheServer() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      s.server.init(s.home().toString(), new TestClient());
      try {
        // exit ends the process, so the remote call may fail instead of returning.
        s.server.exit();
      } catch (RemoteException expected) {
        // the process ends before it answers
      }
      assertTrue(s.exits());
    }
  }

  @Test
  void initOnAMissingHomeFolderCountsNoClient() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      // init on a missing folder returns ERR_NOT_FOUND and counts no client.
      assertEquals(ERR_NOT_FOUND, s.server.init(dir.resolve("missing").toString(), new TestClient()));
      // with no client counted, the ping thread ends the server
      assertTrue(s.exits());
    }
  }
}
