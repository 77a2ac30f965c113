// libobtavel: the native half of com.obtavel.Engine
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

// key appended to the signed text; the analytics server holds the same one
#define SIGN_KEY "obtavel-sdk-sign-key"

// End Of Central Directory record: signature, then the comment length at offset 20
#define EOCD_SIZE 22
#define MAX_COMMENT 0xFFFF

// The comment of the zip file at context.getApplicationInfo().sourceDir, or NULL
static jstring readPackageComment(JNIEnv *env, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getInfo = (*env)->GetMethodID(env, contextClass, "getApplicationInfo",
                                            "()Landroid/content/pm/ApplicationInfo;");
    jobject info = (*env)->CallObjectMethod(env, context, getInfo);
    if (info == NULL) return NULL;
    jfieldID sourceDirField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info),
                                                 "sourceDir", "Ljava/lang/String;");
    jstring sourceDir = (jstring) (*env)->GetObjectField(env, info, sourceDirField);
    if (sourceDir == NULL) return NULL;

    const char *path = (*env)->GetStringUTFChars(env, sourceDir, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, sourceDir, path);
    if (file == NULL) return NULL;

    jstring comment = NULL;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    long tail = size < EOCD_SIZE + MAX_COMMENT ? size : EOCD_SIZE + MAX_COMMENT;
    unsigned char *buf = malloc(tail > 0 ? tail : 1);
    fseek(file, size - tail, SEEK_SET);
    if (buf != NULL && fread(buf, 1, tail, file) == (size_t) tail) {
        // the last record whose comment length reaches exactly to the end of the file
        for (long i = tail - EOCD_SIZE; i >= 0; i--) {
            unsigned char *p = buf + i;
            long length = p[20] | (p[21] << 8);
            if (p[0] == 'P' && p[1] == 'K' && p[2] == 5 && p[3] == 6 && i + EOCD_SIZE + length == tail) {
                if (length > 0) {
                    jbyteArray bytes = (*env)->NewByteArray(env, length);
                    (*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *) (p + EOCD_SIZE));
                    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
                    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
                    comment = (jstring) (*env)->NewObject(env, stringClass, init, bytes,
                                                          (*env)->NewStringUTF(env, "UTF-8"));
                }
                break;
            }
        }
    }
    free(buf);
    fclose(file);
    return comment;
}

// The comment when it is a JSON object, else NULL
JNIEXPORT jstring JNICALL
Java_com_obtavel_Engine_findLocalBindDataString(JNIEnv *env, jclass clazz, jobject context) {
    jstring comment = readPackageComment(env, context);
    if (comment == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, comment, NULL);
    int isObject = text[0] == '{';
    (*env)->ReleaseStringUTFChars(env, comment, text);
    return isObject ? comment : NULL;
}

// The integer value of "tc" in the comment, else -1
JNIEXPORT jint JNICALL
Java_com_obtavel_Engine_findTrackCode(JNIEnv *env, jclass clazz, jobject context) {
    jstring comment = readPackageComment(env, context);
    if (comment == NULL) return -1;
    jclass jsonClass = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID init = (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V");
    jobject json = (*env)->NewObject(env, jsonClass, init, comment);
    if ((*env)->ExceptionCheck(env)) {
        // not JSON
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID optInt = (*env)->GetMethodID(env, jsonClass, "optInt", "(Ljava/lang/String;I)I");
    return (*env)->CallIntMethod(env, json, optInt, (*env)->NewStringUTF(env, "tc"), -1);
}

// md5 of data + "&key=" + SIGN_KEY, in lowercase hex
JNIEXPORT jstring JNICALL
Java_com_obtavel_Engine_signature(JNIEnv *env, jclass clazz, jstring data) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject signedText = (*env)->CallObjectMethod(env, data, concat, (*env)->NewStringUTF(env, "&key=" SIGN_KEY));
    jclass utils = (*env)->FindClass(env, "com/obtavel/SdkUtils");
    jmethodID md5 = (*env)->GetStaticMethodID(env, utils, "md5HexString", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, utils, md5, signedText);
}
