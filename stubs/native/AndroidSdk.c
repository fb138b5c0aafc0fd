/*
 * Stand-in for the proprietary native recognition core (libAndroidSdk), which cannot be had.
 * It implements the seven native methods of com.ralnevio.core.NativeWrapper through JNI so the
 * library's Java code runs, and it recognises nothing:
 *   12100 set licence  - always refuses the licence; reports its version, its scenarios and
 *                        that it can read RFID chips.
 *   12109 check db     - with {"initParam":{"rootPath":..}}: whether <rootPath>/db.dat is missing
 *                        ({"downloadDbJson":bool}); with a database description: the "url" and
 *                        "hash" it names, or nothing when it names none.
 *   12105/12106/12107  - empty answers.
 *   12101/12104        - a finished result with nothing recognised.
 *   RFID reads         - a finished result with nothing read; no command goes to the tag.
 *   image getters      - none (null).
 * Plain portable C (no asm); built with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define CMD_SET_LICENSE 12100
#define CMD_PROCESS 12101
#define CMD_PROCESS_IMAGE 12104
#define CMD_CHECK_DATABASE 12109

#define NOTHING_RECOGNISED "{\"ProcessingFinished\":1,\"ContainerList\":{\"List\":[]}}"

typedef struct {
    char *data;
    size_t len;
    size_t cap;
} buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        char *p;
        while (b->len + n + 1 > cap) cap *= 2;
        p = realloc(b->data, cap);
        if (p == NULL) return;
        b->data = p;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void buf_str(buf_t *b, const char *s) {
    buf_add(b, s, strlen(s));
}

/* Appends s as a quoted JSON string. */
static void buf_json_string(buf_t *b, const char *s) {
    char esc[8];
    buf_add(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            esc[0] = '\\';
            esc[1] = (char) c;
            buf_add(b, esc, 2);
        } else if (c < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", c);
            buf_add(b, esc, 6);
        } else {
            buf_add(b, (const char *) &c, 1);
        }
    }
    buf_add(b, "\"", 1);
}

