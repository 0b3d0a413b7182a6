/*
 * Stand-in for the scale's native serial driver (libserialport), for the host and tests only.
 * Implements the natives of android.serialport.xiaolingSteelyard. The "device" is the file the
 * path names (a regular file or a FIFO): each line written to it is one gross reading in kg,
 * e.g. "1.25\n". A regular file is read from its beginning. Every reading is passed to
 * on_getWeigtHandler(net, tare, gross) with net = gross - zero - tare. Baud is ignored.
 * Returns: 0 on success, negative on failure (no port open, nothing to stop, open failed ...).
 */
#include <jni.h>
#include <fcntl.h>
#include <locale.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_fd = -1;
static jobject g_cb;            /* global ref to the callback object */
static jmethodID g_mid;         /* its on_getWeigtHandler(DDD)I */
static double g_gross, g_zero, g_tare;
static pthread_t g_thread;
static int g_running, g_stop;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static int stopping(void) {
    pthread_mutex_lock(&g_lock);
    int s = g_stop;
    pthread_mutex_unlock(&g_lock);
    return s;
}

static void nap(void) {
    struct timespec ts = {0, 20 * 1000 * 1000}; /* 20 ms */
    nanosleep(&ts, NULL);
}

/* One complete line: parse the gross reading and hand it to the callback. */
static void on_line(JNIEnv *env, const char *line) {
    char *end;
    double gross = strtod(line, &end);
    if (end == line) return; /* not a number (e.g. empty line) */
    pthread_mutex_lock(&g_lock);
    g_gross = gross;
    double tare = g_tare, net = gross - g_zero - g_tare;
    jobject cb = g_cb ? (*env)->NewLocalRef(env, g_cb) : NULL;
    jmethodID mid = g_mid;
    pthread_mutex_unlock(&g_lock);
    if (cb == NULL) return;
    (*env)->CallIntMethod(env, cb, mid, net, tare, gross);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cb);
}

static void *reader(void *arg) {
    int fd = (int) (intptr_t) arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    /* Readings use '.' whatever locale the JVM set. */
    locale_t c = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0);
    if (c) uselocale(c);
    char line[256], buf[256];
    size_t len = 0;
    while (!stopping()) {
        ssize_t n = read(fd, buf, sizeof buf);
        if (n <= 0) { /* EOF on a file, FIFO without writer or without data: retry */
            nap();
            continue;
        }
        for (ssize_t i = 0; i < n; i++) {
            if (buf[i] == '\n') {
                line[len] = '\0';
                on_line(env, line);
                len = 0;
            } else if (len < sizeof line - 1) {
                line[len++] = buf[i]; /* an over-long line is cut, its rest dropped */
            }
        }
    }
    if (c) {
        uselocale(LC_GLOBAL_LOCALE);
        freelocale(c);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int stop_reader(void) {
    pthread_mutex_lock(&g_lock);
    if (!g_running) {
        pthread_mutex_unlock(&g_lock);
        return -1;
    }
    g_running = 0;
    g_stop = 1;
    pthread_t t = g_thread;
    pthread_mutex_unlock(&g_lock);
    pthread_join(t, NULL);
    return 0;
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_openSerialPort(JNIEnv *env, jobject self, jstring port, jint baud) {
    if (port == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    if (path == NULL) return -1;
    pthread_mutex_lock(&g_lock);
    int ret = -2; /* already open */
    if (g_fd < 0) {
        g_fd = open(path, O_RDONLY | O_NONBLOCK); /* a FIFO opens even with no writer yet */
        ret = g_fd < 0 ? -1 : 0;
        g_gross = g_zero = g_tare = 0;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, port, path);
    return ret;
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_closeSerialPort(JNIEnv *env, jobject self) {
    stop_reader();
    pthread_mutex_lock(&g_lock);
    int ret = -1;
    if (g_fd >= 0) {
        close(g_fd);
        g_fd = -1;
        ret = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_runThread(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    int ret = 0;
    if (g_fd < 0) ret = -1;
    else if (g_running) ret = -2;
    else {
        g_stop = 0;
        if (pthread_create(&g_thread, NULL, reader, (void *) (intptr_t) g_fd) != 0) ret = -3;
        else g_running = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_stopThread(JNIEnv *env, jobject self) {
    return stop_reader();
}

/* Zero sets zero to the current gross and clears the tare; tare takes the current net. Each
 * needs an open port. */
static int calibrate(int what) {
    pthread_mutex_lock(&g_lock);
    int ret = g_fd < 0 ? -1 : 0;
    if (ret == 0) {
        if (what == 0) { g_zero = g_gross; g_tare = 0; }
        else g_tare = g_gross - g_zero;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_sendMakZero(JNIEnv *env, jobject self) {
    return calibrate(0);
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_sendPackage(JNIEnv *env, jobject self) {
    return calibrate(1);
}

JNIEXPORT jint JNICALL
Java_android_serialport_xiaolingSteelyard_setCallBackFunction(JNIEnv *env, jobject self, jobject obj) {
    jmethodID mid = NULL;
    if (obj != NULL) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        mid = (*env)->GetMethodID(env, cls, "on_getWeigtHandler", "(DDD)I");
        (*env)->DeleteLocalRef(env, cls);
        if (mid == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
    }
    jobject ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = g_cb;
    g_cb = ref;
    g_mid = mid;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return 0;
}
