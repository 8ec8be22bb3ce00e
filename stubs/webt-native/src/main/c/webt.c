/*
 * Stand-in for the native webt library (libwebt.so) that tmax.webt.net.PipeSocketImpl loads with
 * System.loadLibrary("webt"). It implements the native methods of PipeSocketImpl and
 * PipeOutputStream over Unix-domain stream sockets: a pipe path is a socket file that the server
 * listens on. Reads and writes of the "nb" calls return 0 when the descriptor would block and -1
 * at end of stream or on error; pipeSelect marks ready descriptors with 1 in the result arrays.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_tmax_webt_net_PipeSocketImpl_##name
#define IOE "java/io/IOException"

static jint fail(JNIEnv *e, const char *cls, const char *what) {
  char m[512];
  snprintf(m, sizeof m, "%s: %s", what, strerror(errno));
  (*e)->ThrowNew(e, (*e)->FindClass(e, cls), m);
  return -1;
}

static void setopt(int fd, int opt, int v) { setsockopt(fd, SOL_SOCKET, opt, &v, sizeof v); }

static int sockopt(int fd, int opt) {
  int v = 0; socklen_t l = sizeof v;
  return getsockopt(fd, SOL_SOCKET, opt, &v, &l) < 0 ? -1 : v;
}

/* connects fd to the socket file at path; a positive timeout (ms) bounds the wait */
static jint uconnect(JNIEnv *e, int fd, jstring path, int timeout) {
  struct sockaddr_un a = { .sun_family = AF_UNIX };
  struct timeval tv = { timeout / 1000, timeout % 1000 * 1000 }, none = { 0, 0 };
  const char *p = (*e)->GetStringUTFChars(e, path, NULL);
  int r = -1, en = ENAMETOOLONG;
  if (strlen(p) < sizeof a.sun_path) {
    strcpy(a.sun_path, p);
    if (timeout > 0) setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    r = connect(fd, (struct sockaddr *) &a, sizeof a);
    en = errno;
    if (timeout > 0) setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
  }
  if (r == 0) r = fd;
  else {
    errno = en;
    fail(e, en == EAGAIN || en == EINPROGRESS ? "java/net/SocketTimeoutException"
         : en == ENAMETOOLONG ? IOE : "java/net/ConnectException", p);
  }
  (*e)->ReleaseStringUTFChars(e, path, p);
  return r;
}

/* reads or writes size bytes at index start of a direct or heap ByteBuffer */
static jint bufio(JNIEnv *e, int fd, jobject bb, jint start, jint size, int wr) {
  char *p = (*e)->GetDirectBufferAddress(e, bb), *tmp = NULL;
  jbyteArray a = NULL; jint off = 0, n;
  if (p == NULL) {
    jclass c = (*e)->GetObjectClass(e, bb);
    a = (*e)->CallObjectMethod(e, bb, (*e)->GetMethodID(e, c, "array", "()[B"));
    off = (*e)->CallIntMethod(e, bb, (*e)->GetMethodID(e, c, "arrayOffset", "()I")) + start;
    if ((*e)->ExceptionCheck(e) || (p = tmp = malloc(size > 0 ? size : 1)) == NULL) return -1;
    if (wr) (*e)->GetByteArrayRegion(e, a, off, size, (jbyte *) tmp);
  } else p += start;
  n = wr ? send(fd, p, size, MSG_NOSIGNAL) : recv(fd, p, size, 0);
  if (n < 0) n = (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) ? 0 : -1;
  else if (n == 0 && !wr && size > 0) n = -1;
  if (tmp != NULL) {
    if (!wr && n > 0) (*e)->SetByteArrayRegion(e, a, off, n, (jbyte *) tmp);
    free(tmp);
  }
  return n;
}

F(jboolean, isBigEndian)(JNIEnv *e, jclass c) {
  union { int i; char b; } u = { 1 };
  return u.b == 0;
}

F(jstring, getenv)(JNIEnv *e, jclass c, jstring name) {
  const char *n = (*e)->GetStringUTFChars(e, name, NULL);
  const char *v = getenv(n);
  (*e)->ReleaseStringUTFChars(e, name, n);
  return v == NULL ? NULL : (*e)->NewStringUTF(e, v);
}

/* tvSec -1 waits without limit; entry i of a result array is 1 when descriptor i is ready */
F(jint, pipeSelect)(JNIEnv *e, jclass c, jintArray rfds, jint rn, jintArray wfds, jint wn,
    jint sec, jint usec, jbyteArray rres, jbyteArray wres) {
  struct pollfd *p = calloc(rn + wn + 1, sizeof *p);
  jint *r = (*e)->GetIntArrayElements(e, rfds, NULL), *w = (*e)->GetIntArrayElements(e, wfds, NULL);
  jbyte *rb = (*e)->GetByteArrayElements(e, rres, NULL), *wb = (*e)->GetByteArrayElements(e, wres, NULL);
  long long ms = sec < 0 ? -1 : (long long) sec * 1000 + usec / 1000;
  int i, n;
  for (i = 0; i < rn; i++) { p[i].fd = r[i]; p[i].events = POLLIN; }
  for (i = 0; i < wn; i++) { p[rn + i].fd = w[i]; p[rn + i].events = POLLOUT; }
  n = poll(p, rn + wn, ms > INT_MAX ? INT_MAX : (int) ms);
#define READY(k) (n > 0 && (p[k].revents & (POLLIN | POLLOUT | POLLHUP | POLLERR)) ? 1 : 0)
  for (i = 0; i < rn; i++) rb[i] = READY(i);
  for (i = 0; i < wn; i++) wb[i] = READY(rn + i);
  (*e)->ReleaseIntArrayElements(e, rfds, r, JNI_ABORT);
  (*e)->ReleaseIntArrayElements(e, wfds, w, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, rres, rb, 0);
  (*e)->ReleaseByteArrayElements(e, wres, wb, 0);
  free(p);
  return n;
}

