/*
 * Client-side RMI proxy for ByteArrayI. Each call is forwarded through the remote reference using
 * a cached Method, and a byte array crosses the wire as a copy, so changing a returned array does
 * not change the server's array.
 */
package com.ti.eps.navnet.server;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class ByteArrayRmo_Stub
    extends RemoteStub
    implements ByteArrayI, Remote {

  private static final long serialVersionUID = 2;

  private static Method $method_getByteArray_0;
  private static Method $method_setByteArray_1;

  static {
  // The Method objects are looked up once; if either one is missing, NoSuchMethodError makes class
  // initialization fail, so no stub can be created.
  try {
    $method_getByteArray_0 = ByteArrayI.class.getMethod("getByteArray", new Class[] {});
    $method_setByteArray_1 = ByteArrayI.class.getMethod("setByteArray", new Class[] {byte[].class});
  } catch (NoSuchMethodException e) {
    throw new NoSuchMethodError(
        "stub class initialization failed");
  } }


  public ByteArrayRmo_Stub(RemoteRef ref) {
    super(ref);
  }

  public byte[] getByteArray()
      throws RemoteException {
    // RuntimeException and RemoteException pass through unchanged; any other checked exception is
    // wrapped in UnexpectedException, because the interface declares only RemoteException.
    try {
      Object result = ref.invoke(this, $method_getByteArray_0, null, -5672782958074669228L);
      return ((byte[])result);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setByteArray(byte[] $param_byteArray_1)
      throws RemoteException {
    try {
      // Sends the array as the only argument, and the server stores its own deserialized copy.
      ref.invoke(this, $method_setByteArray_1, new Object[] {$param_byteArray_1}, 3680655181321360514L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

}
