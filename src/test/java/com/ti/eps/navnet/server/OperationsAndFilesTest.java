/*
 * Tests operation handles and the file calls made over a connection to a handheld, whose files
 * live in that handheld's folder under the home folder. Every file call takes an OpHandle, and the
 * server records the call's return code as the operation's result and updates its progress.
 * Cancelling affects the next call on that handle, and a destroyed handle is refused everywhere.
 * The helpers read progress and result while asserting that the query itself succeeds, and list a
 * folder through dirEnumInit, dirEnumNext and dirEnumDone.
 */
package com.ti.eps.navnet.server;

import static com.ti.eps.navnet.server.ServerProcess.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.FileAttributes;
import com.ti.eps.navnet.OpHandle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationsAndFilesTest {
  @TempDir
  Path dir;

  private static int progress(RemoteNavnetServerI server, OpHandle op) throws Exception {
    IntegerBoxRmo box = new IntegerBoxRmo();
    assertEquals(SUCCESS, server.getOperationProgress(op, box));
    return box.getIntegerBox().getValue();
  }

  private static int result(RemoteNavnetServerI server, OpHandle op) throws Exception {
    IntegerBoxRmo box = new IntegerBoxRmo();
    assertEquals(SUCCESS, server.getOperationResult(op, box));
    return box.getIntegerBox().getValue();
  }

  /** The folder's entries, each with whether it is a folder, and the attributes of the last. */
  private static Map<String, FileAttributes> list(RemoteNavnetServerI server, ConnectionHandle ch,
                                                  OpHandle op, String folder) throws Exception {
    // The listing sequence is init, then next until a non-SUCCESS code, which must be
    // ERR_ENUM_DONE, then done. A TreeMap keeps the names sorted, so keySet prints in a fixed
    // order.
    assertEquals(SUCCESS, server.dirEnumInit(ch, op, folder));
    Map<String, FileAttributes> entries = new TreeMap<>();
    ByteArrayRmo name = new ByteArrayRmo();
    name.createArray();
    FileAttributesRmo attributes = new FileAttributesRmo();
    int ret;
    while ((ret = server.dirEnumNext(op, name, 255, attributes)) == SUCCESS) {
      byte[] bytes = name.getByteArray();
      int end = 0;
      // The name comes back as bytes ending in a 0 byte, and only the bytes before it are decoded
      // as UTF-8.
      while (bytes[end] != 0) {
        end++;
      }
      entries.put(new String(bytes, 0, end, StandardCharsets.UTF_8), attributes.getFileAttributes());
    }
    assertEquals(ERR_ENUM_DONE, ret);
    assertEquals(SUCCESS, server.dirEnumDone(op));
    return entries;
  }

  @Test
  void operationsKeepTheirStateAndCancelTheNextCall() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      s.initWith("alpha");
      ConnectionHandle ch = s.connectToHandheld();
      OpHandle op = server.createOperationHandle();
      // Progress, result and context are stored per handle and read back unchanged; 99 is just a
      // recognisable value.
      assertEquals(SUCCESS, server.setOperationProgress(op, 40));
      assertEquals(40, progress(server, op));
      assertEquals(SUCCESS, server.setOperationResult(op, -7));
      assertEquals(-7, result(server, op));
      Context context = new Context();
      context.setCPtr(99);
      assertEquals(SUCCESS, server.setOperationContext(op, context));
      ContextRmo contextRmo = new ContextRmo();
      assertEquals(SUCCESS, server.getOperationContext(op, contextRmo));
      assertEquals(99, contextRmo.getContext().getCPtr());

      Path made = s.home().resolve("alpha").resolve("made");
      // Cancelling makes the next call on this operation return ERR_CANCELLED without doing its
      // work, so no folder is created.
      assertEquals(SUCCESS, server.cancelOperation(op));
      assertEquals(ERR_CANCELLED, server.mkDir(ch, op, "made"));
      assertFalse(Files.exists(made));
      // continueOperation clears the cancel. Resetting progress to 0 means the 100 checked below
      // must have been set by mkDir.
      assertEquals(SUCCESS, server.continueOperation(op));
      server.setOperationProgress(op, 0);
      assertEquals(SUCCESS, server.mkDir(ch, op, "made"));
      assertTrue(Files.isDirectory(made));
      assertEquals(100, progress(server, op));
      assertEquals(SUCCESS, result(server, op));
      // A failed call's code is stored as the operation's result, just as SUCCESS is.
      assertEquals(ERR_NOT_FOUND, server.deleteFile(ch, op, "missing"));
      assertEquals(ERR_NOT_FOUND, result(server, op));

      // Once destroyed, the handle is refused by every call, and rmDir does not touch the folder.
      assertEquals(SUCCESS, server.destroyOperationHandle(op));
      assertTrue(server.setOperationProgress(op, 1) < 0);
      assertTrue(server.getOperationResult(op, new IntegerBoxRmo()) < 0);
      assertTrue(server.rmDir(ch, op, "made") < 0);
      assertTrue(Files.isDirectory(made));
    }
  }

  @Test
  void filesAreWorkedOnOverAConnectionToAHandheld() throws Exception {
    try (ServerProcess s = ServerProcess.start(dir)) {
      RemoteNavnetServerI server = s.server;
      s.initWith("alpha");
      ConnectionHandle ch = s.connectToHandheld();
      OpHandle op = server.createOperationHandle();
      byte[] content = "some handheld data".getBytes(StandardCharsets.UTF_8);
      Path local = Files.write(dir.resolve("local.txt"), content);

      // Paths starting with a slash resolve inside the handheld's folder; /docs/sub is checked
      // later as alpha/docs/sub under the home folder.
      assertEquals(SUCCESS, server.mkDir(ch, op, "/docs"));
      assertEquals(SUCCESS, server.putFile(ch, op, local.toString(), "/docs/a.txt"));
      Map<String, FileAttributes> entries = list(server, ch, op, "/docs");
      assertEquals(content.length, entries.get("a.txt").getSize());
      assertFalse(entries.get("a.txt").isDirectory());
      FileAttributesRmo attributes = new FileAttributesRmo();
      assertEquals(SUCCESS, server.getFileAttributes(ch, op, "/docs/a.txt", attributes));
      assertEquals(content.length, attributes.getFileAttributes().getSize());
      assertTrue(attributes.getFileAttributes().getModificationTime() > 0);

      assertEquals(SUCCESS, server.copyFile(ch, op, "/docs/a.txt", "/docs/b.txt"));
      assertEquals(SUCCESS, server.rename(ch, op, "/docs/b.txt", "/docs/c.txt"));
      Path back = dir.resolve("back.txt");
      assertEquals(SUCCESS, server.getFile(ch, op, "/docs/c.txt", back.toString()));
      assertArrayEquals(content, Files.readAllBytes(back));
      assertEquals(SUCCESS, server.deleteFile(ch, op, "/docs/a.txt"));
      assertEquals(SUCCESS, server.mkDir(ch, op, "/docs/sub"));
      entries = list(server, ch, op, "/docs");
      // a.txt was deleted and b.txt renamed to c.txt, so only c.txt and sub remain.
      assertEquals("[c.txt, sub]", entries.keySet().toString());
      assertTrue(entries.get("sub").isDirectory());

      // /docs still holds c.txt, so removing it is refused, while the empty /docs/sub can be
      // removed.
      assertTrue(server.rmDir(ch, op, "/docs") < 0);
      assertEquals(SUCCESS, server.rmDir(ch, op, "/docs/sub"));
      assertFalse(Files.exists(s.home().resolve("alpha/docs/sub")));

      // Each call with a missing source returns ERR_NOT_FOUND and creates no destination, either
      // locally or in the handheld folder.
      assertEquals(ERR_NOT_FOUND, server.putFile(ch, op, dir.resolve("none").toString(), "/x"));
      assertEquals(ERR_NOT_FOUND, server.getFile(ch, op, "/none", dir.resolve("x").toString()));
      assertEquals(ERR_NOT_FOUND, server.copyFile(ch, op, "/none", "/x"));
      assertEquals(ERR_NOT_FOUND, server.rename(ch, op, "/none", "/x"));
      assertFalse(Files.exists(dir.resolve("x")) || Files.exists(s.home().resolve("alpha/x")));
    }
  }
}
