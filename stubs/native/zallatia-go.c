/*
 * Stand-in for libzallatia-go, the native transport library behind
 * pro.zallatia.vpn.nativebridge.TransportBridge, which cannot be had here. It is built for the
 * tests and the start command only, and exports the JNI symbol of every native method of
 * TransportBridge with its real descriptor.
 *
 * What it does instead of the real transports:
 *  - startProxy starts a real SOCKS5 listener on 127.0.0.1 (ephemeral port) that relays CONNECT
 *    requests straight to their targets, so traffic sent through it works. It stands in for the
 *    tunnel to the VPN server; of the server configuration only "dns_log_path" is used. Its
 *    IPv4 connections leave from 127.0.0.2, the stand-in's "VPN exit", so stubs/server can tell
 *    them from traffic that left on the physical network (127.0.0.1).
 *  - startRouter starts a second SOCKS5 listener for domain routing: a CONNECT whose host name is
 *    one of the routed domains (or below one) goes to "selected_target", any other to
 *    "fallback_target"; "direct" connects straight, "vpn" goes through the proxy's listener.
 *  - configureSocketProtection keeps the VpnService; with socket policy 1 every outbound socket
 *    of both listeners is passed to VpnService.protect(int) before it connects.
 *  - generateKeyPair makes an X25519 pair through java.security.KeyPairGenerator.
 * Both listeners append each requested host name to "dns_log_path" when one is given (the
 * opt-in DNS routing journal).
 *
 * String formats (the service, ZallaTiaVpnService.kt, writes and parses them; flat JSON):
 *  startProxy(serverConfigJson, privateKey, mode)
 *    serverConfigJson {"dns_log_path":"<path>"} (the other fields the service sends are ignored)
 *    privateKey the device's base64 X25519 private key; mode 1 (AmneziaWG) requires it
 *    mode       1 AmneziaWG, 2 REALITY, 3 Hysteria2
 *    returns    {"socks_port":<port>} (the listener is on 127.0.0.1) or {"error":"<text>"}
 *  startRouter(routerConfigJson, addressFamily, warpProfile)
 *    routerConfigJson {"upstream_port":<proxy port>,"selected_target":"direct"|"vpn",
 *               "fallback_target":"direct"|"vpn","domains":["<name>",...],"dns_log_path":"<path>"}
 *    addressFamily, warpProfile ignored
 *    returns    as startProxy
 *  proxyStats(), routerDiagnostics() {"running":<bool>} (all the service reads)
 *  applySocketPolicy(policy) policy 0 none, 1 protect every outbound socket; returns 0 when the
 *                       policy is in force, -1 when policy 1 cannot protect (no VpnService
 *                       configured, or VpnService.protect refused a probe socket)
 *  socketPolicyDiagnostics() {"policy":<n>,"protection_configured":<bool>,
 *                       "protect_timeout_ms":<n>,"protected":<n>,"protect_failed":<n>}
 *  generateKeyPair()   {"private_key":"<base64 32 bytes>","public_key":"<base64 32 bytes>"}
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libzallatia-go.so stubs/native/zallatia-go.c -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define TARGET_DIRECT 0
#define TARGET_VPN 1
#define MAX_DOMAINS 512
#define CONNECT_TIMEOUT_MS 10000
#define RELAY_BUFFER 16384

/* One SOCKS5 listener: the proxy or the router. */
struct listener {
    const char *name;
    int listen_fd;
    int port;
    int running;
    pthread_t thread;
    /* Router only: where routed and other names go, and the proxy port behind "vpn". */
    int upstream_port;
    int selected_target;
    int fallback_target;
    char *domains[MAX_DOMAINS];
    int domain_count;
    char dns_log_path[4096];
    /* Relays still running, under lock: a stop waits for them. */
    uint64_t active;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t idle = PTHREAD_COND_INITIALIZER;
static struct listener proxy = { .name = "proxy", .listen_fd = -1 };
static struct listener router = { .name = "router", .listen_fd = -1 };

static JavaVM *java_vm;
static jobject protect_service; /* global ref, under lock */
static jlong protect_timeout_ms;
static int socket_policy;
static uint64_t protected_count;
static uint64_t protect_failed_count;

/* Open client connections of both listeners, so a stop can shut its own ones down. */
#define MAX_CLIENTS 1024
static struct {
    int fd;
    struct listener *owner;
} clients[MAX_CLIENTS];

struct connection {
    struct listener *owner;
    int client_fd;
};

/* ---- small helpers ---------------------------------------------------------------------- */

static void add_counter(uint64_t *counter, uint64_t value)
{
    pthread_mutex_lock(&lock);
    *counter += value;
    pthread_mutex_unlock(&lock);
}

static int track_client(struct listener *owner, int fd)
{
    int slot = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (!clients[i].owner) {
            clients[i].fd = fd;
            clients[i].owner = owner;
            slot = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return slot;
}

static void untrack_client(int slot)
{
    if (slot < 0)
        return;
    pthread_mutex_lock(&lock);
    clients[slot].owner = NULL;
    pthread_mutex_unlock(&lock);
}

static int read_full(int fd, void *buffer, size_t length)
{
    size_t done = 0;
    while (done < length) {
        ssize_t n = read(fd, (char *)buffer + done, length - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        done += (size_t)n;
    }
    return 0;
}

static int write_full(int fd, const void *buffer, size_t length)
{
    size_t done = 0;
    while (done < length) {
        ssize_t n = send(fd, (const char *)buffer + done, length - done, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        done += (size_t)n;
    }
    return 0;
}

/* Appends to out (bounded) with JSON string escaping. */
static void append_json_string(char *out, size_t size, const char *value)
{
    size_t used = strlen(out);
    if (used + 1 >= size)
        return;
    out[used++] = '"';
    for (const char *p = value; *p && used + 7 < size; p++) {
        unsigned char c = (unsigned char)*p;
        if (c == '"' || c == '\\') {
            out[used++] = '\\';
            out[used++] = (char)c;
        } else if (c < 0x20) {
            used += (size_t)snprintf(out + used, size - used, "\\u%04x", c);
        } else {
            out[used++] = (char)c;
        }
    }
    if (used + 1 < size)
        out[used++] = '"';
    out[used] = '\0';
}

static jstring error_json(JNIEnv *env, const char *message)
{
    char out[512] = "{\"error\":";
    append_json_string(out, sizeof(out) - 1, message);
    strcat(out, "}");
    return (*env)->NewStringUTF(env, out);
}

/*
 * Finds "key": in a flat JSON object and returns a pointer to its value (after spaces), or NULL.
 * Good enough for the compact objects org.json writes.
 */
static const char *json_value(const char *json, const char *key)
{
    size_t key_length = strlen(key);
    for (const char *p = json; (p = strchr(p, '"')) != NULL; p++) {
        if (strncmp(p + 1, key, key_length) == 0 && p[key_length + 1] == '"') {
            const char *q = p + key_length + 2;
            while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r')
                q++;
            if (*q != ':')
                continue;
            q++;
            while (*q == ' ' || *q == '\t' || *q == '\n' || *q == '\r')
                q++;
            return q;
        }
    }
    return NULL;
}

/* Reads a JSON string starting at its opening quote into out; returns the char after it. */
static const char *json_read_string(const char *p, char *out, size_t size)
{
    size_t used = 0;
    if (*p != '"') {
        if (size)
            out[0] = '\0';
        return p;
    }
    for (p++; *p && *p != '"'; p++) {
        char c = *p;
        if (c == '\\' && p[1]) {
            p++;
            switch (*p) {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u':
                /* Only ASCII escapes are needed for names and paths; others become '?'. */
                if (strlen(p) >= 5) {
                    unsigned value = 0;
                    sscanf(p + 1, "%4x", &value);
                    c = value < 0x80 ? (char)value : '?';
                    p += 4;
                }
                break;
            default: c = *p; break; /* \" \\ \/ */
            }
        }
        if (used + 1 < size)
            out[used++] = c;
    }
    if (size)
        out[used] = '\0';
    return *p == '"' ? p + 1 : p;
}

static void json_string(const char *json, const char *key, char *out, size_t size)
{
    const char *value = json ? json_value(json, key) : NULL;
    if (value)
        json_read_string(value, out, size);
    else if (size)
        out[0] = '\0';
}

static long json_long(const char *json, const char *key, long fallback)
{
    const char *value = json ? json_value(json, key) : NULL;
    return value && (*value == '-' || (*value >= '0' && *value <= '9')) ? strtol(value, NULL, 10) : fallback;
}

static int target_from(const char *value, int fallback)
{
    if (strcasecmp(value, "direct") == 0)
        return TARGET_DIRECT;
    if (strcasecmp(value, "vpn") == 0)
        return TARGET_VPN;
    return fallback;
}

static void free_domains(struct listener *l)
{
    for (int i = 0; i < l->domain_count; i++)
        free(l->domains[i]);
    l->domain_count = 0;
}

static void read_domains(const char *json, struct listener *l)
{
    const char *p = json_value(json, "domains");
    if (!p || *p != '[')
        return;
    for (p++; *p && *p != ']' && l->domain_count < MAX_DOMAINS;) {
        if (*p == '"') {
            char name[256];
            p = json_read_string(p, name, sizeof(name));
            size_t length = strlen(name);
            while (length && name[length - 1] == '.')
                name[--length] = '\0';
            if (length)
                l->domains[l->domain_count++] = strdup(name);
        } else {
            p++;
        }
    }
}

/* A name matches a routed domain when it is the domain or lies below it. */
static int domain_routed(struct listener *l, const char *host)
{
    size_t host_length = strlen(host);
    while (host_length && host[host_length - 1] == '.')
        host_length--;
    for (int i = 0; i < l->domain_count; i++) {
        size_t length = strlen(l->domains[i]);
        if (host_length == length && strncasecmp(host, l->domains[i], length) == 0)
            return 1;
        if (host_length > length && host[host_length - length - 1] == '.' &&
            strncasecmp(host + host_length - length, l->domains[i], length) == 0)
            return 1;
    }
    return 0;
}

static void log_name(struct listener *l, const char *host, const char *route)
{
    char path[sizeof(l->dns_log_path)];
    pthread_mutex_lock(&lock);
    memcpy(path, l->dns_log_path, sizeof(path));
    pthread_mutex_unlock(&lock);
    if (!path[0])
        return;
    FILE *file = fopen(path, "a");
    if (!file)
        return;
    time_t now = time(NULL);
    struct tm utc;
    char stamp[32];
    gmtime_r(&now, &utc);
    strftime(stamp, sizeof(stamp), "%Y-%m-%dT%H:%M:%SZ", &utc);
    fprintf(file, "%s %s query=%s route=%s\n", stamp, l->name, host, route);
    fclose(file);
}

/* ---- socket protection (calls VpnService.protect(int) through JNI) ---------------------- */

/* Returns 1 when the socket was protected, 0 when not, -1 when no service is configured. */
static int protect_socket(int fd)
{
    JNIEnv *env = NULL;
    int attached = 0;
    int result = -1;
    if (!java_vm)
        return -1;
    if ((*java_vm)->GetEnv(java_vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*java_vm)->AttachCurrentThread(java_vm, (void **)&env, NULL) != JNI_OK)
            return -1;
        attached = 1;
    }
    pthread_mutex_lock(&lock);
    jobject service = protect_service ? (*env)->NewLocalRef(env, protect_service) : NULL;
    pthread_mutex_unlock(&lock);
    if (service) {
        jclass type = (*env)->GetObjectClass(env, service);
        jmethodID protect = (*env)->GetMethodID(env, type, "protect", "(I)Z");
        jboolean ok = JNI_FALSE;
        if (protect)
            ok = (*env)->CallBooleanMethod(env, service, protect, (jint)fd);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            ok = JNI_FALSE;
        }
        result = ok ? 1 : 0;
        add_counter(ok ? &protected_count : &protect_failed_count, 1);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, service);
    }
    if (attached)
        (*java_vm)->DetachCurrentThread(java_vm);
    return result;
}

/* ---- outbound connections --------------------------------------------------------------- */

static int connect_with_timeout(int fd, const struct sockaddr *address, socklen_t length)
{
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, address, length);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd wait = { .fd = fd, .events = POLLOUT };
        rc = poll(&wait, 1, CONNECT_TIMEOUT_MS);
        if (rc == 1) {
            int error = 0;
            socklen_t size = sizeof(error);
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &size);
            rc = error ? -1 : 0;
        } else {
            rc = -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    return rc;
}

