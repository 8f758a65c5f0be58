/*
 * Stand-in for the native navnet library and the handhelds it reaches, neither of which can be
 * had here. It exports the JNI symbols of every native method of
 * com.ti.eps.navnet.server.NavNet and does the real work on what it is given: each sub-folder of
 * the home folder passed to init is one attached handheld ("node"), named after the folder, whose
 * contents are the node's file system. See the README for what a handheld folder may hold.
 *
 * One mutex guards all state; Java callbacks are made with it released. One thread, started by
 * loadConnectors, polls the home folder every 500 ms for nodes attached and removed and for new
 * lines in each node's "messages" file.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* return codes: the first four are the ones RemoteNavnetServer names */
#define TI_NN_SUCCESS 1
#define TI_NN_ERR_UNKNOWN (-2)
#define TI_NN_ERR_BUSY (-269)
#define TI_NN_ERR_ENUM_DONE (-274)
#define NN_ERR_NOT_INITIALISED (-401)
#define NN_ERR_NO_SUCH_HANDLE (-402)
#define NN_ERR_NOT_FOUND (-403)
#define NN_ERR_TIMEOUT (-404)
#define NN_ERR_CANCELLED (-405)
#define NN_ERR_NO_SPACE (-406)
#define NN_ERR_BAD_ARGUMENT (-407)

/* the link and the folder transport */
#define MAX_DATA_LENGTH 1024
#define MAX_PKT_SIZE 1056
#define LOCAL_ADDRESS 0x0101
#define FOLDER_TRANSPORT 4
#define POLL_MS 500
#define SYNC_CMD_PUT_FILE 1
#define OS_IMAGE_NAME "os.img"

/* the fixed traits of the stand-in handheld */
#define STORAGE_CAPACITY (4L * 1024 * 1024)
#define RAM_SIZE (256L * 1024)
#define RAM_AVAILABLE (192L * 1024)
#define SCREEN_WIDTH 320
#define SCREEN_HEIGHT 240
#define CLOCK_SPEED 15
#define DEVICE_CODE 0x73
#define KEYPAD_TYPE 1
#define BATTERY_LEVEL 4
#define BATTERY_CHARGING 0
#define RUN_LEVEL 1
#define RECHARGEABLE_CAPACITY 90
#define RECHARGEABLE_CHARGING 0
#define SERIAL_NUMBER "STANDIN-0001"
#define ELECTRONIC_ID "0A-0000-0000-0001"
#define HARDWARE_VERSION 2L
#define FILE_EXTENSIONS "8xp,8xv,8xg"
#define OS_EXTENSIONS "8xu"
#define OS_VERSION_MAJOR 3
#define OS_VERSION_MINOR 10
#define OS_VERSION_BUILD 16
#define BOOT1_VERSION_MAJOR 1
#define BOOT1_VERSION_MINOR 0
#define BOOT1_VERSION_BUILD 2
#define BOOT2_VERSION_MAJOR 1
#define BOOT2_VERSION_MINOR 1
#define BOOT2_VERSION_BUILD 5

#define MAX_NODES 64
#define MAX_CONNS 256
#define MAX_OPS 1024
#define MAX_SERVICES 32

#define PKG "com/ti/eps/navnet/"
#define NN(name) JNICALL Java_com_ti_eps_navnet_server_NavNet_##name

typedef struct {
    jlong h;                     /* 0: free slot */
    char name[NAME_MAX + 1];
    int session;
    int syncQueued;
    off_t msgOffset;
} Node;

typedef struct {
    jlong h, node, peer;         /* peer == h: the handheld echoes */
    int service;
    unsigned char *buf;          /* bytes waiting to be read at this end */
    size_t len, cap;
} Conn;

typedef struct {
    jlong h;
    int progress, result, cancelled;
    jlong context;
    jlong *nodes;                /* node enumeration snapshot */
    int nodeCount, nodePos;
    DIR *dir;                    /* directory enumeration */
    char dirPath[PATH_MAX];
} Op;

typedef struct {
    int id;
    jlong context;
    jobject listener;            /* global ref; NULL: free slot */
} Service;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t dataCond = PTHREAD_COND_INITIALIZER;
static pthread_cond_t pollCond = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static int inited, connectorsLoaded, replayPending, messageStarted;
static long generation;
static jlong nextHandle = 0x1000, localNode;
static char home[PATH_MAX], syncHome[PATH_MAX], syncMount[PATH_MAX];
static Node nodes[MAX_NODES];
static Conn conns[MAX_CONNS];
static Op ops[MAX_OPS];
static Service services[MAX_SERVICES];
static jobject notifyListener, messageListener, syncListener, loginListener;

static jclass clsNodeHandle, clsConnectionHandle, clsContext, clsOpHandle, clsIntegerBox,
    clsString, clsRectangle, clsVersion;
static jfieldID fidCPtr, fidValue;
static jmethodID midNotify, midService, midMessage, midSync, midLogin;

#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

/* ---------------------------------------------------------------- helpers */

static jclass globalClass(JNIEnv *e, const char *name) {
    jclass c = (*e)->FindClass(e, name);
    return c ? (*e)->NewGlobalRef(e, c) : NULL;
}

static int lookupClasses(JNIEnv *e) {
    if (clsNodeHandle) return 1;
    jclass h = (*e)->FindClass(e, PKG "Handle");
    jclass n = (*e)->FindClass(e, PKG "NodeNotificationListener");
    jclass s = (*e)->FindClass(e, PKG "ServiceCallbackListener");
    jclass m = (*e)->FindClass(e, PKG "MessageCallbackListener");
    jclass y = (*e)->FindClass(e, PKG "SyncCallbackListener");
    jclass l = (*e)->FindClass(e, PKG "LoginCallbackListener");
    clsIntegerBox = globalClass(e, PKG "IntegerBox");
    if (!h || !n || !s || !m || !y || !l || !clsIntegerBox) return 0;
    fidCPtr = (*e)->GetFieldID(e, h, "cPtr", "J");
    fidValue = (*e)->GetFieldID(e, clsIntegerBox, "value", "I");
    midNotify = (*e)->GetMethodID(e, n, "nodeNotificationCallback", "(L" PKG "NodeHandle;I)V");
    midService = (*e)->GetMethodID(e, s, "serviceCallback",
                                   "(L" PKG "ConnectionHandle;L" PKG "Context;)V");
    midMessage = (*e)->GetMethodID(e, m, "messageCallback",
                                   "(L" PKG "NodeHandle;Ljava/lang/String;I)V");
    midSync = (*e)->GetMethodID(e, y, "syncCallback",
                                "(I[Ljava/lang/String;IL" PKG "OpHandle;L" PKG "NodeHandle;)I");
    midLogin = (*e)->GetMethodID(e, l, "loginCallback",
                                 "(L" PKG "NodeHandle;Ljava/lang/String;Ljava/lang/String;L" PKG
                                 "IntegerBox;L" PKG "IntegerBox;L" PKG "IntegerBox;)I");
    clsConnectionHandle = globalClass(e, PKG "ConnectionHandle");
    clsContext = globalClass(e, PKG "Context");
    clsOpHandle = globalClass(e, PKG "OpHandle");
    clsString = globalClass(e, "java/lang/String");
    clsRectangle = globalClass(e, PKG "Rectangle");
    clsVersion = globalClass(e, PKG "Version");
    clsNodeHandle = globalClass(e, PKG "NodeHandle");
    return !(*e)->ExceptionCheck(e) && clsNodeHandle;
}

