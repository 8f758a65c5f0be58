/*
 * Tests data connections. One client starts a service on the local node and another connects to
 * it, after which bytes written on one end are read on the other. A handheld's connection echoes
 * data back, and the max data and packet sizes hold for the node and the connection. Disconnected
 * or stopped services refuse further calls. The last test checks that lines appended to a
 * handheld's messages file reach the client registered with the message service.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.NodeHandle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest {
  /**
   * An arbitrary service id used for a service run by a client.
   */
  private static final int SERVICE = 0x1234;

  @TempDir
  Path dir;

  /**
   * Reads into a 64-byte buffer with a 5000 ms timeout; the count box gives how many bytes to
   * decode as UTF-8.
   */
  private static String read(RemoteNavnetServerI server, ConnectionHandle ch) throws Exception {
    ByteArrayRmo buffer = new ByteArrayRmo();
    buffer.setByteArray(new byte[64]);
    IntegerBoxRmo count = new IntegerBoxRmo();
    assertEquals(SUCCESS, server.read(ch, 5000, buffer, count));
    return new String(buffer.getByteArray(), 0, count.getIntegerBox().getValue(),
        StandardCharsets.UTF_8);
  }

  private static int write(RemoteNavnetServerI server, ConnectionHandle ch, String text)
      throws Exception {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // Returns the server's code unchecked, so tests can assert refusals as well as success.
    return server.write(ch, bytes, bytes.length);
  }

  private static NodeHandle localNode(RemoteNavnetServerI server) throws Exception {
    NodeHandleRmo local = new NodeHandleRmo();
    assertEquals(SUCCESS, server.getLocalNode(local));
    return local.getNodeHandle();
  }

  @Test
  void aClientConnectsToAnotherClientsService() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      // Client a is initialised with no handhelds; b is a second client of the same server.
      TestClient a = s.initWith(), b = new TestClient();
      server.init(s.home().toString(), b);
      Context context = new Context();
      context.setCPtr(77);
      // Context 77 is handed back in a's service callback, which lets the test recognise it.
      assertEquals(SUCCESS, server.startService(SERVICE, context, a));

      NodeHandle local = localNode(server);
      ConnectionHandleRmo bEnd = new ConnectionHandleRmo();
      // Connecting to a's service on the local node calls a back with the entry "service", the
      // connection's end on a's side and the context.
      assertEquals(SUCCESS, server.connect(local, SERVICE, bEnd));
      Object[] call = a.services.poll(5, TimeUnit.SECONDS);
      assertEquals("service", call[0]);
      assertEquals(77, ((Context) call[2]).getCPtr());
      ConnectionHandle aEnd = (ConnectionHandle) call[1];

      ConnectionHandle b2a = bEnd.getConnectionHandle();
      // Bytes written on b's end are read on a's end, and the other way round.
      assertEquals(SUCCESS, write(server, b2a, "ping"));
      assertEquals("ping", read(server, aEnd));
      assertEquals(SUCCESS, write(server, aEnd, "pong"));
      assertEquals("pong", read(server, b2a));

      NodeHandleRmo node = new NodeHandleRmo();
      // The node behind b's connection is the local node, and the remote service id is the one
      // connected to.
      assertEquals(SUCCESS, server.getNodeHandle(bEnd, node));
      assertEquals(local.getCPtr(), node.getNodeHandle().getCPtr());
      IntegerBoxRmo id = new IntegerBoxRmo();
      assertEquals(SUCCESS, server.getRemoteServiceId(b2a, id));
      assertEquals(SERVICE, id.getIntegerBox().getValue());

      // the general message service goes to gmessageCallback
      assertEquals(SUCCESS, server.startService(RemoteNavnetServer.TI_NN_SERVICE_MESSAGE, context, a));
      assertEquals(SUCCESS, server.connect(local, RemoteNavnetServer.TI_NN_SERVICE_MESSAGE,
          new ConnectionHandleRmo()));
      assertEquals("gmessage", a.services.poll(5, TimeUnit.SECONDS)[0]);
    }
  }

  @Test
  void aHandheldEchoesAndRefusalsHold() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      TestClient a = s.initWith("alpha");
      NodeHandle node = s.handheldNode();
      ConnectionHandle ch = s.connectToHandheld();
      // The handheld's connection echoes what is written, so the same handle reads it back.
      assertEquals(SUCCESS, write(server, ch, "echo"));
      assertEquals("echo", read(server, ch));

      // the six size queries
      int data = server.getMaxDataLength();
      // The data length is positive and smaller than the packet size, and the per-node and
      // per-connection values equal the global ones.
      assertTrue(data > 0 && server.getMaxPktSize() > data);
      assertEquals(data, server.getNodeMaxDataLength(node));
      assertEquals(server.getMaxPktSize(), server.getNodeMaxPktSize(node));
      assertEquals(data, server.getConnMaxDataLength(ch));
      assertEquals(server.getMaxPktSize(), server.getConnMaxPktSize(ch));
      assertTrue(server.getNodeMaxDataLength(handle(12345)) < 0);
      assertTrue(server.getNodeMaxPktSize(handle(12345)) < 0);

      // One byte over the max data length is refused.
      assertTrue(server.write(ch, new byte[data + 1], data + 1) < 0);
      ByteArrayRmo buffer = new ByteArrayRmo();
      buffer.createArray();
      // Nothing was written, so the read waits 200 ms and returns ERR_TIMEOUT.
      assertEquals(ERR_TIMEOUT, server.read(ch, 200, buffer, new IntegerBoxRmo()));

      // After disconnect, every call on the handle is refused, including a second disconnect.
      assertEquals(SUCCESS, server.disconnect(ch));
      assertTrue(write(server, ch, "x") < 0);
      assertTrue(server.read(ch, 200, buffer, new IntegerBoxRmo()) < 0);
      assertTrue(server.getConnMaxDataLength(ch) < 0);
      assertTrue(server.getConnMaxPktSize(ch) < 0);
      assertTrue(server.disconnect(ch) < 0);

      // Starting a service with no callback returns TI_NN_ERR_UNKNOWN.
      assertEquals(RemoteNavnetServer.TI_NN_ERR_UNKNOWN, server.startService(SERVICE, new Context(), null));
      assertEquals(SUCCESS, server.startService(SERVICE, new Context(), a));
      assertEquals(SUCCESS, server.stopService(SERVICE));
      // After stopService, connecting fails and no callback reaches a.
      assertTrue(server.connect(localNode(server), SERVICE, new ConnectionHandleRmo()) < 0);
      assertTrue(a.services.isEmpty());
    }
  }

  @Test
  void linesAHandheldAppendsReachTheMessageListener() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      TestClient a = s.initWith("alpha"), b = new TestClient();
      server.init(s.home().toString(), b);
      long node = s.handheldNode().getCPtr();
      // Message ids are registered once: a holds id 1, so b's registration for it is refused.
      assertEquals(SUCCESS, server.messageServiceStart());
      assertEquals(SUCCESS, server.messageServiceRegister(1, a));
      assertEquals(RemoteNavnetServer.TI_NN_ERR_UNKNOWN, server.messageServiceRegister(1, b));

      Path messages = s.home().resolve("alpha").resolve("messages");
      // Each appended line arrives as the node handle, the line without its newline, and its
      // length; for example, "first line" arrives with length 10.
      Files.writeString(messages, "first line\nsecond\n", StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
      for (String line : new String[] {"first line", "second"}) {
        Object[] message = a.messages.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(node, line, line.length()), Arrays.asList(message));
      }

      // After the service stops, a newly appended line is not delivered within 1.5 seconds, and b,
      // which never registered, gets nothing.
      assertEquals(SUCCESS, server.messageServiceStop());
      Files.writeString(messages, "late\n", StandardOpenOption.APPEND);
      assertNull(a.messages.poll(1500, TimeUnit.MILLISECONDS));
      assertTrue(b.messages.isEmpty());
    }
  }
}
