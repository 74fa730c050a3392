/*
 * STAND-IN, not PJSIP: the placeholder for the native pjsua2 library, built from this source during
 * the build (target/native/libpjsua2.so) and found by NativeLoader through java.library.path. It
 * holds no SIP or media code; the classes in ../Pjsua2.kt play the network and the far end, and they
 * work only once this library is loaded, as the real classes need theirs.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_org_pjsip_pjsua2_pjsua2JNI_libVersion(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, "stand-in");
}
