/*
 * Stand-in for the native library epos2 and the printer link behind it, written for the tests
 * and for trying Print by hand. It holds every native that Print and Builder declare. Every
 * device type reaches its printer over TCP: deviceName is "host" or "host:port" (9100 when left
 * out), such as stubs/PrinterStandIn.java. On the link, all bytes are print data but DLE EOT, a
 * status request, answered with one line "STATUS BATTERY" in decimal.
 * Statuses returned: 0 done, 1 a bad parameter, 2 the printer can't be reached, 4 no answer in
 * time, 6 the call doesn't fit the handle's state, 7 the printer is offline and printed nothing.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "com_epson_eposprint_Print.h"
#include "com_epson_eposprint_Builder.h"

#define DONE        0
#define BAD_PARAM   1
#define UNREACHABLE 2
#define NO_ANSWER   4
#define ILLEGAL     6
#define OFFLINE     7

#define DEFAULT_TIMEOUT  10000
#define DEFAULT_INTERVAL 1000
#define MAX_PRINTERS     64

/* status bits, as Print names them */
#define ST_NO_RESPONSE      1
#define ST_PRINT_SUCCESS    2
#define ST_DRAWER_KICK      4
#define ST_OFF_LINE         8
#define ST_COVER_OPEN       32
#define ST_RECEIPT_NEAR_END 131072
#define ST_RECEIPT_END      524288

/* Print's trigger methods, in the order of its ON_* ids */
enum {
    ON_STATUS_CHANGE, ON_ONLINE, ON_OFFLINE, ON_POWER_OFF, ON_COVER_OK, ON_COVER_OPEN, ON_PAPER_OK,
    ON_PAPER_NEAR_END, ON_PAPER_END, ON_DRAWER_CLOSED, ON_DRAWER_OPEN, ON_BATTERY_LOW, ON_BATTERY_OK,
    ON_BATTERY_STATUS_CHANGE, TRIGGERS
};
static const char *trigger_names[TRIGGERS] = {
    "onStatusChange", "onOnline", "onOffline", "onPowerOff", "onCoverOk", "onCoverOpen", "onPaperOk",
    "onPaperNearEnd", "onPaperEnd", "onDrawerClosed", "onDrawerOpen", "onBatteryLow", "onBatteryOk",
    "onBatteryStatusChange"
};

typedef struct {
    int fd;
    char name[256];
    int enabled;
    int interval;
    int transaction;
    pthread_mutex_t lock;   /* serialises the link; guards transaction and stop */
    pthread_cond_t wake;
    int stop;
    int monitoring;
    pthread_t monitor;
    JavaVM *vm;
    jobject print;          /* global ref, set by eposSetEventCallback */
    jmethodID triggers[TRIGGERS];
} printer;

/* a handle is a slot's index plus one */
static printer *printers[MAX_PRINTERS];
static pthread_mutex_t printers_lock = PTHREAD_MUTEX_INITIALIZER;

static char log_dir[4096];
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char db_path[4096];
static int avd;

typedef struct {
    char *data;
    size_t len;
} buffer;

static void utf(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = (NULL == s) ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", (NULL == chars) ? "" : chars);
    if (NULL != chars) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

/* PARAM_DEFAULT, PARAM_UNSPECIFIED or any other negative timeout means the default */
static int ms(int timeout) {
    return (0 > timeout) ? DEFAULT_TIMEOUT : timeout;
}

static printer *find(jlong handle, int take) {
    printer *p = NULL;
    pthread_mutex_lock(&printers_lock);
    if (0 < handle && MAX_PRINTERS >= handle) {
        p = printers[handle - 1];
        if (take) {
            printers[handle - 1] = NULL;
        }
    }
    pthread_mutex_unlock(&printers_lock);
    return p;
}

static int dial(const char *host, const char *port, int timeout, int *fd) {
    struct addrinfo hints = {0}, *list, *a;
    int rc = UNREACHABLE;

    hints.ai_socktype = SOCK_STREAM;
    if (0 != getaddrinfo(host, port, &hints, &list)) {
        return UNREACHABLE;
    }
    for (a = list; NULL != a && DONE != rc; a = a->ai_next) {
        *fd = socket(a->ai_family, SOCK_STREAM, 0);
        if (0 > *fd) {
            continue;
        }
        fcntl(*fd, F_SETFL, O_NONBLOCK);
        if (0 == connect(*fd, a->ai_addr, a->ai_addrlen)) {
            rc = DONE;
        } else if (EINPROGRESS == errno) {
            struct pollfd pfd = { *fd, POLLOUT, 0 };
            int err = 0, ready = poll(&pfd, 1, timeout);
            socklen_t len = sizeof err;
            if (0 == ready) {
                rc = NO_ANSWER;
            } else if (0 < ready && 0 == getsockopt(*fd, SOL_SOCKET, SO_ERROR, &err, &len) && 0 == err) {
                rc = DONE;
            }
        }
        if (DONE == rc) {
            fcntl(*fd, F_SETFL, 0);
        } else {
            close(*fd);
        }
    }
    freeaddrinfo(list);
    return rc;
}

static int send_all(int fd, const char *data, size_t len) {
    while (0 < len) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (0 >= n) {
            return UNREACHABLE;
        }
        data += n;
        len -= n;
    }
    return DONE;
}

