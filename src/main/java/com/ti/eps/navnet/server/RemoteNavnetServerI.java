/*
 * Remote interface through which RMI clients reach the NavNet operations; its methods parallel
 * NavNet's native calls, plus the lifecycle methods exit and isServerDying. Every listener
 * parameter of the native API is replaced by ClientListener here. Where NavNet takes a holder to
 * be filled, this interface mostly takes a remote holder such as IntegerBoxI, NodeHandleI or
 * ByteArrayI: RMI serializes ordinary arguments, so a value written into a plain copy on the
 * server would never reach the client, while a remote holder is updated through its stub. Handles
 * such as NodeHandle, OpHandle and ConnectionHandle travel by value.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ClientListener;
import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.OpHandle;
import com.ti.eps.navnet.Rectangle;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RemoteNavnetServer interface is required to exchange java bean between RMI client
 * and RMI registry
 *
 */

public interface RemoteNavnetServerI extends Remote {
	/**
	 * Unlike NavNet.init and shutdown, both methods also take the calling client's ClientListener.
	 */
	int init(String homePath,ClientListener callback) throws RemoteException;
	int shutdown(ClientListener callback) throws RemoteException;
	/**
	 * Every method declares RemoteException, as RMI requires of a Remote interface, so any call
	 * can also fail in transport.
	 */
	void exit() throws RemoteException;

	int startService(int mode,Context context, ClientListener callback) throws RemoteException;
	int stopService(int refCount) throws RemoteException;

	/**
	 * connect takes a remote ConnectionHandleI, so a handle written during the call is visible to
	 * the client; disconnect and the data calls then take a plain ConnectionHandle by value.
	 */
	int connect(NodeHandle nh, int serviceId, ConnectionHandleI ch) throws RemoteException;
	int disconnect(ConnectionHandle ch) throws RemoteException;

	int getMaxDataLength() throws RemoteException;
	int getMaxPktSize() throws RemoteException;
	int getNodeMaxDataLength(NodeHandle nh) throws RemoteException;
	int getNodeMaxPktSize(NodeHandle nh) throws RemoteException;
	int getConnMaxDataLength(ConnectionHandle ch) throws RemoteException;
	int getConnMaxPktSize(ConnectionHandle ch) throws RemoteException;

	int write(ConnectionHandle ch, byte[] buff, int size) throws RemoteException;
	/**
	 * read takes both its buffer and its count as remote holders, while the byte array and size
	 * given to write travel by value, so nothing written into them returns.
	 */
	int read(ConnectionHandle ch, long remoteServiceId, ByteArrayI buff, IntegerBoxI bytes) throws RemoteException;
	/**
	 * Apart from connect, this is the only method that takes the connection as a ConnectionHandleI
	 * rather than a plain ConnectionHandle.
	 */
	int getNodeHandle(ConnectionHandleI ch, NodeHandleI nh) throws RemoteException; 
	int getRemoteServiceId(ConnectionHandle ch, IntegerBoxI serviceId) throws RemoteException;

	int getLocalNode(NodeHandleI nh) throws RemoteException;
	int getLocalAddress() throws RemoteException;
	int loadConnectors() throws RemoteException;

	/**
	 * The client receives a serialized copy of the OpHandle and passes that copy back into later
	 * calls.
	 */
	OpHandle createOperationHandle() throws RemoteException;
	int destroyOperationHandle(OpHandle opHandle) throws RemoteException;
	int cancelOperation(OpHandle opHandle) throws RemoteException;
	int continueOperation(OpHandle opHandle) throws RemoteException;
	int getOperationProgress(OpHandle opHandle, IntegerBoxI progress) throws RemoteException;
	int setOperationProgress(OpHandle opHandle, int progress) throws RemoteException;
	int getOperationResult(OpHandle opHandle, IntegerBoxI result) throws RemoteException;
	int setOperationResult(OpHandle opHandle, int result) throws RemoteException;
	/**
	 * Context goes in by value for setOperationContext but comes back through a remote ContextI
	 * for getOperationContext.
	 */
	int setOperationContext(OpHandle opHandle, Context context) throws RemoteException;
	int getOperationContext(OpHandle opHandle, ContextI context) throws RemoteException;        

