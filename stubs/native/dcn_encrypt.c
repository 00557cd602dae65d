/* Stand-in for the SDK's native signing/encryption library (libdcn_encrypt, JNI for com.dorrevik.db.DatabaseUtil).
 *
 * Algorithms:
 *   signParam      FNV-1a 64 over "dcn-sign", then per value 0x1F + UTF-8 bytes (0x00 for null), 16 hex digits
 *   sdkEncrypt     hex of UTF-8 bytes XOR "dcn-encrypt" (the server reverses it)
 *   hashDeviceInfo FNV-1a 64 over packageName|MANUFACTURER|MODEL|FINGERPRINT
 *   getDeviceStats MODEL_SDK_INT_RELEASE with chars outside [A-Za-z0-9._-] replaced by '_'
 *   load/getVersion/unload  dlopen a dynamic library and ask it for dcn_dynamic_version()
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FNV_BASIS 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

static const char HEX[] = "0123456789abcdef";
static const char KEY[] = "dcn-encrypt";

static void *dyn_handle;
static pthread_mutex_t dyn_lock = PTHREAD_MUTEX_INITIALIZER;

static uint64_t fnv(uint64_t h, const unsigned char *p, size_t n)
{
	size_t i;
	for (i = 0; i < n; i++) {
		h ^= p[i];
		h *= FNV_PRIME;
	}
	return h;
}

static jstring hash_string(JNIEnv *env, uint64_t h)
{
	char out[17];
	int i;
	for (i = 15; i >= 0; i--) {
		out[i] = HEX[h & 0xf];
		h >>= 4;
	}
	out[16] = 0;
	return (*env)->NewStringUTF(env, out);
}

/* UTF-8 bytes of s as Java's getBytes(UTF_8) gives them (a lone surrogate becomes '?').
 * Returns a malloc'ed buffer (NUL-terminated) and its length in *len, or NULL for a null string or no memory. */
static unsigned char *utf8_of(JNIEnv *env, jstring s, size_t *len)
{
	jsize n, i;
	jchar *c;
	unsigned char *out;
	size_t k = 0;

	*len = 0;
	if (s == NULL)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	c = malloc(sizeof(jchar) * (n + 1));
	out = malloc((size_t)n * 3 + 1);
	if (c == NULL || out == NULL) {
		free(c);
		free(out);
		return NULL;
	}
	(*env)->GetStringRegion(env, s, 0, n, c);
	for (i = 0; i < n; i++) {
		uint32_t u = c[i];
		if (u >= 0xd800 && u <= 0xdbff && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] <= 0xdfff) {
			u = 0x10000 + ((u - 0xd800) << 10) + (c[i + 1] - 0xdc00);
			i++;
		} else if (u >= 0xd800 && u <= 0xdfff) {
			u = '?';
		}
		if (u < 0x80) {
			out[k++] = (unsigned char)u;
		} else if (u < 0x800) {
			out[k++] = 0xc0 | (u >> 6);
			out[k++] = 0x80 | (u & 0x3f);
		} else if (u < 0x10000) {
			out[k++] = 0xe0 | (u >> 12);
			out[k++] = 0x80 | ((u >> 6) & 0x3f);
			out[k++] = 0x80 | (u & 0x3f);
		} else {
			out[k++] = 0xf0 | (u >> 18);
			out[k++] = 0x80 | ((u >> 12) & 0x3f);
			out[k++] = 0x80 | ((u >> 6) & 0x3f);
			out[k++] = 0x80 | (u & 0x3f);
		}
	}
	out[k] = 0;
	free(c);
	*len = k;
	return out;
}

/* A static String field of an android.os class, or NULL when the class, the field or its value is missing. */
static jstring static_string(JNIEnv *env, const char *cls, const char *name)
{
	jclass c = (*env)->FindClass(env, cls);
	jfieldID f;
	jstring v = NULL;

	if (c == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	f = (*env)->GetStaticFieldID(env, c, name, "Ljava/lang/String;");
	if (f == NULL)
		(*env)->ExceptionClear(env);
	else
		v = (*env)->GetStaticObjectField(env, c, f);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		v = NULL;
	}
	(*env)->DeleteLocalRef(env, c);
	return v;
}

