/*
 * Stand-in for libhev-socks5-tunnel, the tun2socks library behind hev.htproxy.TProxyService,
 * which cannot be had here. It is built for the tests and the start command only, and exports
 * the JNI symbol of every native method of TProxyService with its real descriptor.
 *
 * TProxyStartService(config_path, fd) reads the YAML config the service writes (only socks5.port
 * is used: without it the start fails), keeps its own duplicate of the descriptor and starts a
 * thread that reads packets from it and counts them. It does not forward them to the SOCKS5
 * server; the counters count the bytes that really pass through the descriptor, so a test that
 * writes into the other end sees them move. The thread ends when the other end is closed.
 *
 * TProxyGetStats() returns long[4] = { tx_packets, tx_bytes, rx_packets, rx_bytes }, counted from
 * the tunnel's side: tx is what was read from the descriptor (traffic the device sent into the
 * tunnel), rx what was written to it (this stand-in writes nothing, so rx stays 0).
 * TProxyStartService returns false when a tunnel already runs or the config names no SOCKS5 port;
 * TProxyStopService returns true once no tunnel runs (also when none ran).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libhev-socks5-tunnel.so stubs/native/hev-socks5-tunnel.c -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static int running;
static int stopping;
static int tunnel_fd = -1;
static int64_t tx_packets;
static int64_t tx_bytes;
static int64_t rx_packets;
static int64_t rx_bytes;

/* Trims spaces and matching quotes in place. */
static char *trim(char *value)
{
    while (*value == ' ' || *value == '\t')
        value++;
    size_t length = strlen(value);
    while (length && (value[length - 1] == ' ' || value[length - 1] == '\t' || value[length - 1] == '\r' ||
                      value[length - 1] == '\n'))
        value[--length] = '\0';
    if (length >= 2 && (value[0] == '\'' || value[0] == '"') && value[length - 1] == value[0]) {
        value[length - 1] = '\0';
        value++;
    }
    return value;
}

/* Reads socks5.port from the two-level YAML hev-socks5-tunnel takes ("section:", then "  key: value"). */
static int read_config(const char *path, int *port)
{
    FILE *file = fopen(path, "r");
    if (!file)
        return -1;
    char line[512];
    char section[64] = "";
    *port = 0;
    while (fgets(line, sizeof(line), file)) {
        char *hash = strchr(line, '#');
        if (hash)
            *hash = '\0';
        char *colon = strchr(line, ':');
        if (!colon)
            continue;
        *colon = '\0';
        int indented = line[0] == ' ' || line[0] == '\t';
        char *key = trim(line);
        char *value = trim(colon + 1);
        if (!indented) {
            snprintf(section, sizeof(section), "%s", key);
            continue;
        }
        if (strcmp(section, "socks5") == 0 && strcmp(key, "port") == 0)
            *port = atoi(value);
    }
    fclose(file);
    return 0;
}

static void *read_packets(void *argument)
{
    (void)argument;
    pthread_mutex_lock(&lock);
    int fd = tunnel_fd;
    pthread_mutex_unlock(&lock);
    /* A stream descriptor may hand over more than one packet per read; 64 KiB covers any MTU. */
    size_t size = 65536;
    char *buffer = malloc(size);
    for (; buffer;) {
        pthread_mutex_lock(&lock);
        int stop = stopping;
        pthread_mutex_unlock(&lock);
        if (stop)
            break;
        struct pollfd wait = { .fd = fd, .events = POLLIN };
        int ready = poll(&wait, 1, 200);
        if (ready < 0 && errno == EINTR)
            continue;
        if (ready < 0 || (wait.revents & POLLNVAL))
            break;
        if (ready == 0)
            continue;
        ssize_t n = read(fd, buffer, size);
        if (n < 0 && (errno == EINTR || errno == EAGAIN))
            continue;
        if (n <= 0)
            break; /* the other end is gone */
        pthread_mutex_lock(&lock);
        tx_packets++;
        tx_bytes += n;
        pthread_mutex_unlock(&lock);
    }
    free(buffer);
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyStartService(JNIEnv *env, jobject self,
                                                                             jstring config_path, jint fd)
{
    (void)self;
    int port;
    const char *path = config_path ? (*env)->GetStringUTFChars(env, config_path, NULL) : NULL;
    int read_ok = path && read_config(path, &port) == 0;
    if (path)
        (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!read_ok || port <= 0 || port > 65535 || fd < 0)
        return JNI_FALSE;

    pthread_mutex_lock(&lock);
    if (tunnel_fd >= 0) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    /* Its own duplicate, so the service closing its interface cannot hand the number to another
     * file while this thread still reads it. */
    int own = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    if (own < 0) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    tunnel_fd = own;
    tx_packets = tx_bytes = rx_packets = rx_bytes = 0;
    stopping = 0;
    running = 1;
    if (pthread_create(&reader, NULL, read_packets, NULL) != 0) {
        running = 0;
        tunnel_fd = -1;
        pthread_mutex_unlock(&lock);
        close(own);
        return JNI_FALSE;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyStopService(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    int fd = tunnel_fd;
    stopping = 1;
    pthread_mutex_unlock(&lock);
    if (fd < 0)
        return JNI_TRUE;
    pthread_join(reader, NULL);
    pthread_mutex_lock(&lock);
    close(tunnel_fd);
    tunnel_fd = -1;
    running = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyIsRunning(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    int value = running;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL Java_hev_htproxy_TProxyService_TProxyGetStats(JNIEnv *env, jobject self)
{
    (void)self;
    jlong values[4];
    pthread_mutex_lock(&lock);
    values[0] = (jlong)tx_packets;
    values[1] = (jlong)tx_bytes;
    values[2] = (jlong)rx_packets;
    values[3] = (jlong)rx_bytes;
    pthread_mutex_unlock(&lock);
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result)
        (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