/* Asks for the status and waits up to timeout ms for the answer; the caller holds p->lock. */
static int ask(printer *p, int timeout, int *status, int *battery) {
    char line[64];
    size_t n = 0;
    long end = now_ms() + timeout;

    /* drop a late answer to an earlier request */
    while (0 < recv(p->fd, line, sizeof line, MSG_DONTWAIT)) {
    }
    if (DONE != send_all(p->fd, "\x10\x04", 2)) {
        return UNREACHABLE;
    }
    while (n < sizeof line - 1) {
        struct pollfd pfd = { p->fd, POLLIN, 0 };
        long left = end - now_ms();
        int ready = poll(&pfd, 1, (0 < left) ? (int) left : 0);
        if (0 == ready) {
            return NO_ANSWER;
        }
        if (0 > ready || 1 != read(p->fd, line + n, 1)) {
            return UNREACHABLE;
        }
        if ('\n' == line[n]) {
            line[n] = '\0';
            return (2 == sscanf(line, "%d %d", status, battery)) ? DONE : UNREACHABLE;
        }
        n++;
    }
    return UNREACHABLE;
}

static void fire(JNIEnv *env, printer *p, jstring name, int trigger, int status) {
    /* a trigger that takes no status ignores the extra argument */
    (*env)->CallVoidMethod(env, p->print, p->triggers[trigger], name, status);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Asks for the status every interval ms and calls Print's triggers for each change. */
static void *monitor(void *arg) {
    printer *p = arg;
    JNIEnv *env;
    jstring name;
    int last = 0, lastBattery = 0, status, battery, changed;
    const int paper = ST_RECEIPT_NEAR_END | ST_RECEIPT_END;

    if (JNI_OK != (*p->vm)->AttachCurrentThread(p->vm, (void **) &env, NULL)) {
        return NULL;
    }
    name = (*env)->NewStringUTF(env, p->name);
    pthread_mutex_lock(&p->lock);
    while (!p->stop) {
        int rc = ask(p, DEFAULT_TIMEOUT, &status, &battery);
        pthread_mutex_unlock(&p->lock);
        if (DONE != rc) {
            fire(env, p, name, ON_STATUS_CHANGE, ST_NO_RESPONSE);
            fire(env, p, name, ON_POWER_OFF, 0);
            pthread_mutex_lock(&p->lock);
            break;
        }
        changed = last ^ status;
        if (changed) {
            fire(env, p, name, ON_STATUS_CHANGE, status);
        }
        if (changed & ST_OFF_LINE) {
            fire(env, p, name, (status & ST_OFF_LINE) ? ON_OFFLINE : ON_ONLINE, 0);
        }
        if (changed & ST_COVER_OPEN) {
            fire(env, p, name, (status & ST_COVER_OPEN) ? ON_COVER_OPEN : ON_COVER_OK, 0);
        }
        if (changed & status & ST_RECEIPT_NEAR_END) {
            fire(env, p, name, ON_PAPER_NEAR_END, 0);
        }
        if (changed & status & ST_RECEIPT_END) {
            fire(env, p, name, ON_PAPER_END, 0);
        }
        if ((changed & paper) && !(status & paper)) {
            fire(env, p, name, ON_PAPER_OK, 0);
        }
        /* ST_DRAWER_KICK and ST_BATTERY_OFFLINE are the same bit */
        if (changed & ST_DRAWER_KICK) {
            fire(env, p, name, (status & ST_DRAWER_KICK) ? ON_DRAWER_OPEN : ON_DRAWER_CLOSED, 0);
            fire(env, p, name, (status & ST_DRAWER_KICK) ? ON_BATTERY_LOW : ON_BATTERY_OK, 0);
        }
        if (battery != lastBattery) {
            fire(env, p, name, ON_BATTERY_STATUS_CHANGE, battery);
        }
        last = status;
        lastBattery = battery;

        pthread_mutex_lock(&p->lock);
        if (!p->stop) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_sec += p->interval / 1000;
            until.tv_nsec += (p->interval % 1000) * 1000000L;
            if (1000000000L <= until.tv_nsec) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            while (!p->stop && ETIMEDOUT != pthread_cond_timedwait(&p->wake, &p->lock, &until)) {
            }
        }
    }
    pthread_mutex_unlock(&p->lock);
    (*env)->DeleteLocalRef(env, name);
    (*p->vm)->DetachCurrentThread(p->vm);
    return NULL;
}

