/*
 * Implements the client listener that the server calls back over RMI. The constructor exports it,
 * and each callback records its arguments in a blocking queue that tests poll or drain. Volatile
 * fields set by tests choose the answers returned to sync and login requests.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ClientListener;
import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.OpHandle;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

/** A client program's listener, exported in the test JVM; it records what the server calls. */
class TestClient implements ClientListener {
  /**
   * Each entry pairs the node's native handle value with the notification code.
   */
  final BlockingQueue<long[]> nodeEvents = new LinkedBlockingQueue<>();
  final BlockingQueue<Object[]> services = new LinkedBlockingQueue<>();
  final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
  final BlockingQueue<String> syncOffers = new LinkedBlockingQueue<>();
  final BlockingQueue<String[]> logins = new LinkedBlockingQueue<>();
  /**
   * Chooses, per offered file name, the value returned to the server; the default returns 1 for
   * every file, and the sync test returns 1 to accept and 0 to decline.
   */
  volatile ToIntFunction<String> syncAnswer = file -> 1;
  volatile int loginResult = 1;
  volatile int loginSession;
  private volatile boolean status = true;

  TestClient() throws RemoteException {
    // Exporting on port 0 lets RMI pick a free port, so the server can call this object back in
    // the test JVM.
    UnicastRemoteObject.exportObject(this, 0);
  }

  void unexport() throws RemoteException {
    // Forced unexport removes the object even while calls to it are still in progress.
    UnicastRemoteObject.unexportObject(this, true);
  }

  /** The next node event as {node handle, event}, or null after 10 seconds. */
  long[] nextNodeEvent() throws InterruptedException {
    return nodeEvents.poll(10, TimeUnit.SECONDS);
  }

  public void NodeNotifyCallback(NodeHandle h, int notification) {
    nodeEvents.add(new long[] {h.getCPtr(), notification});
  }

  public int ConnectionCallback() {
    // Every connection request gets the answer 1.
    return 1;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public boolean getStatus() {
    return status;
  }

  public void serviceCallback(ConnectionHandle ch, Context context) {
    // Service and group-message callbacks share one queue and are told apart by the leading tag.
    services.add(new Object[] {"service", ch, context});
  }

  public void gmessageCallback(ConnectionHandle ch, Context context) {
    services.add(new Object[] {"gmessage", ch, context});
  }

  public void messageCallback(NodeHandle h, String message, int flags) {
    messages.add(new Object[] {h.getCPtr(), message, flags});
  }

  public int syncCallback(int command, String[] args, int num_args, OpHandle oph, NodeHandle nh) {
    // Only the first argument, the offered file name, is recorded and passed to syncAnswer.
    syncOffers.add(args[0]);
    return syncAnswer.applyAsInt(args[0]);
  }

  public int loginCallback(NodeHandle nh, String user, String password, IntegerBoxI session,
                           IntegerBoxI userType, IntegerBoxI actions) throws RemoteException {
    logins.add(new String[] {user, password});
    // One box holding loginSession is set as both the session and the actions result, and userType
    // is left unset.
    IntegerBox value = new IntegerBox();
    value.setValue(loginSession);
    session.setIntegerBox(value);
    actions.setIntegerBox(value);
    return loginResult;
  }
}
