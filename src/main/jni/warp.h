/*
 * The warp core shared by libwarpcam (effect tables, preview renderers, progress) and the
 * Bitmap front end libwarp_froyo.
 */
#ifndef WARP_H
#define WARP_H

#include <jni.h>
#include <stdint.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_de_nortetro_warpcam_NativeWarpWrapper_##name

/* A preview renderer: one precomputed source pixel per output pixel, for one frame size. */
typedef struct {
    int width, height;         /* camera frame */
    int outWidth, outHeight;   /* turned by the display rotation */
    int *map;                  /* outWidth * outHeight source indices into the frame */
} Renderer;

int warp_valid(int pattern, int color, int rotation);
/* Output size of a width x height input turned by rotation. */
void warp_out_size(int width, int height, int rotation, int *outWidth, int *outHeight);
/* Fills row with the source index in the input of each pixel of output row y. */
void warp_map_row(int pattern, int width, int height, int rotation, int mirrored, int y, int *row);
uint32_t warp_color(int color, uint32_t argb);
void warp_set_progress(int progress);

#endif
