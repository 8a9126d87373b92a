/* Stand-in for the NorvoTiaNative native library of NorvoTiaInternal: reads a recording in the
 * container that video_encoder.c (and the MediaRecorder stand-in) write and returns its duration,
 * last frame's timestamp minus first frame's, in ms; -1 when the file is not such a recording. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdint.h>

static int get(FILE *f, int n, uint64_t *v) {
  unsigned char b[8];
  if (fread(b, 1, n, f) != (size_t) n) return 0;
  *v = 0;
  for (int i = n - 1; i >= 0; i--) *v = (*v << 8) | b[i];
  return 1;
}

JNIEXPORT jlong JNICALL Java_com_norvotia_recorders_android_web_NorvoTiaInternal_getVideoDuration(
    JNIEnv *env, jobject self, jstring path) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *f = fopen(p, "rb");
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (!f) return -1;
  char magic[12];
  uint64_t ts, len;
  int64_t first = 0, last = 0, frames = 0;
  if (fread(magic, 1, 12, f) != 12 || memcmp(magic, "NTVF", 4)) {
    fclose(f);
    return -1;
  }
  while (get(f, 8, &ts) && get(f, 4, &len)) {
    if (!frames++) first = (int64_t) ts;
    last = (int64_t) ts;
    if (fseek(f, (long) len, SEEK_CUR)) break;
  }
  fclose(f);
  return last - first;
}