/* 0 for a null object, and before the first init has looked the field up */
static jlong hget(JNIEnv *e, jobject o) {
    return o && fidCPtr ? (*e)->GetLongField(e, o, fidCPtr) : 0;
}

static void hset(JNIEnv *e, jobject o, jlong v) { (*e)->SetLongField(e, o, fidCPtr, v); }

static jobject newHandle(JNIEnv *e, jclass c, jlong v) {
    jobject o = (*e)->AllocObject(e, c);
    if (o) hset(e, o, v);
    return o;
}

static void setBox(JNIEnv *e, jobject box, jint v) { (*e)->SetIntField(e, box, fidValue, v); }

static jint getBox(JNIEnv *e, jobject box) { return (*e)->GetIntField(e, box, fidValue); }

/* sets a field by name and signature on any object; a missing field is left alone */
static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
    if (!f) (*e)->ExceptionClear(e);
    return f;
}

static void setInt(JNIEnv *e, jobject o, const char *name, jint v) {
    jfieldID f = field(e, o, name, "I");
    if (f) (*e)->SetIntField(e, o, f, v);
}

static void setLong(JNIEnv *e, jobject o, const char *name, jlong v) {
    jfieldID f = field(e, o, name, "J");
    if (f) (*e)->SetLongField(e, o, f, v);
}

static void setObject(JNIEnv *e, jobject o, const char *name, const char *sig, jobject v) {
    jfieldID f = field(e, o, name, sig);
    if (f) (*e)->SetObjectField(e, o, f, v);
}

static void setString(JNIEnv *e, jobject o, const char *name, const char *v) {
    setObject(e, o, name, "Ljava/lang/String;", (*e)->NewStringUTF(e, v));
}

static jint getInt(JNIEnv *e, jobject o, const char *name) {
    jfieldID f = field(e, o, name, "I");
    return f ? (*e)->GetIntField(e, o, f) : 0;
}

static void setRef(JNIEnv *e, jobject *slot, jobject v) {
    if (*slot) (*e)->DeleteGlobalRef(e, *slot);
    *slot = v ? (*e)->NewGlobalRef(e, v) : NULL;
}

static jobject localRef(JNIEnv *e, jobject global) {
    return global ? (*e)->NewLocalRef(e, global) : NULL;
}

/* a Java exception thrown by a callback is cleared and counted as a failure */
static int cleared(JNIEnv *e) {
    if (!(*e)->ExceptionCheck(e)) return 0;
    (*e)->ExceptionClear(e);
    return 1;
}

static int errnoCode(void) {
    if (errno == ENOENT || errno == ENOTDIR) return NN_ERR_NOT_FOUND;
    if (errno == ENOSPC) return NN_ERR_NO_SPACE;
    return TI_NN_ERR_UNKNOWN;
}

/* the time ms milliseconds from now, for the timed waits */
static struct timespec deadline(jlong ms) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += ms / 1000;
    t.tv_nsec += (ms % 1000) * 1000000L;
    t.tv_sec += t.tv_nsec / 1000000000L;
    t.tv_nsec %= 1000000000L;
    return t;
}

static int unlockReturn(int rc) {
    UNLOCK;
    return rc;
}

static Node *findNode(jlong h) {
    for (int i = 0; h && i < MAX_NODES; i++)
        if (nodes[i].h == h) return &nodes[i];
    return NULL;
}

static Conn *findConn(jlong h) {
    for (int i = 0; h && i < MAX_CONNS; i++)
        if (conns[i].h == h) return &conns[i];
    return NULL;
}

static Op *findOp(jlong h) {
    for (int i = 0; h && i < MAX_OPS; i++)
        if (ops[i].h == h) return &ops[i];
    return NULL;
}

static Service *findService(int id) {
    for (int i = 0; i < MAX_SERVICES; i++)
        if (services[i].listener && services[i].id == id) return &services[i];
    return NULL;
}

static int knownNode(jlong h) { return inited && h && (h == localNode || findNode(h)); }

static void freeConn(Conn *c) {
    free(c->buf);
    memset(c, 0, sizeof *c);
}

static void clearOp(Op *o) {
    if (o->dir) closedir(o->dir);
    free(o->nodes);
    memset(o, 0, sizeof *o);
}

/* An operation's call starts here, with the lock held: it must be known and not cancelled. */
static int beginOp(jlong oh) {
    if (!inited) return NN_ERR_NOT_INITIALISED;
    Op *o = findOp(oh);
    if (!o) return NN_ERR_NO_SUCH_HANDLE;
    return o->cancelled ? NN_ERR_CANCELLED : TI_NN_SUCCESS;
}

/* ... and ends here: progress 100 and the return code as the result; the lock is released. */
static int endOp(jlong oh, int rc) {
    Op *o = inited ? findOp(oh) : NULL;
    if (o) {
        o->progress = 100;
        o->result = rc;
    }
    return unlockReturn(rc);
}

/* the path inside a node's folder; ".." may not leave it */
static int nodePath(Node *n, const char *rel, char *out) {
    char copy[PATH_MAX];
    snprintf(copy, sizeof copy, "%s", rel);
    for (char *save, *t = strtok_r(copy, "/", &save); t; t = strtok_r(NULL, "/", &save))
        if (!strcmp(t, "..")) return NN_ERR_BAD_ARGUMENT;
    while (*rel == '/') rel++;
    snprintf(out, PATH_MAX, "%s/%s/%s", home, n->name, rel);
    return TI_NN_SUCCESS;
}

static Node *connNode(JNIEnv *e, jobject ch) {
    Conn *c = findConn(hget(e, ch));
    return c ? findNode(c->node) : NULL;
}

/* resolves a node-relative path given on a connection to an attached node */
static int connPath(JNIEnv *e, jobject ch, jstring path, char *out) {
    Node *n = connNode(e, ch);
    if (!n) return NN_ERR_NO_SUCH_HANDLE;
    if (!path) return NN_ERR_BAD_ARGUMENT;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    int rc = nodePath(n, p, out);
    (*e)->ReleaseStringUTFChars(e, path, p);
    return rc;
}

