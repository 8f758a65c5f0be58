/*
 * Shared harness for the server tests. It launches the server's main in a child JVM inside a
 * temporary working folder, polls that folder's log until the registry port and the ready line
 * appear, and then looks up the remote object. It also makes handheld folders under dir/home,
 * wraps raw node handles, enumerates nodes, runs init followed by loadConnectors for a new
 * TestClient, and opens a connection to a handheld. close stops the child, first gently and then
 * by force; the tests static-import its constants and helpers.
 */
package com.ti.eps.navnet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.OpHandle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts RemoteNavnetServer's main in a child JVM, as its users do, with a fresh working
 * directory that also holds its log, and finds it in the loopback registry.
 */
final class ServerProcess implements AutoCloseable {
  // return codes of the server and of the navnet stand-in (stubs/navnet/navnet.c)
  static final int SUCCESS = RemoteNavnetServer.TI_NN_SUCCESS;
  static final int ERR_BUSY = RemoteNavnetServer.TI_NN_ERR_BUSY;
  static final int ERR_ENUM_DONE = RemoteNavnetServer.TI_NN_ERR_ENUM_DONE;
  static final int ERR_MULTIPLE_CALL = RemoteNavnetServer.TI_NN_ERR_MULTIPLE_CALL;
  static final int LAST_CLIENT_SHUTDOWN = RemoteNavnetServer.TI_NN_LAST_CLIENT_SHUTDOWN;
  /**
   * Negative codes the tests expect for not found, timeout, cancelled and no space.
   */
  static final int ERR_NOT_FOUND = -403;
  static final int ERR_TIMEOUT = -404;
  static final int ERR_CANCELLED = -405;
  static final int ERR_NO_SPACE = -406;

  /**
   * Captures the registry port number from the server's log line.
   */
  private static final Pattern READY = Pattern.compile("Registry created for port (\\d+)");

  final Path dir;
  final Process process;
  final RemoteNavnetServerI server;

  private ServerProcess(Path dir, Process process, RemoteNavnetServerI server) {
    this.dir = dir;
    this.process = process;
    this.server = server;
  }

  static Process launch(Path dir) throws IOException {
    return launch(dir, System.getProperty("java.class.path"));
  }

  static Process launch(Path dir, String classPath) throws IOException {
    // The child uses the same java binary and library path as the test JVM, so it loads the same
    // native library. It gets the folder with a trailing slash after -l and level 7 after -da;
    // StartAndSessionsTest relies on that level to find FINEST lines in the log.
    return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", classPath,
        RemoteNavnetServer.class.getName(), "-l", dir + "/", "-da", "7")
        .directory(dir.toFile()).start();
  }

  static ServerProcess start(Path dir) throws Exception {
    return start(dir, System.getProperty("java.class.path"));
  }

  static ServerProcess start(Path dir, String classPath) throws Exception {
    Process process = launch(dir, classPath);
    // Polls every 100 ms for up to 20 seconds and gives up early if the child dies.
    long end = System.currentTimeMillis() + 20000;
    try {
      while (System.currentTimeMillis() < end && process.isAlive()) {
        // The log file may not exist yet in the first polls.
        String log = Files.exists(dir.resolve("appmuxServer.log")) ? log(dir) : "";
        Matcher port = READY.matcher(log);
        // Both the port line and the ready line must be present before the lookup in the loopback
        // registry.
        if (port.find() && log.contains("AppMux Server is ready")) {
          RemoteNavnetServerI server = (RemoteNavnetServerI) LocateRegistry
              .getRegistry("127.0.0.1", Integer.parseInt(port.group(1))).lookup("RemoteNavnetServer");
          return new ServerProcess(dir, process, server);
        }
        Thread.sleep(100);
      }
    } catch (Exception e) {
      // Any failure during lookup kills the child before rethrowing, as does the timeout below, so
      // no server outlives a failed start.
      process.destroyForcibly();
      throw e;
    }
    process.destroyForcibly();
    throw new IllegalStateException("server did not start");
  }

  private static String log(Path dir) throws IOException {
    return Files.readString(dir.resolve("appmuxServer.log"));
  }

  String log() throws IOException {
    return log(dir);
  }

  /** Whether the server process ends by itself within 15 seconds. */
  boolean exits() throws InterruptedException {
    return process.waitFor(15, TimeUnit.SECONDS);
  }

  /** Makes a handheld folder in the home folder given to init. */
  Path handheld(String name) throws IOException {
    // createDirectories also creates home if it is missing, and returns the existing folder
    // without error.
    return Files.createDirectories(home().resolve(name));
  }

  Path home() throws IOException {
    // Every call returns the same dir/home path and creates it on first use.
    return Files.createDirectories(dir.resolve("home"));
  }

  static NodeHandle handle(long cPtr) {
    NodeHandle h = new NodeHandle();
    h.setCPtr(cPtr);
    return h;
  }

  /** The attached nodes, by nodeEnumInit, nodeEnumNext and nodeEnumDone. */
  static Set<Long> nodes(RemoteNavnetServerI server) throws Exception {
    // Each enumeration uses a fresh operation handle and must end with ERR_ENUM_DONE; any other
    // code fails the test.
    OpHandle op = server.createOperationHandle();
    assertEquals(SUCCESS, server.nodeEnumInit(op));
    Set<Long> nodes = new HashSet<>();
    NodeHandleRmo next = new NodeHandleRmo();
    int ret;
    while ((ret = server.nodeEnumNext(op, next)) == SUCCESS) {
      nodes.add(next.getNodeHandle().getCPtr());
    }
    assertEquals(ERR_ENUM_DONE, ret);
    assertEquals(SUCCESS, server.nodeEnumDone(op));
    return nodes;
  }

  /** Starts NavNet for a new client with the given handhelds attached; returns the client. */
  TestClient initWith(String... handhelds) throws Exception {
    for (String name : handhelds) {
      handheld(name);
    }
    TestClient client = new TestClient();
    // init must come before loadConnectors, which attaches the handheld folders as nodes.
    assertEquals(SUCCESS, server.init(home().toString(), client));
    assertEquals(SUCCESS, server.loadConnectors());
    return client;
  }

  /** An attached handheld: the first that nodeEnumNext gives. */
  NodeHandle handheldNode() throws Exception {
    // The handle picked follows HashSet iteration order, and the call throws
    // NoSuchElementException when no node is attached.
    return handle(nodes(server).iterator().next());
  }

  /** A connection to an attached handheld, which echoes and holds the files. */
  ConnectionHandle connectToHandheld() throws Exception {
    ConnectionHandleRmo rmo = new ConnectionHandleRmo();
    // Connects to service 1 on that handheld.
    assertEquals(SUCCESS, server.connect(handheldNode(), 1, rmo));
    return rmo.getConnectionHandle();
  }

  @Override
  public void close() throws InterruptedException {
    // Asks the process to end, waits up to 10 seconds, then kills it and waits again.
    process.destroy();
    if (!process.waitFor(10, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor();
    }
  }
}
