/*
 * Declares the callbacks a server can invoke on a remote client over RMI: node notifications,
 * connection and service events, messages, sync progress and login prompts. Because it extends
 * Remote, every method declares RemoteException, and a client must export an implementation before
 * passing it to the server. The handle arguments are Serializable, so they arrive as copies.
 */
package com.ti.eps.navnet;

import com.ti.eps.navnet.server.IntegerBoxI;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClientListener
    extends Remote {

  public abstract void NodeNotifyCallback(NodeHandle h, int notification) throws
      java.rmi.RemoteException;

  public abstract int ConnectionCallback() throws java.rmi.RemoteException;

  public abstract void setStatus(boolean status) throws RemoteException;

  public abstract boolean getStatus() throws RemoteException;

  public void serviceCallback(ConnectionHandle ch, Context context) throws
      java.rmi.RemoteException;

  public void gmessageCallback(ConnectionHandle ch, Context context) throws
      java.rmi.RemoteException;

  public void messageCallback(NodeHandle h, String message, int flags) throws java.rmi.RemoteException;

  public int syncCallback(int command, String[] args, int
                   num_args, OpHandle oph, NodeHandle nh) throws java.rmi.RemoteException;

  /**
   * The three flags are remote boxes, so a value the callee stores through them lands in the
   * caller's own instances.
   */
  public int loginCallback(NodeHandle nh,
                                                   String user, String password,
                                                   IntegerBoxI user_cancelled,
                                                   IntegerBoxI password_cancelled,
                                                   IntegerBoxI remember_password) throws java.rmi.RemoteException;

}