static int localPath(JNIEnv *e, jstring path, char *out) {
    if (!path) return NN_ERR_BAD_ARGUMENT;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    snprintf(out, PATH_MAX, "%s", p);
    (*e)->ReleaseStringUTFChars(e, path, p);
    return TI_NN_SUCCESS;
}

static int copyFile(const char *from, const char *to) {
    int in = open(from, O_RDONLY);
    if (in < 0) return errnoCode();
    struct stat st;
    if (fstat(in, &st) || S_ISDIR(st.st_mode)) {
        close(in);
        return NN_ERR_NOT_FOUND;
    }
    int out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (out < 0) {
        int rc = errnoCode();
        close(in);
        return rc;
    }
    char buf[65536];
    ssize_t n;
    int rc = TI_NN_SUCCESS;
    while ((n = read(in, buf, sizeof buf)) > 0)
        if (write(out, buf, n) != n) {
            rc = errnoCode();
            break;
        }
    if (n < 0) rc = errnoCode();
    close(in);
    if (close(out) && rc == TI_NN_SUCCESS) rc = errnoCode();
    return rc;
}

static long long mtimeNs(const struct stat *st) {
    return (long long)st->st_mtim.tv_sec * 1000000000LL + st->st_mtim.tv_nsec;
}

static void fillAttributes(JNIEnv *e, jobject attrs, const struct stat *st) {
    setLong(e, attrs, "size", st->st_size);
    setLong(e, attrs, "modificationTime", mtimeNs(st) / 1000000);
    jfieldID f = field(e, attrs, "directory", "Z");
    if (f) (*e)->SetBooleanField(e, attrs, f, S_ISDIR(st->st_mode) ? JNI_TRUE : JNI_FALSE);
}

static long long usedBytes;

static int addSize(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    (void)path; (void)ftw;
    if (flag == FTW_F) usedBytes += st->st_size;
    return 0;
}

static long long freeStorage(Node *n) {
    char dir[PATH_MAX];
    snprintf(dir, sizeof dir, "%s/%s", home, n->name);
    usedBytes = 0;
    nftw(dir, addSize, 16, FTW_PHYS);
    return usedBytes >= STORAGE_CAPACITY ? 0 : STORAGE_CAPACITY - usedBytes;
}

static off_t messagesSize(Node *n) {
    char p[PATH_MAX];
    struct stat st;
    nodePath(n, "messages", p);
    return stat(p, &st) ? 0 : st.st_size;
}

/* ------------------------------------------------------------- the poll thread */

typedef struct { jlong node; int event; } Event;
typedef struct { jlong node; char *line; } Message;

/* compares the home folder with the attached nodes; adds events for the changes */
static int scanNodes(Event *ev) {
    int count = 0, present[MAX_NODES] = {0};
    DIR *d = opendir(home);
    struct dirent *de;
    struct stat st;
    char p[PATH_MAX];
    while (d && (de = readdir(d))) {
        snprintf(p, sizeof p, "%s/%s", home, de->d_name);
        if (de->d_name[0] == '.' || stat(p, &st) || !S_ISDIR(st.st_mode)) continue;
        int i, freeSlot = -1;
        for (i = 0; i < MAX_NODES; i++) {
            if (nodes[i].h && !strcmp(nodes[i].name, de->d_name)) break;
            if (!nodes[i].h && freeSlot < 0 && !present[i]) freeSlot = i;
        }
        if (i < MAX_NODES) {
            present[i] = 1;
        } else if (freeSlot >= 0) {
            Node *n = &nodes[freeSlot];
            memset(n, 0, sizeof *n);
            n->h = nextHandle++;
            snprintf(n->name, sizeof n->name, "%s", de->d_name);
            n->msgOffset = messagesSize(n);
            present[freeSlot] = 1;
            ev[count++] = (Event){n->h, 1};
        }
    }
    if (d) closedir(d);
    for (int i = 0; i < MAX_NODES; i++)
        if (nodes[i].h && !present[i]) {
            ev[count++] = (Event){nodes[i].h, 2};
            nodes[i].h = 0;
        }
    return count;
}

/* new whole lines in each node's messages file; delivered only while the service listens */
static int readMessages(Message *out, int max) {
    int count = 0;
    for (int i = 0; i < MAX_NODES; i++) {
        Node *n = &nodes[i];
        if (!n->h) continue;
        off_t size = messagesSize(n);
        if (!messageStarted || !messageListener || size <= n->msgOffset || count == max) {
            n->msgOffset = size;
            continue;
        }
        char p[PATH_MAX];
        nodePath(n, "messages", p);
        size_t len = size - n->msgOffset;
        char *buf = malloc(len + 1);
        int fd = open(p, O_RDONLY);
        ssize_t got = fd < 0 ? -1 : pread(fd, buf, len, n->msgOffset);
        if (fd >= 0) close(fd);
        char *start = buf, *nl;
        while (got > 0 && count < max && (nl = memchr(start, '\n', buf + got - start))) {
            *nl = 0;
            out[count++] = (Message){n->h, strdup(start)};
            n->msgOffset += nl + 1 - start;
            start = nl + 1;
        }
        free(buf);
    }
    return count;
}

static void *pollMain(void *arg) {
    long gen = (long)arg;
    JNIEnv *e;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL) != JNI_OK) return NULL;
    Event ev[2 * MAX_NODES];
    Message msg[64];
    LOCK;
    while (inited && generation == gen) {
        int events = scanNodes(ev), messages = readMessages(msg, 64);
        if (replayPending) {
            replayPending = 0;
            events = 0;
            for (int i = 0; i < MAX_NODES; i++)
                if (nodes[i].h) ev[events++] = (Event){nodes[i].h, 1};
        }
        (*e)->PushLocalFrame(e, 32);
        jobject nl = localRef(e, notifyListener), ml = localRef(e, messageListener);
        UNLOCK;
        for (int i = 0; nl && i < events; i++) {
            jobject nh = newHandle(e, clsNodeHandle, ev[i].node);
            (*e)->CallVoidMethod(e, nl, midNotify, nh, ev[i].event);
            cleared(e);
            (*e)->DeleteLocalRef(e, nh);
        }
        for (int i = 0; i < messages; i++) {
            if (ml) {
                jobject nh = newHandle(e, clsNodeHandle, msg[i].node);
                jstring s = (*e)->NewStringUTF(e, msg[i].line);
                (*e)->CallVoidMethod(e, ml, midMessage, nh, s, (jint)strlen(msg[i].line));
                cleared(e);
                (*e)->DeleteLocalRef(e, nh);
                (*e)->DeleteLocalRef(e, s);
            }
            free(msg[i].line);
        }
        (*e)->PopLocalFrame(e, NULL);
        LOCK;
        if (!inited || generation != gen) break;
        struct timespec until = deadline(POLL_MS);
        pthread_cond_timedwait(&pollCond, &mu, &until);
    }
    UNLOCK;
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* --------------------------------------------------------- init and nodes */

