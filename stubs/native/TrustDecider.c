/* Stand-in for the browser's native side of sun.plugin.security.TrustDecider. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_sun_plugin_security_TrustDecider_isBrowserMozilla(JNIEnv *env, jclass cls)
{
    return JNI_FALSE; /* this browser is not Mozilla */
}

JNIEXPORT jboolean JNICALL
Java_sun_plugin_security_TrustDecider_isAllPermissionGranted(JNIEnv *env, jclass cls,
    jobject cs, jstring url, jobjectArray cert, jintArray certSize, jint end)
{
    return JNI_FALSE; /* Mozilla's own decision: no */
}
