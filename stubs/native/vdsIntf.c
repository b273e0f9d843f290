/*
 * Stand-in for the native library vdsIntf (libvdsIntf.so), loaded by Activator and reached through
 * the SWIG JNI classes of com.soldarex.vdf.core.vdsIntf. Written from its callers here
 * (ServerRegistry, SharedMemoryAccessor, VDSClient, the stand-in VDS server), which need:
 * - SharedMemory, made by SharedMemoryFactory.make(name, size, type): a named memory shared between
 *   processes. FILE is a file mapped with mmap, ANON a POSIX shared memory object, UNKNOWN opens
 *   whichever exists (shm first) and creates shm. create() leaves the memory open; attach() returns
 *   a direct ByteBuffer over the mapping in native byte order (the Java side reads a generation
 *   counter with getLong) and may be called again while attached. resize() sets the size of the open
 *   object while it is not attached; deleteNative() removes its name (the stand-in VDS server).
 * - SharedMutex: a mutex named by a string that excludes across processes, here a named POSIX
 *   semaphore of value 1. lock(ms) throws java.util.concurrent.TimeoutException on timeout;
 *   Integer.MAX_VALUE ms waits forever.
 * - ProcessNative.findRunningProcesses(name): the pids of the running processes (all for a null
 *   name, else those whose executable name is the basename of name), as a ProcessIDList.
 * Only the entry points reached from the Java code are here: JNI resolves them lazily.
 *
 * One setting: the environment variable VDSINTF_DIR, the directory of the FILE memories, by default
 * ${TMPDIR:-/tmp}/vdsIntf-<uid>. The shm and semaphore names carry a hash of it, so two settings
 * share nothing.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <semaphore.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(cls, fn) Java_com_soldarex_vdf_core_vdsIntf_##cls##_##fn

enum { TYPE_UNKNOWN, TYPE_FILE, TYPE_ANON };	/* SharedMemoryType */

/* ---- names ---- */

/* The directory of the FILE memories: $VDSINTF_DIR, else ${TMPDIR:-/tmp}/vdsIntf-<uid> */
static void base_dir(char *buf, size_t n)
{
	const char *d = getenv("VDSINTF_DIR");
	const char *t = getenv("TMPDIR");

	if (d && *d)
		snprintf(buf, n, "%s", d);
	else
		snprintf(buf, n, "%s/vdsIntf-%u", t && *t ? t : "/tmp", (unsigned)getuid());
}

static void file_path(char *buf, size_t n, const char *name)
{
	size_t l;

	base_dir(buf, n);
	l = strlen(buf);
	snprintf(buf + l, n - l, "/%s", name);
}

/* Name of a shm object or semaphore: "/vdsIntf-<hash of the directory>-<name>", '/' made '_' */
static void ipc_name(char *buf, size_t n, const char *name)
{
	char dir[PATH_MAX], *p;
	uint32_t h = 2166136261u;	/* FNV-1a */

	base_dir(dir, sizeof dir);
	for (p = dir; *p; p++)
		h = (h ^ (unsigned char)*p) * 16777619u;
	snprintf(buf, n, "/vdsIntf-%08x-%s", (unsigned)h, name);
	for (p = buf + 1; *p; p++)
		if (*p == '/')
			*p = '_';
}

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;

	if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);

	if (c)
		(*env)->ThrowNew(env, c, msg);
}

/* ---- SharedMemory ---- */

typedef struct {
	char *name;
	jlong size;	/* as asked for */
	int type;	/* as given to make */
	int fd;		/* -1 when not open */
	void *ptr;	/* the mapping while attached */
	size_t len;
	int access;	/* of the current attach, None (0) when detached */
} shmem_t;

#define MEM ((shmem_t *)(intptr_t)ptr)

