/*
 * Client-side RMI proxy for FileAttributesI. Each call is forwarded through the remote reference
 * using a Method cached at class load, and the result is cast back to FileAttributes.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.FileAttributes;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class FileAttributesRmo_Stub
    extends RemoteStub
    implements FileAttributesI, Remote {

  private static final long serialVersionUID = 2;

  private static Method $method_getFileAttributes_0;
  private static Method $method_setFileAttributes_1;

  static {
  // Both interface methods are resolved once; a missing method becomes NoSuchMethodError, so class
  // initialization fails instead of a call failing later.
  try {
    $method_getFileAttributes_0 = FileAttributesI.class.getMethod("getFileAttributes", new Class[] {});
    $method_setFileAttributes_1 = FileAttributesI.class.getMethod("setFileAttributes", new Class[] {FileAttributes.class});
  } catch (NoSuchMethodException e) {
    throw new NoSuchMethodError(
        "stub class initialization failed");
  } }


  public FileAttributesRmo_Stub(RemoteRef ref) {
    super(ref);
  }

  public FileAttributes getFileAttributes()
      throws RemoteException {
    // RuntimeException and RemoteException propagate unchanged; any other checked exception is
    // wrapped in UnexpectedException, because the interface declares only RemoteException.
    try {
      Object result = ref.invoke(this, $method_getFileAttributes_0, null, -2256500445831084784L);
      return ((FileAttributes)result);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setFileAttributes(FileAttributes $param_FileAttributes_1)
      throws RemoteException {
    try {
      // The value is sent as the only argument; nothing is returned for a setter.
      ref.invoke(this, $method_setFileAttributes_1, new Object[] {$param_FileAttributes_1}, -29492683159358008L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

}
