/*
 * Bridges Java and the native warp library for two jobs: warping live preview frames through a
 * renderer handle, and warping whole bitmaps for a pattern and color pair. At class load it
 * chooses one of two native builds. The Froyo build works on Bitmap objects directly; the other
 * goes through direct byte buffers that are copied to and from bitmaps. The preview and bitmap
 * warp calls all run under one shared lock, so only one thread at a time is inside them.
 * readPreviewBitmap depends on the output bitmap and buffer that init creates.
 */
package de.nortetro.warpcam;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class NativeWarpWrapper
{
    private static boolean m_isFroyo = false;
    private static Lock m_nativeLock = new ReentrantLock();

    static {
        System.loadLibrary("warpcam");
        try {
            // If this library is missing, the UnsatisfiedLinkError loads the buffer-based library
            // instead. m_isFroyo then stays false, which routes every later call to the buffer
            // paths.
            System.loadLibrary("warp_froyo");
            m_isFroyo = true;
        } catch(UnsatisfiedLinkError e) {
            System.loadLibrary("warp_eclair");
        }
        initNativeGlobal();
    }

    public static long init(int cacheIndex, int width, int height, int displayRotation, boolean mirrored)
    {
        reset();
        // Accepts only 0, 90, 180 or 270: 45 fails the modulo test and 360 fails the range test.
        if(displayRotation < 0 || displayRotation > 270 || (displayRotation % 90) != 0) {
            throw new IllegalArgumentException("Rotation has invalid value: " + displayRotation);
        }
        NativeWarpWrapper.width = width;
        NativeWarpWrapper.height = height;
        // Quarter turns swap the output sides: a 640 by 480 frame at 90 degrees gives a 480 by 640
        // bitmap.
        if(displayRotation == 90 || displayRotation == 270) {
            bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        if(!m_isFroyo) {
            // Two bytes per RGB_565 pixel, so 640 by 480 needs 614400 bytes.
            buffer = ByteBuffer.allocateDirect(width * height * 2);
            buffer.order(ByteOrder.nativeOrder());
        }
        return initNative(cacheIndex, width, height, displayRotation, mirrored);
    }

    public static void reset() {
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        buffer = null;
    }

    private static Bitmap bitmap;
    private static ByteBuffer buffer;
    private static int width;
    private static int height;

    /**
     * Returns the same shared bitmap on every call, so each frame overwrites the previous frame's
     * pixels.
     */
    public static Bitmap readPreviewBitmap(byte[] imageIn, long warpHandle, int progress)
    {
        try {
            m_nativeLock.lock();
            if(m_isFroyo) {
                warpPreviewImage(warpHandle, progress, imageIn, bitmap);
            } else {
                warpPreviewImageComp(warpHandle, progress, imageIn, buffer);
                bitmap.copyPixelsFromBuffer(buffer);
            }
            return bitmap;
        } finally {
            m_nativeLock.unlock();
        }
    }

    public static Bitmap warpBitmap(int patternEffect, int colorEffect, int displayRotation, boolean mirrored, Bitmap image)
    {
        return warpBitmap(patternEffect, colorEffect, displayRotation, mirrored, image, true);
    }

    /**
     * The recycle flag decides whether the input bitmap is recycled; the five-argument overload
     * always passes true.
     */
    public static Bitmap warpBitmap(int patternEffect, int colorEffect, int displayRotation, boolean mirrored, Bitmap image, boolean recycle)
    {
        Bitmap outBitmap = null;
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        if(m_isFroyo) {
            if(displayRotation == 90 || displayRotation == 270) {
                outBitmap = Bitmap.createBitmap(sourceHeight, sourceWidth, Bitmap.Config.ARGB_8888);
            } else {
                outBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
            }
            // DENSITY_NONE keeps the result from being rescaled for screen density when drawn.
            outBitmap.setDensity(Bitmap.DENSITY_NONE);
            boolean success = false;
            try {
                m_nativeLock.lock();
                success = warpImage(patternEffect, colorEffect, displayRotation, mirrored, image, outBitmap);
                if(success) {
                     if(recycle) image.recycle();
                }
            } finally {
                m_nativeLock.unlock();
            }
            // On failure the output is recycled and null is returned, so callers must handle null.
            // The input is recycled only when recycle is set.
            if(!success) {
                outBitmap.recycle();
                if(recycle) image.recycle();
                return null;
            }
        } else {
            // Four bytes per pixel for an ARGB_8888 source, so 100 by 80 pixels needs 32000 bytes.
            final ByteBuffer input = ByteBuffer.allocateDirect(sourceWidth * sourceHeight * 4);
            input.order(ByteOrder.nativeOrder());
            image.copyPixelsToBuffer(input);
            // The pixels are already copied into the buffer, so the input can be recycled before
            // the native call.
            if(recycle) image.recycle();
            final ByteBuffer output = ByteBuffer.allocateDirect(sourceWidth * sourceHeight * 4);
            output.order(ByteOrder.nativeOrder());
            try {
                m_nativeLock.lock();
                warpImageComp(patternEffect, colorEffect, displayRotation, mirrored, sourceWidth, sourceHeight, input, output);
            } finally {
                m_nativeLock.unlock();
            }
            System.gc();
            if(displayRotation == 90 || displayRotation == 270) {
                outBitmap = Bitmap.createBitmap(sourceHeight, sourceWidth, Bitmap.Config.ARGB_8888);
            } else {
                outBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
            }
            outBitmap.copyPixelsFromBuffer(output);
        }
        return outBitmap;
    }

    private static native void warpPreviewImage(long renderer, int progress, byte[] imageIn, Bitmap imageOut);

    public static native int getNumPatterns();

    public static native int getNumColors();

    public static native String getPatternName(int index);

    public static native String getColorName(int index);

    public static native boolean isColorPro(int index);

    public static native boolean isPatternPro(int index);

    public static native void releaseWarp(long renderer);

    public static native int getNoEffectIndexColor();

    public static native int getNoEffectIndexPattern();

    private static native long initNative(int cacheIndex, int width, int height, int displayRotation, boolean mirrored);

    private static native boolean warpImage(int patternEffect, int colorEffect, int displayRotation, boolean mirrored, Bitmap inBitmap, Bitmap outBitmap);

    private static native boolean warpImageComp(int patternEffect, int colorEffect, int displayRotation, boolean mirrored, int sourceWidth, int sourceHeight, Buffer inBuffer, Buffer outBuffer);

    private static native void warpPreviewImageComp(long renderer, int progress, byte[] imageIn, Buffer imageOut);

    public static native int getImageProgress();

    private static native void initNativeGlobal();
}