static jstring package_name(JNIEnv *env, jobject ctx)
{
	jclass c;
	jmethodID m;
	jstring v = NULL;

	if (ctx == NULL)
		return NULL;
	c = (*env)->GetObjectClass(env, ctx);
	m = (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;");
	if (m != NULL)
		v = (*env)->CallObjectMethod(env, ctx, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		v = NULL;
	}
	(*env)->DeleteLocalRef(env, c);
	return v;
}

JNIEXPORT jstring JNICALL
Java_com_dorrevik_db_DatabaseUtil_signParam(JNIEnv *env, jclass cls, jobject ctx, jobjectArray values)
{
	static const unsigned char sep = 0x1f, nul = 0x00;
	uint64_t h = fnv(FNV_BASIS, (const unsigned char *)"dcn-sign", 8);
	jsize n = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
	jsize i;

	for (i = 0; i < n; i++) {
		jstring v = (*env)->GetObjectArrayElement(env, values, i);
		h = fnv(h, &sep, 1);
		if (v == NULL) {
			h = fnv(h, &nul, 1);
		} else {
			size_t len;
			unsigned char *b = utf8_of(env, v, &len);
			if (b == NULL)
				return NULL;
			h = fnv(h, b, len);
			free(b);
			(*env)->DeleteLocalRef(env, v);
		}
	}
	return hash_string(env, h);
}

JNIEXPORT jstring JNICALL
Java_com_dorrevik_db_DatabaseUtil_sdkEncrypt(JNIEnv *env, jclass cls, jstring plain)
{
	size_t len, i;
	unsigned char *b;
	char *out;
	jstring r;

	if (plain == NULL)
		return NULL;
	b = utf8_of(env, plain, &len);
	out = malloc(len * 2 + 1);
	if (b == NULL || out == NULL) {
		free(b);
		free(out);
		return NULL;
	}
	for (i = 0; i < len; i++) {
		unsigned char x = b[i] ^ (unsigned char)KEY[i % 11];
		out[2 * i] = HEX[x >> 4];
		out[2 * i + 1] = HEX[x & 0xf];
	}
	out[2 * len] = 0;
	r = (*env)->NewStringUTF(env, out);
	free(b);
	free(out);
	return r;
}

JNIEXPORT jstring JNICALL
Java_com_dorrevik_db_DatabaseUtil_hashDeviceInfo(JNIEnv *env, jclass cls, jobject ctx)
{
	static const unsigned char bar = '|';
	jstring pieces[4];
	uint64_t h = FNV_BASIS;
	int i;

	pieces[0] = package_name(env, ctx);
	pieces[1] = static_string(env, "android/os/Build", "MANUFACTURER");
	pieces[2] = static_string(env, "android/os/Build", "MODEL");
	pieces[3] = static_string(env, "android/os/Build", "FINGERPRINT");
	for (i = 0; i < 4; i++) {
		size_t len;
		unsigned char *b = utf8_of(env, pieces[i], &len);
		if (i > 0)
			h = fnv(h, &bar, 1);
		if (b != NULL) {
			h = fnv(h, b, len);
			free(b);
		}
		if (pieces[i] != NULL)
			(*env)->DeleteLocalRef(env, pieces[i]);
	}
	return hash_string(env, h);
}

static int keep_char(jchar c)
{
	return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
		|| c == '.' || c == '_' || c == '-';
}

/* Appends s to out (from *k on), each char outside [A-Za-z0-9._-] as '_'. out must have room. */
static void append_safe(JNIEnv *env, jstring s, char *out, size_t *k)
{
	jsize n, i;
	const jchar *c;

	if (s == NULL)
		return;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	if (c == NULL)
		return;
	for (i = 0; i < n; i++)
		out[(*k)++] = keep_char(c[i]) ? (char)c[i] : '_';
	(*env)->ReleaseStringChars(env, s, c);
}

JNIEXPORT jstring JNICALL
Java_com_dorrevik_db_DatabaseUtil_getDeviceStats(JNIEnv *env, jclass cls, jobject ctx)
{
	jstring model = static_string(env, "android/os/Build", "MODEL");
	jstring release = static_string(env, "android/os/Build$VERSION", "RELEASE");
	jclass ver = (*env)->FindClass(env, "android/os/Build$VERSION");
	char sdk[16] = "";
	size_t cap = 32, k = 0;
	char *out;
	jstring r;

	if (ver == NULL) {
		(*env)->ExceptionClear(env);
	} else {
		jfieldID f = (*env)->GetStaticFieldID(env, ver, "SDK_INT", "I");
		if (f != NULL)
			snprintf(sdk, sizeof(sdk), "%d", (int)(*env)->GetStaticIntField(env, ver, f));
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			sdk[0] = 0;
		}
		(*env)->DeleteLocalRef(env, ver);
	}
	if (model != NULL)
		cap += (*env)->GetStringLength(env, model);
	if (release != NULL)
		cap += (*env)->GetStringLength(env, release);
	out = malloc(cap);
	if (out == NULL)
		return NULL;
	append_safe(env, model, out, &k);
	out[k++] = '_';
	memcpy(out + k, sdk, strlen(sdk));
	k += strlen(sdk);
	out[k++] = '_';
	append_safe(env, release, out, &k);
	out[k] = 0;
	r = (*env)->NewStringUTF(env, out);
	free(out);
	return r;
}

static void unload_locked(void)
{
	if (dyn_handle != NULL) {
		dlclose(dyn_handle);
		dyn_handle = NULL;
	}
}

JNIEXPORT void JNICALL
Java_com_dorrevik_db_DatabaseUtil_unload(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&dyn_lock);
	unload_locked();
	pthread_mutex_unlock(&dyn_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_dorrevik_db_DatabaseUtil_load(JNIEnv *env, jclass cls, jstring path)
{
	size_t len;
	unsigned char *p;
	jboolean ok;

	pthread_mutex_lock(&dyn_lock);
	unload_locked();
	p = utf8_of(env, path, &len);
	if (p != NULL) {
		dyn_handle = dlopen((const char *)p, RTLD_NOW | RTLD_LOCAL);
		free(p);
	}
	ok = dyn_handle != NULL ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&dyn_lock);
	return ok;
}

JNIEXPORT jstring JNICALL
Java_com_dorrevik_db_DatabaseUtil_getVersion(JNIEnv *env, jclass cls)
{
	const char *(*version)(void);
	const char *v = NULL;
	jstring r = NULL;

	pthread_mutex_lock(&dyn_lock);
	if (dyn_handle != NULL) {
		*(void **)&version = dlsym(dyn_handle, "dcn_dynamic_version");
		if (version != NULL)
			v = version();
		if (v != NULL)
			r = (*env)->NewStringUTF(env, v);
	}
	pthread_mutex_unlock(&dyn_lock);
	return r;
}
