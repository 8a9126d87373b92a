/* Stand-in for the VideoEncoder native library of NorvoTiaInternal: instead of encoding video it
 * writes the frames it is given, raw, in a simple container (all numbers little-endian):
 * "NTVF", int32 width, int32 height, then per frame int64 timestamp (ms), int32 length, bytes. */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

static FILE *out;

static void put(uint64_t v, int n) {
  for (int i = 0; i < n; i++) fputc((int) (v >> (8 * i)) & 0xff, out);
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeSetup(
    JNIEnv *env, jobject self, jstring path, jint width, jint height, jboolean isFrontCamera) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  if (out) fclose(out);
  out = fopen(p, "wb");
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (!out) return;
  fwrite("NTVF", 1, 4, out);
  put((uint32_t) width, 4);
  put((uint32_t) height, 4);
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeImage(
    JNIEnv *env, jobject self, jbyteArray data, jlong timeStampMillis) {
  if (!out) return;
  jsize len = (*env)->GetArrayLength(env, data);
  put((uint64_t) timeStampMillis, 8);
  put((uint32_t) len, 4);
  jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
  fwrite(bytes, 1, len, out);
  (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeCatchUp(
    JNIEnv *env, jobject self) {
  if (out) fflush(out);
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeFinish(
    JNIEnv *env, jobject self) {
  if (out) fclose(out);
  out = NULL;
}
