/*
 * Stand-in for the secure keyboard's native library iProtectPAB (not served anywhere), built by the
 * build with gcc for cn.zalreria.iprotect.plugin.CKbdJniLib. It keeps one session per keyboard name
 * (the same name gives the same handle; a new session gets a handle no earlier session had), holds
 * the plaintext natively, maps touches on the keyboard surface to keys on a plain grid, checks the
 * accepts/min/max rules, grades strength and encrypts through OpenSSL's libcrypto.
 * Keys: the server key (value and PIN value) and the app key (encrypted PIN code), each in one of
 * these forms, a malformed one answering false with the last error set:
 * - modulus: the RSA modulus in hex, exponent 65537;
 * - DER: Base64 of an RSA public key in DER (SubjectPublicKeyInfo);
 * - Blob: Base64 of a CryptoAPI PUBLICKEYBLOB (BLOBHEADER, RSAPUBKEY "RSA1", little-endian modulus);
 * - ECC (server key only): x and y in hex of a point on the SM2 curve, encrypted to with SM2
 *   (OpenSSL's DER ciphertext).
 * RSA encrypts with PKCS#1 v1.5 padding; value and PIN value come back in hex. The encrypted PIN
 * code is the challenge code followed by the typed PIN, under the app key (the server key when no
 * app key was given).
 * Drawing is a plain stand-in: the real library renders the keys, the pop and pop-top surfaces and
 * the input surface with OpenGL; here those draw calls do nothing. The stand-in raises no
 * asynchronous messages, so getNativeMessages answers an empty array.
 */
#include <jni.h>
#include <regex.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/sha.h>

#define MAX_SESSIONS 4096
#define MAX_TEXT 64
#define FN(name) Java_cn_zalreria_iprotect_plugin_CKbdJniLib_##name

/* Grids: number keyboard 4 x 3, others 5 x 10; '\b' deletes, '\n' is done. */
static const char NUMBER_KEYS[] = "123456789\b0\n";
static const char FULL_KEYS[] = "1234567890qwertyuiopasdfghjkl_zxcvbnm.,-\b\b\b\b\b\n\n\n\n\n";

typedef struct {
    int handle;
    char name[128];
    char text[MAX_TEXT + 1];
    int len;
    short kbdType, kbdStyle, kbdMode, mode, minLen, maxLen, switchMode, finishMode;
    int contentType, random, vibrator, popMode, width, height;
    char accepts[256], algorithm[64], hashRandom[128], dictFilter[256], factor[128];
    char keys[sizeof(FULL_KEYS)];
    EVP_PKEY *key, *appKey;
    unsigned char challenge[256];
    int challengeLen;
    char lastError[128];
} Session;

static Session *sessions[MAX_SESSIONS];
static int lastHandle;

static int slotOf(int handle) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] && sessions[i]->handle == handle) return i;
    }
    return -1;
}

static Session *get(int handle) {
    int i = slotOf(handle);
    return i < 0 ? NULL : sessions[i];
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
        if (sessions[i] && strcmp(sessions[i]->name, n) == 0) return sessions[i]->handle;
        if (!sessions[i] && free < 0) free = i;
    }
    if (free < 0) return -1;
    Session *s = calloc(1, sizeof(Session));
    s->handle = ++lastHandle;
    snprintf(s->name, sizeof(s->name), "%s", n);
    s->minLen = 6; s->maxLen = 20; s->popMode = 1;
    srand((unsigned) time(NULL) ^ (unsigned) free);
    layout(s);
    sessions[free] = s;
    return s->handle;
}

JNIEXPORT void JNICALL FN(destroyNativeSession)(JNIEnv *env, jobject o, jint h) {
    int i = slotOf(h);
    if (i < 0) return;
    Session *s = sessions[i];
    EVP_PKEY_free(s->key);
    EVP_PKEY_free(s->appKey);
    memset(s, 0, sizeof(Session));
    free(s);
    sessions[i] = NULL;
}

JNIEXPORT void JNICALL FN(setNativeSurfaceCreated)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (s) layout(s);
}
#define NO_DRAW(fn) JNIEXPORT void JNICALL FN(fn)(JNIEnv *env, jobject o, jint h) {}
#define NO_RESIZE(fn) JNIEXPORT void JNICALL FN(fn)(JNIEnv *env, jobject o, jint h, jint w, jint ht) {}
NO_DRAW(setNativeDrawFrame)
NO_DRAW(setNativeSurfaceClose)
NO_DRAW(setNativePopSurfaceCreated)
NO_DRAW(setNativePopTopSurfaceCreated)
NO_DRAW(setNativePopTopDrawFrame)
NO_DRAW(setNativeInputSurfaceCreated)
NO_DRAW(setNativeInputDrawFrame)
NO_RESIZE(setNativePopSurfaceChanged)
NO_RESIZE(setNativePopTopSurfaceChanged)
NO_RESIZE(setNativeInputSurfaceChanged)
JNIEXPORT void JNICALL FN(setNativePopDrawFrame)(JNIEnv *env, jobject o, jint h, jboolean isShow) {}