static void put_utf8(buf_t *b, unsigned int cp) {
    char u[4];
    if (cp < 0x80) {
        u[0] = (char) cp;
        buf_add(b, u, 1);
    } else if (cp < 0x800) {
        u[0] = (char) (0xC0 | (cp >> 6));
        u[1] = (char) (0x80 | (cp & 0x3F));
        buf_add(b, u, 2);
    } else {
        u[0] = (char) (0xE0 | (cp >> 12));
        u[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        u[2] = (char) (0x80 | (cp & 0x3F));
        buf_add(b, u, 3);
    }
}

/*
 * Finds "key": "value" in JSON text and returns the unescaped value (malloc'ed), or NULL when the
 * key has no string value.
 */
static char *json_string_value(const char *json, const char *key) {
    size_t klen = strlen(key);
    const char *p = json;
    while (json != NULL && (p = strstr(p, "\"")) != NULL) {
        const char *q;
        p++;
        if (strncmp(p, key, klen) != 0 || p[klen] != '"') continue;
        q = p + klen + 1;
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        if (*q != ':') continue;
        q++;
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        if (*q != '"') return NULL;
        {
            buf_t out = {0};
            buf_add(&out, "", 0);
            for (q++; *q && *q != '"'; q++) {
                if (*q != '\\') {
                    buf_add(&out, q, 1);
                    continue;
                }
                q++;
                switch (*q) {
                    case 'n': buf_add(&out, "\n", 1); break;
                    case 't': buf_add(&out, "\t", 1); break;
                    case 'r': buf_add(&out, "\r", 1); break;
                    case 'b': buf_add(&out, "\b", 1); break;
                    case 'f': buf_add(&out, "\f", 1); break;
                    case 'u': {
                        unsigned int cp = 0;
                        int i;
                        for (i = 1; i <= 4 && q[i]; i++) {
                            char h = q[i];
                            cp = cp * 16 + (unsigned int) (h >= 'a' ? h - 'a' + 10 : h >= 'A' ? h - 'A' + 10 : h - '0');
                        }
                        q += i - 1;
                        put_utf8(&out, cp);
                        break;
                    }
                    case '\0': q--; break;
                    default: buf_add(&out, q, 1); break;
                }
            }
            return out.data;
        }
    }
    return NULL;
}

/* Size of <rootPath>/db.dat, or -1 when it is missing. */
static long database_size(const char *params) {
    struct stat st;
    long size = -1;
    char *root = json_string_value(params, "rootPath");
    if (root != NULL) {
        buf_t path = {0};
        buf_str(&path, root);
        buf_str(&path, "/db.dat");
        if (path.data != NULL && stat(path.data, &st) == 0 && S_ISREG(st.st_mode)) size = (long) st.st_size;
        free(path.data);
        free(root);
    }
    return size;
}

static void set_license(buf_t *out, const char *params) {
    char num[32];
    long size = database_size(params);
    buf_str(out, "{\"license\":{\"status\":false,\"message\":\"The license is not valid\",\"showLogo\":true},");
    buf_str(out, "\"initialized\":{\"rfid\":true},");
    buf_str(out, "\"coreInfo\":{\"CoreVersion\":\"0.1-stand-in\",\"CoreMode\":\"stand-in\"");
    if (size >= 0) {
        snprintf(num, sizeof num, "%ld", size);
        buf_str(out, ",\"DocList\":{\"size\":");
        buf_str(out, num);
        buf_str(out, "}");
    }
    buf_str(out, "},\"scenario\":[");
    buf_str(out, "{\"name\":\"Locate\",\"caption\":\"Locate\",\"desc\":\"Finds the document on the image\","
                 "\"multiPageOff\":1,\"frameOrientation\":0,\"frameKWHLandscape\":1.42,\"frameKWHPortrait\":0.7,\"UVTorch\":false},");
    buf_str(out, "{\"name\":\"MRZ\",\"caption\":\"MRZ\",\"desc\":\"Reads the machine-readable zone\","
                 "\"multiPageOff\":1,\"frameOrientation\":0,\"frameKWHLandscape\":1.42,\"frameKWHPortrait\":0.7,\"UVTorch\":false}");
    buf_str(out, "]}");
}

static void check_database(buf_t *out, const char *params) {
    if (params != NULL && strstr(params, "\"initParam\"") != NULL) {
        buf_str(out, database_size(params) < 0 ? "{\"downloadDbJson\":true}" : "{\"downloadDbJson\":false}");
    } else {
        char *url = json_string_value(params, "url");
        char *hash = json_string_value(params, "hash");
        if (url != NULL && hash != NULL) {
            buf_str(out, "{\"url\":");
            buf_json_string(out, url);
            buf_str(out, ",\"hash\":");
            buf_json_string(out, hash);
            buf_str(out, "}");
        }
        free(url);
        free(hash);
    }
}

static jstring answer(JNIEnv *env, jint command, jstring jparams) {
    buf_t out = {0};
    const char *params = jparams != NULL ? (*env)->GetStringUTFChars(env, jparams, NULL) : NULL;
    jstring result;
    buf_add(&out, "", 0);
    switch (command) {
        case CMD_SET_LICENSE: set_license(&out, params); break;
        case CMD_CHECK_DATABASE: check_database(&out, params); break;
        case CMD_PROCESS:
        case CMD_PROCESS_IMAGE: buf_str(&out, NOTHING_RECOGNISED); break;
        default: break; /* new document, new page, unload and the rest: empty */
    }
    if (params != NULL) (*env)->ReleaseStringUTFChars(env, jparams, params);
    result = (*env)->NewStringUTF(env, out.data != NULL ? out.data : "");
    free(out.data);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_process(JNIEnv *env, jclass cls,
        jobject context, jint command, jbyteArray indata, jstring params) {
    (void) cls; (void) context; (void) indata;
    return answer(env, command, params);
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_processImgContainer(JNIEnv *env, jclass cls,
        jobject context, jint command, jobjectArray images, jstring params, jbyteArray session) {
    (void) cls; (void) context; (void) images; (void) session;
    return answer(env, command, params);
}

JNIEXPORT jobject JNICALL Java_com_ralnevio_core_NativeWrapper_getImageResults(JNIEnv *env, jclass cls, jobject context) {
    (void) env; (void) cls; (void) context;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralnevio_core_NativeWrapper_getDocumentImages(JNIEnv *env, jclass cls, jobject context) {
    (void) env; (void) cls; (void) context;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralnevio_core_NativeWrapper_getRichDocumentImages(JNIEnv *env, jclass cls, jobject context) {
    (void) env; (void) cls; (void) context;
    return NULL;
}

/* Reads nothing from the chip: a finished result with nothing read, as recognition answers. */
static jstring read_rfid(JNIEnv *env, jobject transciever) {
    (void) transciever;
    return (*env)->NewStringUTF(env, NOTHING_RECOGNISED);
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_readRfid(JNIEnv *env, jobject thiz,
        jobject transciever, jstring params) {
    (void) thiz; (void) params;
    return read_rfid(env, transciever);
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_readRfidWithParams(JNIEnv *env, jobject thiz,
        jobject transciever, jstring params) {
    (void) thiz; (void) params;
    return read_rfid(env, transciever);
}
