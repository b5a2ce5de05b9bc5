/*
 * Stand-in for libtens.so, the device library the app loads at start (Home.onCreate through
 * DroidShellCtrl.loadLib(this, "tens")). The real one ships inside the vendor's APK and can't be
 * had. No Java code of the app calls into it, so this library only answers JNI_OnLoad; it lets
 * loading "tens" succeed on the test machine. Built by the Maven build (pom.xml,
 * "native-stand-ins") with the machine's gcc into ${buildDir}/native.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
