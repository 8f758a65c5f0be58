/*
 * Runs a loopback-only RMI server that lets several client processes share one NavNet instance in
 * this JVM. Each remote method calls the NavNet method of the same name, usually copies out-values
 * back into the caller's remote holder objects when the call succeeds, and for most methods turns
 * an exception into TI_NN_ERR_UNKNOWN. NavNet is initialised by the first client's init and shut
 * down by the last client's shutdown, with clientCount and Connection_ClientList tracking who is
 * attached. For each NavNet callback kind the server registers one static listener of its own and
 * relays events to the ClientListener saved for that kind, except node notifications, which go to
 * every client in NodeNotify_ClientList. main guards against a second instance with a marker file,
 * sets up logging, and binds the server into a registry it creates, trying port 1099 and then
 * 25003 to 25005.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ClientListener;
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
import com.ti.eps.navnet.ShutdownHooks;
import com.ti.eps.navnet.SyncCallbackListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class RemoteNavnetServer extends UnicastRemoteObject implements RemoteNavnetServerI {
    /**
     * Return codes used by this server; the code treats any NavNet result above zero as success,
     * and TI_NN_SERVICE_MESSAGE is the service id that startService and stopService route to the
     * general-message slot instead of the service slot.
     */
    public static final int TI_NN_SERVICE_MESSAGE = 0x00004051;
    public static final int TI_NN_SUCCESS = 1;
    public static final int TI_NN_ERR_UNKNOWN = -2;
    public static final int TI_NN_ERR_BUSY = -269;
    public static final int TI_NN_ERR_ENUM_DONE = -274;

    /**
     * init returns TI_NN_ERR_MULTIPLE_CALL to a client that is already in Connection_ClientList,
     * and shutdown returns TI_NN_LAST_CLIENT_SHUTDOWN only when its call removed the last client
     * and NavNet.shutdown was called.
     */
    public static final int TI_NN_ERR_MULTIPLE_CALL = -287;
    public static final int TI_NN_LAST_CLIENT_SHUTDOWN = -303;
    public static final int TI_NN_SERVER_EXCEPTION = -305;

    /**
     * Moves in step with Connection_ClientList: init and shutdown add or remove a client and
     * change the count together under the list's monitor, and pingClients decrements it when it
     * drops an unreachable client.
     */
    public static int clientCount = 0;  // usage count of NavNet.init and NavNet.shutdown
    /**
     * The exported instance main binds into the registry; main replaces it with a new instance on
     * each port retry.
     */
    private static RemoteNavnetServer server = null;
    /**
     * The registry main creates in this JVM, on the first of the tried ports that works.
     */
    private static Registry registry = null;

    // registry and server only listen on the local loopback interface
    private static final RMIServerSocketFactory loopbackSockets =
            port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private Vector Test_ClientList = new Vector();

    /**
     * Every ClientListener that has called init and has not yet called shutdown or been dropped by
     * pingClients; contains and remove on it use equals on the listener the client passed.
     */
    public static Vector Connection_ClientList = new Vector(); // Client to register for Connection Callback
    /**
     * Clients that receive node add and remove events from serverNodeNotifyListener; filled by
     * registerNotifyCallback and emptied by unregisterNotifyCallback or pingClients.
     */
    public static Vector NodeNotify_ClientList = new Vector(); // Client to register for Node Notification

    // Node Notify CallBack
    private static boolean notifyCallbackRegistered = false;

    // Service Callback
    private static ClientListener serviceCallback_Client = null;
    /**
     * Each callback kind below has a client field and a flag: the flag says the server's own
     * listener is registered with NavNet, the field is the client its events go to. The start
     * calls register with NavNet only while the flag is false; a later start only replaces the
     * client field, so events go to the newest caller.
     */
    private static boolean serviceCallbackRegistered = false;

    // Sync Callback
    private static ClientListener syncCallback_Client = null;
    private static boolean syncCallbackRegistered = false;

    // Login Callback
    private static ClientListener loginCallback_Client = null;
    private static boolean loginCallbackRegistered = false;

    // general Service Calback
    private static ClientListener gmessageCallback_Client = null;
    private static boolean gmessageCallbackRegistered = false;

    // Message Callback
    private static ClientListener messageCallback_Client = null;
    /**
     * Unlike the other kinds, messageServiceRegister refuses a second client while this flag is
     * set instead of replacing the first one; only messageServiceStop clears it.
     */
    private static boolean messageCallbackRegistered = false;

    // Node Callback
    private static Vector NodeList = new Vector();   // To keep a local copy of all current nodes.
    /**
     * One NodeHandleBean per added node, carrying the per-node installOS busy flag; every read and
     * change of this list happens while the NodeList monitor is held, so it always agrees with
     * NodeList.
     */
    private static ArrayList NodeBeanList = new ArrayList();  // To keep a local copy of all current nodes.
    private static ArrayList clients = new ArrayList();


    /**
     * Set by processArgs to the directory part of the -l option; appmuxServer.log is created in
     * it. Stays null when no -l option is given, and then no file handler is added.
     */
    private static String logPath = null;
    /**
     * The file handler processArgs creates; exit and pingClients close it before System.exit so
     * buffered records are written, but only when logfileCreated is true.
     */
    private static FileHandler handler = null;
    private static boolean logfileCreated = false;


    /**
     * The command-line arguments joined with single spaces, each argument containing a space
     * wrapped in double quotes; main only logs it.
     */
    private static String mainArgs = null;

    /**
     * Set by pingClients just before it ends the process; clients can read it through
     * isServerDying.
     */
    public static boolean serverDying = false;

    public static boolean OneServerInstanceFlag = false;

    /**
     * True after NavNet.shutdown was called by the last client's shutdown or by pingClients, so the
     * shutdown hook does not call it again. init clears it.
     */
    public static boolean NavnetShutdownCalled = false;

    /**
     * Empty class whose instances are used only as monitor objects for the three locks below.
     */
    static class theLock {
    }

    /**
     * lockinit serialises init, and shutdown with init; lockshutdown serialises shutdown with the
     * exit check in pingClients; lockRegister serialises registerNotifyCallback, so only the first
     * caller registers with NavNet.
     */
    public static theLock lockinit = new theLock();
    public static theLock lockshutdown = new theLock();
    public static theLock lockRegister = new theLock();

    /**
     * Path of the marker file main creates to keep a second server from starting; init, exit,
     * pingClients and a failed startup in main delete it.
     */
    public static String tempFileName = null;

    /**
     * Exports the object on port 0, so the system picks a free port, with RMI's default client
     * sockets (the null factory) and the loopback server socket factory for incoming calls.
     */
    public RemoteNavnetServer() throws RemoteException {
        super(0, null, loopbackSockets);
    }

    //custom formatter class
    static class MessageFormatFormatter extends Formatter {
        /**
         * Each record becomes one line: timestamp with milliseconds, level, then source class and
         * method in brackets, then the message, ending with CRLF on every platform.
         */
        private static final MessageFormat messageFormat = new MessageFormat("{0,date,yyyy/MM/dd HH:mm:ss.SSS} {1} [{2} {3}]: {4}\r\n");

        public MessageFormatFormatter() {
        }

        /**
         * Fills the argument array in the order the pattern numbers its fields. The raw message
         * text is used with no parameter substitution; every log call in this class passes a
         * finished string.
         */
        public String format(LogRecord record) {

            Object[] arguments = new Object[6];

            arguments[0] = new Date(record.getMillis());
            arguments[1] = record.getLevel();
            arguments[2] = record.getSourceClassName();
            arguments[3] = record.getSourceMethodName();
            arguments[4] = record.getMessage();

            return messageFormat.format(arguments);
        }
    }

    /**
     * main replaces this logger with another one before processArgs sets its level and file
     * handler, so settings made there apply to the replacement, not to this first instance.
     */
    public static Logger server_logger = Logger.getLogger(RemoteNavnetServer.class.getName());

    ////////////////////////////////////////////////// Notify Callback //////////////////////////////////////////////
    public void notifyNewClient(final ClientListener client) throws RemoteException {
        // Replays every node currently in NodeList to one late-registering client as add events
        // (event 1). It runs on its own thread so registerNotifyCallback returns without waiting
        // for the remote calls, and it holds the NodeList monitor for the whole replay, which
        // blocks the node listener, loginCallback's check and installOS until the replay ends.
        new Thread() {
            public void run() {
                server_logger.log(Level.FINE, "Notify thread to notify the new client current existing nodes.");
                synchronized (NodeList) {
                    Enumeration nodelist = NodeList.elements();
                    while (nodelist.hasMoreElements()) {
                        try {
                            NodeHandle node = (NodeHandle) nodelist.nextElement();
                            if (node != null) {
                                client.NodeNotifyCallback(node, 1);
                            }
                        } catch (Exception e) {
                            server_logger.log(Level.SEVERE, "Something wrong with notifyNewClient.");
                            server_logger.log(Level.SEVERE, (e.getMessage()).toString());
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * This is the single node listener registered with NavNet. It mirrors the current node set
     * into NodeList and NodeBeanList and fans every event out to NodeNotify_ClientList. Event 1
     * means a node was added; any other value means it was removed.
     */
    static NodeNotificationListener serverNodeNotifyListener = new NodeNotificationListener() {
        public void nodeNotificationCallback(NodeHandle nodeHandle, int event) {
            // A new bean is created for every event; on an add it is stored for the node, and on a
            // removal it is replaced by the stored bean with the same getCPtr, if one is found,
            // before the remove.
            NodeHandleBean node = new NodeHandleBean();
            server_logger.log(Level.INFO, "Server Node Notify Callback is called. node handle = " + nodeHandle.getCPtr() + " event = " + event);

            // Both the list update and the fan-out to clients run under this monitor, so
            // loginCallback and installOS, which use the same monitor, see the node set either
            // before or after an event, never halfway.
            synchronized (NodeList) {     // add or remove node
                if (event != 1) {// node is gone
                    server_logger.log(Level.FINEST, "serverNodeNotifyListener: remove node from list.");
                    // NodeList removes by equals on the handle, while NodeBeanList below is
                    // matched on getCPtr.
                    NodeList.removeElement(nodeHandle);    //remove nh from servernodelist.
                    // remove node from the list.
                    Iterator itr = NodeBeanList.iterator();
                    while (itr.hasNext()) {
                        NodeHandleBean next = (NodeHandleBean) itr.next();
                        // Beans are matched by getCPtr rather than by object reference, and the
                        // scan stops at the first match, so only one bean per event is removed.
                        if (next.getNH().getCPtr() == nodeHandle.getCPtr()) {
                            node = next;
                            break;
                        }
                    }
                    NodeBeanList.remove(node);
                } else {  // node is ready to be used
                    server_logger.log(Level.FINEST, "serverNodeNotifyListener: add node to list.");
                    NodeList.addElement(nodeHandle);    // add nh to servernodelist.
                    node.setNH(nodeHandle);
                    NodeBeanList.add(node);
                }

                //Here work on the notification of clients
                synchronized (NodeNotify_ClientList) {
                    Enumeration clients = NodeNotify_ClientList.elements();
                    while (clients.hasMoreElements()) {
                        try {
                            ClientListener clientNotifyCallback = (ClientListener) clients.nextElement();
                            if (clientNotifyCallback != null)
                            {
                                if (event == 1) {
                                    server_logger.log(Level.INFO, "Server Send Node Notification to client. ADD node handle = " + nodeHandle.getCPtr());
                                } else {
                                    server_logger.log(Level.INFO, "Server Send Node Notification to client. REMOVE node handle = " + nodeHandle.getCPtr());
                                }
                                // Each client is called in turn, and both monitors stay held until
                                // every call has returned.
                                clientNotifyCallback.NodeNotifyCallback(nodeHandle, event);
                            }
                        } catch (Exception e) {
                            server_logger.log(Level.SEVERE, "Something wrong with the serverNodeNotifyListener.");
                            server_logger.log(Level.SEVERE, (e.getMessage()).toString());
                        }
                    }
                }
            }
        }
    };

    ////////////////////////////////// used by startService, stopService, ... //////////////////////////////////////
    static ServiceCallbackListener serverServiceListener = new ServiceCallbackListener() {
        // Relays events for services started with an id other than TI_NN_SERVICE_MESSAGE to the
        // client startService saved; any exception, including one caused by a client field that
        // stopService has cleared, is logged and not passed back to NavNet.
        public void serviceCallback(ConnectionHandle connectionHandle, Context context) {
            server_logger.log(Level.FINE, "Server service callback is called.");
            try {
                serviceCallback_Client.serviceCallback(connectionHandle, context);
            } catch (Exception e) {
                server_logger.log(Level.SEVERE, "Something wrong with the serverServiceListener.");
                server_logger.log(Level.SEVERE, (e.getMessage()).toString());
            }
        }
    };

    ////////////////////////////// used by syncServiceStart, syncServiceStop, //////////////////////////////////
    static SyncCallbackListener serverSyncListener = new SyncCallbackListener() {
        // The client's return value goes back to NavNet as the callback's result; when the remote
        // call fails, NavNet gets TI_NN_ERR_UNKNOWN instead.
        public int syncCallback(int syncCallbackEvent, String[] data, int dataLength, OpHandle opHandle, NodeHandle nodeHandle) {
            server_logger.log(Level.FINE, "Server sync Callback is called.");
            try {
                return syncCallback_Client.syncCallback(syncCallbackEvent, data, dataLength, opHandle, nodeHandle);
            } catch (Exception e) {
                server_logger.log(Level.SEVERE, "Something wrong with the serverSyncListener.");
                server_logger.log(Level.SEVERE, (e.getMessage()).toString());
                return TI_NN_ERR_UNKNOWN;
            }
        }
    };
    ///////////////////////////////////// loginServiceCallback ////////////////////////////////////////////////
    static LoginCallbackListener serverLoginListener = new LoginCallbackListener() {
        // Relays a login request to the client saved by loginServiceStart. Each of NavNet's three
        // IntegerBox arguments is wrapped in an IntegerBoxRmo that is passed to the client, and
        // after the call the wrapped values are copied back into the original boxes, so NavNet
        // receives the session handle, user type and actions the client set.
        public int loginCallback(NodeHandle nodeHandle, String username, String password, IntegerBox sessionHandle, IntegerBox userType, IntegerBox actions) {
            server_logger.log(Level.INFO, "Server loginCallback: nodeHandle=" + nodeHandle.getCPtr()
                    + "  username=" + username + "  sessionHandle=" + sessionHandle.getValue());
            // User type and actions are logged only at FINEST; the password is not written to any
            // log.
            server_logger.log(Level.FINEST, "Server loginCallback: nodeHandle=" + nodeHandle.getCPtr()
                    + "  userType=" + userType.getValue() + "  actions=" + actions.getValue());
            try {
                IntegerBoxRmo sessionHandle_rmo = new IntegerBoxRmo();
                IntegerBoxRmo userType_rmo = new IntegerBoxRmo();
                IntegerBoxRmo actions_rmo = new IntegerBoxRmo();
                sessionHandle_rmo.setIntegerBox(sessionHandle);
                userType_rmo.setIntegerBox(userType);
                actions_rmo.setIntegerBox(actions);

                int i = 0;
                // Before calling the client, waits for the node's add event to reach NodeList: up
                // to 8 checks, each failed one followed by a 500 ms sleep, so at most about 4
                // seconds in all. Example: if the node arrives during the third sleep, the fourth
                // check finds it with i at 3. If the node never appears, the loop ends with i at 8
                // and the client is called anyway.
                boolean nodeIn = false;

                // check if there is notification before login
                while (i < 8 && !nodeIn) {
                    synchronized (NodeList) {
                        Iterator itr = NodeList.iterator();
                        while (itr.hasNext()) {
                            NodeHandle node = (NodeHandle) itr.next();
                            if (node.getCPtr() == nodeHandle.getCPtr()) {
                                server_logger.log(Level.INFO, "Server loginCallback: Have Node Notification callback before Login Callback: nodeHandle=" + nodeHandle.getCPtr()
                                        + "  username=" + username + "  sessionHandle=" + sessionHandle.getValue());
                                nodeIn = true;
                                break;
                            }
                        }
                    }
                    if (!nodeIn) {
                        server_logger.log(Level.INFO, "Server loginCallback: No node Notification callback before Login Callback, Wait 500ms, i=" + i + "  nodeHandle=" + nodeHandle.getCPtr()
                                + "  username=" + username + "  sessionHandle=" + sessionHandle.getValue());
                        // The sleep is outside the NodeList monitor, so the node listener can add
                        // the node while this thread waits.
                        Thread.sleep(500);
                        i++;
                    }
                }

                // If loginServiceStop has cleared the client field, this call throws and the catch
                // below returns TI_NN_ERR_UNKNOWN to NavNet.
                int ret = loginCallback_Client.loginCallback(nodeHandle, username, password, sessionHandle_rmo, userType_rmo, actions_rmo);
                // The values are copied back before the result is checked, so NavNet gets the
                // client's boxes on failure as well as on success.
                sessionHandle.setValue(sessionHandle_rmo.getIntegerBox().getValue());
                userType.setValue(userType_rmo.getIntegerBox().getValue());
                actions.setValue(actions_rmo.getIntegerBox().getValue());

                // Only a positive result counts as a successful login; the result is returned to
                // NavNet unchanged in both cases.
                if (ret > 0) {
                    server_logger.log(Level.INFO, "Server loginCallback succeeded: nodeHandle=" + nodeHandle.getCPtr()
                            + "  username=" + username + "  sessionHandle=" + sessionHandle.getValue());
                    server_logger.log(Level.FINEST, "Server loginCallback succeeded: nodeHandle=" + nodeHandle.getCPtr()
                            + "  userType=" + userType.getValue() + "  actions=" + actions.getValue());
                } else {
                    server_logger.log(Level.SEVERE, "Server loginCallback failed (" + ret + "): nodeHandle=" + nodeHandle.getCPtr()
                            + "  username=" + username + "  sessionHandle=" + sessionHandle.getValue());
                }

                return ret;

            } catch (Exception e) {
                server_logger.log(Level.SEVERE, "serverLoginListener: loginCallback Exception: " + (e.getMessage()).toString());
                return (TI_NN_ERR_UNKNOWN);
            }
        }
    };

    //////////////////////////////// gmessageCallback /////////////////////
    static ServiceCallbackListener serverGMessageListener = new ServiceCallbackListener() {
        // Events for the TI_NN_SERVICE_MESSAGE service are sent to the client's gmessageCallback
        // rather than serviceCallback, so one client can tell the two service slots apart by which
        // method is called.
        public void serviceCallback(ConnectionHandle connectionHandle, Context context) {
            server_logger.log(Level.FINE, "Server serverGMessageListener: message Callback, context = " + context.getCPtr());
            try {
                gmessageCallback_Client.gmessageCallback(connectionHandle, context);
            } catch (Exception e) {
                server_logger.log(Level.SEVERE, "Something wrong with the serverGMessageListener");
                server_logger.log(Level.SEVERE, (e.getMessage()).toString());
            }
        }
    };

    ///////////////////////////// messageCallback /////////////////////
    static MessageCallbackListener serverMessageListener = new MessageCallbackListener() {
        // Relays each message to the single client saved by messageServiceRegister; a failed relay
        // is logged and not retried.
        public void messageCallback(NodeHandle nodeHandle, final String message, int messageLength) {
            server_logger.log(Level.FINE, "Server serverMessageListener: message Callback, message length = " + messageLength);
            try {
                messageCallback_Client.messageCallback(nodeHandle, message, messageLength);
            } catch (Exception e) {
                server_logger.log(Level.SEVERE, "Something wrong with the serverMessageListener");
                server_logger.log(Level.SEVERE, (e.getMessage()).toString());
            }
        }
    };

    //-------------------------------------------------------------------//



    public int init(String initString, ClientListener client) throws RemoteException {
        // Counts clients around one NavNet session: only when clientCount is 0 is NavNet.init
        // called, and the client is counted only if it returns a positive code; later clients are
        // just added. Example: A's init calls NavNet.init and makes the count 1; B's init adds B
        // and makes it 2 without calling NavNet; a second init from B returns
        // TI_NN_ERR_MULTIPLE_CALL and leaves the count at 2.
        try {
            // Holding lockinit makes the zero check and NavNet.init one step, so two clients
            // starting together cannot both call NavNet.init; shutdown holds the same lock.
            synchronized (lockinit) {
                if (clientCount == 0) {
                    server_logger.log(Level.INFO, "Server init: args = " + initString);
                    server_logger.log(Level.INFO, "Server init: clientCount = " + clientCount);
                    server_logger.log(Level.INFO, "Server init: calling NavNet.init...");

                    int ret = NavNet.init(initString);
                    if (ret > 0) {
                        synchronized (Connection_ClientList) {
                            clientCount++;
                            Connection_ClientList.add(client);
                        }
                        server_logger.log(Level.INFO, "Server init: NavNet.init complete: clientCount = " + clientCount);
                        // Cleared for the new session so that pingClients' exit path calls
                        // NavNet.shutdown again when the clients of this session are gone.
                        NavnetShutdownCalled = false;
                    } else {
                        server_logger.log(Level.WARNING, "Server init: NavNet.init failed: ret = " + ret);
                    }
                    // remove the single-instance marker file
                    new File(tempFileName).delete();

                    // Start a Thread to check all the client connections
                    server_logger.log(Level.INFO, "Server init: Starting ping thread to check connections...");
                    // The connection-check thread is started on every init that finds clientCount
                    // at 0, also when NavNet.init failed; the failure code is still returned to
                    // the caller.
                    Thread checkConn = new Thread(new checkConnThread());
                    checkConn.start();
                    server_logger.log(Level.INFO, "Server init: Started ping thread to check connections.");
                    return (ret);
                } else {
                    synchronized (Connection_ClientList) {
                        // A client is identified by equals on the ClientListener it passed, the
                        // same test shutdown uses to find it again.
                        if (Connection_ClientList.contains(client)) {
                            server_logger.log(Level.INFO, "Server init: Client already present: clientCount = " + clientCount);
                            return (TI_NN_ERR_MULTIPLE_CALL);
                        } else {
                            Connection_ClientList.add(client);
                            clientCount++;
                            server_logger.log(Level.INFO, "Server init: Client added: clientCount = " + clientCount);
                        }
                    }
                    return (TI_NN_SUCCESS);
                }
            }
        } catch (Exception e) {
            // Any exception inside the lock, including one from NavNet.init, is reported as
            // TI_NN_ERR_UNKNOWN.
            server_logger.log(Level.SEVERE, "Server init exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Undoes one init. A client not in the list gets TI_NN_SUCCESS and nothing changes; a listed
     * one is removed and counted down, and when the count is no longer above 0 NavNet.shutdown is
     * called and TI_NN_LAST_CLIENT_SHUTDOWN is returned whatever NavNet reported. Example: with A
     * and B attached, B's shutdown leaves a count of 1 and returns TI_NN_SUCCESS; A's then shuts
     * NavNet down.
     */
    public int shutdown(ClientListener client) throws RemoteException {
        try {
            // lockinit is held too, so an init cannot start NavNet again between the last
            // client's removal and NavNet.shutdown.
            synchronized (lockinit) {
                // lockshutdown is taken inside lockinit; pingClients takes only lockshutdown for
                // its exit check, so that check cannot fall between this removal and the
                // NavNet.shutdown below.
                synchronized (lockshutdown) {
                    server_logger.log(Level.INFO, "Server shutdown...");
                    synchronized (Connection_ClientList) {
                        if (!Connection_ClientList.contains(client)) {
                            server_logger.log(Level.INFO, "Server shutdown: The calling client has already called shutdown -- return success");
                            return (TI_NN_SUCCESS);
                        } else {
                            Connection_ClientList.remove(client);
                            clientCount--;
                        }
                    }

                    // Other clients still use NavNet, so it stays up.
                    if (clientCount > 0) {
                        server_logger.log(Level.INFO, "Server shutdown: Not calling NavNet.shutdown: clientCount = " + clientCount);
                        return (TI_NN_SUCCESS);
                    } else {
                        server_logger.log(Level.INFO, "Server shutdown: clientCount = 0: Calling NavNet.shutdown...");
                        int ret = NavNet.shutdown();
                        if (ret > 0) {
                            server_logger.log(Level.INFO, "Server shutdown: NavNet.shutdown complete.");
                        } else {
                            server_logger.log(Level.WARNING, "Server shutdown: NavNet.shutdown failed: ret = " + ret);
                        }
                        // Set even when NavNet.shutdown failed, so pingClients does not call it a
                        // second time.
                        NavnetShutdownCalled = true;
                        return (TI_NN_LAST_CLIENT_SHUTDOWN);
                    }
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "Server shutdown: exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Ends the whole process at a client's request without calling NavNet or changing the client
     * lists. The marker file is removed first so a new server can start later, and the log handler
     * is closed so its records are written before System.exit.
     */
    public void exit() throws RemoteException {
        server_logger.log(Level.INFO, "Server exit.");

        // remove the file that indicates the server is alive, then exit
        new File(tempFileName).delete();

        if (logfileCreated) {
            handler.close();
        }
        System.exit(0);
    }

    /**
     * Two slots: TI_NN_SERVICE_MESSAGE uses the general-message slot and serverGMessageListener,
     * any other id uses the service slot and serverServiceListener. The first start in a slot
     * registers the server's listener with NavNet; while the slot's flag is set, later starts
     * return TI_NN_SUCCESS without calling NavNet, whatever serviceId they pass, and only redirect
     * events to the new client. A null client is refused before any state changes.
     */
    public int startService(int serviceId, Context context, ClientListener clientListener) throws RemoteException {
        try {
            int ret = 0;
            server_logger.log(Level.INFO, "Server startService: svcId = " + serviceId);
            if (clientListener == null) {
                server_logger.log(Level.SEVERE, "Server startService: null client.");
                return (TI_NN_ERR_UNKNOWN);
            } else {
                if (serviceId == TI_NN_SERVICE_MESSAGE)  // general Message
                {
                    if (gmessageCallbackRegistered) {
                        server_logger.log(Level.INFO, "Server startService: general message callback has already registered!");
                        gmessageCallback_Client = clientListener;
                        return (TI_NN_SUCCESS);
                    } else {
                        // The flag is set before the NavNet call; when NavNet does not return
                        // TI_NN_SUCCESS, flag and client are both reset so the next start in this
                        // slot calls NavNet again.
                        gmessageCallbackRegistered = true;
                        server_logger.log(Level.FINE, "Server startService: received none null client, save general message callback.");
                        ret = NavNet.startService(serviceId, context, serverGMessageListener);
                        if (ret == TI_NN_SUCCESS) {
                            gmessageCallback_Client = clientListener;
                            server_logger.log(Level.FINE, "Sever startService: navnet success.");
                            return (ret);
                        } else {
                            // clean up and return.
                            gmessageCallbackRegistered = false;
                            gmessageCallback_Client = null;
                            server_logger.log(Level.WARNING, "Client startService: navnet fail: ret = " + ret);
                            return (ret);
                        }
                    }
                } else // for service callbacks
                {
                    // Same rules as the general-message slot above, applied to the service slot.
                    if (serviceCallbackRegistered) {
                        server_logger.log(Level.INFO, "Server startService: Service Callback has already registered!");
                        serviceCallback_Client = clientListener;
                        return (TI_NN_SUCCESS);
                    } else {
                        serviceCallbackRegistered = true;
                        server_logger.log(Level.FINE, "Server startService: received none null client, save the callback.");
                        ret = NavNet.startService(serviceId, context, serverServiceListener);
                        if (ret == TI_NN_SUCCESS) {
                            serviceCallback_Client = clientListener;
                            server_logger.log(Level.FINE, "Sever startService: navnet success.");
                            return (ret);
                        } else {
                            // clean up and return.
                            serviceCallbackRegistered = false;
                            serviceCallback_Client = null;
                            server_logger.log(Level.WARNING, "Client startService: navnet fail: ret = " + ret);
                            return (ret);
                        }
                    }
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server startService exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The slot is cleared before NavNet is called, so the relay has no client for events that
     * arrive during the stop; NavNet's result is returned as is, and the slot stays cleared even
     * if the NavNet call fails.
     */
    public int stopService(int serviceId) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server stopService: is called. svcId = " + serviceId);
            if (serviceId == TI_NN_SERVICE_MESSAGE) {
                gmessageCallbackRegistered = false;
                gmessageCallback_Client = null;
            } else  // for service
            {
                serviceCallbackRegistered = false;
                serviceCallback_Client = null;
            }
            return (NavNet.stopService(serviceId));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server stopService exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The client passes a remote ConnectionHandleI holder; the handle is taken from it, given to
     * NavNet to fill, and written back to the holder only when NavNet returns a positive code.
     */
    public int connect(NodeHandle nodeHandle, int destPort, ConnectionHandleI connectionHandle_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINEST, "server connect: is called.");
            ConnectionHandle connectionHandle = connectionHandle_rmo.getConnectionHandle();

            int ret = NavNet.connect(nodeHandle, destPort, connectionHandle);
            if (ret > 0) {
                connectionHandle_rmo.setConnectionHandle(connectionHandle);
            } else {
                server_logger.log(Level.WARNING, "server connect: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server connect Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Forwards the handle to NavNet; the return code is passed back without logging.
     */
    public int disconnect(ConnectionHandle connHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINEST, "server disconnect: is called.");
            return (NavNet.disconnect(connHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server disconnect Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * This and the following size queries pass straight through to NavNet; if the call throws,
     * TI_NN_ERR_UNKNOWN (-2) is returned in place of a size.
     */
    public int getMaxDataLength() throws RemoteException {
        try {
            return (NavNet.getMaxDataLength());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getMaxDataLength Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int getMaxPktSize() throws RemoteException {
        try {
            return (NavNet.getMaxPktSize());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getMaxPktSize Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int getNodeMaxDataLength(NodeHandle nodeHandle) throws RemoteException {
        try {
            return (NavNet.getNodeMaxDataLength(nodeHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getNodeMaxDataLength Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int getNodeMaxPktSize(NodeHandle nodeHandle) throws RemoteException {
        try {
            return (NavNet.getNodeMaxPktSize(nodeHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getNodeMaxPktSize Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int getConnMaxDataLength(ConnectionHandle connHandle) throws RemoteException {
        try {
            return (NavNet.getConnMaxDataLength(connHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getConnMaxDataLength Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int getConnMaxPktSize(ConnectionHandle connHandle) throws RemoteException {
        try {
            return (NavNet.getConnMaxPktSize(connHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getConnMaxPktSize Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The array arrives as a copy made from the client's argument, so the return code is the only
     * result the client sees.
     */
    public int write(ConnectionHandle connectionHandle, byte[] pData, int len) throws RemoteException {
        try {
            return (NavNet.write(connectionHandle, pData, len));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server write Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The buffer and length come from the client's ByteArrayI and IntegerBoxI holders; NavNet
     * fills them, and the filled array and length are written back to the holders only when the
     * result is positive. On timeout or error the holders keep their earlier contents.
     */
    public int read(ConnectionHandle connectionHandle, long timeout, ByteArrayI data_rmo, IntegerBoxI len_rmo) throws RemoteException {
        try {
            byte[] data = new byte[len_rmo.getIntegerBox().getValue()];
            data = data_rmo.getByteArray();
            IntegerBox length = len_rmo.getIntegerBox();

            int ret = NavNet.read(connectionHandle, timeout, data, length);
            if (ret > 0) {
                len_rmo.setIntegerBox(length);
                data_rmo.setByteArray(data);
            } else {
                server_logger.log(Level.WARNING, "server read: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server read Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Both holders are read, given to NavNet together, and written back together only on a
     * positive result.
     */
    public int getNodeHandle(ConnectionHandleI connectionHandle_rmo, NodeHandleI nodeHandle_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getNodeHandle: is called.");
            ConnectionHandle connectionHandle = connectionHandle_rmo.getConnectionHandle();
            NodeHandle nodeHandle = nodeHandle_rmo.getNodeHandle();

            int ret = NavNet.getNodeHandle(connectionHandle, nodeHandle);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getNodeHandle: navnet success.");
                connectionHandle_rmo.setConnectionHandle(connectionHandle);
                nodeHandle_rmo.setNodeHandle(nodeHandle);
            } else {
                server_logger.log(Level.WARNING, "server getNodeHandle: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getNodeHandle Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The service id box is taken from the holder, filled by NavNet, and written back only on a
     * positive result.
     */
    public int getRemoteServiceId(ConnectionHandle connHandle, IntegerBoxI remoteServiceId_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getRemoteServiceId: is called.");
            IntegerBox remoteServiceId = remoteServiceId_rmo.getIntegerBox();

            int ret = NavNet.getRemoteServiceId(connHandle, remoteServiceId);
            if (ret > 0) {
                server_logger.log(Level.FINE, "server getRemoteServiceId: remote Service Id = " + remoteServiceId);
                remoteServiceId_rmo.setIntegerBox(remoteServiceId);
            } else {
                server_logger.log(Level.WARNING, "server getRemoteServiceId: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getRemoteServiceId Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The local node handle is written back to the holder only on a positive result.
     */
    public int getLocalNode(NodeHandleI nodeHandle_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getLocalNode: is called.");
            NodeHandle nodeHandle = nodeHandle_rmo.getNodeHandle();

            int ret = NavNet.getLocalNode(nodeHandle);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getLocalNode: navnet success.");
                nodeHandle_rmo.setNodeHandle(nodeHandle);
            } else {
                server_logger.log(Level.WARNING, "server getLocalNode: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getLocalNode Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * NavNet's return value is the address itself; a value of zero or below is logged as a failure
     * but returned unchanged.
     */
    public int getLocalAddress() throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getLocalAddress: is called.");
            int ret = NavNet.getLocalAddress();
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getLocalAddress: navnet success, address = " + ret);
            } else {
                server_logger.log(Level.WARNING, "server getLocalAddress: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getLocalAddress Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through; the return code is not checked here.
     */
    public int loadConnectors() throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server loadConnectors: is called.");
            return (NavNet.loadConnectors());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server loadConnectors Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Returns the OpHandle NavNet created straight to the client; on an exception this method
     * returns null rather than an error code, so a caller has to check for null.
     */
    public OpHandle createOperationHandle() throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server createOperationHandle: is called.");
            return (NavNet.createOperationHandle());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server createOperationHandle Exception = " + (e.getMessage()).toString());
            return (null);
        }
    }

    /**
     * This and the following operation calls forward the client's OpHandle to NavNet unchanged and
     * return NavNet's code.
     */
    public int destroyOperationHandle(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server destroyOperationHandle: is called.");
            return (NavNet.destroyOperationHandle(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server destroyOperationHandle Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int cancelOperation(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server cancelOperation: is called.");
            return (NavNet.cancelOperation(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server cancelOperation Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int continueOperation(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server continueOperation: is called.");
            return (NavNet.continueOperation(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server continueOperation Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The progress value is copied back to the holder only on a positive result.
     */
    public int getOperationProgress(OpHandle opHandle, IntegerBoxI value_rmo) throws RemoteException {
        try {
            IntegerBox value = value_rmo.getIntegerBox();

            int ret = NavNet.getOperationProgress(opHandle, value);
            if (ret > 0) {
                value_rmo.setIntegerBox(value);
            } else {
                server_logger.log(Level.WARNING, "server getOperationProgress: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getOperationProgress Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int setOperationProgress(OpHandle opHandle, int percent) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server setOperationProgress: is called.");
            return (NavNet.setOperationProgress(opHandle, percent));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server setOperationProgress Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The result value is copied back to the holder only on a positive result.
     */
    public int getOperationResult(OpHandle opHandle, IntegerBoxI result_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getOperationResult: is called.");
            IntegerBox result = result_rmo.getIntegerBox();

            int ret = NavNet.getOperationResult(opHandle, result);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getOperationResult: navnet success.");
                result_rmo.setIntegerBox(result);
            } else {
                server_logger.log(Level.WARNING, "server getOperationResult: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getOperationResult Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int setOperationResult(OpHandle opHandle, int errorcode) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server setOperationResult: is called.");
            return (NavNet.setOperationResult(opHandle, errorcode));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server setOperationResult Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int setOperationContext(OpHandle opHandle, Context context) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server setOperationContext: is called.");
            return (NavNet.setOperationContext(opHandle, context));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server setOperationContext Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The context is taken from the holder, filled by NavNet, and written back only on a positive
     * result.
     */
    public int getOperationContext(OpHandle opHandle, ContextI context_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getOperationContext: is called.");
            Context context = context_rmo.getContext();

            int ret = NavNet.getOperationContext(opHandle, context);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getOperationContext: navnet success.");
                context_rmo.setContext(context);
            } else {
                server_logger.log(Level.WARNING, "server getOperationContext: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getOperationContext Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * nodeEnumInit, nodeEnumNext and nodeEnumDone all forward the OpHandle the client passes; the
     * server keeps no enumeration state of its own.
     */
    public int nodeEnumInit(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server nodeEnumInit: is called.");
            return (NavNet.nodeEnumInit(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server nodeEnumInit Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Any result of zero or below, TI_NN_ERR_ENUM_DONE (-274) included, leaves the holder
     * unchanged and is logged as a warning; dirEnumNext handles that code differently.
     */
    public int nodeEnumNext(OpHandle opHandle, NodeHandleI nodeHandle_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server nodeEnumNext: is called.");
            NodeHandle nodeHandle = nodeHandle_rmo.getNodeHandle();

            int ret = NavNet.nodeEnumNext(opHandle, nodeHandle);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server nodeEnumNext: navnet success.");
                nodeHandle_rmo.setNodeHandle(nodeHandle);
            } else {
                server_logger.log(Level.WARNING, "server nodeEnumNext: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server nodeEnumNext Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int nodeEnumDone(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server nodeEnumDone: is called.");
            return (NavNet.nodeEnumDone(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server nodeEnumDone Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * An exception gives false, the same answer as a node that is not responsive.
     */
    public boolean isNodeResponsive(NodeHandle nodeHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server isNodeResponsive: is called.");
            return (NavNet.isNodeResponsive(nodeHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server isNodeResponsive Exception = " + (e.getMessage()).toString());
            return (false);
        }
    }

    /**
     * Success here is only a result equal to TI_NN_SUCCESS, not any positive value; this affects
     * only which log line is written, and the result is returned unchanged.
     */
    public int syncForce(NodeHandle node, OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server syncForce: is called.");
            int ret = NavNet.syncForce(node, opHandle);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server syncForce: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server syncForce: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server syncForce Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Follows the same slot rules as startService: the first call registers serverSyncListener
     * with NavNet along with source and destination; while the flag is set, later calls only
     * replace the client, and their source and destination are not passed to NavNet.
     */
    public int syncServiceStart(int reserved, String source, String destination, ClientListener client) throws RemoteException {
        try {
            server_logger.log(Level.INFO, "server syncServiceStart: is called.");
            if (client == null) {
                server_logger.log(Level.SEVERE, "server syncServiceStart: the passed in client is null.");
                return (TI_NN_ERR_UNKNOWN);
            } else {
                if (syncCallbackRegistered) {
                    syncCallback_Client = client;
                    server_logger.log(Level.INFO, "server syncServiceStart: sync callback has been registered.");
                    return (TI_NN_SUCCESS);
                } else {
                    // The flag is set before the NavNet call and reset together with the client
                    // when NavNet does not return TI_NN_SUCCESS, so the next call tries NavNet
                    // again.
                    syncCallbackRegistered = true;
                    server_logger.log(Level.FINE, "server syncServiceStart: received none null client, save the callback.");
                    int ret = NavNet.syncServiceStart(reserved, source, destination, serverSyncListener);
                    if (ret == TI_NN_SUCCESS) {
                        syncCallback_Client = client;
                        server_logger.log(Level.FINE, "Sever syncServiceStart: navnet success.");
                    } else {
                        syncCallbackRegistered = false;
                        syncCallback_Client = null;
                        server_logger.log(Level.WARNING, "Client syncServiceStart: navnet fail: ret = " + ret);
                    }
                    return (ret);
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server syncServiceStart Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The sync slot is cleared before NavNet is called, so a sync event arriving during the stop
     * gets TI_NN_ERR_UNKNOWN from serverSyncListener.
     */
    public int syncServiceStop(int reserved) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server syncServiceStop: is called.");
            syncCallbackRegistered = false;
            syncCallback_Client = null;
            return (NavNet.syncServiceStop(reserved));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server syncServiceStop Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through; only a result equal to TI_NN_SUCCESS is logged as success.
     */
    public int syncProcessQueue(ConnectionHandle connectionHandle, OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server syncProcessQueue: is called.");
            int ret = NavNet.syncProcessQueue(connectionHandle, opHandle);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server syncProcessQueue: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server syncProcessQueue: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server syncProcessQueue Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through with the same logging rule as syncProcessQueue.
     */
    public int syncQueueEmpty(ConnectionHandle connectionHandle, OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server syncQueueEmpty: is called.");
            int ret = NavNet.syncQueueEmpty(connectionHandle, opHandle);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server syncQueueEmpty: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server syncQueueEmpty: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server syncQueueEmpty Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Both paths are passed to NavNet unchanged; only a result equal to TI_NN_SUCCESS is logged as
     * success.
     */
    public int putFile(ConnectionHandle connectionHandle, OpHandle opHandle, String local_path, String node_path) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server putFile: is called.");
            int ret = NavNet.putFile(connectionHandle, opHandle, local_path, node_path);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server putFile: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server putFile: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server putFile Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The argument order is node path first, then local path, the reverse of putFile.
     */
    public int getFile(ConnectionHandle connectionHandle, OpHandle opHandle, String node_path, String local_path) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getFile: is called.");
            int ret = NavNet.getFile(connectionHandle, opHandle, node_path, local_path);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server getFile: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server getFile: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getFile Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through; the result of this and the next few file calls is returned without logging.
     */
    public int mkDir(ConnectionHandle connectionHandle, OpHandle opHandle, String pathName) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server mkDir: is called.");
            return (NavNet.mkDir(connectionHandle, opHandle, pathName));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server mkDir Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int rmDir(ConnectionHandle connectionHandle, OpHandle opHandle, String pathName) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server rmDir: is called.");
            return (NavNet.rmDir(connectionHandle, opHandle, pathName));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server rmDir Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Only a result equal to TI_NN_SUCCESS is logged as success; the result is returned unchanged.
     */
    public int deleteFile(ConnectionHandle connectionHandle, OpHandle opHandle, String pathName) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server deleteFile: is called.");
            int ret = NavNet.deleteFile(connectionHandle, opHandle, pathName);
            if (ret == TI_NN_SUCCESS) {
                server_logger.log(Level.FINE, "server deleteFile: navnet success.");
            } else {
                server_logger.log(Level.WARNING, "server deleteFile: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server deleteFile Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int rename(ConnectionHandle connectionHandle, OpHandle opHandle, String oldpathName, String newpathName) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server rename: is called.");
            return (NavNet.rename(connectionHandle, opHandle, oldpathName, newpathName));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server rename Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int copyFile(ConnectionHandle connectionHandle, OpHandle opHandle, String fromPath, String toPath) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server copyFile: is called.");
            return (NavNet.copyFile(connectionHandle, opHandle, fromPath, toPath));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server copyFile Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    public int dirEnumInit(ConnectionHandle connectionHandle, OpHandle opHandle, String pathName) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server dirEnumInit: is called.");
            return (NavNet.dirEnumInit(connectionHandle, opHandle, pathName));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server dirEnumInit Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * length is passed to NavNet alongside the holder's array. Unlike the other getters, the name
     * and attributes are written back to their holders on TI_NN_ERR_ENUM_DONE as well as on a
     * positive result; any other code of zero or below leaves the holders unchanged.
     */
    public int dirEnumNext(OpHandle opHandle, ByteArrayI dirEntryName_rmo, int length, FileAttributesI fileattributes_rmo) throws RemoteException {
        try {
            byte[] dirEntryName = new byte[length];

            server_logger.log(Level.FINE, "server dirEnumNext: is called.");
            dirEntryName = dirEntryName_rmo.getByteArray();
            FileAttributes fileAttributes = fileattributes_rmo.getFileAttributes();

            int ret = NavNet.dirEnumNext(opHandle, dirEntryName, length, fileAttributes);
            if (ret > 0 || ret == TI_NN_ERR_ENUM_DONE) {
                server_logger.log(Level.FINEST, "server dirEnumNext: navnet success.");
                dirEntryName_rmo.setByteArray(dirEntryName);
                fileattributes_rmo.setFileAttributes(fileAttributes);
            } else {
                server_logger.log(Level.WARNING, "server dirEnumNext: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server dirEnumNext Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through that ends the directory enumeration tied to this OpHandle.
     */
    public int dirEnumDone(OpHandle opHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server dirEnumDone: is called.");
            return (NavNet.dirEnumDone(opHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server dirEnumDone Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The attributes are taken from the holder, filled by NavNet, and written back only on a
     * positive result.
     */
    public int getFileAttributes(ConnectionHandle connectionHandle, OpHandle opHandle, String pathName, FileAttributesI fileattributes_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getFileAttributes: is called.");
            FileAttributes fileattributes = fileattributes_rmo.getFileAttributes();

            int ret = NavNet.getFileAttributes(connectionHandle, opHandle, pathName, fileattributes);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getFileAttributes: navnet success.");
                fileattributes_rmo.setFileAttributes(fileattributes);
            } else {
                server_logger.log(Level.WARNING, "server getFileAttributes: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getFileAttributes Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }


    /**
     * Only one installOS at a time is allowed per node. The bean for the node in NodeBeanList
     * carries a busy flag, and a second caller for the same node gets TI_NN_ERR_BUSY. A node with
     * no bean, because no add event has arrived for it yet, is not checked.
     */
    public int installOS(NodeHandle nodeHandle, OpHandle opHandle, String pathName, IntegerBoxI installSpaceDeficit_rmo) throws RemoteException {
        try {
            IntegerBox installSpaceDeficit = installSpaceDeficit_rmo.getIntegerBox();

            server_logger.log(Level.FINE, "server installOS: is called. node = " + nodeHandle.getCPtr());
            NodeHandleBean node;
            // Here we need to make sure only one application is doing installOS to certain node
            // The node listener changes NodeBeanList under the NodeList lock, and holding it
            // here also makes the check and the set one step for concurrent callers.
            Iterator itr;
            synchronized (NodeList) {
                itr = NodeBeanList.iterator();
                // The scan does not stop at the first match, so every bean with this node's
                // getCPtr is checked and marked busy.
                while (itr.hasNext()) {
                    node = (NodeHandleBean) itr.next();
                    if (node.getNH().getCPtr() == nodeHandle.getCPtr()) {
                        if (node.isInstallOS() == false) {
                            server_logger.log(Level.FINE, "server installOS: set installOS flag active, node = " + nodeHandle.getCPtr());
                            node.setInstallOS(true);
                        } else {
                            server_logger.log(Level.SEVERE, "server installOS: Other application is installing OS to node " + nodeHandle.getCPtr());
                            return (TI_NN_ERR_BUSY);
                        }
                    }
                }
            }

            // The NavNet call runs outside the monitor, so node events and installs to other nodes
            // go on meanwhile; only the busy flag keeps a second caller for this node out.
            int ret = NavNet.installOS(nodeHandle, opHandle, pathName, installSpaceDeficit);


            // After NavNet returns, the flag is cleared again under the monitor on every bean for
            // this node, whatever the result was.
            synchronized (NodeList) {
                itr = NodeBeanList.iterator();
                while (itr.hasNext()) {
                    node = (NodeHandleBean) itr.next();
                    if (node.getNH().getCPtr() == nodeHandle.getCPtr()) {
                        server_logger.log(Level.FINE, "server installOS: Reset installOS flag to false, nodeHandle = " + nodeHandle.getCPtr() + " node = " + node.getNH().getCPtr());
                        node.setInstallOS(false);
                    }
                }
            }

            // The space deficit is written back to the holder whatever the result was.
            installSpaceDeficit_rmo.setIntegerBox(installSpaceDeficit);
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server installOS Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * A fresh IntegerBox seeded with the client's length is given to NavNet. Success here is a
     * result of zero or above, so a result of 0 also writes the screen data and the updated length
     * back to the holders; a negative result leaves them unchanged.
     */
    public int getNodeScreen(NodeHandle nodeHandle, OpHandle opHandle, ByteArrayI screendata_rmo, IntegerBoxI len_rmo, Rectangle rect) throws RemoteException {
        try {
            byte[] screendata = new byte[len_rmo.getIntegerBox().getValue()];
            IntegerBox length = new IntegerBox();

            server_logger.log(Level.FINE, "server getNodeScreen: is called.");
            screendata = screendata_rmo.getByteArray();
            length.setValue(len_rmo.getIntegerBox().getValue());

            int ret = NavNet.getNodeScreen(nodeHandle, opHandle, screendata, length, rect);
            if (ret >= 0) {
                server_logger.log(Level.FINE, "server getNodeScreen: navnet success.");
                screendata_rmo.setByteArray(screendata);
                len_rmo.setIntegerBox(length);
                server_logger.log(Level.FINEST, "Client getNodeScreen: success.");
            } else {
                server_logger.log(Level.WARNING, "server getNodeScreen: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getNodeScreen Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The node info is taken from the holder, filled by NavNet, and written back only on a
     * positive result.
     */
    public int getNodeInfo(NodeHandle node, OpHandle opHandle, NodeInfoI nodeInfo_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "server getNodeInfo: is called.");
            NodeInfo nodeInfo = nodeInfo_rmo.getNodeInfo();

            int ret = NavNet.getNodeInfo(node, opHandle, nodeInfo);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "server getNodeInfo: navnet success.");
                nodeInfo_rmo.setNodeInfo(nodeInfo);
            } else {
                server_logger.log(Level.WARNING, "server getNodeInfo: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getNodeInfo Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }


    /**
     * A positive result is the current transport value itself; zero or below is logged as a
     * failure and returned unchanged.
     */
    public int getCurrentTransport(NodeHandle nodeHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server getCurrentTransport: is called.");

            int ret = NavNet.getCurrentTransport(nodeHandle);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "Server getCurrentTransport: navnet success, ret = " + ret);
            } else {
                server_logger.log(Level.WARNING, "Server getCurrentTransport: navnet failed, ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getCurrentTransport Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }


    /**
     * Starts only NavNet's message service; messages reach a client only after
     * messageServiceRegister has saved one.
     */
    public int messageServiceStart() throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server messageServiceStart: is called.");
            return (NavNet.messageServiceStart());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server messageServiceStart Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The registration is cleared before NavNet is stopped, so messageServiceRegister accepts a
     * new client afterwards even if the stop fails.
     */
    public int messageServiceStop() throws RemoteException {
        try {
            messageCallback_Client = null;
            messageCallbackRegistered = false;
            server_logger.log(Level.FINE, "Server messageServiceStop: is called.");
            return (NavNet.messageServiceStop());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server messageServiceStop Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Unlike the other start calls, a second registration is refused with TI_NN_ERR_UNKNOWN
     * instead of replacing the saved client, and commandType is passed to NavNet only by the
     * accepted registration.
     */
    public int messageServiceRegister(int commandType, ClientListener client) throws RemoteException {
        try {
            server_logger.log(Level.INFO, "Server messageServiceRegister: is called.");
            if (client == null) {
                server_logger.log(Level.SEVERE, "Server messageServiceRegister: null client.");
                return (TI_NN_ERR_UNKNOWN);
            } else {
                if (messageCallbackRegistered) {
                    server_logger.log(Level.SEVERE, "Server messageServiceRegister: message callback has been registered");
                    return (TI_NN_ERR_UNKNOWN);
                }
                server_logger.log(Level.FINE, "Server messageServiceRegister: received none null client, save the callback.");
                // The flag and client are set before NavNet is called, and NavNet's result is
                // returned to the caller as is.
                messageCallbackRegistered = true;
                messageCallback_Client = client;
                return (NavNet.messageServiceRegister(commandType, serverMessageListener));
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server messageServiceRegister Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    ////////////////////////////////////////////// Session Handle ///////////////////////////////////////
    public int getSessionHandle(NodeHandle nodeHandle, IntegerBoxI sessionHandle_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server getSessionHandle: is called.");
            // The session handle is written back to the holder only on a positive result; a
            // failure is logged as SEVERE, not WARNING as in the other getters.
            IntegerBox sessionHandle = sessionHandle_rmo.getIntegerBox();

            int ret = NavNet.getSessionHandle(nodeHandle, sessionHandle);
            if (ret > 0) {
                server_logger.log(Level.FINEST, "Server getSessionHandle: navnet success.");
                sessionHandle_rmo.setIntegerBox(sessionHandle);
            } else {
                server_logger.log(Level.SEVERE, "Server getSessionHandle: navnet failed. ret = " + ret);
            }
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server getSessionHandle Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Pass-through; the session handle value is given to NavNet unchanged.
     */
    public int setSessionHandle(NodeHandle node, int sessionHandle) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server setSessionHandle: is called.");
            return (NavNet.setSessionHandle(node, sessionHandle));
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server setSessionHandle Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * actions is copied back to its holder whatever NavNet returns; userType is handed to NavNet
     * as the plain IntegerBox the client passed and has no holder here.
     */
    public int login(NodeHandle nodeHandle, OpHandle opHandle, String user, String pass, IntegerBox userType, IntegerBoxI actions_rmo) throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server login: is called.");
            IntegerBox actions = actions_rmo.getIntegerBox();
            int ret = NavNet.login(nodeHandle, opHandle, user, pass, userType, actions);
            actions_rmo.setIntegerBox(actions);
            return (ret);
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server login Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Same slot rules as startService: the first call registers serverLoginListener with NavNet;
     * while the flag is set, later calls only replace the client that receives login requests. The
     * flag is reset with the client when NavNet does not return TI_NN_SUCCESS.
     */
    public int loginServiceStart(ClientListener client) throws RemoteException {
        try {
            server_logger.log(Level.INFO, "Server loginServiceStart: is called.");

            if (client == null) {
                server_logger.log(Level.SEVERE, "Server loginServiceStart: null client.");
                return (TI_NN_ERR_UNKNOWN);
            } else {
                if (loginCallbackRegistered) {
                    server_logger.log(Level.INFO, "Server loginServiceStart: login callback has already registered.");
                    loginCallback_Client = client;
                    return (TI_NN_SUCCESS);
                } else {
                    loginCallbackRegistered = true;
                    int ret = NavNet.loginServiceStart(serverLoginListener);
                    if (ret == TI_NN_SUCCESS) {
                        loginCallback_Client = client;
                        server_logger.log(Level.FINE, "Sever loginServiceStart: navnet success.");
                    } else {
                        loginCallbackRegistered = false;
                        loginCallback_Client = null;
                        server_logger.log(Level.WARNING, "Client loginServiceStart: navnet fail: ret = " + ret);
                    }
                    return (ret);
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server loginServiceStart Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Clears the login slot before NavNet is called; a login request arriving after this gets
     * TI_NN_ERR_UNKNOWN from serverLoginListener.
     */
    public int loginServiceStop() throws RemoteException {
        try {
            server_logger.log(Level.FINE, "Server loginServiceStop: is called.");
            loginCallbackRegistered = false;
            loginCallback_Client = null;
            return (NavNet.loginServiceStop());
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server loginServiceStop Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * The first client registers serverNodeNotifyListener with NavNet and is added to the fan-out
     * list only if that returns a positive code; later clients are just added and, when nodes are
     * already known, receive them through notifyNewClient. Holding lockRegister makes the check of
     * notifyCallbackRegistered and the NavNet call one step, so two first callers cannot both
     * register.
     */
    public int registerNotifyCallback(ClientListener client) throws RemoteException {
        try {
            synchronized (lockRegister) {
                server_logger.log(Level.INFO, "Server registerNotifyCallback: is called.");
                if (client == null) {
                    server_logger.log(Level.SEVERE, "Server registerNotifyCallback: null client.");
                    return (TI_NN_ERR_UNKNOWN);
                } else {

                    if (notifyCallbackRegistered) {
                        synchronized (NodeNotify_ClientList) {
                            if (!NodeNotify_ClientList.contains(client)) {
                                server_logger.log(Level.FINE, "Server registerNotifyCallback: add client to NodeNotify_ClientList");
                                NodeNotify_ClientList.addElement(client);
                            }
                        }
                        server_logger.log(Level.INFO, "Server registerNotifyCallback: NOT first client.");
                        // The replay does not depend on the contains check above, so a client that
                        // registers a second time is sent the current nodes again.
                        if (!NodeList.isEmpty()) {
                            server_logger.log(Level.INFO, "Server Notify new client with current nodes.");
                            notifyNewClient(client);
                        }
                        return (TI_NN_SUCCESS);
                    }
                    // The first client
                    notifyCallbackRegistered = true;
                    server_logger.log(Level.INFO, "Server registerNotifyCallback: First client, register notify callback to navnet");
                    client.setStatus(false);
                    int ret = NavNet.registerNotifyCallback(serverNodeNotifyListener);
                    if (ret > 0) {
                        server_logger.log(Level.FINE, "Server registerNotifyCallback: navnet success.");
                        synchronized (NodeNotify_ClientList) {
                            if (!NodeNotify_ClientList.contains(client)) {
                                server_logger.log(Level.FINE, "Server registerNotifyCallback: add client to NodeNotify_ClientList");
                                NodeNotify_ClientList.addElement(client);
                            }
                        }
                    } else {
                        // Reset so the next caller is treated as the first one and tries NavNet
                        // again.
                        notifyCallbackRegistered = false;
                        server_logger.log(Level.WARNING, "Server registerNotifyCallback: navnet failed. ret = " + ret);
                    }
                    return (ret);
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server registerNotifyCallback Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
    }

    /**
     * Removes the client from the fan-out list; when the list is then empty, the flag is cleared
     * and NavNet's listener is unregistered, so the next registerNotifyCallback registers with
     * NavNet again. A client that was not in the list is not found, and if the list was already
     * empty NavNet is still asked to unregister.
     */
    public int unregisterNotifyCallback(ClientListener client) throws RemoteException {
        try {
            server_logger.log(Level.INFO, "Server unregisterNotifyCallback: is called.");
            if (client == null) {
                server_logger.log(Level.SEVERE, "Server unregisterNotifyCallback: null client.");
                return (TI_NN_ERR_UNKNOWN);
            } else {
                synchronized (NodeNotify_ClientList) {
                    NodeNotify_ClientList.removeElement(client);
                }
                server_logger.log(Level.INFO, "Server unregisterNotifyCallback: remove client from NodeNotify_ClientList.");
                // This check runs after the list's monitor has been released.
                if (NodeNotify_ClientList.isEmpty()) {
                    server_logger.log(Level.INFO, "Server unregisterNotifyCallback: Last client, unregister to navnet.");
                    notifyCallbackRegistered = false;
                    return (NavNet.unregisterNotifyCallback());
                }
            }
        } catch (Exception e) {
            server_logger.log(Level.SEVERE, "server unregisterNotifyCallback Exception = " + (e.getMessage()).toString());
            return (TI_NN_ERR_UNKNOWN);
        }
        // Reached when other clients still receive node events, so NavNet's listener stays
        // registered.
        server_logger.log(Level.INFO, "Server unregisterNotifyCallback: NOT last client.");
        return (TI_NN_SUCCESS);
    }

    /**
     * Reports the flag pingClients sets just before it ends the process.
     */
    public boolean isServerDying() throws RemoteException {
        return (serverDying);
    }
    ////////////////////////////////////////////////////////////////////////////

    public static void processArgs(String args[]) {
        // Reads three options: -d5 or -d 5 sets FINE; -da followed by a digit from 0 to 8, written
        // together or as two arguments, maps to a level from OFF to ALL and replaces the -d
        // setting; -l names the log location. INFO stays the level when neither logging option
        // matches, and the argument line is rebuilt into mainArgs at the end.
        char loglevel = '3';

        int i;

        server_logger.setLevel(Level.INFO);   // set default log level to INFO

        for (i = 0; i < args.length; i++) {
            // Example: "-d5" matches on its third character, and "-d" followed by the argument "5"
            // matches on the next one, which must be a single character, so "-d 50" sets nothing.
            // "-da5" starts with "-d" too, but its third character is 'a', so only the second loop
            // acts on it.
            if ((args[i].length() >= 2) && (args[i].substring(0, 2)).equals("-d"))  // Handle "-d" and "-d5"
            {
                if (args[i].length() > 2) {
                    if (args[i].charAt(2) == '5') {
                        server_logger.setLevel(Level.FINE);  // log level is debug5
                        break;
                    }
                } else {
                    if ((i + 1) < args.length) {
                        if (args[i + 1].length() == 1) {
                            if (args[i + 1].charAt(0) == '5') {
                                server_logger.setLevel(Level.FINE);  // log level is debug5
                                break;
                            }
                        }
                    }
                }
            }
        }

        boolean found = false;

        // handle "-da#" or "-da 5"
        for (i = 0; i < args.length; i++) {
            // Example: "-da7" or "-da 7" gives loglevel '7', which the switch below turns into
            // FINEST; "-da9" fails the 0 to 8 range, so found stays false and the level from the
            // first loop is kept.
            if ((args[i].length() >= 3) && (args[i].substring(0, 3)).equals("-da"))  // Handle "-da5"
            {
                if (args[i].length() > 3) {
                    if (args[i].charAt(3) >= '0' && args[i].charAt(3) <= '8') {
                        found = true;
                        loglevel = args[i].charAt(3);
                        break;
                    }
                } else {
                    if ((i + 1) < args.length) {
                        if (args[i + 1].length() == 1) {
                            if (args[i + 1].charAt(0) >= '0' && args[i + 1].charAt(0) <= '8') {
                                found = true;
                                loglevel = args[i + 1].charAt(0);
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (found) {
            switch (loglevel) {
                case '0':
                    server_logger.setLevel(Level.OFF);  // off
                    break;
                case '1':
                    server_logger.setLevel(Level.SEVERE);  // error
                    break;
                case '2':
                    server_logger.setLevel(Level.WARNING);  // warn
                    break;
                case '3':
                    server_logger.setLevel(Level.INFO);  //info
                    break;
                case '4':
                    server_logger.setLevel(Level.CONFIG);  // config
                    break;
                case '5':
                    server_logger.setLevel(Level.FINE);  // debug1
                    break;
                case '6':
                    server_logger.setLevel(Level.FINER);  // debug2
                    break;
                case '7':
                    server_logger.setLevel(Level.FINEST);  // debug3
                    break;
                case '8':
                    server_logger.setLevel(Level.ALL);  // debug4
                    break;
                default:
                    break;
            }
        }

        // Reset on each call, so when no -l option is present no log file is opened.
        logPath = null;
        // handle "-l<log path>" or "-l <log path>"
        for (i = 0; i < args.length; i++) {
            // "-l<path>" keeps scanning, so a later -l option wins. "-l <path>" stops at the first
            // match. With the inline form, the text between the first pair of quotes is taken:
            // -l"C:\logs\x.txt" gives C:\logs\x.txt. With no closing quote, all text after the
            // opening one is taken.
            if ((args[i].length() >= 2) && (args[i].substring(0, 2)).equals("-l")) {
                if (args[i].length() > 2) {
                    logPath = args[i].substring(2);
                    if (logPath.contains("\"")) {
                        logPath = logPath.substring(logPath.indexOf("\"") + 1);
                        if (logPath.contains("\"")) {
                            logPath = logPath.substring(0, logPath.indexOf("\""));
                        }
                    }
                } else {
                    if ((i + 1) < args.length) {
                        logPath = args[i + 1];
                        break;
                    }
                }
            }
        }

        if (logPath != null) {
            // Any failure opening the file is ignored and leaves logfileCreated false, so exit and
            // pingClients do not close a handler that does not exist.
            try {
                // Only the directory part is kept, up to and including the last backslash or, if
                // there is none, the last slash. Example: "-l C:\logs\run.txt" gives the directory
                // C:\logs\ and the file C:\logs\appmuxServer.log; "/tmp/logs/x.log" gives
                // /tmp/logs/appmuxServer.log.
                if (logPath.contains("\\")) {
                    logPath = logPath.substring(0, logPath.lastIndexOf("\\") + 1);
                } else if (logPath.contains("/")) {
                    logPath = logPath.substring(0, logPath.lastIndexOf("/") + 1);
                }
                handler = new FileHandler(logPath + "appmuxServer.log");

                handler.setFormatter(new MessageFormatFormatter());
                // The handler accepts every record from FINEST up, so the logger's level set above
                // alone decides what is written.
                handler.setLevel(Level.FINEST);
                server_logger.addHandler(handler);
                logfileCreated = true;
            } catch (Exception e) {
            }
        }

        // Create server arguments string
        int size = args.length;

        // Arguments containing a space are wrapped in double quotes so the logged line shows where
        // each argument ends. Example: the arguments -l and C:\my logs\a.txt become: -l "C:\my
        // logs\a.txt".
        mainArgs = "";
        for (i = 0; i < size; i++) {
            if (i > 0) {
                mainArgs = mainArgs + " ";
            }

            if (args[i].indexOf(' ') == -1) {
                mainArgs = mainArgs + args[i];
            } else {
                mainArgs = mainArgs + "\"" + args[i] + "\"";
            }
        }
    }

    /**
     * Starts the server process: single-instance check, logging setup, then export and binding of
     * the RMI object. The standard output and error streams are closed first, so a console handler
     * has nowhere to write and log output goes only to a file handler added by processArgs.
     */
    public static void main(String[] args) {
        System.out.close();  // to kill output stream
        System.err.close();    // to kill error stream

        // temp file to check that there is only one instance of the server is running
        String os = System.getProperty("os.name");
        // The marker path differs between Mac OS and all other systems; both are fixed absolute
        // paths, so each machine has one marker.
        if (os.startsWith("Mac OS")) {
            tempFileName = "/tmp/appmux246.txt";
        } else {
            tempFileName = "c:\\a2p4p6mux.txt";
        }

        try {
            File file = new File(tempFileName);
            // createNewFile creates the file only when it does not exist yet and reports which
            // case happened, so a second server finds the marker and exits at once. If it throws
            // an IOException, the marker is deleted and startup goes on.
            boolean success = file.createNewFile();
            if (!success) {
                System.exit(0);
            }
        } catch (IOException e) {
            new File(tempFileName).delete();
        }

        try {
            // The logger is replaced before processArgs configures it, and any exception during
            // logging setup is ignored so the server still starts.
            server_logger = Logger.getLogger("RemoteNavnetServer.class.getName()");
            server_logger.setLevel(Level.INFO);
            processArgs(args);
            server_logger.log(Level.INFO, "Server main: mainArgs = " + mainArgs);
            server_logger.log(Level.FINE, "Server main: logpath = " + logPath);
            ShutdownHooks.init_shutdownhook();
        } catch (Exception ce) {
        }

        // RMI puts this host name into the stubs it hands out, so clients are directed to the
        // loopback address the sockets listen on; a value already set with -D is kept.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
        }

        // Each attempt creates a new server object and a registry on one port, binding the same
        // name both directly in that registry and through Naming. Ports are tried in the order
        // 1099 (Registry.REGISTRY_PORT), 25003, 25004, 25005, each failure logged before the next
        // attempt.
        try {
            server = new RemoteNavnetServer();
            // The registry uses the same loopback socket factory as the server, so it accepts
            // connections only from this machine.
            registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null, loopbackSockets);
            server_logger.log(Level.INFO, "Server main: Registry created for port 1099.");
            // Naming.rebind contacts the registry at the host and port given in the URL, so this
            // binding and the one above reach the same registry.
            registry.rebind("rmi://localhost:1099/RemoteNavnetServer", server);
            Naming.rebind("rmi://localhost:1099/RemoteNavnetServer", server);
            server_logger.log(Level.INFO, "Server main: Bindings finished -- AppMux Server is ready.");
        } catch (Exception ce) {
            // fall back to the next port
            try {
                server_logger.log(Level.SEVERE, String.valueOf(ce.getMessage()));
                server_logger.log(Level.SEVERE, "Server main: fail to start appMux server on default port, try again with port 25003.");
                server = new RemoteNavnetServer();
                registry = LocateRegistry.createRegistry(25003, null, loopbackSockets);
                server_logger.log(Level.INFO, "Server main: Registry created for port 25003.");
                registry.rebind("rmi://localhost:25003/RemoteNavnetServer", server);
                Naming.rebind("rmi://localhost:25003/RemoteNavnetServer", server);
                server_logger.log(Level.INFO, "Server main: Bindings finished -- AppMux Server is ready.");
            } catch (Exception e) {
                try {
                    server_logger.log(Level.SEVERE, String.valueOf(e.getMessage()));
                    server_logger.log(Level.SEVERE, "Server main: fail to start appMux server port 25003, try again with port 25004.");
                    server = new RemoteNavnetServer();
                    registry = LocateRegistry.createRegistry(25004, null, loopbackSockets);
                    server_logger.log(Level.INFO, "Server main: Registry created for port 25004.");
                    registry.rebind("rmi://localhost:25004/RemoteNavnetServer", server);
                    Naming.rebind("rmi://localhost:25004/RemoteNavnetServer", server);
                    server_logger.log(Level.INFO, "Server main: Bindings finished -- AppMux Server is ready.");
                } catch (Exception ce2) {
                    try {
                        server_logger.log(Level.SEVERE, String.valueOf(ce2.getMessage()));
                        server_logger.log(Level.SEVERE, "Server main: fail to start appMux server port 25004, try again with port 25005.");
                        server = new RemoteNavnetServer();
                        registry = LocateRegistry.createRegistry(25005, null, loopbackSockets);
                        server_logger.log(Level.INFO, "Server main: Registry created for port 25005.");
                        registry.rebind("rmi://localhost:25005/RemoteNavnetServer", server);
                        Naming.rebind("rmi://localhost:25005/RemoteNavnetServer", server);
                        server_logger.log(Level.INFO, "Server main: Bindings finished -- AppMux Server is ready.");
                    } catch (Exception ce3) {
                        // All four ports failed: the marker is removed so a later start is not
                        // blocked, and the process ends.
                        new File(tempFileName).delete();
                        server_logger.log(Level.SEVERE, "Server main: Something wrong with AppMux Server.");
                        server_logger.log(Level.SEVERE, String.valueOf(ce3.getMessage()));
                        server_logger.log(Level.SEVERE, "Server main: Calling System.exit()...");
                        System.exit(0); // shutdown server
                    }
                }
            }
        }
    }

    /**
     * Calls ConnectionCallback on every attached client; a client whose call throws is removed
     * from both client lists and clientCount goes down by one. When no client remains, it marks
     * serverDying, calls NavNet.shutdown unless that has already happened, deletes the marker
     * file, closes the log handler and ends the process.
     */
    public static void pingClients() {
        // Holding this monitor while the remote callbacks run makes init and shutdown wait at
        // their own list step until the pass ends.
        synchronized (Connection_ClientList) {
            Enumeration clients = Connection_ClientList.elements();
            while (clients.hasMoreElements()) {
                ClientListener client = (ClientListener) clients.nextElement();
                try {
                    if (client != null) {
                        client.ConnectionCallback();
                    }
                } catch (Exception e) { // client is down or unreachable
                    server_logger.log(Level.SEVERE, "client connection callback exception, clear the client from list.");
                    server_logger.log(Level.SEVERE, (e.getMessage()).toString());
                    // The client is dropped from both lists here, without going through shutdown,
                    // so NavNet is not shut down at this point even when this was the last client;
                    // the exit check below does that.
                    Connection_ClientList.remove(client);
                    clientCount--;
                    synchronized (NodeNotify_ClientList) {
                        if (NodeNotify_ClientList.contains(client)) {
                            NodeNotify_ClientList.remove(client);
                        }
                    }
                    server_logger.log(Level.INFO, "clientCount = " + clientCount);
                }
            }
        }


        // This check runs under lockshutdown, so it cannot fall between shutdown's removal of the
        // last client and its NavNet.shutdown call.
        synchronized (lockshutdown) {
            if (Connection_ClientList.isEmpty()) // if there is no Client anymore
            {
                serverDying = true;
                server_logger.log(Level.INFO, "No more clients, Shutdown Server.  clientCount = " + clientCount);

                // Skipped when the last client's shutdown already called NavNet.shutdown, so
                // NavNet is not shut down twice.
                if (!NavnetShutdownCalled) {
                    server_logger.log(Level.INFO, "Calling NavNet.shutdown...");
                    NavNet.shutdown();
                    NavnetShutdownCalled = true;
                }

                // Kill server for the good
                new File(tempFileName).delete();
                server_logger.log(Level.INFO, "Server is about to exit.  Calling System.exit()...");
                if (logfileCreated) {
                    handler.close();
                }
                System.exit(0);
            }
        }
    }
}
