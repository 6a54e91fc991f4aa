/*
 * Stand-in for the native backend libEMData, which is not part of this source tree (the real one
 * is C++ with boost and sqlite3: data store, sync and sign-in with the app's servers, image
 * re-encoding). This plain C replacement implements only the natives that the Java side declares
 * and does real work on what it is given: requests and their data live in the SQLite database
 * path/EMData.db, backend files are served from under path, and sign-in is a stand-in that signs
 * every request in. Each native queues its work; the threads that InitNative starts in capture()
 * run it.
 */
#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum kind { GET_DATA, PUT_DATA, AUTHENTICATE, BULK, LISTEN, GET_FILE };

/* One piece of work. For GET_FILE, a is the identifier and b the file; target is the
 * BackendInputStream. Otherwise a is the request, b the data of putData and target the
 * CallbackContext. */
typedef struct job {
    enum kind kind;
    char *a, *b;
    jobject target;
    struct job *next;
} job;

/* A CallbackContext that hears each later write of a request. */
typedef struct listener {
    char *request;
    jobject callback;
    struct listener *next;
} listener;

static sqlite3 *db;
static char *root;
static char *platform;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static job *head, *tail;
static listener *listeners;

static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static jboolean queue(JNIEnv *env, enum kind kind, jstring a, jstring b, jobject target) {
    job *j = calloc(1, sizeof(job));
    j->kind = kind;
    j->a = copy(env, a);
    j->b = copy(env, b);
    j->target = (*env)->NewGlobalRef(env, target);
    pthread_mutex_lock(&lock);
    if (tail) tail->next = j; else head = j;
    tail = j;
    pthread_cond_signal(&queued);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

static void call(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m) (*env)->CallVoidMethodV(env, target, m, args);
    va_end(args);
}

static void success(JNIEnv *env, jobject cb, const char *message) {
    if (message) call(env, cb, "success", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, message));
    else call(env, cb, "success", "()V");
}

static void error(JNIEnv *env, jobject cb, const char *message) {
    call(env, cb, "error", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, message));
}

/* Runs one statement with text parameters and answers cb with the first column of its first
 * row, or with missing when there is none; an SQLite error answers cb.error. Returns SQLite's
 * code. */
static int answer(JNIEnv *env, jobject cb, const char *sql, const char *p1, const char *p2,
                   const char *missing) {
    sqlite3_stmt *st;
    int rc = sqlite3_prepare_v2(db, sql, -1, &st, NULL);
    if (rc == SQLITE_OK) {
        sqlite3_bind_text(st, 1, p1, -1, SQLITE_TRANSIENT);
        if (p2) sqlite3_bind_text(st, 2, p2, -1, SQLITE_TRANSIENT);
        rc = sqlite3_step(st);
    }
    if (rc == SQLITE_ROW) success(env, cb, (const char *) sqlite3_column_text(st, 0));
    else if (rc == SQLITE_DONE && !missing) success(env, cb, NULL);
    else if (rc == SQLITE_DONE) error(env, cb, missing);
    else error(env, cb, sqlite3_errmsg(db));
    sqlite3_finalize(st);
    return rc;
}

static const char *mime(const char *file) {
    static const char *types[][2] = {
        {"html", "text/html"}, {"css", "text/css"}, {"js", "application/javascript"},
        {"json", "application/json"}, {"png", "image/png"}, {"jpg", "image/jpeg"},
        {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"svg", "image/svg+xml"}};
    const char *dot = strrchr(file, '.');
    for (size_t i = 0; dot && i < sizeof(types) / sizeof(types[0]); i++) {
        if (strcmp(dot + 1, types[i][0]) == 0) return types[i][1];
    }
    return "application/octet-stream";
}

static void get_file(JNIEnv *env, job *j) {
    char *name = malloc(strlen(root) + strlen(j->a) + strlen(j->b) + 3);
    sprintf(name, "%s/%s/%s", root, j->a, j->b);
    FILE *f = fopen(name, "rb");
    free(name);
    const char *type = f ? mime(j->b) : "text/plain";
    call(env, j->target, "setMime", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, type));
    char chunk[8192];
    size_t n;
    while (f && (n = fread(chunk, 1, sizeof(chunk), f)) > 0) {
        jbyteArray data = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) chunk);
        call(env, j->target, "putData", "([B)V", data);
        (*env)->DeleteLocalRef(env, data);
    }
    if (f) fclose(f);
    call(env, j->target, "finish", "()V");
}

