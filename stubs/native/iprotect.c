/*
 * Stand-in for the secure keyboard's native library iProtectPAB (not served anywhere), built by the
 * build with gcc for cn.zalreria.iprotect.plugin.CKbdJniLib. It keeps one session per keyboard name
 * (the same name gives the same handle), holds the plaintext natively, maps touches on the keyboard
 * surface to keys on a plain grid, checks the accepts/min/max rules, grades strength and encrypts
 * the value with the imported RSA modulus (exponent 65537) through OpenSSL's libcrypto.
 * Drawing is a plain stand-in: the real library renders the keys with OpenGL; here the draw calls
 * do nothing.
 */
#include <jni.h>
#include <regex.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>

#define MAX_SESSIONS 4096
#define MAX_TEXT 64
#define FN(name) Java_cn_zalreria_iprotect_plugin_CKbdJniLib_##name

/* Grids: number keyboard 4 x 3, others 5 x 10; '\b' deletes, '\n' is done. */
static const char NUMBER_KEYS[] = "123456789\b0\n";
static const char FULL_KEYS[] = "1234567890qwertyuiopasdfghjkl_zxcvbnm.,-\b\b\b\b\b\n\n\n\n\n";

typedef struct {
    char name[128];
    char text[MAX_TEXT + 1];
    int len;
    short kbdType, kbdStyle, kbdMode, mode, minLen, maxLen, switchMode, finishMode;
    int contentType, random, vibrator, popMode, width, height;
    char accepts[256], algorithm[64], hashRandom[128], dictFilter[256], factor[128];
    char keys[sizeof(FULL_KEYS)];
    BIGNUM *modulus;
    char lastError[128];
} Session;

static Session *sessions[MAX_SESSIONS];

static Session *get(int handle) {
    return (handle > 0 && handle <= MAX_SESSIONS) ? sessions[handle - 1] : NULL;
}

static void copyString(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void layout(Session *s) {
    strcpy(s->keys, s->kbdType == 0 ? NUMBER_KEYS : FULL_KEYS);
    if (!s->random) return;
    int n = (int) strlen(s->keys);
    for (int i = n - 1; i > 0; i--) {
        if (s->keys[i] == '\b' || s->keys[i] == '\n') continue;
        int j;
        do { j = rand() % (i + 1); } while (s->keys[j] == '\b' || s->keys[j] == '\n');
        char t = s->keys[i]; s->keys[i] = s->keys[j]; s->keys[j] = t;
    }
}

static void clearText(Session *s) {
    memset(s->text, 0, sizeof(s->text));
    s->len = 0;
}

JNIEXPORT jint JNICALL FN(createNativeSession)(JNIEnv *env, jobject o, jstring name) {
    char n[128];
    copyString(env, name, n, sizeof(n));
    int free = -1;
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] && strcmp(sessions[i]->name, n) == 0) return i + 1;
        if (!sessions[i] && free < 0) free = i;
    }
    if (free < 0) return -1;
    Session *s = calloc(1, sizeof(Session));
    snprintf(s->name, sizeof(s->name), "%s", n);
    s->minLen = 6; s->maxLen = 20; s->popMode = 1;
    srand((unsigned) time(NULL) ^ (unsigned) free);
    layout(s);
    sessions[free] = s;
    return free + 1;
}

JNIEXPORT void JNICALL FN(destroyNativeSession)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return;
    BN_free(s->modulus);
    memset(s, 0, sizeof(Session));
    free(s);
    sessions[h - 1] = NULL;
}

JNIEXPORT void JNICALL FN(setNativeSurfaceCreated)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (s) layout(s);
}
JNIEXPORT void JNICALL FN(setNativeDrawFrame)(JNIEnv *env, jobject o, jint h) {}
JNIEXPORT void JNICALL FN(setNativeSurfaceClose)(JNIEnv *env, jobject o, jint h) {}

JNIEXPORT void JNICALL FN(setNativeSurfaceChanged)(JNIEnv *env, jobject o, jint h, jint w, jint ht, jint rotation) {
    Session *s = get(h);
    if (s) { s->width = w; s->height = ht; }
}