static int write_log(const char *mode, const char *line) {
    char path[4200];
    FILE *fp;
    int rc = DONE;

    pthread_mutex_lock(&log_lock);
    if ('\0' != log_dir[0]) {
        snprintf(path, sizeof path, "%s/epos2.log", log_dir);
        fp = fopen(path, mode);
        if (NULL == fp) {
            rc = BAD_PARAM;
        } else {
            fprintf(fp, "%s\n", line);
            fclose(fp);
        }
    }
    pthread_mutex_unlock(&log_lock);
    return rc;
}

static jint event_log(JNIEnv *env, jstring deviceName, jstring method, int count, const jint *numbers) {
    char name[256], hash[64], line[512];
    int i, len;

    utf(env, deviceName, name, sizeof name);
    utf(env, method, hash, sizeof hash);
    len = snprintf(line, sizeof line, "%s\t%s", name, hash);
    for (i = 0; i < count; i++) {
        len += snprintf(line + len, sizeof line - len, "\t%d", numbers[i]);
    }
    return write_log("a", line);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposOpenPrinter(JNIEnv *env, jobject self,
        jlongArray handle, jint type, jstring deviceName, jint enabled, jint interval,
        jobject context, jint timeout, jboolean connect) {
    char host[256], *port = "9100", *colon;
    printer *p;
    int fd, rc, slot;
    jlong h;

    if (NULL == handle || 1 > (*env)->GetArrayLength(env, handle) || NULL == deviceName || 0 > type || 2 < type) {
        return BAD_PARAM;
    }
    utf(env, deviceName, host, sizeof host);
    colon = strrchr(host, ':');
    if (NULL != colon) {
        *colon = '\0';
        port = colon + 1;
    }
    if ('\0' == host[0] || '\0' == port[0]) {
        return BAD_PARAM;
    }
    rc = dial(host, port, ms(timeout), &fd);
    if (DONE != rc) {
        return rc;
    }

    p = calloc(1, sizeof *p);
    p->fd = fd;
    utf(env, deviceName, p->name, sizeof p->name);
    p->enabled = enabled;
    p->interval = (0 < interval) ? interval : DEFAULT_INTERVAL;
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->wake, NULL);

    pthread_mutex_lock(&printers_lock);
    for (slot = 0; slot < MAX_PRINTERS && NULL != printers[slot]; slot++) {
    }
    if (slot < MAX_PRINTERS) {
        printers[slot] = p;
    }
    pthread_mutex_unlock(&printers_lock);
    if (MAX_PRINTERS == slot) {
        close(fd);
        free(p);
        return ILLEGAL;
    }
    h = slot + 1;
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &h);
    return DONE;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposClosePrinter(JNIEnv *env, jobject self, jlong handle) {
    printer *p = find(handle, 1);

    if (NULL == p) {
        return ILLEGAL;
    }
    pthread_mutex_lock(&p->lock);
    p->stop = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    if (p->monitoring) {
        pthread_join(p->monitor, NULL);
    }
    close(p->fd);
    if (NULL != p->print) {
        (*env)->DeleteGlobalRef(env, p->print);
    }
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
    return DONE;
}