/* Opens the backing object: shm for ANON, the file for FILE, shm then the file for UNKNOWN */
static int open_backing(shmem_t *m, int flags)
{
	char buf[PATH_MAX];
	int fd = -1;

	if (m->type != TYPE_FILE) {
		ipc_name(buf, sizeof buf, m->name);
		fd = shm_open(buf, flags, 0600);
	}
	if (fd < 0 && m->type != TYPE_ANON) {
		file_path(buf, sizeof buf, m->name);
		fd = open(buf, flags, 0600);
	}
	return fd;
}

static jboolean mem_detach(shmem_t *m)
{
	if (!m->ptr)
		return JNI_FALSE;
	munmap(m->ptr, m->len);
	m->ptr = NULL;
	m->access = 0;
	return JNI_TRUE;
}

static jboolean mem_close(shmem_t *m)
{
	mem_detach(m);
	if (m->fd < 0)
		return JNI_FALSE;
	close(m->fd);
	m->fd = -1;
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL JNI(SharedMemNativeJNI, SharedMemoryFactory_1make)
	(JNIEnv *env, jclass cls, jstring name, jlong size, jint type)
{
	shmem_t *m = calloc(1, sizeof *m);

	if (!m || !(m->name = dup_string(env, name))) {
		free(m);
		return 0;
	}
	m->size = size;
	m->type = type;
	m->fd = -1;
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL JNI(SharedMemNativeJNI, delete_1SharedMemory)
	(JNIEnv *env, jclass cls, jlong ptr)
{
	mem_close(MEM);
	free(MEM->name);
	free(MEM);
}

JNIEXPORT jstring JNICALL JNI(SharedMemNativeJNI, SharedMemory_1getId)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return (*env)->NewStringUTF(env, MEM->name);
}

JNIEXPORT jlong JNICALL JNI(SharedMemNativeJNI, SharedMemory_1getSize)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return MEM->size;
}

JNIEXPORT jint JNICALL JNI(SharedMemNativeJNI, SharedMemory_1getType)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return MEM->type;
}

JNIEXPORT jint JNICALL JNI(SharedMemNativeJNI, SharedMemory_1getAccess)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return MEM->access;
}

JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1exists)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	int fd = open_backing(MEM, O_RDONLY);

	if (fd < 0)
		return JNI_FALSE;
	close(fd);
	return JNI_TRUE;
}

/* Creates the object if missing, grows it with zeros to the size, and leaves it open */
JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1create)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	shmem_t *m = MEM;
	char dir[PATH_MAX];
	struct stat st;

	mem_close(m);
	if (m->type == TYPE_FILE) {
		base_dir(dir, sizeof dir);
		mkdir(dir, 0700);
	}
	if ((m->fd = open_backing(m, O_RDWR | O_CREAT)) < 0)
		return JNI_FALSE;
	if (fstat(m->fd, &st) != 0 || (st.st_size < m->size && ftruncate(m->fd, m->size) != 0)) {
		mem_close(m);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1open)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	mem_close(MEM);
	MEM->fd = open_backing(MEM, O_RDWR);
	return MEM->fd >= 0;
}

/* Sets the size of the open object (zeros added when it grows); not while attached */
JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1resize)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self, jlong size)
{
	if (MEM->fd < 0 || MEM->ptr || size <= 0 || ftruncate(MEM->fd, size) != 0)
		return JNI_FALSE;
	MEM->size = size;
	return JNI_TRUE;
}

/* Removes the name of the backing object; handles already open keep it until closed */
JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1deleteNative)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	char buf[PATH_MAX];
	int done = 0;

	if (MEM->type != TYPE_FILE) {
		ipc_name(buf, sizeof buf, MEM->name);
		done = shm_unlink(buf) == 0;
	}
	if (!done && MEM->type != TYPE_ANON) {
		file_path(buf, sizeof buf, MEM->name);
		done = unlink(buf) == 0;
	}
	return done;
}

JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1close)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return mem_close(MEM);
}

