/* Stand-in for the VideoEncoder native library of NorvoTiaInternal: instead of encoding video it
 * writes the frames it is given, raw, in a simple container (all numbers little-endian):
 * "NTVF", int32 width, int32 height, then per frame int64 timestamp (ms), int32 length, bytes.
 * There is one encoder: the object that set it up last owns it, and calls from other objects (a
 * recording thread that outlived its recording) do nothing; a lock keeps the calls apart. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdint.h>

static FILE *out;
static jobject owner;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Takes the lock and tells whether self owns the encoder's open output; release() unlocks. */
static int acquire(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  return out && (*env)->IsSameObject(env, owner, self);
}

static void release(void) {
  pthread_mutex_unlock(&lock);
}

static void put(uint64_t v, int n) {
  for (int i = 0; i < n; i++) fputc((int) (v >> (8 * i)) & 0xff, out);
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeSetup(
    JNIEnv *env, jobject self, jstring path, jint width, jint height, jboolean isFrontCamera) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  acquire(env, self);
  if (out) fclose(out);
  if (owner) (*env)->DeleteGlobalRef(env, owner);
  owner = (*env)->NewGlobalRef(env, self);
  out = fopen(p, "wb");
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (out) {
    fwrite("NTVF", 1, 4, out);
    put((uint32_t) width, 4);
    put((uint32_t) height, 4);
  }
  release();
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeImage(
    JNIEnv *env, jobject self, jbyteArray data, jlong timeStampMillis) {
  if (acquire(env, self)) {
    jsize len = (*env)->GetArrayLength(env, data);
    put((uint64_t) timeStampMillis, 8);
    put((uint32_t) len, 4);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    fwrite(bytes, 1, len, out);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
  }
  release();
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeCatchUp(
    JNIEnv *env, jobject self) {
  if (acquire(env, self)) fflush(out);
  release();
}

JNIEXPORT void JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_videoEncodeFinish(
    JNIEnv *env, jobject self) {
  if (acquire(env, self)) {
    fclose(out);
    out = NULL;
  }
  release();
}