/* Connects to host:port; from_exit binds IPv4 sockets to 127.0.0.2 (the stand-in VPN exit) first. */
static int open_outbound(const char *host, int port, int from_exit)
{
    char service[8];
    struct addrinfo hints, *found = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &found) != 0)
        return -1;
    int fd = -1;
    for (struct addrinfo *a = found; a; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
        if (fd < 0)
            continue;
        pthread_mutex_lock(&lock);
        int policy = socket_policy;
        pthread_mutex_unlock(&lock);
        /* A refused protect is counted; the stand-in still connects, there is no real tunnel. */
        if (policy == 1)
            protect_socket(fd);
        struct sockaddr_in exit_address = { .sin_family = AF_INET, .sin_port = 0 };
        exit_address.sin_addr.s_addr = htonl(INADDR_LOOPBACK + 1);
        if (from_exit && a->ai_family == AF_INET &&
            bind(fd, (struct sockaddr *)&exit_address, sizeof(exit_address)) != 0) {
            close(fd);
            fd = -1;
            continue;
        }
        if (connect_with_timeout(fd, a->ai_addr, a->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    return fd;
}

/* Opens a CONNECT through the SOCKS5 listener on 127.0.0.1:port (the proxy behind "vpn"). */
static int open_through_socks(int port, const unsigned char *request_address, size_t address_length,
                              int request_port)
{
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons((uint16_t)port) };
    local.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    unsigned char reply[262];
    unsigned char hello[3] = { 5, 1, 0 };
    if (connect_with_timeout(fd, (struct sockaddr *)&local, sizeof(local)) != 0 ||
        write_full(fd, hello, sizeof(hello)) != 0 || read_full(fd, reply, 2) != 0 || reply[1] != 0)
        goto fail;
    unsigned char request[300];
    size_t length = 0;
    request[length++] = 5;
    request[length++] = 1;
    request[length++] = 0;
    memcpy(request + length, request_address, address_length); /* ATYP and address */
    length += address_length;
    request[length++] = (unsigned char)(request_port >> 8);
    request[length++] = (unsigned char)(request_port & 0xff);
    if (write_full(fd, request, length) != 0 || read_full(fd, reply, 4) != 0 || reply[1] != 0)
        goto fail;
    size_t rest = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : 0;
    if (reply[3] == 3) {
        if (read_full(fd, reply, 1) != 0)
            goto fail;
        rest = reply[0];
    }
    if (read_full(fd, reply, rest + 2) != 0)
        goto fail;
    return fd;
fail:
    close(fd);
    return -1;
}

/* ---- SOCKS5 server side ------------------------------------------------------------------ */

static void relay(struct listener *l, int client, int remote)
{
    char buffer[RELAY_BUFFER];
    struct pollfd fds[2] = { { .fd = client, .events = POLLIN }, { .fd = remote, .events = POLLIN } };
    for (;;) {
        pthread_mutex_lock(&lock);
        int running = l->running;
        pthread_mutex_unlock(&lock);
        if (!running)
            return;
        int ready = poll(fds, 2, 500);
        if (ready < 0 && errno == EINTR)
            continue;
        if (ready < 0)
            return;
        for (int i = 0; i < 2; i++) {
            if (!(fds[i].revents & (POLLIN | POLLHUP | POLLERR)))
                continue;
            ssize_t n = recv(fds[i].fd, buffer, sizeof(buffer), 0);
            if (n <= 0)
                return;
            if (write_full(fds[1 - i].fd, buffer, (size_t)n) != 0)
                return;
        }
    }
}

static void *serve_connection(void *argument)
{
    struct connection *c = argument;
    struct listener *l = c->owner;
    int client = c->client_fd;
    int remote = -1;
    int slot = track_client(l, client);
    unsigned char head[262];
    unsigned char address[260];
    size_t address_length = 0;
    char host[256] = "";
    free(c);

    /* Greeting: accept "no authentication" only. */
    if (read_full(client, head, 2) != 0 || head[0] != 5 || read_full(client, head + 2, head[1]) != 0)
        goto done;
    unsigned char method[2] = { 5, 0 };
    if (write_full(client, method, 2) != 0)
        goto done;
    if (read_full(client, head, 4) != 0 || head[0] != 5)
        goto done;
    unsigned char command = head[1];
    unsigned char type = head[3];
    address[0] = type;
    if (type == 1) {
        if (read_full(client, address + 1, 4) != 0)
            goto done;
        inet_ntop(AF_INET, address + 1, host, sizeof(host));
        address_length = 5;
    } else if (type == 4) {
        if (read_full(client, address + 1, 16) != 0)
            goto done;
        inet_ntop(AF_INET6, address + 1, host, sizeof(host));
        address_length = 17;
    } else if (type == 3) {
        if (read_full(client, address + 1, 1) != 0 || read_full(client, address + 2, address[1]) != 0)
            goto done;
        memcpy(host, address + 2, address[1]);
        host[address[1]] = '\0';
        address_length = (size_t)address[1] + 2;
    } else {
        goto done;
    }
    unsigned char port_bytes[2];
    if (read_full(client, port_bytes, 2) != 0)
        goto done;
    int port = (port_bytes[0] << 8) | port_bytes[1];
    unsigned char reply[10] = { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
    if (command != 1) {
        reply[1] = 7; /* only CONNECT is relayed */
        write_full(client, reply, sizeof(reply));
        goto done;
    }

    int target = TARGET_DIRECT;
    int upstream = 0;
    pthread_mutex_lock(&lock);
    if (l == &router) {
        target = type == 3 && domain_routed(l, host) ? l->selected_target : l->fallback_target;
        upstream = l->upstream_port;
    }
    pthread_mutex_unlock(&lock);
    /* Names through the proxy travel the tunnel it stands in for. */
    if (type == 3)
        log_name(l, host, l == &proxy || target == TARGET_VPN ? "vpn" : "direct");
    remote = target == TARGET_VPN && upstream > 0
        ? open_through_socks(upstream, address, address_length, port)
        : open_outbound(host, port, l == &proxy);
    if (remote < 0) {
        reply[1] = 5; /* connection refused */
        write_full(client, reply, sizeof(reply));
        goto done;
    }
    if (write_full(client, reply, sizeof(reply)) != 0)
        goto done;
    relay(l, client, remote);

done:
    if (remote >= 0)
        close(remote);
    untrack_client(slot);
    close(client);
    pthread_mutex_lock(&lock);
    l->active--;
    pthread_cond_broadcast(&idle);
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void *accept_loop(void *argument)
{
    struct listener *l = argument;
    for (;;) {
        pthread_mutex_lock(&lock);
        int running = l->running;
        int listen_fd = l->listen_fd;
        pthread_mutex_unlock(&lock);
        if (!running)
            break;
        struct pollfd wait = { .fd = listen_fd, .events = POLLIN };
        if (poll(&wait, 1, 200) <= 0)
            continue;
        int client = accept4(listen_fd, NULL, NULL, SOCK_CLOEXEC);
        if (client < 0)
            continue;
        struct connection *c = malloc(sizeof(*c));
        pthread_t thread;
        pthread_attr_t attributes;
        if (!c) {
            close(client);
            continue;
        }
        c->owner = l;
        c->client_fd = client;
        pthread_mutex_lock(&lock);
        l->active++;
        pthread_mutex_unlock(&lock);
        pthread_attr_init(&attributes);
        pthread_attr_setdetachstate(&attributes, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&thread, &attributes, serve_connection, c) != 0) {
            free(c);
            close(client);
            pthread_mutex_lock(&lock);
            l->active--;
            pthread_mutex_unlock(&lock);
        }
        pthread_attr_destroy(&attributes);
    }
    return NULL;
}

/* Binds 127.0.0.1 on an ephemeral port and starts the accept thread; returns 0 or -1. */
static int start_listener(struct listener *l)
{
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = 0 };
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t length = sizeof(address);
    if (bind(fd, (struct sockaddr *)&address, sizeof(address)) != 0 || listen(fd, 64) != 0 ||
        getsockname(fd, (struct sockaddr *)&address, &length) != 0) {
        close(fd);
        return -1;
    }
    pthread_mutex_lock(&lock);
    l->listen_fd = fd;
    l->port = ntohs(address.sin_port);
    l->running = 1;
    pthread_mutex_unlock(&lock);
    if (pthread_create(&l->thread, NULL, accept_loop, l) != 0) {
        pthread_mutex_lock(&lock);
        l->running = 0;
        l->listen_fd = -1;
        l->port = 0;
        pthread_mutex_unlock(&lock);
        close(fd);
        return -1;
    }
    return 0;
}

/* Stops the accept thread, shuts this listener's connections down and waits for them briefly. */
static void stop_listener(struct listener *l)
{
    pthread_mutex_lock(&lock);
    int was_running = l->running;
    l->running = 0;
    pthread_mutex_unlock(&lock);
    if (!was_running)
        return;
    pthread_join(l->thread, NULL);
    pthread_mutex_lock(&lock);
    close(l->listen_fd);
    l->listen_fd = -1;
    l->port = 0;
    /* Relays poll their running flag every 500 ms; shutting the sockets down ends them sooner. */
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (clients[i].owner == l)
            shutdown(clients[i].fd, SHUT_RDWR);
    }
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += 2;
    while (l->active > 0 && pthread_cond_timedwait(&idle, &lock, &deadline) == 0) {
    }
    free_domains(l);
    pthread_mutex_unlock(&lock);
}