F(jint, pipeSocket)(JNIEnv *e, jobject o) {
  int fd = socket(AF_UNIX, SOCK_STREAM, 0);
  return fd < 0 ? fail(e, IOE, "socket") : fd;
}

F(jint, pipeConnect)(JNIEnv *e, jobject o, jstring path) {
  int fd = socket(AF_UNIX, SOCK_STREAM, 0);
  if (fd < 0) return fail(e, IOE, "socket");
  if (uconnect(e, fd, path, 0) < 0) { close(fd); return -1; }
  return fd;
}

F(jint, pipeConnect2)(JNIEnv *e, jobject o, jint fd, jstring path, jint timeout) {
  return uconnect(e, fd, path, timeout);
}

F(void, pipeClose)(JNIEnv *e, jobject o, jint fd) {
  if (close(fd) < 0) fail(e, IOE, "close");
}

F(void, setBlocking)(JNIEnv *e, jobject o, jint fd, jint mode) {
  int fl = fcntl(fd, F_GETFL);
  if (fl < 0 || fcntl(fd, F_SETFL, mode ? fl & ~O_NONBLOCK : fl | O_NONBLOCK) < 0)
    fail(e, "java/net/SocketException", "fcntl");
}

F(jint, pipe_1write_1nb_1byte_1buffer)(JNIEnv *e, jobject o, jint fd, jobject b, jint start, jint size) {
  return bufio(e, fd, b, start, size, 1);
}

F(jint, pipe_1read_1nb_1byte_1buffer)(JNIEnv *e, jobject o, jint fd, jobject b, jint start, jint size) {
  return bufio(e, fd, b, start, size, 0);
}

F(void, setReceiveBufferSize)(JNIEnv *e, jobject o, jint fd, jint size) { setopt(fd, SO_RCVBUF, size); }
F(jint, getReceiveBufferSize)(JNIEnv *e, jobject o, jint fd) { return sockopt(fd, SO_RCVBUF); }
F(void, setSendBufferSize)(JNIEnv *e, jobject o, jint fd, jint size) { setopt(fd, SO_SNDBUF, size); }
F(jint, getSendBufferSize)(JNIEnv *e, jobject o, jint fd) { return sockopt(fd, SO_SNDBUF); }
F(void, setKeepAlive)(JNIEnv *e, jobject o, jint fd, jboolean on) { setopt(fd, SO_KEEPALIVE, on); }
F(jboolean, getKeepAlive)(JNIEnv *e, jobject o, jint fd) { return sockopt(fd, SO_KEEPALIVE) > 0; }

F(void, setSoLinger)(JNIEnv *e, jobject o, jint fd, jboolean on, jint val) {
  struct linger l = { on, val };
  setsockopt(fd, SOL_SOCKET, SO_LINGER, &l, sizeof l);
}

/* -1 when lingering is off, as Socket.getSoLinger */
F(jint, getSoLinger)(JNIEnv *e, jobject o, jint fd) {
  struct linger l = { 0, 0 }; socklen_t n = sizeof l;
  return getsockopt(fd, SOL_SOCKET, SO_LINGER, &l, &n) < 0 || !l.l_onoff ? -1 : l.l_linger;
}

/* a Unix-domain socket has no Nagle delay: data always goes out at once */
F(void, setTcpNoDelay)(JNIEnv *e, jobject o, jint fd, jboolean on) {}
F(jboolean, getTcpNoDelay)(JNIEnv *e, jobject o, jint fd) { return JNI_TRUE; }

F(void, shutdownOutput)(JNIEnv *e, jobject o, jint fd) { shutdown(fd, SHUT_WR); }
F(void, shutdownInput)(JNIEnv *e, jobject o, jint fd) { shutdown(fd, SHUT_RD); }

/* blocking write for PipeOutputStream: waits while the descriptor would block */
JNIEXPORT jint JNICALL Java_tmax_webt_net_PipeOutputStream_pipeWrite(JNIEnv *e, jobject o, jint fd,
    jbyteArray b, jint off, jint len) {
  char buf[8192];
  jint n = len < (jint) sizeof buf ? len : (jint) sizeof buf;
  (*e)->GetByteArrayRegion(e, b, off, n, (jbyte *) buf);
  if ((*e)->ExceptionCheck(e)) return 0;
  for (;;) {
    ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
    if (w >= 0) return (jint) w;
    if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) return fail(e, IOE, "write");
    struct pollfd p = { fd, POLLOUT, 0 };
    poll(&p, 1, -1);
  }
}
