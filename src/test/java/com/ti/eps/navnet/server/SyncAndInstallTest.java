/*
 * Tests, against a started server process, that a forced sync offers files from a local directory
 * to a client listener and copies only the accepted ones into the node's mount under the server
 * home. It also tests that installing an OS image copies an image that fits and reports the byte
 * shortfall of one that does not. Each test opens a ServerProcess in a temporary directory,
 * initialises a client, gets the handheld node and an operation handle, then drives the server's
 * remote interface and checks both return codes and files on disk.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.OpHandle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncAndInstallTest {
  @TempDir
  Path dir;

  /** Forces a sync of the node and processes it; returns the files offered. */
  private static List<String> sync(RemoteNavnetServerI server, TestClient client, NodeHandle node,
                                   ConnectionHandle ch, OpHandle op) throws Exception {
    assertEquals(SUCCESS, server.syncForce(node, op));
    // The queue reports busy right after forcing and empty only after processing, so the offers
    // drained below come from this sync.
    assertEquals(ERR_BUSY, server.syncQueueEmpty(ch, op));
    assertEquals(SUCCESS, server.syncProcessQueue(ch, op));
    assertEquals(SUCCESS, server.syncQueueEmpty(ch, op));
    List<String> offered = new ArrayList<>();
    client.syncOffers.drainTo(offered);
    // Sorting makes the result independent of the order in which the server offered the files.
    offered.sort(null);
    return offered;
  }

  private static void touch(Path file, String content) throws Exception {
    FileTime before = Files.getLastModifiedTime(file);
    Files.writeString(file, content);
    // Pushing the timestamp five seconds past its old value makes the change visible even if the
    // write lands within the file system's timestamp resolution.
    Files.setLastModifiedTime(file, FileTime.fromMillis(before.toMillis() + 5000));
  }

  @Test
  void aForcedSyncOffersNewAndChangedFilesAndCopiesTheAcceptedOnes() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      TestClient a = s.initWith("alpha");
      NodeHandle node = s.handheldNode();
      ConnectionHandle ch = s.connectToHandheld();
      OpHandle op = server.createOperationHandle();
      Path local = Files.createDirectories(dir.resolve("sync"));
      Path one = Files.writeString(local.resolve("one.txt"), "one");
      Path two = Files.writeString(local.resolve("two.txt"), "two");
      Path mount = s.home().resolve("alpha/apps");

      // A null listener is rejected, while the same call with client a succeeds.
      assertEquals(RemoteNavnetServer.TI_NN_ERR_UNKNOWN,
          server.syncServiceStart(0, local.toString(), "/apps", null));
      assertEquals(SUCCESS, server.syncServiceStart(0, local.toString(), "/apps", a));
      // Starting the service queues nothing by itself.
      assertEquals(SUCCESS, server.syncQueueEmpty(ch, op));

      // Both files are offered, but only the one the client accepts reaches the mount.
      a.syncAnswer = file -> file.equals("one.txt") ? 1 : 0;
      assertEquals(List.of("one.txt", "two.txt"), sync(server, a, node, ch, op));
      assertEquals("one", Files.readString(mount.resolve("one.txt")));
      assertFalse(Files.exists(mount.resolve("two.txt")));

      // two.txt was declined before, and it is still offered alongside the changed one.txt.
      touch(one, "one, changed");
      a.syncAnswer = file -> 1;
      assertEquals(List.of("one.txt", "two.txt"), sync(server, a, node, ch, op));
      assertEquals("one, changed", Files.readString(mount.resolve("one.txt")));
      // With both copies now current, only the file touched since the last sync is offered.
      touch(two, "two, changed");
      assertEquals(List.of("two.txt"), sync(server, a, node, ch, op));
      assertEquals("two, changed", Files.readString(mount.resolve("two.txt")));

      assertEquals(SUCCESS, server.syncServiceStop(0));
      // Once the service is stopped, a forced sync returns a negative error code.
      assertTrue(server.syncForce(node, op) < 0);
    }
  }

  @Test
  void installOsCopiesAnImageThatFitsAndReportsTheDeficitOfOneThatDoesNot() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      s.initWith("alpha");
      NodeHandle node = s.handheldNode();
      OpHandle op = server.createOperationHandle();
      byte[] small = new byte[1000];
      // A non-zero byte lets the content comparison tell the copy apart from an all-zero file.
      small[7] = 42;
      Path fits = Files.write(dir.resolve("fits.img"), small);
      // The test assumes a 4 MiB capacity, and the second image is 5000 bytes over it.
      int capacity = 4 * 1024 * 1024, big = capacity + 5000;
      Path tooBig = Files.write(dir.resolve("big.img"), new byte[big]);
      Path image = s.home().resolve("alpha/os.img");

      IntegerBoxRmo deficit = new IntegerBoxRmo();
      assertEquals(SUCCESS, server.installOS(node, op, fits.toString(), deficit));
      assertEquals(0, deficit.getIntegerBox().getValue());
      assertArrayEquals(small, Files.readAllBytes(image));

      assertEquals(ERR_NO_SPACE, server.installOS(node, op, tooBig.toString(), deficit));
      // The deficit counts the space the installed image already takes: (4194304 + 5000) -
      // (4194304 - 1000) = 6000 bytes.
      assertEquals(big - (capacity - small.length), deficit.getIntegerBox().getValue());
      // The failed install leaves the earlier image in place.
      assertArrayEquals(small, Files.readAllBytes(image));

      assertEquals(ERR_NOT_FOUND, server.installOS(node, op, dir.resolve("none").toString(), deficit));
    }
  }
}
