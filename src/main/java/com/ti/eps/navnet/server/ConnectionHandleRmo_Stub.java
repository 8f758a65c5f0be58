/*
 * Client-side RMI proxy for ConnectionHandleI. Each call is forwarded through the remote reference
 * using a cached Method. The returned handle is a deserialized copy, so changing it reaches the
 * server only after a call to setConnectionHandle.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ConnectionHandle;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class ConnectionHandleRmo_Stub
    extends RemoteStub
    implements ConnectionHandleI, Remote {

  private static final long serialVersionUID = 2;

  private static Method $method_getConnectionHandle_0;
  private static Method $method_setConnectionHandle_1;

  static {
  // Resolves both interface methods once; a failed lookup turns into NoSuchMethodError, which
  // aborts class initialization so no stub can be used.
  try {
    $method_getConnectionHandle_0 = ConnectionHandleI.class.getMethod("getConnectionHandle", new Class[] {});
    $method_setConnectionHandle_1 = ConnectionHandleI.class.getMethod("setConnectionHandle", new Class[] {ConnectionHandle.class});
  } catch (NoSuchMethodException e) {
    throw new NoSuchMethodError(
        "stub class initialization failed");
  } }


  public ConnectionHandleRmo_Stub(RemoteRef ref) {
    super(ref);
  }

  public ConnectionHandle getConnectionHandle()
      throws RemoteException {
    // RuntimeException and RemoteException are rethrown as they are; any other checked exception
    // is wrapped in UnexpectedException, because the interface declares only RemoteException.
    try {
      Object result = ref.invoke(this, $method_getConnectionHandle_0, null, -3295381013851663772L);
      // The cast matches the declared return type of getConnectionHandle.
      return ((ConnectionHandle)result);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setConnectionHandle(ConnectionHandle $param_ConnectionHandle_1)
      throws RemoteException {
    try {
      // The handle is serialized as the sole argument, so the server keeps its own copy.
      ref.invoke(this, $method_setConnectionHandle_1, new Object[] {$param_ConnectionHandle_1}, -7505445731264631745L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

}
