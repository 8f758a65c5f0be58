/*
 * Loads the NavNet native library once, when the class is first initialized, and then exposes its
 * functions as static native methods. The library is found next to the code source of
 * RemoteNavnetServer: a .dll is loaded as is, a .jar is mapped to a native file name in the same
 * directory, and anything else falls back to the java.library.path search. Load failures are only
 * printed, so a missing library shows up later as an UnsatisfiedLinkError on the first native
 * call.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.FileAttributes;
import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.LoginCallbackListener;
import com.ti.eps.navnet.MessageCallbackListener;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.NodeNotificationListener;
import com.ti.eps.navnet.OpHandle;
import com.ti.eps.navnet.Rectangle;
import com.ti.eps.navnet.ServiceCallbackListener;
import com.ti.eps.navnet.SyncCallbackListener;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class NavNet
{
	/**
	 * Set true only after System.loadLibrary returns; the two System.load branches leave it false.
	 */
	private static boolean navnetLoaded = false;
	static 
	{
		try
		{
			// URL of the jar or class directory that holds RemoteNavnetServer; its path and
			// protocol decide which loading branch runs below.
			URL libURL = RemoteNavnetServer.class.getProtectionDomain().getCodeSource().getLocation();
			String libPath = libURL.getPath();
			String libProt = libURL.getProtocol();
			String os = null;
			boolean isMac = false;
  
			// On Windows, URL.getPath puts a slash before the drive, e.g. "/C:/lib/navnet.jar";
			// dropping the first character gives "C:/lib/navnet.jar", the usual form of a Windows
			// absolute path.
			if(libPath.startsWith("/") && (libPath.length() >= 3) && libPath.charAt(2)==':')
			{
				libPath = libPath.substring(1);
			}

	        os = System.getProperty("os.name");
	        
			// Only the prefix is checked, so any os.name that begins with "Mac OS" picks the
			// jnilib name below.
			if(os.startsWith("Mac OS"))
			{
				isMac = true;
			}

			// Escapes such as "%20" become spaces again, so System.load sees the real file name. A
			// plus is part of the name, not an encoded space, so it is kept.
			libPath = URLDecoder.decode(libPath.replace("+", "%2B"), "UTF-8");

			// The code source is the native file itself, so the decoded path is loaded unchanged.
			if("file".equals(libProt) && libPath.endsWith(".dll"))
			{
				System.load(libPath);
			}
			else if("file".equals(libProt) && libPath.endsWith(".jar"))
			{
				// On Mac "navnet.jar" is swapped for "libnavnet.jnilib" in the same directory; a
				// jar with any other name is left unchanged.
				if(isMac)
				{
					libPath = libPath.replaceFirst("navnet.jar", "libnavnet.jnilib");
				}
				else
				{
					// Elsewhere the first ".jar" becomes ".dll", e.g. "C:/lib/navnet.jar" gives
					// "C:/lib/navnet.dll"; the escaped dot matches only a literal dot.
					libPath = libPath.replaceFirst("\\.jar", ".dll");
				}
				
				System.load(libPath);
			}
			else if(!navnetLoaded)
			{
					// Any other case, such as a non-file URL or a class directory, uses the
					// platform search for the library named navnet, e.g. navnet.dll or
					// libnavnet.so on java.library.path.
					System.loadLibrary("navnet");
					navnetLoaded = true;
			}

		}
		catch (UnsatisfiedLinkError ule)
		{
			// Each catch only prints the stack trace, so class initialization still completes, but
			// the native methods stay unlinked.
			ule.printStackTrace();
		}
		catch (SecurityException se)
		{
			se.printStackTrace();
		}
		catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}
	}

    public static native int init(String homePath);
    public static native int shutdown();

    public static native int startService(int serviceId, Context context, ServiceCallbackListener serviceListener);
    public static native int stopService(int serviceId);

    public static native int connect(NodeHandle nh, int serviceId, ConnectionHandle ch);
    public static native int disconnect(ConnectionHandle ch);

    public static native int getMaxDataLength();
    public static native int getMaxPktSize();
    public static native int getNodeMaxDataLength(NodeHandle nh);
    public static native int getNodeMaxPktSize(NodeHandle nh);
    public static native int getConnMaxDataLength(ConnectionHandle ch);
    public static native int getConnMaxPktSize(ConnectionHandle ch);
    
    public static native int write(ConnectionHandle ch, byte[] buff, int size);
    /**
     * The byte count for read goes through an IntegerBox holder, because a Java int argument
     * cannot carry a value back to the caller.
     */
    public static native int read(ConnectionHandle ch, long remoteServiceId, byte[] buff, IntegerBox bytes);
    public static native int getNodeHandle(ConnectionHandle ch, NodeHandle nh);
    public static native int getRemoteServiceId(ConnectionHandle ch, IntegerBox serviceId);
    
    public static native int getLocalNode(NodeHandle nh);
    public static native int getLocalAddress();
    public static native int loadConnectors();

    /**
     * createOperationHandle is the only call here that returns an OpHandle; every other operation
     * call takes that handle back as an argument.
     */
    public static native OpHandle createOperationHandle();
    public static native int destroyOperationHandle(OpHandle opHandle);
    public static native int cancelOperation(OpHandle opHandle);
    public static native int continueOperation(OpHandle opHandle);
    public static native int getOperationProgress(OpHandle opHandle, IntegerBox progress);
    public static native int setOperationProgress(OpHandle opHandle, int progress);
    public static native int getOperationResult(OpHandle opHandle, IntegerBox result);
    public static native int setOperationResult(OpHandle opHandle, int result);
    public static native int setOperationContext(OpHandle opHandle, Context context);
    public static native int getOperationContext(OpHandle opHandle, Context context);
    
    public static native int nodeEnumInit(OpHandle opHandle);
    public static native int nodeEnumNext(OpHandle opHandle, NodeHandle nodeHandle);
    public static native int nodeEnumDone(OpHandle opHandle);
    public static native boolean isNodeResponsive(NodeHandle nodeHandle);

    public static native int syncForce(NodeHandle nodeHandle, OpHandle opHandle);
    public static native int syncServiceStart(int mode, String homePath, String mountPath, SyncCallbackListener syncCallback);
    public static native int syncServiceStop(int refCount);
    public static native int syncProcessQueue(ConnectionHandle ch, OpHandle opHandle);
    public static native int syncQueueEmpty(ConnectionHandle ch, OpHandle opHandle);
    public static native int putFile(ConnectionHandle ch, OpHandle opHandle, String localFileName, String remoteFileName);
    public static native int getFile(ConnectionHandle ch, OpHandle opHandle, String remoteFileName, String localFileName);
    public static native int mkDir(ConnectionHandle ch, OpHandle opHandle, String dirPath);
    public static native int rmDir(ConnectionHandle ch, OpHandle opHandle, String dirPath);
    public static native int deleteFile(ConnectionHandle ch, OpHandle opHandle, String fileName);
    public static native int rename(ConnectionHandle ch, OpHandle opHandle, String fileName, String newFileName);
    public static native int copyFile(ConnectionHandle ch, OpHandle opHandle, String sourceFile, String targetFile);        
    public static native int dirEnumInit(ConnectionHandle ch, OpHandle opHandle, String dirPath);
    /**
     * The entry name comes back in a byte array bounded by maxLength instead of a String, since a
     * String argument cannot be filled in place; FileAttributes is passed as an object for the
     * same reason.
     */
    public static native int dirEnumNext(OpHandle opHandle, byte[] nextFile, int maxLength, FileAttributes fileAtt);
    public static native int dirEnumDone(OpHandle opHandle);        
    public static native int getFileAttributes(ConnectionHandle ch, OpHandle opHandle, String path, FileAttributes fileAtt);

    public static native int installOS(NodeHandle nodeHandle, OpHandle opHandle, String fileName, IntegerBox bootStatus);
    
    public static native int getNodeScreen(NodeHandle nodeHandle, OpHandle opHandle, byte[] buffer, IntegerBox bufferSize, Rectangle r);

    public static native int getNodeInfo(NodeHandle nodeHandle, OpHandle opHandle, NodeInfo nodeInfo);
    public static native int getCurrentTransport(NodeHandle nh);
    public static native int messageServiceStart();
    public static native int messageServiceStop();
    public static native int messageServiceRegister(int refCount, MessageCallbackListener msgCallback);
    
    public static native int getSessionHandle(NodeHandle nodeHandle, IntegerBox sessionHandle);
    public static native int setSessionHandle(NodeHandle nodeHandle, int sessionHandle);
    
    public static native int login(NodeHandle nodeHandle, OpHandle opHandle, String userName, String password, IntegerBox timeout, IntegerBox sessionHandle);
    public static native int loginServiceStart(LoginCallbackListener loginCallback);
    public static native int loginServiceStop();
    
    public static native int registerNotifyCallback(NodeNotificationListener nodeNotifyCallback);
    public static native int unregisterNotifyCallback();
}