/* Maps the open object (read-write whatever the access, so Java writes never fault) */
JNIEXPORT jobject JNICALL JNI(SharedMemNativeJNI, SharedMemory_1attach)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint access)
{
	shmem_t *m = MEM;
	struct stat st;
	jobject buf;
	jclass bo, bb;
	jobject order;

	if (m->fd < 0)
		return NULL;
	if (!m->ptr) {
		if (fstat(m->fd, &st) != 0 || st.st_size <= 0)
			return NULL;
		m->len = m->size > 0 && m->size < st.st_size ? (size_t)m->size : (size_t)st.st_size;
		m->ptr = mmap(NULL, m->len, PROT_READ | PROT_WRITE, MAP_SHARED, m->fd, 0);
		if (m->ptr == MAP_FAILED) {
			m->ptr = NULL;
			return NULL;
		}
	}
	m->access = access;
	buf = (*env)->NewDirectByteBuffer(env, m->ptr, m->len);
	bo = (*env)->FindClass(env, "java/nio/ByteOrder");
	bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
	if (!buf || !bo || !bb)
		return NULL;
	order = (*env)->CallStaticObjectMethod(env, bo,
		(*env)->GetStaticMethodID(env, bo, "nativeOrder", "()Ljava/nio/ByteOrder;"));
	return (*env)->CallObjectMethod(env, buf,
		(*env)->GetMethodID(env, bb, "order", "(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;"), order);
}

JNIEXPORT jboolean JNICALL JNI(SharedMemNativeJNI, SharedMemory_1detach)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return mem_detach(MEM);
}

/* ---- SharedMutex ---- */

typedef struct {
	char *path;	/* the name given to the constructor */
	sem_t *sem;	/* NULL when not open */
} smutex_t;

#define MTX ((smutex_t *)(intptr_t)ptr)

static sem_t *sem_of(smutex_t *x, int flags)
{
	char name[NAME_MAX + 1];
	sem_t *s;

	ipc_name(name, sizeof name, x->path);
	s = sem_open(name, flags, 0600, 1);
	return s == SEM_FAILED ? NULL : s;
}

static jboolean mtx_close(smutex_t *x)
{
	if (!x->sem)
		return JNI_FALSE;
	sem_close(x->sem);
	x->sem = NULL;
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL JNI(SharedMutexNativeJNI, new_1SharedMutex)
	(JNIEnv *env, jclass cls, jstring path)
{
	smutex_t *x;

	if (!path) {
		throw_new(env, "java/lang/NullPointerException", "null string");
		return 0;
	}
	if (!(x = calloc(1, sizeof *x)) || !(x->path = dup_string(env, path))) {
		free(x);
		return 0;
	}
	return (jlong)(intptr_t)x;
}

JNIEXPORT void JNICALL JNI(SharedMutexNativeJNI, delete_1SharedMutex)
	(JNIEnv *env, jclass cls, jlong ptr)
{
	mtx_close(MTX);
	free(MTX->path);
	free(MTX);
}

JNIEXPORT jstring JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1getPath)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return (*env)->NewStringUTF(env, MTX->path);
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1exists)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	sem_t *s = sem_of(MTX, 0);

	if (!s)
		return JNI_FALSE;
	sem_close(s);	/* the same name opened twice in a process is counted, not shared */
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1create)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	mtx_close(MTX);
	return (MTX->sem = sem_of(MTX, O_CREAT)) != NULL;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1open)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	mtx_close(MTX);
	return (MTX->sem = sem_of(MTX, 0)) != NULL;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1close)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return mtx_close(MTX);
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1deleteNative)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	char name[NAME_MAX + 1];

	ipc_name(name, sizeof name, MTX->path);
	return sem_unlink(name) == 0;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1lock_1_1SWIG_10)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	if (!MTX->sem)
		return JNI_FALSE;
	while (sem_wait(MTX->sem) != 0)
		if (errno != EINTR)
			return JNI_FALSE;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1lock_1_1SWIG_11)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint ms)
{
	struct timespec ts;

	if (ms == INT32_MAX)
		return JNI(SharedMutexNativeJNI, SharedMutex_1lock_1_1SWIG_10)(env, cls, ptr, self);
	if (!MTX->sem)
		return JNI_FALSE;
	if (ms < 0)
		ms = 0;
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_sec += ms / 1000;
	ts.tv_nsec += (long)(ms % 1000) * 1000000L;
	if (ts.tv_nsec >= 1000000000L) {
		ts.tv_sec++;
		ts.tv_nsec -= 1000000000L;
	}
	while (sem_timedwait(MTX->sem, &ts) != 0) {
		if (errno == EINTR)
			continue;
		if (errno == ETIMEDOUT)
			throw_new(env, "java/util/concurrent/TimeoutException", MTX->path);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

/* Releases the mutex; false if it was not held, so it never counts above 1 */
JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1unlock_1_1SWIG_10)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	int v;

	if (!MTX->sem || (sem_getvalue(MTX->sem, &v) == 0 && v > 0))
		return JNI_FALSE;
	return sem_post(MTX->sem) == 0;
}