JNIEXPORT jobjectArray JNICALL FN(getNativeMessages)(JNIEnv *env, jobject o) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT void JNICALL FN(setNativeSurfaceChanged)(JNIEnv *env, jobject o, jint h, jint w, jint ht, jint rotation) {
    Session *s = get(h);
    if (s) { s->width = w; s->height = ht; }
}

/* Returns 0 when nothing changed, 1 when the content changed, 2 when done was pressed, 3 when done
 * was pressed and the session's finish mode (not 0) keeps the keyboard open. */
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
    if (key == '\n') return s->finishMode == 0 ? 2 : 3;
    if (key == '\b') {
        if (s->len == 0) return 0;
        s->text[--s->len] = 0;
        return 1;
    }
    if (s->len >= s->maxLen || s->len >= MAX_TEXT) return 0;
    s->text[s->len++] = key;
    return 1;
}

/* A number written in hex and nothing else, or NULL. */
static BIGNUM *hexNumber(const char *hex) {
    BIGNUM *n = NULL;
    int digits = BN_hex2bn(&n, hex);
    if (digits == 0 || (size_t) digits != strlen(hex)) {
        BN_free(n);
        return NULL;
    }
    return n;
}

static EVP_PKEY *rsaKey(BIGNUM *n, unsigned long exponent) {
    RSA *rsa = RSA_new();
    BIGNUM *e = BN_new();
    BN_set_word(e, exponent);
    RSA_set0_key(rsa, n, e, NULL);
    EVP_PKEY *key = EVP_PKEY_new();
    EVP_PKEY_assign_RSA(key, rsa);
    return key;
}

static EVP_PKEY *fromModulus(const char *hex) {
    BIGNUM *n = hexNumber(hex);
    if (!n || BN_num_bits(n) < 512) {
        BN_free(n);
        return NULL;
    }
    return rsaKey(n, 65537);
}

/* Decodes Base64 into out (three bytes for every four characters); answers the length or -1. */
static int base64(const char *text, unsigned char *out) {
    int len = (int) strlen(text);
    if (len == 0 || len % 4) return -1;
    int n = EVP_DecodeBlock(out, (const unsigned char *) text, len);
    if (n < 0) return -1;
    return n - (text[len - 1] == '=') - (text[len - 2] == '=');
}

static EVP_PKEY *fromDER(const char *text) {
    unsigned char der[1536];
    const unsigned char *p = der;
    int n = base64(text, der);
    EVP_PKEY *key = n > 0 ? d2i_PUBKEY(NULL, &p, n) : NULL;
    if (key && (EVP_PKEY_get_base_id(key) != EVP_PKEY_RSA || p != der + n)) {
        EVP_PKEY_free(key);
        key = NULL;
    }
    return key;
}

/* BLOBHEADER (type 6 PUBLICKEYBLOB, version, reserved, algorithm), RSAPUBKEY ("RSA1", bit length,
 * exponent), then the modulus, little-endian. */
static EVP_PKEY *fromBlob(const char *text) {
    unsigned char b[1536];
    int n = base64(text, b);
    if (n < 20 || b[0] != 6 || memcmp(b + 8, "RSA1", 4) != 0) return NULL;
    unsigned long bits = b[12] | b[13] << 8 | b[14] << 16 | (unsigned long) b[15] << 24;
    unsigned long exponent = b[16] | b[17] << 8 | b[18] << 16 | (unsigned long) b[19] << 24;
    if (bits < 512 || bits % 8 || (unsigned long) n < 20 + bits / 8 || exponent < 3 || exponent % 2 == 0) {
        return NULL;
    }
    return rsaKey(BN_lebin2bn(b + 20, (int) (bits / 8), NULL), exponent);
}

/* A point on the SM2 curve: libcrypto makes it an SM2 key. */
static EVP_PKEY *fromPoint(const char *xHex, const char *yHex) {
    BIGNUM *x = hexNumber(xHex), *y = hexNumber(yHex);
    EC_KEY *ec = EC_KEY_new_by_curve_name(NID_sm2);
    EVP_PKEY *key = NULL;
    if (x && y && EC_KEY_set_public_key_affine_coordinates(ec, x, y) == 1) {
        key = EVP_PKEY_new();
        EVP_PKEY_assign_EC_KEY(key, ec);
        ec = NULL;
    }
    EC_KEY_free(ec);
    BN_free(x);
    BN_free(y);
    return key;
}

