/*
 * Stand-in for libSecurityNew.so, the library that hands AliyunUiOssCtrl (the web layer's OSS
 * reader, bucket "oha-oss") its endpoint and keys; loaded with
 * DroidShellCtrl.loadLib(context, "SecurityNew"). The real one ships inside the vendor's APK and
 * can't be had; nothing of it is reproduced here.
 * It exports only the three native methods the code calls: the endpoint is the local storage
 * stand-in (stubs/host/com/syvimex/stub/LocalWebServer.java), the keys are placeholders.
 * Endpoint: system property "oha.storage.endpoint" (set by the stand-in when it starts), else the
 * environment variable OHA_STORAGE_ENDPOINT, else http://127.0.0.1:8765.
 * Built by the Maven build (pom.xml, "native-stand-ins") with the machine's gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getEndPoint(JNIEnv *env, jobject self) {
    char buf[512];
    const char *def = getenv("OHA_STORAGE_ENDPOINT");
    snprintf(buf, sizeof buf, "%s", def != NULL && def[0] ? def : "http://127.0.0.1:8765");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) { (*env)->ExceptionClear(env); return (*env)->NewStringUTF(env, buf); }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "oha.storage.endpoint"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return (*env)->NewStringUTF(env, buf); }
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        if (s[0]) snprintf(buf, sizeof buf, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getKeyId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "placeholder-key-id");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getSecretId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "placeholder-secret");
}
