/*
 * Exercises three groups of server calls against a server running in a child JVM: getNodeScreen
 * returning a region of a handheld's screen, getNodeInfo describing a handheld and its free
 * storage, and login, which is passed on to the client that started the login service. Each test
 * starts a fresh ServerProcess in its own temporary folder, creates handheld folders, calls init,
 * and then finds nodes by handle through the remote interface. Results come back by filling the
 * Rmo holder objects passed in, so the helpers here build the holders and unwrap the values.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.OpHandle;
import com.ti.eps.navnet.Rectangle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeInfoScreenLoginTest {
  /**
   * Screen size the tests expect getNodeInfo to report; it is also used to compute offsets into a
   * screen file that holds 3 bytes per pixel.
   */
  private static final int WIDTH = 320, HEIGHT = 240;

  @TempDir
  Path dir;

  private static Rectangle rectangle(int x, int y, int width, int height) {
    Rectangle r = new Rectangle();
    r.setX(x);
    r.setY(y);
    r.setWidth(width);
    r.setHeight(height);
    return r;
  }

  /** getNodeScreen of the region into a buffer of the given capacity; null when refused. */
  private static byte[] screen(RemoteNavnetServerI server, NodeHandle node, int capacity,
                               Rectangle region) throws Exception {
    // The capacity is both the buffer length and the in/out size, so on success the size box holds
    // the byte count written. Copying to that length trims the unused tail. For example, a 4x3
    // region at 3 bytes per pixel returns 36 of the 100 bytes.
    ByteArrayRmo buffer = new ByteArrayRmo();
    buffer.setByteArray(new byte[capacity]);
    IntegerBox size = new IntegerBox();
    size.setValue(capacity);
    IntegerBoxRmo sizeRmo = new IntegerBoxRmo();
    sizeRmo.setIntegerBox(size);
    int ret = server.getNodeScreen(node, server.createOperationHandle(), buffer, sizeRmo, region);
    return ret < 0 ? null : Arrays.copyOf(buffer.getByteArray(), sizeRmo.getIntegerBox().getValue());
  }

  /**
   * Walks every enumerated node, asks getNodeInfo for each, and returns the first whose name
   * matches; if none matches, the name is thrown as the failure.
   */
  private static NodeHandle node(RemoteNavnetServerI server, String name) throws Exception {
    for (long node : nodes(server)) {
      NodeInfoRmo info = new NodeInfoRmo();
      server.getNodeInfo(handle(node), server.createOperationHandle(), info);
      if (name.equals(info.getNodeInfo().getName())) {
        return handle(node);
      }
    }
    throw new AssertionError(name);
  }

  @Test
  void theScreenRegionComesFromTheHandheldsScreenFile() throws Exception {
    byte[] pixels = new byte[WIDTH * HEIGHT * 3];
    // Multiplying by 7 and wrapping at 256 makes neighbouring bytes differ, so reading at a wrong
    // offset shows up as a mismatch.
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = (byte) (i * 7);
    }
    try (ServerProcess s = ServerProcess.start(dir)) {
      // Alpha's folder and screen file exist before initWith runs, so alpha is attached alongside
      // beta.
      Files.write(s.handheld("alpha").resolve("screen"), pixels);
      s.initWith("beta");
      RemoteNavnetServerI server = s.server;
      NodeHandle alpha = node(server, "alpha"), beta = node(server, "beta");

      byte[] expected = new byte[4 * 3 * 3];
      // Each row of the 4x3 region at x=10, y=20 is 4 pixels of 3 bytes, or 12 bytes, starting at
      // ((20+row)*320+10)*3; row 0 starts at byte 19230.
      for (int row = 0; row < 3; row++) {
        System.arraycopy(pixels, ((20 + row) * WIDTH + 10) * 3, expected, row * 12, 12);
      }
      assertArrayEquals(expected, screen(server, alpha, 100, rectangle(10, 20, 4, 3)));
      // Beta has no screen file, and the expected result for it is 36 bytes of 0xFF.
      byte[] white = new byte[36];
      Arrays.fill(white, (byte) 0xFF);
      assertArrayEquals(white, screen(server, beta, 100, rectangle(10, 20, 4, 3)));

      // A capacity of 35 is one byte short of the 36 the region needs, so the call is refused.
      assertNull(screen(server, alpha, 35, rectangle(10, 20, 4, 3)));
      // A region starting at x=318 with width 4 runs 2 pixels past the right edge, so it is
      // refused.
      assertNull(screen(server, alpha, 100, rectangle(WIDTH - 2, 0, 4, 1)));
    }
  }

  @Test
  void nodeInfoDescribesTheHandheld() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      s.initWith("alpha");
      RemoteNavnetServerI server = s.server;
      NodeHandle node = s.handheldNode();
      OpHandle op = server.createOperationHandle();
      NodeInfoRmo rmo = new NodeInfoRmo();
      assertEquals(SUCCESS, server.getNodeInfo(node, op, rmo));
      NodeInfo info = rmo.getNodeInfo();
      assertEquals("alpha", info.getName());
      // Right after init, with no files in the folder, available storage equals total storage.
      assertEquals(info.getStorage(), info.getStorageAvailable());
      assertEquals(Arrays.asList(0, 0, WIDTH, HEIGHT), Arrays.asList(info.getScreen().getX(),
          info.getScreen().getY(), info.getScreen().getWidth(), info.getScreen().getHeight()));
      assertTrue(info.getVersion().getMajor() > 0 && info.getBoot1Version() != null
          && info.getBoot2Version() != null);

      // A 3000-byte file written straight into the handheld folder must lower the available
      // storage reported by the next getNodeInfo, so storage is computed on each call.
      Files.write(s.home().resolve("alpha/app.8xp"), new byte[3000]);
      assertEquals(SUCCESS, server.getNodeInfo(node, op, rmo));
      assertEquals(info.getStorageAvailable() - 3000, rmo.getNodeInfo().getStorageAvailable());

      // 12345 is not a handle of any attached node.
      assertTrue(server.getNodeInfo(handle(12345), op, rmo) < 0);
    }
  }

  @Test
  void loginGoesThroughTheLoginServiceAndSetsTheSession() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      // Client b registers for node events, and the first event it receives carries alpha's
      // handle.
      TestClient a = s.initWith("alpha"), b = new TestClient();
      server.init(s.home().toString(), b);
      assertEquals(SUCCESS, server.registerNotifyCallback(b));
      NodeHandle node = handle(b.nextNodeEvent()[0]);
      OpHandle op = server.createOperationHandle();
      IntegerBoxRmo session = new IntegerBoxRmo();

      // After a starts the login service, the session and result set on a are what its callback
      // hands back, so login returns 5 and fills in session 77.
      assertEquals(SUCCESS, server.loginServiceStart(a));
      a.loginSession = 77;
      a.loginResult = 5;
      IntegerBoxRmo filled = new IntegerBoxRmo();
      assertEquals(5, server.login(node, op, "user", "secret", new IntegerBox(), filled));
      // The callback receives the user and password once, and the session it gave becomes the
      // node's session.
      assertArrayEquals(new String[] {"user", "secret"}, a.logins.poll());
      assertEquals(77, filled.getIntegerBox().getValue());
      assertEquals(SUCCESS, server.getSessionHandle(node, session));
      assertEquals(77, session.getIntegerBox().getValue());

      // A failed login with a negative result leaves the stored session at 77 rather than taking
      // 78.
      a.loginSession = 78;
      a.loginResult = -9;
      assertEquals(-9, server.login(node, op, "user", "wrong", new IntegerBox(), new IntegerBoxRmo()));
      assertEquals(SUCCESS, server.getSessionHandle(node, session));
      assertEquals(77, session.getIntegerBox().getValue());

      // setSessionHandle replaces the node's session directly, without going through the login
      // service.
      assertEquals(SUCCESS, server.setSessionHandle(node, 12));
      assertEquals(SUCCESS, server.getSessionHandle(node, session));
      assertEquals(12, session.getIntegerBox().getValue());

      // The queue already held the failed login's entry from the second call; its size staying 1
      // shows that once the service is stopped, login is refused without reaching the client.
      assertEquals(SUCCESS, server.loginServiceStop());
      assertTrue(server.login(node, op, "user", "secret", new IntegerBox(), new IntegerBoxRmo()) < 0);
      assertEquals(1, a.logins.size());
    }
  }
}
