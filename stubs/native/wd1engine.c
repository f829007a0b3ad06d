/* Stand-in for the game's native engine: not a renderer. It takes the images that
 * com.garvivik.Ad hands over (nativeSetWD1Ad, nativeSetWD1AdIcon), writes each to a file named
 * as given, in the folder $WD1ENGINE_OUT (else the working folder), and prints what it got. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void take(JNIEnv *env, const char *kind, jint index, jbyteArray pixels, jstring fileName,
                 jint len, jstring packName, jstring url)
{
    const char *dir = getenv("WD1ENGINE_OUT");
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    const char *pack = (*env)->GetStringUTFChars(env, packName, NULL);
    const char *link = (*env)->GetStringUTFChars(env, url, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", name);

    jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
    FILE *out = fopen(path, "wb");
    if (out) {
        fwrite(bytes, 1, (size_t)len, out);
        fclose(out);
    }
    (*env)->ReleaseByteArrayElements(env, pixels, bytes, JNI_ABORT);

    fprintf(stderr, "wd1engine %s index=%d file=%s len=%d package=%s url=%s%s\n", kind, (int)index, path, (int)len,
           pack, link, out ? "" : " (not written)");
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    (*env)->ReleaseStringUTFChars(env, packName, pack);
    (*env)->ReleaseStringUTFChars(env, url, link);
}

JNIEXPORT void JNICALL Java_com_garvivik_Ad_nativeSetWD1Ad(JNIEnv *env, jclass cls, jint index, jbyteArray pixels,
        jstring fileName, jint len, jstring packName, jstring url)
{
    take(env, "ad", index, pixels, fileName, len, packName, url);
}

JNIEXPORT void JNICALL Java_com_garvivik_Ad_nativeSetWD1AdIcon(JNIEnv *env, jclass cls, jint index, jbyteArray pixels,
        jstring fileName, jint len, jstring packName, jstring url)
{
    take(env, "icon", index, pixels, fileName, len, packName, url);
}
