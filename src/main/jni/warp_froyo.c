/*
 * libwarp_froyo: warps camera frames and photos into android.graphics.Bitmap objects, reaching
 * their pixels through Bitmap.getPixels and Bitmap.setPixels.
 */
#include <stdlib.h>
#include "warp.h"

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* One pixel of an NV21 frame (Y plane, then interleaved V and U at half resolution) as ARGB. */
static uint32_t nv21_pixel(const unsigned char *yuv, int width, int height, int x, int y)
{
    int uv = width * height + (y >> 1) * width + (x & ~1);
    int c = yuv[y * width + x] - 16, d = yuv[uv + 1] - 128, e = yuv[uv] - 128;
    if (c < 0)
        c = 0;
    return 0xff000000u | (clamp255((298 * c + 409 * e + 128) >> 8) << 16)
           | (clamp255((298 * c - 100 * d - 208 * e + 128) >> 8) << 8)
           | clamp255((298 * c + 516 * d + 128) >> 8);
}

static jint bitmap_int(JNIEnv *env, jobject bitmap, const char *getter)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), getter, "()I");
    return (*env)->CallIntMethod(env, bitmap, method);
}

/* Calls getPixels or setPixels for the whole bitmap. */
static void bitmap_pixels(JNIEnv *env, jobject bitmap, const char *name, jintArray pixels,
                          int width, int height)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name,
                                           "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, pixels, 0, width, 0, 0, width, height);
}

JNI(void, warpPreviewImage)(JNIEnv *env, jclass cls, jlong handle, jint color, jbyteArray frame,
                            jobject bitmap)
{
    Renderer *renderer = (Renderer *) (intptr_t) handle;
    int count, i;
    jbyte *yuv;
    jint *out;
    jintArray pixels;
    if (renderer == NULL || !warp_valid(0, color, 0)
        || (*env)->GetArrayLength(env, frame) < renderer->width * renderer->height * 3 / 2)
        return;
    count = renderer->outWidth * renderer->outHeight;
    pixels = (*env)->NewIntArray(env, count);
    if (pixels == NULL)
        return;
    yuv = (*env)->GetByteArrayElements(env, frame, NULL);
    out = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (i = 0; i < count; i++) {
        int src = renderer->map[i];
        out[i] = warp_color(color, nv21_pixel((const unsigned char *) yuv, renderer->width,
                                              renderer->height, src % renderer->width,
                                              src / renderer->width));
    }
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    (*env)->ReleaseByteArrayElements(env, frame, yuv, JNI_ABORT);
    bitmap_pixels(env, bitmap, "setPixels", pixels, renderer->outWidth, renderer->outHeight);
    (*env)->DeleteLocalRef(env, pixels);
}

JNI(jboolean, warpImage)(JNIEnv *env, jclass cls, jint pattern, jint color, jint rotation,
                         jboolean mirrored, jobject inBitmap, jobject outBitmap)
{
    int width, height, outWidth, outHeight, x, y;
    jintArray inPixels = NULL, outPixels = NULL;
    jint *in, *out;
    int *row = NULL;
    jboolean success = JNI_FALSE;

    warp_set_progress(0);
    if (!warp_valid(pattern, color, rotation) || inBitmap == NULL || outBitmap == NULL)
        goto done;
    width = bitmap_int(env, inBitmap, "getWidth");
    height = bitmap_int(env, inBitmap, "getHeight");
    warp_out_size(width, height, rotation, &outWidth, &outHeight);
    if (bitmap_int(env, outBitmap, "getWidth") != outWidth
        || bitmap_int(env, outBitmap, "getHeight") != outHeight)
        goto done;
    inPixels = (*env)->NewIntArray(env, width * height);
    if (inPixels == NULL)
        goto done;
    bitmap_pixels(env, inBitmap, "getPixels", inPixels, width, height);
    outPixels = (*env)->NewIntArray(env, outWidth * outHeight);
    row = malloc(sizeof(int) * outWidth);
    if ((*env)->ExceptionCheck(env) || outPixels == NULL || row == NULL)
        goto done;

    in = (*env)->GetIntArrayElements(env, inPixels, NULL);
    out = (*env)->GetIntArrayElements(env, outPixels, NULL);
    for (y = 0; y < outHeight; y++) {
        warp_map_row(pattern, width, height, rotation, mirrored, y, row);
        for (x = 0; x < outWidth; x++)
            out[y * outWidth + x] = warp_color(color, in[row[x]]);
        warp_set_progress((y + 1) * 99 / outHeight);
    }
    (*env)->ReleaseIntArrayElements(env, inPixels, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outPixels, out, 0);
    bitmap_pixels(env, outBitmap, "setPixels", outPixels, outWidth, outHeight);
    success = !(*env)->ExceptionCheck(env);

done:
    free(row);
    if (inPixels != NULL)
        (*env)->DeleteLocalRef(env, inPixels);
    if (outPixels != NULL)
        (*env)->DeleteLocalRef(env, outPixels);
    /* 100 ends the progress dialog's polling, whether the warp worked or not. */
    warp_set_progress(100);
    return success;
}
