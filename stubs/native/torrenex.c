/*
 * Stand-in for the SDK's native part (libtorrenex), which can't be had here.
 * loadAppInfo accepts no app info; nativeUrl is the torrenex service's address, read from the
 * JVM property torrenex.url, followed by "/" and the request's id.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_torrenex_sdk_FVSdk_loadAppInfo(JNIEnv *env, jobject self, jstring appinfo)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_android_volley_extra_VolleyRequest_nativeUrl(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "torrenex.url"));
    if (base == NULL) {
        return NULL;
    }
    jmethodID getID = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getID", "()I");
    jint id = (*env)->CallIntMethod(env, self, getID);

    const char *url = (*env)->GetStringUTFChars(env, base, NULL);
    char buf[1024];
    snprintf(buf, sizeof buf, "%s/%d", url, (int) id);
    (*env)->ReleaseStringUTFChars(env, base, url);
    return (*env)->NewStringUTF(env, buf);
}
