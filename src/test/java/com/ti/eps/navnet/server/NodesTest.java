/*
 * Checks that each folder under the home folder given to init becomes a node. Add events (code 1)
 * and remove events (code 2) go to registered clients, and node enumeration agrees with them. A
 * client that registers late gets the known nodes replayed. The test also checks the local node
 * and the responsiveness and transport queries for a live node and a removed one.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodesTest {
  @TempDir
  Path dir;

  /**
   * Reads count node events, requires each to be an add (second element 1), and returns the set of
   * their handles.
   */
  private static Set<Long> added(TestClient client, int count) throws InterruptedException {
    Set<Long> nodes = new HashSet<>();
    for (int i = 0; i < count; i++) {
      long[] event = client.nextNodeEvent();
      assertEquals(1, event[1]);
      nodes.add(event[0]);
    }
    return nodes;
  }

  @Test
  void handheldFoldersAreNodesReportedToEveryRegisteredClient() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      s.handheld("alpha");
      Path beta = s.handheld("beta");
      TestClient a = new TestClient(), b = new TestClient();
      // refused by NavNet before init, the first registration leaves none behind
      assertTrue(server.registerNotifyCallback(a) < 0);
      server.init(s.home().toString(), a);
      assertEquals(SUCCESS, server.loadConnectors());
      assertEquals(SUCCESS, server.registerNotifyCallback(a));
      Set<Long> nodes = added(a, 2);
      assertEquals(nodes, nodes(server));

      s.handheld("gamma");
      // Creating a folder produces exactly one add event, and deleting beta's folder produces a
      // remove whose handle must be one of the earlier nodes.
      long gamma = added(a, 1).iterator().next();
      Files.delete(beta);
      long[] removed = a.nextNodeEvent();
      assertEquals(2, removed[1]);
      assertTrue(nodes.remove(removed[0]));
      nodes.add(gamma);
      assertEquals(nodes, nodes(server));

      // a late client gets the known nodes replayed
      assertEquals(SUCCESS, server.registerNotifyCallback(b));
      assertEquals(nodes, added(b, 2));

      // after every client left, a new registration reaches NavNet again
      server.unregisterNotifyCallback(a);
      server.unregisterNotifyCallback(b);
      assertEquals(SUCCESS, server.registerNotifyCallback(b));
      s.handheld("delta");
      long[] event;
      // Skips the replayed add events for known nodes and stops at the first event for an unknown
      // node (delta's) or at null.
      while ((event = b.nextNodeEvent()) != null && nodes.contains(event[0])) {
        assertEquals(1, event[1]);
      }
      assertNotNull(event, "no live event after registering again");
      // Client a was unregistered, so it must not receive delta's event.
      assertNull(a.nodeEvents.poll());

      long node = gamma;
      NodeHandleRmo local = new NodeHandleRmo();
      assertEquals(SUCCESS, server.getLocalNode(local));
      long localNode = local.getNodeHandle().getCPtr();
      // The local node has a non-zero handle and is not among the enumerated handheld nodes.
      assertTrue(localNode != 0 && !nodes(server).contains(localNode));
      assertTrue(server.getLocalAddress() > 0);
      assertTrue(server.isNodeResponsive(handle(node)));
      assertTrue(server.getCurrentTransport(handle(node)) > 0);
      // The removed node is no longer responsive and has no transport, so the query returns a
      // negative code.
      assertFalse(server.isNodeResponsive(handle(removed[0])));
      assertTrue(server.getCurrentTransport(handle(removed[0])) < 0);
    }
  }
}