/* Returns 0 when nothing changed, 1 when the content changed, 2 when done was pressed. */
JNIEXPORT jint JNICALL FN(setNativeTouchPos)(JNIEnv *env, jobject o, jint h, jint type, jfloat x, jfloat y) {
    Session *s = get(h);
    if (!s || type != 1) return 0;
    if (s->width <= 0 || s->height <= 0) {
        strcpy(s->lastError, "keyboard surface not set");
        return 0;
    }
    int rows = s->kbdType == 0 ? 4 : 5, cols = s->kbdType == 0 ? 3 : 10;
    int r = (int) (y * rows / s->height), c = (int) (x * cols / s->width);
    if (r < 0 || r >= rows || c < 0 || c >= cols) return 0;
    char key = s->keys[r * cols + c];
    if (key == '\n') return 2;
    if (key == '\b') {
        if (s->len == 0) return 0;
        s->text[--s->len] = 0;
        return 1;
    }
    if (s->len >= s->maxLen || s->len >= MAX_TEXT) return 0;
    s->text[s->len++] = key;
    return 1;
}

JNIEXPORT jboolean JNICALL FN(setNativePublicKeyModulus)(JNIEnv *env, jobject o, jint h, jstring hex) {
    Session *s = get(h);
    char buf[1100];
    if (!s) return JNI_FALSE;
    copyString(env, hex, buf, sizeof(buf));
    BIGNUM *n = NULL;
    int digits = BN_hex2bn(&n, buf);
    if (digits == 0 || (size_t) digits != strlen(buf) || BN_num_bits(n) < 512) {
        BN_free(n);
        strcpy(s->lastError, "invalid public key modulus");
        return JNI_FALSE;
    }
    BN_free(s->modulus);
    s->modulus = n;
    return JNI_TRUE;
}

#define SET(fn, jtype, field) \
    JNIEXPORT void JNICALL FN(fn)(JNIEnv *env, jobject o, jint h, jtype v) { Session *s = get(h); if (s) s->field = v; }
#define SET_STRING(fn, field) \
    JNIEXPORT void JNICALL FN(fn)(JNIEnv *env, jobject o, jint h, jstring v) { \
        Session *s = get(h); if (s) copyString(env, v, s->field, sizeof(s->field)); }

SET(setNativeMaxLength, jshort, maxLen)
SET(setNativeMinLength, jshort, minLen)
SET(setNativeKbdStyle, jshort, kbdStyle)
SET(setNativeKbdMode, jshort, kbdMode)
SET(setNativeMode, jshort, mode)
SET(setNativeSwitchMode, jshort, switchMode)
SET(setNativeFinishMode, jshort, finishMode)
SET(setNativeContentType, jint, contentType)
SET(setNativeKbdVibrator, jboolean, vibrator)
SET(setNativePopMode, jboolean, popMode)
SET_STRING(setNativeAccepts, accepts)
SET_STRING(setNativeAlgorithmCode, algorithm)
SET_STRING(setNativeHashRandom, hashRandom)
SET_STRING(setNativeDictionaryFilter, dictFilter)
SET_STRING(setNativeKbdFactor, factor)

JNIEXPORT void JNICALL FN(setNativeKbdRandom)(JNIEnv *env, jobject o, jint h, jboolean v) {
    Session *s = get(h);
    if (s) { s->random = v; layout(s); }
}
JNIEXPORT jboolean JNICALL FN(getNativeKbdVibrator)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    return s && s->vibrator ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jshort JNICALL FN(getNativeContentLen)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    return s ? s->len : 0;
}
JNIEXPORT jint JNICALL FN(clearNativePlaintext)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return -1;
    clearText(s);
    return 0;
}

/* Each character must match the accepts pattern (a POSIX bracket expression such as [0-9a-z]). */
JNIEXPORT jshort JNICALL FN(getNativeVerify)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s || s->len == 0) return -1;
    if (s->len < s->minLen) return -2;
    if (s->accepts[0]) {
        regex_t re;
        if (regcomp(&re, s->accepts, REG_EXTENDED | REG_NOSUB) != 0) {
            strcpy(s->lastError, "invalid accepts");
            return -3;
        }
        for (int i = 0; i < s->len; i++) {
            char one[2] = {s->text[i], 0};
            if (regexec(&re, one, 0, NULL, 0) != 0) { regfree(&re); return -3; }
        }
        regfree(&re);
    }
    return 0;
}