static jint transaction(jlong handle, int begin) {
    printer *p = find(handle, 0);
    int rc = ILLEGAL;

    if (NULL == p) {
        return ILLEGAL;
    }
    pthread_mutex_lock(&p->lock);
    if (begin != p->transaction) {
        p->transaction = begin;
        rc = DONE;
    }
    pthread_mutex_unlock(&p->lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposBeginTransaction(JNIEnv *env, jobject self, jlong handle) {
    return transaction(handle, 1);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposEndTransaction(JNIEnv *env, jobject self, jlong handle) {
    return transaction(handle, 0);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposSendData(JNIEnv *env, jobject self, jlong handle,
        jlong builder, jint timeout, jintArray code, jintArray status) {
    buffer *b = (buffer *) (intptr_t) builder;
    printer *p;
    int rc, st, battery;

    if (NULL == b || NULL == code || 1 > (*env)->GetArrayLength(env, code)
            || NULL == status || 1 > (*env)->GetArrayLength(env, status)) {
        return BAD_PARAM;
    }
    p = find(handle, 0);
    if (NULL == p) {
        return ILLEGAL;
    }
    pthread_mutex_lock(&p->lock);
    rc = send_all(p->fd, b->data, b->len);
    if (DONE == rc) {
        rc = ask(p, ms(timeout), &st, &battery);
    }
    pthread_mutex_unlock(&p->lock);
    if (DONE != rc) {
        return rc;
    }
    if (!(st & ST_OFF_LINE)) {
        st |= ST_PRINT_SUCCESS;
    }
    (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
    (*env)->SetIntArrayRegion(env, code, 0, 1, &battery);
    return (st & ST_OFF_LINE) ? OFFLINE : DONE;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposGetStatus(JNIEnv *env, jobject self, jlong handle,
        jintArray status, jintArray battery) {
    printer *p;
    int rc, st, level;

    if (NULL == status || 1 > (*env)->GetArrayLength(env, status)
            || NULL == battery || 1 > (*env)->GetArrayLength(env, battery)) {
        return BAD_PARAM;
    }
    p = find(handle, 0);
    if (NULL == p) {
        return ILLEGAL;
    }
    pthread_mutex_lock(&p->lock);
    rc = ask(p, DEFAULT_TIMEOUT, &st, &level);
    pthread_mutex_unlock(&p->lock);
    if (DONE != rc) {
        return rc;
    }
    (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
    (*env)->SetIntArrayRegion(env, battery, 0, 1, &level);
    return DONE;
}

JNIEXPORT void JNICALL Java_com_epson_eposprint_Print_eposSetEventCallback(JNIEnv *env, jobject self, jlong handle) {
    printer *p = find(handle, 0);
    jclass cls;
    int i;

    if (NULL == p || NULL != p->print) {
        return;
    }
    (*env)->GetJavaVM(env, &p->vm);
    p->print = (*env)->NewGlobalRef(env, self);
    /* looked up here: a native thread's FindClass can't see the class loader of Print */
    cls = (*env)->GetObjectClass(env, self);
    for (i = 0; i < TRIGGERS; i++) {
        int withStatus = (ON_STATUS_CHANGE == i || ON_BATTERY_STATUS_CHANGE == i);
        p->triggers[i] = (*env)->GetMethodID(env, cls, trigger_names[i],
                withStatus ? "(Ljava/lang/String;I)V" : "(Ljava/lang/String;)V");
    }
    if (1 == p->enabled) {
        p->monitoring = (0 == pthread_create(&p->monitor, NULL, monitor, p));
    }
}

JNIEXPORT void JNICALL Java_com_epson_eposprint_Print_eposSetAVDInfo(JNIEnv *env, jobject self) {
    avd = 1;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposSetDBFilePath(JNIEnv *env, jobject self, jstring directory) {
    utf(env, directory, db_path, sizeof db_path);
    return DONE;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposReadLogSettings(JNIEnv *env, jobject self,
        jstring directory, jstring model, jstring version, jstring os, jstring osVersion, jstring device,
        jstring memory, jstring diskCapacity) {
    jstring figures[7] = { model, version, os, osVersion, device, memory, diskCapacity };
    char line[2048], figure[256];
    int i, len = 0;

    for (i = 0; i < 7; i++) {
        utf(env, figures[i], figure, sizeof figure);
        len += snprintf(line + len, sizeof line - len, (0 == i) ? "%s" : "\t%s", figure);
    }
    pthread_mutex_lock(&log_lock);
    utf(env, directory, log_dir, sizeof log_dir);
    pthread_mutex_unlock(&log_lock);
    return write_log("w", line);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposEventLog__Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jobject self, jstring deviceName, jstring method, jint event) {
    return event_log(env, deviceName, method, 1, &event);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Print_eposEventLog__Ljava_lang_String_2Ljava_lang_String_2III(
        JNIEnv *env, jobject self, jstring deviceName, jstring method, jint event, jint id, jint category) {
    jint numbers[3] = { event, id, category };
    return event_log(env, deviceName, method, 3, numbers);
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Builder_eposCreateBuilder(JNIEnv *env, jobject self, jlongArray handle) {
    jlong h;

    if (NULL == handle || 1 > (*env)->GetArrayLength(env, handle)) {
        return BAD_PARAM;
    }
    h = (jlong) (intptr_t) calloc(1, sizeof(buffer));
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &h);
    return DONE;
}

JNIEXPORT jint JNICALL Java_com_epson_eposprint_Builder_eposAddText(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
    buffer *b = (buffer *) (intptr_t) handle;
    jsize n;

    if (NULL == b || NULL == data) {
        return BAD_PARAM;
    }
    n = (*env)->GetArrayLength(env, data);
    b->data = realloc(b->data, b->len + n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) b->data + b->len);
    b->len += n;
    return DONE;
}
