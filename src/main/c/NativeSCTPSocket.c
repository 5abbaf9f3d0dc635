/*
 * Native half of com.ericsson.charging.sctp.NativeSCTPSocket: one usrsctp call (or one option
 * set) per operation. A handle is a struct socket pointer; usrsctp answers EBADF for a null one.
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <usrsctp.h>
#include "com_ericsson_charging_sctp_NativeSCTPSocket.h"

#define SO(handle) ((struct socket *)(intptr_t)(handle))
#define SOCKET_EXCEPTION "java/net/SocketException"

static uint16_t udp_port;

/* Throws cls with "what: <errno text>". */
static void fail(JNIEnv *env, const char *cls, const char *what) {
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* A 16-byte address is IPv6; a 4-byte one or null (the wildcard) is IPv4. */
static socklen_t to_sockaddr(JNIEnv *env, jbyteArray addr, int port, struct sockaddr_storage *ss) {
    memset(ss, 0, sizeof *ss);
    if (addr && (*env)->GetArrayLength(env, addr) == 16) {
        struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *)ss;
        sin6->sin6_family = AF_INET6;
        sin6->sin6_port = htons(port);
        (*env)->GetByteArrayRegion(env, addr, 0, 16, (jbyte *)&sin6->sin6_addr);
        return sizeof *sin6;
    }
    struct sockaddr_in *sin = (struct sockaddr_in *)ss;
    sin->sin_family = AF_INET;
    sin->sin_port = htons(port);
    if (addr)
        (*env)->GetByteArrayRegion(env, addr, 0, 4, (jbyte *)&sin->sin_addr);
    return sizeof *sin;
}

JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_init0(JNIEnv *env, jclass cls, jint port) {
    udp_port = port;
    usrsctp_init(udp_port, NULL, NULL);
}

/* params: out streams, max in streams, max attempts, max init timeout, RTO initial, max, min,
 * association max retransmissions, cookie life, heartbeat interval, path max retransmissions,
 * send and receive buffer sizes (applied when above 0). */
JNIEXPORT jlong JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_open0(JNIEnv *env, jclass cls, jbyteArray addr, jint port, jintArray params) {
    jint p[13];
    (*env)->GetIntArrayRegion(env, params, 0, 13, p);
    struct sockaddr_storage ss;
    socklen_t sslen = to_sockaddr(env, addr, port, &ss);
    struct socket *so = usrsctp_socket(ss.ss_family, SOCK_STREAM, IPPROTO_SCTP, NULL, NULL, 0, NULL);
    if (!so) {
        fail(env, SOCKET_EXCEPTION, "socket");
        return 0;
    }
    struct sctp_udpencaps encaps = { .sue_port = htons(udp_port) };
    int on = 1;
    struct sctp_initmsg init = { .sinit_num_ostreams = p[0], .sinit_max_instreams = p[1], .sinit_max_attempts = p[2], .sinit_max_init_timeo = p[3] };
    struct sctp_rtoinfo rto = { .srto_initial = p[4], .srto_max = p[5], .srto_min = p[6] };
    struct sctp_assocparams assoc = { .sasoc_asocmaxrxt = p[7], .sasoc_cookie_life = p[8] };
    struct sctp_paddrparams paddr = { .spp_hbinterval = p[9], .spp_pathmaxrxt = p[10], .spp_flags = SPP_HB_ENABLE };
    const char *failed = NULL, *cls_name = SOCKET_EXCEPTION;
#define SET(level, name, value) (!failed && usrsctp_setsockopt(so, level, name, &value, sizeof value) && (failed = #name))
    SET(IPPROTO_SCTP, SCTP_REMOTE_UDP_ENCAPS_PORT, encaps);
    SET(IPPROTO_SCTP, SCTP_RECVRCVINFO, on);
    SET(IPPROTO_SCTP, SCTP_INITMSG, init);
    SET(IPPROTO_SCTP, SCTP_RTOINFO, rto);
    SET(IPPROTO_SCTP, SCTP_ASSOCINFO, assoc);
    SET(IPPROTO_SCTP, SCTP_PEER_ADDR_PARAMS, paddr);
    if (p[11] > 0)
        SET(SOL_SOCKET, SO_SNDBUF, p[11]);
    if (p[12] > 0)
        SET(SOL_SOCKET, SO_RCVBUF, p[12]);
    if (!failed && usrsctp_bind(so, (struct sockaddr *)&ss, sslen)) {
        failed = "bind";
        cls_name = "java/net/BindException";
    }
    if (failed) {
        fail(env, cls_name, failed);
        usrsctp_close(so);
        return 0;
    }
    return (jlong)(intptr_t)so;
}

JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_bindx0(JNIEnv *env, jclass cls, jlong so, jbyteArray addr, jboolean add) {
    struct sockaddr_storage ss;
    to_sockaddr(env, addr, 0, &ss);
    if (usrsctp_bindx(SO(so), (struct sockaddr *)&ss, 1, add ? SCTP_BINDX_ADD_ADDR : SCTP_BINDX_REM_ADDR))
        fail(env, "java/net/BindException", add ? "bindx add" : "bindx remove");
}

/* The listener is non-blocking: no usrsctp call wakes a thread blocked in accept. */
JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_listen0(JNIEnv *env, jclass cls, jlong so, jint backlog) {
    if (usrsctp_listen(SO(so), backlog) || usrsctp_set_non_blocking(SO(so), 1))
        fail(env, SOCKET_EXCEPTION, "listen");
}

/* Returns 0 while no association is queued; the accepted socket blocks again. */
JNIEXPORT jlong JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_accept0(JNIEnv *env, jclass cls, jlong so) {
    struct socket *accepted = usrsctp_accept(SO(so), NULL, NULL);
    if (!accepted) {
        if (errno != EWOULDBLOCK)
            fail(env, SOCKET_EXCEPTION, "accept");
        return 0;
    }
    usrsctp_set_non_blocking(accepted, 0);
    return (jlong)(intptr_t)accepted;
}

JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_connect0(JNIEnv *env, jclass cls, jlong so, jbyteArray addr, jint port) {
    struct sockaddr_storage ss;
    socklen_t sslen = to_sockaddr(env, addr, port, &ss);
    if (usrsctp_connect(SO(so), (struct sockaddr *)&ss, sslen))
        fail(env, errno == ECONNREFUSED ? "java/net/ConnectException" : SOCKET_EXCEPTION, "connect");
}

JNIEXPORT jint JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_send0(JNIEnv *env, jclass cls, jlong so, jbyteArray data, jint ppid, jint stream) {
    struct sctp_sndinfo info = { .snd_sid = stream, .snd_ppid = htonl(ppid) };
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    ssize_t sent = usrsctp_sendv(SO(so), bytes, len, NULL, 0, &info, sizeof info, SCTP_SENDV_SNDINFO, 0);
    if (sent < 0)
        fail(env, SOCKET_EXCEPTION, "send");
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent;
}

/* Reads until the end of one message; 0 from usrsctp means the association has ended. */
JNIEXPORT jobject JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_receive0(JNIEnv *env, jclass cls, jlong so) {
    size_t size = 65536, len = 0;
    char *buf = malloc(size);
    struct sctp_rcvinfo info;
    int flags = 0;
    while (!(flags & MSG_EOR)) {
        struct sockaddr_storage from;
        socklen_t fromlen = sizeof from, infolen = sizeof info;
        unsigned int infotype = 0;
        flags = 0;
        if (len == size)
            buf = realloc(buf, size *= 2);
        ssize_t n = usrsctp_recvv(SO(so), buf + len, size - len, (struct sockaddr *)&from, &fromlen, &info, &infolen, &infotype, &flags);
        if (n <= 0) {
            if (n == 0)
                (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "receive: association ended");
            else
                fail(env, "java/io/IOException", "receive");
            free(buf);
            return NULL;
        }
        len += n;
    }
    jbyteArray data = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    free(buf);
    jclass payload = (*env)->FindClass(env, "com/ericsson/charging/sctp/SCTPPayloadData");
    jmethodID init = (*env)->GetMethodID(env, payload, "<init>", "([BII)V");
    return (*env)->NewObject(env, payload, init, data, (jint)info.rcv_sid, (jint)ntohl(info.rcv_ppid));
}

