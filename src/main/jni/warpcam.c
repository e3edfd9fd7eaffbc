/*
 * libwarpcam: the effect tables and the warp core. Each output pixel is taken from the input
 * turned clockwise by the display rotation, mirrored left to right when asked, and moved by the
 * pattern's warp around the middle of the picture.
 */
#include <math.h>
#include <stdlib.h>
#include "warp.h"

typedef struct {
    const char *name;
    int pro;
} EffectInfo;

enum { PATTERN_NORMAL, PATTERN_ZOOM, PATTERN_PINCH, PATTERN_TWIRL, NUM_PATTERNS };
enum { COLOR_NORMAL, COLOR_GRAY, COLOR_SEPIA, COLOR_NEGATIVE, NUM_COLORS };

static const EffectInfo PATTERNS[NUM_PATTERNS] = {
    { "Normal", 0 }, { "Zoom", 0 }, { "Pinch", 0 }, { "Twirl", 1 }
};
static const EffectInfo COLORS[NUM_COLORS] = {
    { "Normal", 0 }, { "Gray", 0 }, { "Sepia", 0 }, { "Negative", 1 }
};

static volatile int s_progress = 100;

int warp_valid(int pattern, int color, int rotation)
{
    return pattern >= 0 && pattern < NUM_PATTERNS && color >= 0 && color < NUM_COLORS
           && rotation >= 0 && rotation <= 270 && rotation % 90 == 0;
}

void warp_out_size(int width, int height, int rotation, int *outWidth, int *outHeight)
{
    int quarter = rotation == 90 || rotation == 270;
    *outWidth = quarter ? height : width;
    *outHeight = quarter ? width : height;
}

void warp_set_progress(int progress)
{
    s_progress = progress;
}

static int clamp(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Moves an output point (x, y) to the point the pattern takes it from. */
static void pattern_source(int pattern, float cx, float cy, float radius, float *x, float *y)
{
    float dx = *x - cx, dy = *y - cy;
    float d = sqrtf(dx * dx + dy * dy) / radius;
    float scale = 1.0f;
    if (d >= 1.0f || pattern == PATTERN_NORMAL)
        return;
    switch (pattern) {
    case PATTERN_ZOOM:
        /* Twice as large in the middle, unchanged at the edge of the circle. */
        scale = 0.5f + 0.5f * d;
        break;
    case PATTERN_PINCH:
        /* Half as large in the middle. */
        scale = 2.0f - d;
        break;
    case PATTERN_TWIRL: {
        float angle = 2.0f * (1.0f - d) * (1.0f - d);
        float c = cosf(angle), s = sinf(angle);
        *x = cx + dx * c - dy * s;
        *y = cy + dx * s + dy * c;
        return;
    }
    }
    *x = cx + dx * scale;
    *y = cy + dy * scale;
}

void warp_map_row(int pattern, int width, int height, int rotation, int mirrored, int y, int *row)
{
    int outWidth, outHeight, x;
    warp_out_size(width, height, rotation, &outWidth, &outHeight);
    float cx = (outWidth - 1) / 2.0f, cy = (outHeight - 1) / 2.0f;
    float radius = (outWidth < outHeight ? outWidth : outHeight) / 2.0f;
    for (x = 0; x < outWidth; x++) {
        float fx = x, fy = y;
        int px, py, sx, sy;
        pattern_source(pattern, cx, cy, radius, &fx, &fy);
        px = clamp((int) lroundf(fx), 0, outWidth - 1);
        py = clamp((int) lroundf(fy), 0, outHeight - 1);
        if (mirrored)
            px = outWidth - 1 - px;
        /* Undo the clockwise turn. */
        switch (rotation) {
        case 90:  sx = py;              sy = height - 1 - px; break;
        case 180: sx = width - 1 - px;  sy = height - 1 - py; break;
        case 270: sx = width - 1 - py;  sy = px;              break;
        default:  sx = px;              sy = py;              break;
        }
        row[x] = sy * width + sx;
    }
}

uint32_t warp_color(int color, uint32_t argb)
{
    int a = argb >> 24, r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    int l = (77 * r + 150 * g + 29 * b) >> 8;
    switch (color) {
    case COLOR_GRAY:
        r = g = b = l;
        break;
    case COLOR_SEPIA:
        r = clamp(l * 240 / 200, 0, 255);
        g = l;
        b = l * 145 / 200;
        break;
    case COLOR_NEGATIVE:
        r = 255 - r;
        g = 255 - g;
        b = 255 - b;
        break;
    }
    return ((uint32_t) a << 24) | (r << 16) | (g << 8) | b;
}

JNI(void, initNativeGlobal)(JNIEnv *env, jclass cls)
{
    /* The tables are static and the renderers are made per frame size: nothing to set up. */
}

JNI(jint, getNumPatterns)(JNIEnv *env, jclass cls)
{
    return NUM_PATTERNS;
}

JNI(jint, getNumColors)(JNIEnv *env, jclass cls)
{
    return NUM_COLORS;
}

JNI(jstring, getPatternName)(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < NUM_PATTERNS ? (*env)->NewStringUTF(env, PATTERNS[index].name) : NULL;
}

JNI(jstring, getColorName)(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < NUM_COLORS ? (*env)->NewStringUTF(env, COLORS[index].name) : NULL;
}

JNI(jboolean, isPatternPro)(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < NUM_PATTERNS && PATTERNS[index].pro;
}

JNI(jboolean, isColorPro)(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < NUM_COLORS && COLORS[index].pro;
}

JNI(jint, getNoEffectIndexPattern)(JNIEnv *env, jclass cls)
{
    return PATTERN_NORMAL;
}

JNI(jint, getNoEffectIndexColor)(JNIEnv *env, jclass cls)
{
    return COLOR_NORMAL;
}

JNI(jlong, initNative)(JNIEnv *env, jclass cls, jint pattern, jint width, jint height,
                       jint rotation, jboolean mirrored)
{
    Renderer *renderer;
    int y;
    if (!warp_valid(pattern, 0, rotation) || width <= 0 || height <= 0)
        return 0;
    renderer = malloc(sizeof(Renderer));
    if (renderer == NULL)
        return 0;
    renderer->width = width;
    renderer->height = height;
    warp_out_size(width, height, rotation, &renderer->outWidth, &renderer->outHeight);
    renderer->map = malloc(sizeof(int) * width * height);
    if (renderer->map == NULL) {
        free(renderer);
        return 0;
    }
    for (y = 0; y < renderer->outHeight; y++)
        warp_map_row(pattern, width, height, rotation, mirrored, y,
                     renderer->map + y * renderer->outWidth);
    return (jlong) (intptr_t) renderer;
}

JNI(void, releaseWarp)(JNIEnv *env, jclass cls, jlong handle)
{
    Renderer *renderer = (Renderer *) (intptr_t) handle;
    if (renderer != NULL) {
        free(renderer->map);
        free(renderer);
    }
}

JNI(jint, getImageProgress)(JNIEnv *env, jclass cls)
{
    return s_progress;
}