/* E empty; W all one character or a plain run (123456, 654321); F fewer than three distinct
 * characters; M one kind of character; H two kinds; S three or more kinds. */
JNIEXPORT jchar JNICALL FN(getNativeDegree)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s || s->len == 0) return 'E';
    int up = 1, down = 1, same = 1, kinds[4] = {0}, distinct = 0;
    for (int i = 0; i < s->len; i++) {
        char c = s->text[i];
        if (i > 0) {
            up &= c == s->text[i - 1] + 1;
            down &= c == s->text[i - 1] - 1;
            same &= c == s->text[i - 1];
        }
        if (!memchr(s->text, c, i)) distinct++;
        kinds[c >= '0' && c <= '9' ? 0 : c >= 'a' && c <= 'z' ? 1 : c >= 'A' && c <= 'Z' ? 2 : 3] = 1;
    }
    if (same || up || down) return 'W';
    if (distinct < 3) return 'F';
    int k = kinds[0] + kinds[1] + kinds[2] + kinds[3];
    return k == 1 ? 'M' : k == 2 ? 'H' : 'S';
}

static jstring hexOf(JNIEnv *env, const unsigned char *b, int n) {
    char *out = malloc(n * 2 + 1);
    for (int i = 0; i < n; i++) sprintf(out + i * 2, "%02X", b[i]);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL FN(getNativeMeasureValue)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return NULL;
    unsigned char md[SHA256_DIGEST_LENGTH];
    char buf[sizeof(s->hashRandom) + MAX_TEXT + 1];
    snprintf(buf, sizeof(buf), "%s%s", s->hashRandom, s->text);
    SHA256((unsigned char *) buf, strlen(buf), md);
    return hexOf(env, md, sizeof(md));
}

static jstring encrypt(JNIEnv *env, Session *s, const char *first, const char *second) {
    if (!s) return NULL;
    if (!s->modulus) { strcpy(s->lastError, "no public key imported"); return NULL; }
    if (s->len == 0) { strcpy(s->lastError, "empty content"); return NULL; }
    char msg[512];
    snprintf(msg, sizeof(msg), "%s%s", first, second);
    RSA *rsa = RSA_new();
    BIGNUM *e = BN_new();
    BN_set_word(e, 65537);
    RSA_set0_key(rsa, BN_dup(s->modulus), e, NULL);
    unsigned char out[512];
    int n = (int) strlen(msg) <= RSA_size(rsa) - 11
            ? RSA_public_encrypt((int) strlen(msg), (unsigned char *) msg, out, rsa, RSA_PKCS1_PADDING) : -1;
    RSA_free(rsa);
    if (n <= 0) { strcpy(s->lastError, "encryption failed"); return NULL; }
    return hexOf(env, out, n);
}

JNIEXPORT jstring JNICALL FN(getNativeContent)(JNIEnv *env, jobject o, jint h, jstring ts) {
    char t[256];
    copyString(env, ts, t, sizeof(t));
    Session *s = get(h);
    return encrypt(env, s, s ? s->text : "", t);
}

JNIEXPORT jstring JNICALL FN(getNativePinContent)(JNIEnv *env, jobject o, jint h, jstring ts) {
    char t[256];
    copyString(env, ts, t, sizeof(t));
    strncat(t, ":", sizeof(t) - strlen(t) - 1);
    Session *s = get(h);
    return encrypt(env, s, t, s ? s->text : "");
}

JNIEXPORT jlong JNICALL FN(getNativeVersion)(JNIEnv *env, jobject o, jint h) { return 10500; }

JNIEXPORT jstring JNICALL FN(getNativeLastError)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    return (*env)->NewStringUTF(env, s ? s->lastError : "invalid handle");
}

JNIEXPORT void JNICALL FN(setNativeKbdType)(JNIEnv *env, jobject o, jint h, jshort v) {
    Session *s = get(h);
    if (s) { s->kbdType = v; layout(s); }
}