/* Stores the data, answers the writer, then sends it to each listener of the request. */
static void put_data(JNIEnv *env, job *j) {
    if (answer(env, j->target, "INSERT OR REPLACE INTO data (request, data) VALUES (?1, ?2)", j->a,
               j->b, NULL) != SQLITE_DONE) return;
    jclass result = (*env)->FindClass(env, "org/apache/cordova/PluginResult");
    jclass status = (*env)->FindClass(env, "org/apache/cordova/PluginResult$Status");
    jobject ok = (*env)->GetStaticObjectField(env, status, (*env)->GetStaticFieldID(env, status,
            "OK", "Lorg/apache/cordova/PluginResult$Status;"));
    jmethodID init = (*env)->GetMethodID(env, result, "<init>",
            "(Lorg/apache/cordova/PluginResult$Status;Ljava/lang/String;)V");
    jobject message = (*env)->NewObject(env, result, init, ok, (*env)->NewStringUTF(env, j->b));
    call(env, message, "setKeepCallback", "(Z)V", JNI_TRUE);
    pthread_mutex_lock(&lock);
    for (listener *l = listeners; l; l = l->next) {
        if (strcmp(l->request, j->a) == 0) {
            call(env, l->callback, "sendPluginResult", "(Lorg/apache/cordova/PluginResult;)V", message);
        }
    }
    pthread_mutex_unlock(&lock);
}

static void run(JNIEnv *env, job *j) {
    switch (j->kind) {
    case GET_DATA: {
        char *missing = malloc(strlen(j->a) + 32);
        sprintf(missing, "No data for request %s", j->a);
        answer(env, j->target, "SELECT data FROM data WHERE request = ?1", j->a, NULL, missing);
        free(missing);
        break;
    }
    case PUT_DATA:
        put_data(env, j);
        break;
    case AUTHENTICATE:
        success(env, j->target, platform);
        break;
    case BULK:
        answer(env, j->target, "SELECT json_group_object(request, data) FROM data "
               "WHERE request IN (SELECT value FROM json_each(?1))", j->a, NULL, NULL);
        break;
    case LISTEN: /* kept when the job is taken, so that later jobs see the listener */
        break;
    case GET_FILE:
        get_file(env, j);
        break;
    }
}

JNIEXPORT void JNICALL Java_com_torbelor_books_InitNative_init(JNIEnv *env, jclass cls, jstring path,
                                                               jobject assetMgr, jstring device) {
    root = copy(env, path);
    platform = copy(env, device);
    char *name = malloc(strlen(root) + 12);
    sprintf(name, "%s/EMData.db", root);
    if (sqlite3_open_v2(name, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX,
                        NULL) == SQLITE_OK) {
        sqlite3_exec(db, "CREATE TABLE IF NOT EXISTS data (request TEXT PRIMARY KEY, data TEXT)",
                     NULL, NULL, NULL);
    } else {
        fprintf(stderr, "EMData: cannot open %s: %s\n", name, sqlite3_errmsg(db));
    }
    free(name);
}

JNIEXPORT void JNICALL Java_com_torbelor_books_InitNative_capture(JNIEnv *env, jclass cls) {
    for (;;) {
        pthread_mutex_lock(&lock);
        while (!head) pthread_cond_wait(&queued, &lock);
        job *j = head;
        head = j->next;
        if (!head) tail = NULL;
        if (j->kind == LISTEN) {
            listener *l = malloc(sizeof(listener));
            l->request = j->a;
            l->callback = j->target;
            l->next = listeners;
            listeners = l;
        }
        pthread_mutex_unlock(&lock);
        (*env)->PushLocalFrame(env, 32);
        run(env, j);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->PopLocalFrame(env, NULL);
        if (j->kind != LISTEN) {
            free(j->a);
            (*env)->DeleteGlobalRef(env, j->target);
        }
        free(j->b);
        free(j);
    }
}

JNIEXPORT jboolean JNICALL Java_com_torbelor_books_Data_getData(JNIEnv *env, jobject self,
                                                                jstring request, jobject cb) {
    return queue(env, GET_DATA, request, NULL, cb);
}

JNIEXPORT jboolean JNICALL Java_com_torbelor_books_Data_putData(JNIEnv *env, jobject self,
                                                                jstring request, jstring data,
                                                                jobject cb) {
    return queue(env, PUT_DATA, request, data, cb);
}

JNIEXPORT jboolean JNICALL Java_com_torbelor_books_Data_authenticate(JNIEnv *env, jobject self,
                                                                     jstring request, jobject cb) {
    return queue(env, AUTHENTICATE, request, NULL, cb);
}

JNIEXPORT jboolean JNICALL Java_com_torbelor_books_Data_bulk(JNIEnv *env, jobject self,
                                                             jstring request, jobject cb) {
    return queue(env, BULK, request, NULL, cb);
}

JNIEXPORT jboolean JNICALL Java_com_torbelor_books_Data_listen(JNIEnv *env, jobject self,
                                                               jstring request, jobject cb) {
    return queue(env, LISTEN, request, NULL, cb);
}

JNIEXPORT void JNICALL Java_com_torbelor_books_Emora_00024BackendInputStream_getFile(
        JNIEnv *env, jobject self, jstring identifier, jint quality, jstring file) {
    queue(env, GET_FILE, identifier, file, self);
}