	int nodeEnumInit(OpHandle opHandle)  throws RemoteException;
	int nodeEnumNext(OpHandle opHandle, NodeHandleI nodeHandle) throws RemoteException;
	int nodeEnumDone(OpHandle opHandle) throws RemoteException;
	boolean isNodeResponsive(NodeHandle nodeHandle) throws RemoteException;

	int syncForce(NodeHandle nodeHandle, OpHandle opHandle) throws RemoteException;
	int syncServiceStart(int mode, String homePath, String mountPath, ClientListener syncCallback) throws RemoteException;
	int syncServiceStop(int refCount) throws RemoteException;
	int syncProcessQueue(ConnectionHandle ch, OpHandle opHandle) throws RemoteException;
	int syncQueueEmpty(ConnectionHandle ch, OpHandle opHandle) throws RemoteException;

	int putFile(ConnectionHandle ch, OpHandle opHandle, String localFileName, String remoteFileName) throws RemoteException;
	int getFile(ConnectionHandle ch, OpHandle opHandle, String remoteFileName, String localFileName) throws RemoteException;
	int mkDir(ConnectionHandle ch, OpHandle opHandle, String dirPath) throws RemoteException;
	int rmDir(ConnectionHandle ch, OpHandle opHandle, String dirPath) throws RemoteException;
	int deleteFile(ConnectionHandle ch, OpHandle opHandle, String fileName) throws RemoteException;
	int rename(ConnectionHandle ch,OpHandle opHandle, String fileName, String newFileName) throws RemoteException;
	int copyFile(ConnectionHandle ch, OpHandle opHandle, String sfilename, String dfilename) throws RemoteException;	
	int dirEnumInit(ConnectionHandle ch, OpHandle opHandle, String dirName) throws RemoteException;
	/**
	 * nameSize is passed by value next to remote holders for the name bytes and the
	 * FileAttributesI.
	 */
	int dirEnumNext(OpHandle opHandle, ByteArrayI fileName, int nameSize, FileAttributesI fileAtt) throws RemoteException;
	int dirEnumDone(OpHandle opHandle) throws RemoteException;
	int getFileAttributes(ConnectionHandle ch, OpHandle opHandle, String fileName, FileAttributesI fileAtt) throws RemoteException;

	int installOS(NodeHandle nodeHandle, OpHandle opHandle, String imageFile, IntegerBoxI progress) throws RemoteException;

	
	int getNodeScreen(NodeHandle nh, OpHandle opHandle, ByteArrayI rgbBuf, IntegerBoxI  rgbSize, Rectangle r) throws RemoteException;

	int getNodeInfo(NodeHandle nh, OpHandle opHandle, NodeInfoI nodeInfo) throws RemoteException;
	int getCurrentTransport(NodeHandle nh) throws RemoteException;
	int messageServiceStart() throws RemoteException;
	int messageServiceStop() throws RemoteException;
	int messageServiceRegister(int msgQueueId, ClientListener msgCallback) throws RemoteException;
	int getSessionHandle(NodeHandle nodeHandle, IntegerBoxI sessionHandle) throws RemoteException;
	int setSessionHandle(NodeHandle nodeHandle, int sessionHandle) throws RemoteException;
	/**
	 * Only sessionHandle is a remote holder; timeout is a plain IntegerBox copy, so any value set
	 * into it on the server stays there.
	 */
	int login(NodeHandle nodeHandle, OpHandle opHandle, String userName, String password, IntegerBox timeout, IntegerBoxI sessionHandle) throws RemoteException;
	int loginServiceStart(ClientListener loginCallback) throws RemoteException;
	int loginServiceStop() throws RemoteException;

	int registerNotifyCallback(ClientListener nodeNotifyCallback) throws RemoteException;
	/**
	 * Unlike NavNet.unregisterNotifyCallback, which takes no argument, this method is given the
	 * listener to remove.
	 */
	int unregisterNotifyCallback(ClientListener nodeNotifyCallback) throws RemoteException;

	boolean isServerDying() throws RemoteException;
}