JNIEXPORT jint NN(init)(JNIEnv *e, jclass c, jstring homePath) {
    char p[PATH_MAX];
    struct stat st;
    if (localPath(e, homePath, p) != TI_NN_SUCCESS) return NN_ERR_BAD_ARGUMENT;
    if (stat(p, &st) || !S_ISDIR(st.st_mode)) return NN_ERR_NOT_FOUND;
    if (!lookupClasses(e)) return TI_NN_ERR_UNKNOWN;
    LOCK;
    if (inited) return unlockReturn(TI_NN_ERR_BUSY);
    (*e)->GetJavaVM(e, &jvm);
    snprintf(home, sizeof home, "%s", p);
    inited = 1;
    generation++;
    localNode = nextHandle++;
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(shutdown)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    inited = connectorsLoaded = replayPending = messageStarted = 0;
    generation++;
    memset(nodes, 0, sizeof nodes);
    for (int i = 0; i < MAX_CONNS; i++) freeConn(&conns[i]);
    for (int i = 0; i < MAX_OPS; i++) clearOp(&ops[i]);
    for (int i = 0; i < MAX_SERVICES; i++) setRef(e, &services[i].listener, NULL);
    setRef(e, &notifyListener, NULL);
    setRef(e, &messageListener, NULL);
    setRef(e, &syncListener, NULL);
    setRef(e, &loginListener, NULL);
    pthread_cond_broadcast(&pollCond);
    pthread_cond_broadcast(&dataCond);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(loadConnectors)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!connectorsLoaded) {
        Event ev[2 * MAX_NODES];
        scanNodes(ev);
        pthread_t t;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &attr, pollMain, (void *)generation)) {
            memset(nodes, 0, sizeof nodes);
            return unlockReturn(TI_NN_ERR_UNKNOWN);
        }
        connectorsLoaded = replayPending = 1;
    }
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(registerNotifyCallback)(JNIEnv *e, jclass c, jobject listener) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!listener) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    setRef(e, &notifyListener, listener);
    replayPending = 1;
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(unregisterNotifyCallback)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    setRef(e, &notifyListener, NULL);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(getLocalNode)(JNIEnv *e, jclass c, jobject nh) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!nh) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    hset(e, nh, localNode);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(getLocalAddress)(JNIEnv *e, jclass c) {
    LOCK;
    return unlockReturn(inited ? LOCAL_ADDRESS : NN_ERR_NOT_INITIALISED);
}

JNIEXPORT jboolean NN(isNodeResponsive)(JNIEnv *e, jclass c, jobject nh) {
    LOCK;
    jboolean attached = inited && findNode(hget(e, nh)) ? JNI_TRUE : JNI_FALSE;
    UNLOCK;
    return attached;
}

JNIEXPORT jint NN(getCurrentTransport)(JNIEnv *e, jclass c, jobject nh) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    return unlockReturn(findNode(hget(e, nh)) ? FOLDER_TRANSPORT : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(nodeEnumInit)(JNIEnv *e, jclass c, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    if (rc == TI_NN_SUCCESS) {
        Op *o = findOp(oh);
        free(o->nodes);
        o->nodes = malloc(sizeof(jlong) * MAX_NODES);
        o->nodeCount = o->nodePos = 0;
        for (int i = 0; i < MAX_NODES; i++)
            if (nodes[i].h) o->nodes[o->nodeCount++] = nodes[i].h;
    }
    return endOp(oh, rc);
}

JNIEXPORT jint NN(nodeEnumNext)(JNIEnv *e, jclass c, jobject op, jobject nh) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Op *o = findOp(oh);
    if (rc == TI_NN_SUCCESS && (!o->nodes || !nh)) rc = NN_ERR_BAD_ARGUMENT;
    else if (rc == TI_NN_SUCCESS && o->nodePos >= o->nodeCount) rc = TI_NN_ERR_ENUM_DONE;
    else if (rc == TI_NN_SUCCESS) hset(e, nh, o->nodes[o->nodePos++]);
    return endOp(oh, rc);
}

JNIEXPORT jint NN(nodeEnumDone)(JNIEnv *e, jclass c, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    if (rc == TI_NN_SUCCESS) {
        Op *o = findOp(oh);
        free(o->nodes);
        o->nodes = NULL;
        o->nodeCount = o->nodePos = 0;
    }
    return endOp(oh, rc);
}

/* ------------------------------------------------------------ link sizes */

JNIEXPORT jint NN(getMaxDataLength)(JNIEnv *e, jclass c) {
    LOCK;
    return unlockReturn(inited ? MAX_DATA_LENGTH : NN_ERR_NOT_INITIALISED);
}

JNIEXPORT jint NN(getMaxPktSize)(JNIEnv *e, jclass c) {
    LOCK;
    return unlockReturn(inited ? MAX_PKT_SIZE : NN_ERR_NOT_INITIALISED);
}

JNIEXPORT jint NN(getNodeMaxDataLength)(JNIEnv *e, jclass c, jobject nh) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    return unlockReturn(knownNode(hget(e, nh)) ? MAX_DATA_LENGTH : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(getNodeMaxPktSize)(JNIEnv *e, jclass c, jobject nh) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    return unlockReturn(knownNode(hget(e, nh)) ? MAX_PKT_SIZE : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(getConnMaxDataLength)(JNIEnv *e, jclass c, jobject ch) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    return unlockReturn(findConn(hget(e, ch)) ? MAX_DATA_LENGTH : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(getConnMaxPktSize)(JNIEnv *e, jclass c, jobject ch) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    return unlockReturn(findConn(hget(e, ch)) ? MAX_PKT_SIZE : NN_ERR_NO_SUCH_HANDLE);
}

/* --------------------------------------------------- services and connections */

JNIEXPORT jint NN(startService)(JNIEnv *e, jclass c, jint id, jobject context, jobject listener) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!listener) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    Service *s = findService(id);
    for (int i = 0; !s && i < MAX_SERVICES; i++)
        if (!services[i].listener) s = &services[i];
    if (!s) return unlockReturn(TI_NN_ERR_BUSY);
    s->id = id;
    s->context = hget(e, context);
    setRef(e, &s->listener, listener);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(stopService)(JNIEnv *e, jclass c, jint id) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Service *s = findService(id);
    if (!s) return unlockReturn(NN_ERR_NOT_FOUND);
    setRef(e, &s->listener, NULL);
    return unlockReturn(TI_NN_SUCCESS);
}