/* Keeps a parsed key in its slot, in place of the one before; a key that did not parse answers false. */
static jboolean keep(Session *s, EVP_PKEY **slot, EVP_PKEY *key) {
    if (!key) {
        strcpy(s->lastError, "invalid public key");
        return JNI_FALSE;
    }
    EVP_PKEY_free(*slot);
    *slot = key;
    return JNI_TRUE;
}

#define IMPORT(fn, slot, parse) \
    JNIEXPORT jboolean JNICALL FN(fn)(JNIEnv *env, jobject o, jint h, jstring v) { \
        Session *s = get(h); char buf[2048]; \
        if (!s) return JNI_FALSE; \
        copyString(env, v, buf, sizeof(buf)); \
        return keep(s, &s->slot, parse(buf)); }

IMPORT(setNativePublicKeyModulus, key, fromModulus)
IMPORT(setNativePublicKeyDER, key, fromDER)
IMPORT(setNativePublicKeyBlob, key, fromBlob)
IMPORT(setNativePublicKeyAppModulus, appKey, fromModulus)
IMPORT(setNativePublicKeyAppDER, appKey, fromDER)
IMPORT(setNativePublicKeyAppBlob, appKey, fromBlob)

JNIEXPORT jboolean JNICALL FN(setNativePublicKeyECC)(JNIEnv *env, jobject o, jint h, jstring x, jstring y) {
    Session *s = get(h);
    char xs[130], ys[130];
    if (!s) return JNI_FALSE;
    copyString(env, x, xs, sizeof(xs));
    copyString(env, y, ys, sizeof(ys));
    return keep(s, &s->key, fromPoint(xs, ys));
}

JNIEXPORT void JNICALL FN(setNativeChallengeCode)(JNIEnv *env, jobject o, jint h, jbyteArray code) {
    Session *s = get(h);
    if (!s) return;
    jsize n = code ? (*env)->GetArrayLength(env, code) : 0;
    s->challengeLen = n < (jsize) sizeof(s->challenge) ? n : (jsize) sizeof(s->challenge);
    if (s->challengeLen) (*env)->GetByteArrayRegion(env, code, 0, s->challengeLen, (jbyte *) s->challenge);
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

/* Encrypts msg with key (RSA with PKCS#1 v1.5 padding, or SM2); the caller frees what it answers. */
static unsigned char *seal(Session *s, EVP_PKEY *key, const unsigned char *msg, size_t len, size_t *outLen) {
    if (!key) { strcpy(s->lastError, "no public key imported"); return NULL; }
    if (s->len == 0) { strcpy(s->lastError, "empty content"); return NULL; }
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    unsigned char *out = NULL;
    if (ctx && EVP_PKEY_encrypt_init(ctx) > 0
            && (EVP_PKEY_get_base_id(key) != EVP_PKEY_RSA || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0)
            && EVP_PKEY_encrypt(ctx, NULL, outLen, msg, len) > 0) {
        out = malloc(*outLen);
        if (EVP_PKEY_encrypt(ctx, out, outLen, msg, len) <= 0) { free(out); out = NULL; }
    }
    EVP_PKEY_CTX_free(ctx);
    if (!out) strcpy(s->lastError, "encryption failed");
    return out;
}

static jstring encrypt(JNIEnv *env, Session *s, const char *first, const char *second) {
    if (!s) return NULL;
    char msg[512];
    snprintf(msg, sizeof(msg), "%s%s", first, second);
    size_t n;
    unsigned char *out = seal(s, s->key, (unsigned char *) msg, strlen(msg), &n);
    jstring r = out ? hexOf(env, out, (int) n) : NULL;
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(getNativeEncryptedPinCode)(JNIEnv *env, jobject o, jint h) {
    Session *s = get(h);
    if (!s) return NULL;
    if (s->challengeLen == 0) { strcpy(s->lastError, "no challenge code"); return NULL; }
    unsigned char msg[sizeof(s->challenge) + MAX_TEXT];
    memcpy(msg, s->challenge, s->challengeLen);
    memcpy(msg + s->challengeLen, s->text, s->len);
    size_t n;
    unsigned char *out = seal(s, s->appKey ? s->appKey : s->key, msg, s->challengeLen + s->len, &n);
    if (!out) return NULL;
    jbyteArray r = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (jbyte *) out);
    free(out);
    return r;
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
