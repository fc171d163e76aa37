// Stand-in for the vision engine's image buffer (com.hotvision), which can't be had here.
// It wraps a YUV frame; the engine stand-in reads only its luma plane (the first width*height
// bytes of NV21 and I420 alike).
package com.hotvision.utility;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageBuffer {

    public static final int HVII_NV21 = 1;
    public static final int HVII_I420 = 2;

    private byte[] data;
    private int width;
    private int height;
    private byte[] gammaBackup;

    public boolean AttachByteArray(byte[] data, int format, int width, int height, int flags) {
        if (data == null || data.length < width * height) {
            return false;
        }
        this.data = data;
        this.width = width;
        this.height = height;
        return true;
    }

    public void DetachByteArray(byte[] data) {
        if (this.data == data) {
            CancelGamma();
            this.data = null;
        }
    }

    public void Release() {
        data = null;
        gammaBackup = null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Luma at (x, y), 0..255. */
    public int luma(int x, int y) {
        return data[y * width + x] & 0xff;
    }

    /** Brightens the luma plane (gamma 0.5) until CancelGamma. */
    public void ApplyGamma() {
        if (data == null || gammaBackup != null) {
            return;
        }
        int size = width * height;
        gammaBackup = new byte[size];
        System.arraycopy(data, 0, gammaBackup, 0, size);
        for (int i = 0; i < size; i++) {
            data[i] = (byte) Math.round(255 * Math.sqrt((data[i] & 0xff) / 255.0));
        }
    }

    public void CancelGamma() {
        if (gammaBackup != null) {
            System.arraycopy(gammaBackup, 0, data, 0, gammaBackup.length);
            gammaBackup = null;
        }
    }

    /** The luma plane as a grey bitmap. */
    public Bitmap ToBitmap() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xff;
            pixels[i] = Color.rgb(y, y, y);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static ImageBuffer FromBitmap(Bitmap bitmap, int format) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            yuv[i] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
        }
        ImageBuffer buffer = new ImageBuffer();
        buffer.AttachByteArray(yuv, format, width, height, 0);
        return buffer;
    }
}