/* Each address as its length (4 or 16), its bytes and the port in network order. */
JNIEXPORT jbyteArray JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_addresses0(JNIEnv *env, jclass cls, jlong so, jboolean peer) {
    struct sockaddr *addrs = NULL;
    int n = peer ? usrsctp_getpaddrs(SO(so), 0, &addrs) : usrsctp_getladdrs(SO(so), 0, &addrs);
    if (n < 0) {
        fail(env, SOCKET_EXCEPTION, peer ? "getpaddrs" : "getladdrs");
        return NULL;
    }
    jbyte out[19 * n + 1];
    int len = 0;
    char *sa = (char *)addrs;
    for (int i = 0; i < n; i++) {
        struct sockaddr_in *sin = (struct sockaddr_in *)sa;
        struct sockaddr_in6 *sin6 = (struct sockaddr_in6 *)sa;
        int v6 = sin->sin_family == AF_INET6;
        out[len] = v6 ? 16 : 4;
        memcpy(out + len + 1, v6 ? (void *)&sin6->sin6_addr : (void *)&sin->sin_addr, out[len]);
        memcpy(out + len + 1 + out[len], &sin->sin_port, 2);
        len += out[len] + 3;
        sa += v6 ? sizeof *sin6 : sizeof *sin;
    }
    if (n > 0)
        peer ? usrsctp_freepaddrs(addrs) : usrsctp_freeladdrs(addrs);
    jbyteArray result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, out);
    return result;
}

/* option: 0 SCTP_NODELAY, 1 SO_SNDBUF, 2 SO_RCVBUF. */
static const int options[][2] = { { IPPROTO_SCTP, SCTP_NODELAY }, { SOL_SOCKET, SO_SNDBUF }, { SOL_SOCKET, SO_RCVBUF } };

JNIEXPORT jint JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_getOption0(JNIEnv *env, jclass cls, jlong so, jint option) {
    int value = 0;
    socklen_t len = sizeof value;
    if (usrsctp_getsockopt(SO(so), options[option][0], options[option][1], &value, &len))
        fail(env, SOCKET_EXCEPTION, "getsockopt");
    return value;
}

JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_setOption0(JNIEnv *env, jclass cls, jlong so, jint option, jint value) {
    if (usrsctp_setsockopt(SO(so), options[option][0], options[option][1], &value, sizeof value))
        fail(env, SOCKET_EXCEPTION, "setsockopt");
}

/* The association's negotiated stream counts: outbound, or inbound. */
JNIEXPORT jint JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_streams0(JNIEnv *env, jclass cls, jlong so, jboolean out) {
    struct sctp_status status;
    socklen_t len = sizeof status;
    memset(&status, 0, sizeof status);
    if (usrsctp_getsockopt(SO(so), IPPROTO_SCTP, SCTP_STATUS, &status, &len)) {
        fail(env, SOCKET_EXCEPTION, "SCTP_STATUS");
        return -1;
    }
    return out ? status.sstat_outstrms : status.sstat_instrms;
}

/* Wakes a thread blocked in receive; a socket with no association has nothing to shut down. */
JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_shutdown0(JNIEnv *env, jclass cls, jlong so) {
    usrsctp_shutdown(SO(so), SHUT_RDWR);
}

JNIEXPORT void JNICALL Java_com_ericsson_charging_sctp_NativeSCTPSocket_close0(JNIEnv *env, jclass cls, jlong so) {
    usrsctp_close(SO(so));
}
