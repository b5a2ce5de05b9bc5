/*
 * Stand-in for libSecurityAPI.so, the library that hands the cloud uploaders their storage
 * endpoint and keys (loaded through DroidShellCtrl.loadLib(context, "SecurityAPI")). The real one
 * ships inside the vendor's APK and can't be had; nothing of it is reproduced here. This library
 * exports only the native methods the Java code calls and answers them with the local storage
 * stand-in (stubs/host/com/syvimex/stub/LocalWebServer.java) and placeholder keys:
 *   ohaAliyunOssCtrlNew.getEndPoint/getKeyId/getSecretId -> the stand-in's URL, placeholder key pair
 *   ohaAzureCtrl.getAccName/getAccKey -> placeholder account; the key value carries
 *     ";BlobEndpoint=<stand-in URL>", a setting of the Azure connection string, so the SDK sends
 *     its requests to the stand-in over plain http instead of https://<account>.blob.core.windows.net.
 * The endpoint is the system property "oha.storage.endpoint" (set by the stand-in when it starts),
 * else the environment variable OHA_STORAGE_ENDPOINT, else http://127.0.0.1:8765.
 * Built by the Maven build (pom.xml, "native-stand-ins") with the machine's gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void endpoint(JNIEnv *env, char *buf, size_t len) {
    const char *def = getenv("OHA_STORAGE_ENDPOINT");
    snprintf(buf, len, "%s", def != NULL && def[0] ? def : "http://127.0.0.1:8765");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "oha.storage.endpoint");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        if (s[0]) snprintf(buf, len, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrlNew_getEndPoint(JNIEnv *env, jclass cls) {
    char buf[512];
    endpoint(env, buf, sizeof buf);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrlNew_getKeyId(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "placeholder-key-id");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrlNew_getSecretId(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "placeholder-secret");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAzureCtrl_getAccName(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "placeholderaccount");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAzureCtrl_getAccKey(JNIEnv *env, jclass cls) {
    char ep[512], buf[600];
    endpoint(env, ep, sizeof ep);
    /* base64 of "placeholder-key" */
    snprintf(buf, sizeof buf, "cGxhY2Vob2xkZXIta2V5;BlobEndpoint=%s", ep);
    return (*env)->NewStringUTF(env, buf);
}