static Conn *newConn(jlong node, int service) {
    for (int i = 0; i < MAX_CONNS; i++)
        if (!conns[i].h) {
            conns[i] = (Conn){.h = nextHandle++, .node = node, .service = service};
            conns[i].peer = conns[i].h;
            return &conns[i];
        }
    return NULL;
}

JNIEXPORT jint NN(connect)(JNIEnv *e, jclass c, jobject nh, jint id, jobject ch) {
    jlong node = hget(e, nh);
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!ch) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    if (node != localNode) {
        if (!findNode(node)) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
        Conn *echo = newConn(node, id);
        if (!echo) return unlockReturn(TI_NN_ERR_BUSY);
        hset(e, ch, echo->h);
        return unlockReturn(TI_NN_SUCCESS);
    }
    Service *s = findService(id);
    if (!s) return unlockReturn(NN_ERR_NOT_FOUND);
    Conn *mine = newConn(node, id), *other = mine ? newConn(node, id) : NULL;
    if (!other) {
        if (mine) freeConn(mine);
        return unlockReturn(TI_NN_ERR_BUSY);
    }
    mine->peer = other->h;
    other->peer = mine->h;
    hset(e, ch, mine->h);
    jobject listener = localRef(e, s->listener);
    jobject otherEnd = newHandle(e, clsConnectionHandle, other->h);
    jobject context = newHandle(e, clsContext, s->context);
    UNLOCK;
    (*e)->CallVoidMethod(e, listener, midService, otherEnd, context);
    cleared(e);
    return TI_NN_SUCCESS;
}

JNIEXPORT jint NN(disconnect)(JNIEnv *e, jclass c, jobject ch) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Conn *conn = findConn(hget(e, ch));
    if (!conn) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    Conn *peer = findConn(conn->peer);
    if (peer && peer != conn) freeConn(peer);
    freeConn(conn);
    pthread_cond_broadcast(&dataCond);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(write)(JNIEnv *e, jclass c, jobject ch, jbyteArray buf, jint size) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Conn *conn = findConn(hget(e, ch));
    if (!conn) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (!buf || size < 0 || size > (*e)->GetArrayLength(e, buf) || size > MAX_DATA_LENGTH)
        return unlockReturn(NN_ERR_BAD_ARGUMENT);
    Conn *to = findConn(conn->peer);
    if (!to) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (to->len + size > to->cap) {
        to->cap = (to->len + size) * 2;
        to->buf = realloc(to->buf, to->cap);
    }
    (*e)->GetByteArrayRegion(e, buf, 0, size, (jbyte *)to->buf + to->len);
    to->len += size;
    pthread_cond_broadcast(&dataCond);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(read)(JNIEnv *e, jclass c, jobject ch, jlong timeout, jbyteArray buf,
                        jobject bytes) {
    jlong h = hget(e, ch);
    struct timespec until = deadline(timeout);
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!findConn(h)) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (!buf || !bytes) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    Conn *conn;
    while ((conn = inited ? findConn(h) : NULL) && conn->len == 0)
        if (pthread_cond_timedwait(&dataCond, &mu, &until) == ETIMEDOUT) {
            conn = inited ? findConn(h) : NULL;
            break;
        }
    if (!conn) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (conn->len == 0) return unlockReturn(NN_ERR_TIMEOUT);
    size_t n = (*e)->GetArrayLength(e, buf);
    if (n > conn->len) n = conn->len;
    (*e)->SetByteArrayRegion(e, buf, 0, n, (jbyte *)conn->buf);
    memmove(conn->buf, conn->buf + n, conn->len - n);
    conn->len -= n;
    setBox(e, bytes, n);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(getNodeHandle)(JNIEnv *e, jclass c, jobject ch, jobject nh) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Conn *conn = findConn(hget(e, ch));
    if (!conn) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (!nh) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    hset(e, nh, conn->node);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(getRemoteServiceId)(JNIEnv *e, jclass c, jobject ch, jobject id) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Conn *conn = findConn(hget(e, ch));
    if (!conn) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (!id) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    setBox(e, id, conn->service);
    return unlockReturn(TI_NN_SUCCESS);
}

/* --------------------------------------------------------- message service */

JNIEXPORT jint NN(messageServiceStart)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    messageStarted = 1;
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(messageServiceStop)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    messageStarted = 0;
    setRef(e, &messageListener, NULL);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(messageServiceRegister)(JNIEnv *e, jclass c, jint queueId, jobject listener) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!listener) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    setRef(e, &messageListener, listener);
    return unlockReturn(TI_NN_SUCCESS);
}

/* -------------------------------------------------------------- operations */

JNIEXPORT jobject NN(createOperationHandle)(JNIEnv *e, jclass c) {
    LOCK;
    for (int i = 0; inited && i < MAX_OPS; i++)
        if (!ops[i].h) {
            ops[i].h = nextHandle++;
            jobject op = newHandle(e, clsOpHandle, ops[i].h);
            UNLOCK;
            return op;
        }
    UNLOCK;
    return NULL;
}

/* the operation named by op, with the lock held and NULL left when unknown */
static Op *lockedOp(JNIEnv *e, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    return inited ? findOp(oh) : NULL;
}