JNIEXPORT jboolean JNICALL JNI(SharedMutexNativeJNI, SharedMutex_1unlock_1_1SWIG_11)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint ms)
{
	return JNI(SharedMutexNativeJNI, SharedMutex_1unlock_1_1SWIG_10)(env, cls, ptr, self);
}

/* ---- ProcessNative, ProcessIDList ---- */

typedef struct {
	jlong n;
	jint *ids;
} pidlist_t;

#define LIST ((pidlist_t *)(intptr_t)ptr)

/* Whether the executable name of the process (its comm, cut to 15 chars) is the basename of name */
static int comm_matches(const char *pid, const char *name)
{
	char path[300], comm[32] = "";
	const char *base = strrchr(name, '/');
	FILE *f;

	snprintf(path, sizeof path, "/proc/%s/comm", pid);
	if (!(f = fopen(path, "r")))
		return 0;
	if (!fgets(comm, sizeof comm, f))
		comm[0] = '\0';
	fclose(f);
	comm[strcspn(comm, "\n")] = '\0';
	return strncmp(comm, base ? base + 1 : name, 15) == 0;
}

JNIEXPORT jlong JNICALL JNI(ProcessUtilsNativeJNI, ProcessNative_1findRunningProcesses)
	(JNIEnv *env, jclass cls, jstring jname)
{
	pidlist_t *l = calloc(1, sizeof *l);
	char *name = dup_string(env, jname);
	DIR *d = opendir("/proc");
	struct dirent *e;
	jlong cap = 0;
	jint *ids;

	while (l && d && (e = readdir(d))) {
		if (!isdigit((unsigned char)e->d_name[0]) || (name && !comm_matches(e->d_name, name)))
			continue;
		if (l->n == cap) {
			cap = cap ? 2 * cap : 256;
			if (!(ids = realloc(l->ids, cap * sizeof *ids)))
				break;
			l->ids = ids;
		}
		l->ids[l->n++] = atoi(e->d_name);
	}
	if (d)
		closedir(d);
	free(name);
	return (jlong)(intptr_t)l;
}

JNIEXPORT jlong JNICALL JNI(ProcessUtilsNativeJNI, ProcessIDList_1size)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self)
{
	return LIST->n;
}

JNIEXPORT jint JNICALL JNI(ProcessUtilsNativeJNI, ProcessIDList_1get)
	(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint i)
{
	if (i < 0 || i >= LIST->n) {
		throw_new(env, "java/lang/IndexOutOfBoundsException", "vector index out of range");
		return 0;
	}
	return LIST->ids[i];
}

JNIEXPORT void JNICALL JNI(ProcessUtilsNativeJNI, delete_1ProcessIDList)
	(JNIEnv *env, jclass cls, jlong ptr)
{
	free(LIST->ids);
	free(LIST);
}