static jstring listener_result(JNIEnv *env, struct listener *l)
{
    char out[32];
    pthread_mutex_lock(&lock);
    snprintf(out, sizeof(out), "{\"socks_port\":%d}", l->port);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}

static jstring running_json(JNIEnv *env, struct listener *l)
{
    pthread_mutex_lock(&lock);
    int running = l->running;
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, running ? "{\"running\":true}" : "{\"running\":false}");
}

static char *utf_copy(JNIEnv *env, jstring value)
{
    if (!value)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* ---- JNI entry points ------------------------------------------------------------------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    java_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_startProxy(JNIEnv *env, jclass type, jstring server_config,
                                                              jstring private_key, jint mode)
{
    (void)type;
    if (mode < 1 || mode > 3)
        return error_json(env, "unknown proxy mode");
    char *config = utf_copy(env, server_config);
    char *private_copy = utf_copy(env, private_key);
    int missing_key = mode == 1 && private_copy[0] == '\0';
    memset(private_copy, 0, strlen(private_copy));
    free(private_copy);
    if (missing_key) {
        free(config);
        return error_json(env, "AmneziaWG needs the device private key");
    }
    stop_listener(&proxy);
    pthread_mutex_lock(&lock);
    json_string(config, "dns_log_path", proxy.dns_log_path, sizeof(proxy.dns_log_path));
    pthread_mutex_unlock(&lock);
    free(config);
    if (start_listener(&proxy) != 0)
        return error_json(env, "proxy listener could not start");
    return listener_result(env, &proxy);
}

JNIEXPORT void JNICALL Java_pro_zallatia_vpn_nativebridge_TransportBridge_stopProxy(JNIEnv *env, jclass type)
{
    (void)env;
    (void)type;
    stop_listener(&proxy);
}

JNIEXPORT jstring JNICALL Java_pro_zallatia_vpn_nativebridge_TransportBridge_proxyStats(JNIEnv *env, jclass type)
{
    (void)type;
    return running_json(env, &proxy);
}

JNIEXPORT jstring JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_startRouter(JNIEnv *env, jclass type, jstring router_config,
                                                               jint address_family, jint warp_profile)
{
    (void)type;
    (void)address_family;
    (void)warp_profile;
    char *config = utf_copy(env, router_config);
    char target[16];
    stop_listener(&router);
    pthread_mutex_lock(&lock);
    router.upstream_port = (int)json_long(config, "upstream_port", 0);
    json_string(config, "selected_target", target, sizeof(target));
    router.selected_target = target_from(target, TARGET_DIRECT);
    json_string(config, "fallback_target", target, sizeof(target));
    router.fallback_target = target_from(target, TARGET_VPN);
    json_string(config, "dns_log_path", router.dns_log_path, sizeof(router.dns_log_path));
    /* A start that failed below kept its names: the stop above frees only a running router's. */
    free_domains(&router);
    read_domains(config, &router);
    int upstream = router.upstream_port;
    pthread_mutex_unlock(&lock);
    free(config);
    if (upstream <= 0 || upstream > 65535)
        return error_json(env, "router needs the proxy port");
    if (start_listener(&router) != 0)
        return error_json(env, "router listener could not start");
    return listener_result(env, &router);
}

JNIEXPORT void JNICALL Java_pro_zallatia_vpn_nativebridge_TransportBridge_stopRouter(JNIEnv *env, jclass type)
{
    (void)env;
    (void)type;
    stop_listener(&router);
}

JNIEXPORT jstring JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_routerDiagnostics(JNIEnv *env, jclass type)
{
    (void)type;
    return running_json(env, &router);
}

JNIEXPORT void JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_configureSocketProtection(JNIEnv *env, jclass type,
                                                                             jobject service,
                                                                             jlong timeout_milliseconds)
{
    (void)type;
    if (!java_vm)
        (*env)->GetJavaVM(env, &java_vm);
    jobject global = service ? (*env)->NewGlobalRef(env, service) : NULL;
    pthread_mutex_lock(&lock);
    jobject previous = protect_service;
    protect_service = global;
    protect_timeout_ms = timeout_milliseconds;
    pthread_mutex_unlock(&lock);
    if (previous)
        (*env)->DeleteGlobalRef(env, previous);
}

JNIEXPORT void JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_clearSocketProtection(JNIEnv *env, jclass type)
{
    (void)type;
    pthread_mutex_lock(&lock);
    jobject previous = protect_service;
    protect_service = NULL;
    socket_policy = 0;
    pthread_mutex_unlock(&lock);
    if (previous)
        (*env)->DeleteGlobalRef(env, previous);
}

JNIEXPORT jint JNICALL Java_pro_zallatia_vpn_nativebridge_TransportBridge_applySocketPolicy(JNIEnv *env, jclass type,
                                                                                            jint policy)
{
    (void)env;
    (void)type;
    if (policy != 0 && policy != 1)
        return -1;
    if (policy == 1) {
        /* Proves the policy with a probe socket before any relay depends on it. */
        int probe = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        int protected_probe = probe >= 0 ? protect_socket(probe) : -1;
        if (probe >= 0)
            close(probe);
        if (protected_probe != 1) {
            pthread_mutex_lock(&lock);
            socket_policy = 1; /* still protect what can be protected */
            pthread_mutex_unlock(&lock);
            return -1;
        }
    }
    pthread_mutex_lock(&lock);
    socket_policy = policy;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jstring JNICALL
Java_pro_zallatia_vpn_nativebridge_TransportBridge_socketPolicyDiagnostics(JNIEnv *env, jclass type)
{
    (void)type;
    char out[256];
    pthread_mutex_lock(&lock);
    snprintf(out, sizeof(out),
             "{\"policy\":%d,\"protection_configured\":%s,\"protect_timeout_ms\":%lld,\"protected\":%llu,"
             "\"protect_failed\":%llu}",
             socket_policy, protect_service ? "true" : "false", (long long)protect_timeout_ms,
             (unsigned long long)protected_count, (unsigned long long)protect_failed_count);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}

/* The last 32 bytes of an X25519 key's standard encoding are the raw key, as base64. */
static jstring raw_key_base64(JNIEnv *env, jobject key, jclass base64_type, jobject encoder)
{
    jclass key_type = (*env)->GetObjectClass(env, key);
    jmethodID get_encoded = (*env)->GetMethodID(env, key_type, "getEncoded", "()[B");
    jbyteArray encoded = (jbyteArray)(*env)->CallObjectMethod(env, key, get_encoded);
    if ((*env)->ExceptionCheck(env) || !encoded)
        return NULL;
    jsize length = (*env)->GetArrayLength(env, encoded);
    if (length < 32)
        return NULL;
    jbyteArray raw = (*env)->NewByteArray(env, 32);
    jbyte bytes[32];
    (*env)->GetByteArrayRegion(env, encoded, length - 32, 32, bytes);
    (*env)->SetByteArrayRegion(env, raw, 0, 32, bytes);
    memset(bytes, 0, sizeof(bytes));
    jclass encoder_type = (*env)->GetObjectClass(env, encoder);
    jmethodID encode = (*env)->GetMethodID(env, encoder_type, "encodeToString", "([B)Ljava/lang/String;");
    (void)base64_type;
    return (jstring)(*env)->CallObjectMethod(env, encoder, encode, raw);
}

JNIEXPORT jstring JNICALL Java_pro_zallatia_vpn_nativebridge_TransportBridge_generateKeyPair(JNIEnv *env, jclass type)
{
    (void)type;
    jclass generator_type = (*env)->FindClass(env, "java/security/KeyPairGenerator");
    if (!generator_type)
        return NULL;
    jmethodID get_instance = (*env)->GetStaticMethodID(env, generator_type, "getInstance",
                                                        "(Ljava/lang/String;)Ljava/security/KeyPairGenerator;");
    jobject generator = (*env)->CallStaticObjectMethod(env, generator_type, get_instance,
                                                       (*env)->NewStringUTF(env, "X25519"));
    if ((*env)->ExceptionCheck(env))
        return NULL; /* the Java exception propagates */
    jmethodID generate = (*env)->GetMethodID(env, generator_type, "generateKeyPair", "()Ljava/security/KeyPair;");
    jobject pair = (*env)->CallObjectMethod(env, generator, generate);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jclass pair_type = (*env)->GetObjectClass(env, pair);
    jobject private_key = (*env)->CallObjectMethod(
        env, pair, (*env)->GetMethodID(env, pair_type, "getPrivate", "()Ljava/security/PrivateKey;"));
    jobject public_key = (*env)->CallObjectMethod(
        env, pair, (*env)->GetMethodID(env, pair_type, "getPublic", "()Ljava/security/PublicKey;"));
    jclass base64_type = (*env)->FindClass(env, "java/util/Base64");
    jobject encoder = (*env)->CallStaticObjectMethod(
        env, base64_type, (*env)->GetStaticMethodID(env, base64_type, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jstring private_text = raw_key_base64(env, private_key, base64_type, encoder);
    jstring public_text = raw_key_base64(env, public_key, base64_type, encoder);
    if ((*env)->ExceptionCheck(env) || !private_text || !public_text)
        return NULL;
    const char *private_chars = (*env)->GetStringUTFChars(env, private_text, NULL);
    const char *public_chars = (*env)->GetStringUTFChars(env, public_text, NULL);
    char out[256];
    snprintf(out, sizeof(out), "{\"private_key\":\"%s\",\"public_key\":\"%s\"}", private_chars, public_chars);
    (*env)->ReleaseStringUTFChars(env, private_text, private_chars);
    (*env)->ReleaseStringUTFChars(env, public_text, public_chars);
    jstring result = (*env)->NewStringUTF(env, out);
    memset(out, 0, sizeof(out));
    return result;
}