JNIEXPORT jint NN(destroyOperationHandle)(JNIEnv *e, jclass c, jobject op) {
    Op *o = lockedOp(e, op);
    if (o) clearOp(o);
    return unlockReturn(o ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(cancelOperation)(JNIEnv *e, jclass c, jobject op) {
    Op *o = lockedOp(e, op);
    if (o) o->cancelled = 1;
    return unlockReturn(o ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(continueOperation)(JNIEnv *e, jclass c, jobject op) {
    Op *o = lockedOp(e, op);
    if (o) o->cancelled = 0;
    return unlockReturn(o ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(getOperationProgress)(JNIEnv *e, jclass c, jobject op, jobject box) {
    Op *o = lockedOp(e, op);
    if (o && box) setBox(e, box, o->progress);
    return unlockReturn(!o ? NN_ERR_NO_SUCH_HANDLE : box ? TI_NN_SUCCESS : NN_ERR_BAD_ARGUMENT);
}

JNIEXPORT jint NN(setOperationProgress)(JNIEnv *e, jclass c, jobject op, jint progress) {
    Op *o = lockedOp(e, op);
    if (o) o->progress = progress;
    return unlockReturn(o ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(getOperationResult)(JNIEnv *e, jclass c, jobject op, jobject box) {
    Op *o = lockedOp(e, op);
    if (o && box) setBox(e, box, o->result);
    return unlockReturn(!o ? NN_ERR_NO_SUCH_HANDLE : box ? TI_NN_SUCCESS : NN_ERR_BAD_ARGUMENT);
}

JNIEXPORT jint NN(setOperationResult)(JNIEnv *e, jclass c, jobject op, jint result) {
    Op *o = lockedOp(e, op);
    if (o) o->result = result;
    return unlockReturn(o ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(setOperationContext)(JNIEnv *e, jclass c, jobject op, jobject context) {
    Op *o = lockedOp(e, op);
    if (o && context) o->context = hget(e, context);
    return unlockReturn(!o ? NN_ERR_NO_SUCH_HANDLE : context ? TI_NN_SUCCESS : NN_ERR_BAD_ARGUMENT);
}

JNIEXPORT jint NN(getOperationContext)(JNIEnv *e, jclass c, jobject op, jobject context) {
    Op *o = lockedOp(e, op);
    if (o && context) hset(e, context, o->context);
    return unlockReturn(!o ? NN_ERR_NO_SUCH_HANDLE : context ? TI_NN_SUCCESS : NN_ERR_BAD_ARGUMENT);
}

/* ------------------------------------------------------------------- files */

/* the one-path file calls: rc is their work on the resolved path */
#define PATH_CALL(name, work)                                                              \
    JNIEXPORT jint NN(name)(JNIEnv *e, jclass c, jobject ch, jobject op, jstring path) {     \
        char p[PATH_MAX];                                                                  \
        jlong oh = hget(e, op);                                                            \
        LOCK;                                                                              \
        int rc = beginOp(oh);                                                              \
        if (rc == TI_NN_SUCCESS) rc = connPath(e, ch, path, p);                            \
        if (rc == TI_NN_SUCCESS && (work) != 0) rc = errnoCode();                          \
        return endOp(oh, rc);                                                              \
    }

PATH_CALL(mkDir, mkdir(p, 0777))
PATH_CALL(rmDir, rmdir(p))
PATH_CALL(deleteFile, unlink(p))

/* the two-path file calls: a and b resolved on the node (n) or locally (l) */
#define TWO_PATH_CALL(name, resolveA, resolveB, work)                                      \
    JNIEXPORT jint NN(name)(JNIEnv *e, jclass c, jobject ch, jobject op, jstring pa,         \
                            jstring pb) {                                                  \
        char a[PATH_MAX], b[PATH_MAX];                                                     \
        jlong oh = hget(e, op);                                                            \
        LOCK;                                                                              \
        int rc = beginOp(oh);                                                              \
        if (rc == TI_NN_SUCCESS && !connNode(e, ch)) rc = NN_ERR_NO_SUCH_HANDLE;            \
        if (rc == TI_NN_SUCCESS) rc = resolveA;                                            \
        if (rc == TI_NN_SUCCESS) rc = resolveB;                                            \
        if (rc == TI_NN_SUCCESS) rc = work;                                                \
        return endOp(oh, rc);                                                              \
    }

static int renamed(const char *a, const char *b) {
    return rename(a, b) ? errnoCode() : TI_NN_SUCCESS;
}

TWO_PATH_CALL(putFile, localPath(e, pa, a), connPath(e, ch, pb, b), copyFile(a, b))
TWO_PATH_CALL(getFile, connPath(e, ch, pa, a), localPath(e, pb, b), copyFile(a, b))
TWO_PATH_CALL(copyFile, connPath(e, ch, pa, a), connPath(e, ch, pb, b), copyFile(a, b))
TWO_PATH_CALL(rename, connPath(e, ch, pa, a), connPath(e, ch, pb, b), renamed(a, b))

JNIEXPORT jint NN(dirEnumInit)(JNIEnv *e, jclass c, jobject ch, jobject op, jstring path) {
    char p[PATH_MAX];
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    if (rc == TI_NN_SUCCESS) rc = connPath(e, ch, path, p);
    if (rc == TI_NN_SUCCESS) {
        Op *o = findOp(oh);
        if (o->dir) closedir(o->dir);
        o->dir = opendir(p);
        if (!o->dir) rc = errnoCode();
        snprintf(o->dirPath, sizeof o->dirPath, "%s", p);
    }
    return endOp(oh, rc);
}

JNIEXPORT jint NN(dirEnumNext)(JNIEnv *e, jclass c, jobject op, jbyteArray name, jint maxLength,
                               jobject attrs) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Op *o = findOp(oh);
    if (rc == TI_NN_SUCCESS && (!o->dir || !name || maxLength <= 0)) rc = NN_ERR_BAD_ARGUMENT;
    struct dirent *de = NULL;
    while (rc == TI_NN_SUCCESS && (de = readdir(o->dir)) &&
           (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..")))
        ;
    if (rc == TI_NN_SUCCESS && !de) rc = TI_NN_ERR_ENUM_DONE;
    if (rc == TI_NN_SUCCESS) {
        size_t room = (*e)->GetArrayLength(e, name);
        if (room > (size_t)maxLength) room = maxLength;
        size_t n = strlen(de->d_name) + 1;
        if (n > room) n = room;
        if (n) {
            (*e)->SetByteArrayRegion(e, name, 0, n - 1, (jbyte *)de->d_name);
            (*e)->SetByteArrayRegion(e, name, n - 1, 1, (jbyte *)"");
        }
        char p[PATH_MAX];
        struct stat st;
        snprintf(p, sizeof p, "%s/%s", o->dirPath, de->d_name);
        if (attrs && !stat(p, &st)) fillAttributes(e, attrs, &st);
    }
    return endOp(oh, rc);
}

JNIEXPORT jint NN(dirEnumDone)(JNIEnv *e, jclass c, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Op *o = findOp(oh);
    if (rc == TI_NN_SUCCESS && o->dir) {
        closedir(o->dir);
        o->dir = NULL;
    }
    return endOp(oh, rc);
}

JNIEXPORT jint NN(getFileAttributes)(JNIEnv *e, jclass c, jobject ch, jobject op, jstring path,
                                     jobject attrs) {
    char p[PATH_MAX];
    struct stat st;
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    if (rc == TI_NN_SUCCESS) rc = connPath(e, ch, path, p);
    if (rc == TI_NN_SUCCESS && !attrs) rc = NN_ERR_BAD_ARGUMENT;
    if (rc == TI_NN_SUCCESS && stat(p, &st)) rc = errnoCode();
    if (rc == TI_NN_SUCCESS) fillAttributes(e, attrs, &st);
    return endOp(oh, rc);
}

/* -------------------------------------------------------------------- sync */

JNIEXPORT jint NN(syncServiceStart)(JNIEnv *e, jclass c, jint mode, jstring homePath,
                                    jstring mountPath, jobject listener) {
    char h[PATH_MAX], m[PATH_MAX];
    struct stat st;
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!listener || localPath(e, homePath, h) != TI_NN_SUCCESS ||
        localPath(e, mountPath, m) != TI_NN_SUCCESS || strstr(m, ".."))
        return unlockReturn(NN_ERR_BAD_ARGUMENT);
    if (stat(h, &st) || !S_ISDIR(st.st_mode)) return unlockReturn(NN_ERR_NOT_FOUND);
    snprintf(syncHome, sizeof syncHome, "%s", h);
    snprintf(syncMount, sizeof syncMount, "%s", m);
    setRef(e, &syncListener, listener);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(syncServiceStop)(JNIEnv *e, jclass c, jint refCount) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    setRef(e, &syncListener, NULL);
    for (int i = 0; i < MAX_NODES; i++) nodes[i].syncQueued = 0;
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(syncForce)(JNIEnv *e, jclass c, jobject nh, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = findNode(hget(e, nh));
    if (rc == TI_NN_SUCCESS && !syncListener) rc = NN_ERR_NOT_INITIALISED;
    else if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS) n->syncQueued = 1;
    return endOp(oh, rc);
}

JNIEXPORT jint NN(syncQueueEmpty)(JNIEnv *e, jclass c, jobject ch, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = connNode(e, ch);
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS && n->syncQueued) rc = TI_NN_ERR_BUSY;
    return endOp(oh, rc);
}

/* the node's copy of a file of the sync folder */
static void syncTarget(Node *n, const char *file, char *out) {
    char rel[PATH_MAX];
    snprintf(rel, sizeof rel, "%s/%s", syncMount, file);
    nodePath(n, rel, out);
}

/* makes the folder that holds path, and the folders above it, where they are missing */
static void makeParents(const char *path) {
    char p[PATH_MAX];
    snprintf(p, sizeof p, "%s", path);
    for (char *s = strchr(p + 1, '/'); s; s = strchr(s + 1, '/')) {
        *s = 0;
        mkdir(p, 0777);
        *s = '/';
    }
}

JNIEXPORT jint NN(syncProcessQueue)(JNIEnv *e, jclass c, jobject ch, jobject op) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = connNode(e, ch);
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS && !syncListener) rc = NN_ERR_NOT_INITIALISED;
    if (rc != TI_NN_SUCCESS || !n->syncQueued) return endOp(oh, rc);

    /* the files of the sync folder that the node lacks or has an older copy of */
    int count = 0, cap = 16;
    char (*files)[NAME_MAX + 1] = malloc(cap * sizeof *files);
    char (*from)[PATH_MAX] = malloc(cap * sizeof *from), (*to)[PATH_MAX] = malloc(cap * sizeof *to);
    DIR *d = opendir(syncHome);
    struct dirent *de;
    struct stat local, remote;
    while (d && (de = readdir(d))) {
        char p[PATH_MAX], q[PATH_MAX];
        snprintf(p, sizeof p, "%s/%s", syncHome, de->d_name);
        if (stat(p, &local) || !S_ISREG(local.st_mode)) continue;
        syncTarget(n, de->d_name, q);
        if (!stat(q, &remote) && mtimeNs(&remote) >= mtimeNs(&local)) continue;
        if (count == cap) {
            cap *= 2;
            files = realloc(files, cap * sizeof *files);
            from = realloc(from, cap * sizeof *from);
            to = realloc(to, cap * sizeof *to);
        }
        snprintf(files[count], sizeof files[count], "%s", de->d_name);
        snprintf(from[count], sizeof from[count], "%s", p);
        snprintf(to[count], sizeof to[count], "%s", q);
        count++;
    }
    if (d) closedir(d);
    jlong node = n->h;
    jobject listener = localRef(e, syncListener);
    UNLOCK;

    jobject nh = newHandle(e, clsNodeHandle, node);
    for (int i = 0; i < count && rc == TI_NN_SUCCESS; i++) {
        jobjectArray args = (*e)->NewObjectArray(e, 1, clsString, NULL);
        (*e)->SetObjectArrayElement(e, args, 0, (*e)->NewStringUTF(e, files[i]));
        jint accept = (*e)->CallIntMethod(e, listener, midSync, SYNC_CMD_PUT_FILE, args, 1, op, nh);
        if (cleared(e) || accept <= 0) continue;
        makeParents(to[i]);
        rc = copyFile(from[i], to[i]);
        if (rc == TI_NN_SUCCESS && !stat(from[i], &local)) {
            struct timespec times[2] = {local.st_atim, local.st_mtim};
            utimensat(AT_FDCWD, to[i], times, 0);
        }
    }
    free(files);
    free(from);
    free(to);
    LOCK;
    if ((n = inited ? findNode(node) : NULL)) n->syncQueued = 0;
    return endOp(oh, rc);
}

/* -------------------------------------------------------------- install OS */

JNIEXPORT jint NN(installOS)(JNIEnv *e, jclass c, jobject nh, jobject op, jstring image,
                             jobject deficit) {
    char p[PATH_MAX], target[PATH_MAX];
    struct stat st;
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = findNode(hget(e, nh));
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    if (rc == TI_NN_SUCCESS) rc = localPath(e, image, p);
    if (rc == TI_NN_SUCCESS && (stat(p, &st) || !S_ISREG(st.st_mode))) rc = NN_ERR_NOT_FOUND;
    if (rc == TI_NN_SUCCESS) {
        long long room = freeStorage(n), missing = st.st_size > room ? st.st_size - room : 0;
        if (deficit) setBox(e, deficit, (jint)missing);
        nodePath(n, OS_IMAGE_NAME, target);
        rc = missing ? NN_ERR_NO_SPACE : copyFile(p, target);
    }
    return endOp(oh, rc);
}

/* -------------------------------------------------------- node info, screen */

static jobject newVersion(JNIEnv *e, int major, int minor, int build) {
    jobject v = (*e)->AllocObject(e, clsVersion);
    setInt(e, v, "major", major);
    setInt(e, v, "minor", minor);
    setInt(e, v, "build", build);
    return v;
}

JNIEXPORT jint NN(getNodeInfo)(JNIEnv *e, jclass c, jobject nh, jobject op, jobject info) {
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = findNode(hget(e, nh));
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS && !info) rc = NN_ERR_BAD_ARGUMENT;
    if (rc != TI_NN_SUCCESS) return endOp(oh, rc);
    const char *V = "L" PKG "Version;";
    setString(e, info, "name", n->name);
    setLong(e, info, "storage", STORAGE_CAPACITY);
    setLong(e, info, "storageAvailable", freeStorage(n));
    setLong(e, info, "ram", RAM_SIZE);
    setLong(e, info, "ramAvailable", RAM_AVAILABLE);
    jobject screen = (*e)->AllocObject(e, clsRectangle);
    setInt(e, screen, "width", SCREEN_WIDTH);
    setInt(e, screen, "height", SCREEN_HEIGHT);
    setObject(e, info, "screen", "L" PKG "Rectangle;", screen);
    setInt(e, info, "battery", BATTERY_LEVEL);
    setInt(e, info, "charging", BATTERY_CHARGING);
    setInt(e, info, "clockSpeed", CLOCK_SPEED);
    setInt(e, info, "runLevel", RUN_LEVEL);
    setString(e, info, "serialNumber", SERIAL_NUMBER);
    setString(e, info, "electronicId", ELECTRONIC_ID);
    setObject(e, info, "version", V,
              newVersion(e, OS_VERSION_MAJOR, OS_VERSION_MINOR, OS_VERSION_BUILD));
    setObject(e, info, "boot1Version", V,
              newVersion(e, BOOT1_VERSION_MAJOR, BOOT1_VERSION_MINOR, BOOT1_VERSION_BUILD));
    setObject(e, info, "boot2Version", V,
              newVersion(e, BOOT2_VERSION_MAJOR, BOOT2_VERSION_MINOR, BOOT2_VERSION_BUILD));
    setLong(e, info, "hardwareVersion", HARDWARE_VERSION);
    setString(e, info, "fileExtensions", FILE_EXTENSIONS);
    setString(e, info, "osExtensions", OS_EXTENSIONS);
    jfieldID f = field(e, info, "deviceCode", "S");
    if (f) (*e)->SetShortField(e, info, f, DEVICE_CODE);
    setInt(e, info, "keypadType", KEYPAD_TYPE);
    setInt(e, info, "rechargeableBatteryCapacity", RECHARGEABLE_CAPACITY);
    setInt(e, info, "rechargeableBatteryCharging", RECHARGEABLE_CHARGING);
    setInt(e, info, "cradleAttached", 0);
    setInt(e, info, "cradleType", 0);
    setInt(e, info, "cradleBatteryCapacity", 0);
    setInt(e, info, "cradleBatteryCharging", 0);
    return endOp(oh, rc);
}

JNIEXPORT jint NN(getNodeScreen)(JNIEnv *e, jclass c, jobject nh, jobject op, jbyteArray buffer,
                                 jobject size, jobject rect) {
    char p[PATH_MAX];
    jlong oh = hget(e, op);
    LOCK;
    int rc = beginOp(oh);
    Node *n = findNode(hget(e, nh));
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS && (!buffer || !size || !rect)) rc = NN_ERR_BAD_ARGUMENT;
    if (rc != TI_NN_SUCCESS) return endOp(oh, rc);
    int x = getInt(e, rect, "x"), y = getInt(e, rect, "y");
    int w = getInt(e, rect, "width"), h = getInt(e, rect, "height");
    if (x < 0 || y < 0 || w <= 0 || h <= 0 || w > SCREEN_WIDTH - x || h > SCREEN_HEIGHT - y)
        return endOp(oh, NN_ERR_BAD_ARGUMENT);
    jint need = w * h * 3;
    if (need > getBox(e, size) || need > (*e)->GetArrayLength(e, buffer))
        return endOp(oh, NN_ERR_BAD_ARGUMENT);
    unsigned char *rgb = malloc(need);
    memset(rgb, 0xFF, need);
    nodePath(n, "screen", p);
    int fd = open(p, O_RDONLY);
    for (int row = 0; fd >= 0 && row < h; row++)
        if (pread(fd, rgb + row * w * 3, w * 3, ((off_t)(y + row) * SCREEN_WIDTH + x) * 3) < 0)
            break;
    if (fd >= 0) close(fd);
    (*e)->SetByteArrayRegion(e, buffer, 0, need, (jbyte *)rgb);
    free(rgb);
    setBox(e, size, need);
    return endOp(oh, rc);
}

/* ---------------------------------------------------------- sessions, login */

JNIEXPORT jint NN(getSessionHandle)(JNIEnv *e, jclass c, jobject nh, jobject box) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Node *n = findNode(hget(e, nh));
    if (!n) return unlockReturn(NN_ERR_NO_SUCH_HANDLE);
    if (!box) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    setBox(e, box, n->session);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(setSessionHandle)(JNIEnv *e, jclass c, jobject nh, jint session) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    Node *n = findNode(hget(e, nh));
    if (n) n->session = session;
    return unlockReturn(n ? TI_NN_SUCCESS : NN_ERR_NO_SUCH_HANDLE);
}

JNIEXPORT jint NN(loginServiceStart)(JNIEnv *e, jclass c, jobject listener) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    if (!listener) return unlockReturn(NN_ERR_BAD_ARGUMENT);
    setRef(e, &loginListener, listener);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(loginServiceStop)(JNIEnv *e, jclass c) {
    LOCK;
    if (!inited) return unlockReturn(NN_ERR_NOT_INITIALISED);
    setRef(e, &loginListener, NULL);
    return unlockReturn(TI_NN_SUCCESS);
}

JNIEXPORT jint NN(login)(JNIEnv *e, jclass c, jobject nh, jobject op, jstring user,
                         jstring password, jobject userType, jobject actions) {
    jlong oh = hget(e, op), node = hget(e, nh);
    LOCK;
    int rc = beginOp(oh);
    Node *n = findNode(node);
    if (rc == TI_NN_SUCCESS && !n) rc = NN_ERR_NO_SUCH_HANDLE;
    else if (rc == TI_NN_SUCCESS && (!user || !password)) rc = NN_ERR_BAD_ARGUMENT;
    else if (rc == TI_NN_SUCCESS && !loginListener) rc = NN_ERR_NOT_FOUND;
    if (rc != TI_NN_SUCCESS) return endOp(oh, rc);
    jobject session = (*e)->AllocObject(e, clsIntegerBox);
    setBox(e, session, n->session);
    if (!userType) userType = (*e)->AllocObject(e, clsIntegerBox);
    if (!actions) actions = (*e)->AllocObject(e, clsIntegerBox);
    jobject listener = localRef(e, loginListener);
    UNLOCK;
    jobject nodeHandle = newHandle(e, clsNodeHandle, node);
    rc = (*e)->CallIntMethod(e, listener, midLogin, nodeHandle, user, password, session, userType,
                             actions);
    if (cleared(e)) rc = TI_NN_ERR_UNKNOWN;
    LOCK;
    if (rc > 0 && (n = inited ? findNode(node) : NULL)) n->session = getBox(e, session);
    return endOp(oh, rc);
}
