/*
 * Builds NV21 camera frames in memory for the SDK tests. Each frame starts as a uniform grey luma
 * plane with neutral chroma, and fill paints bright or dark rectangles into the luma plane only.
 * The static helpers put together faces with eye and mouth marks, two side-by-side faces, or cards
 * with optional portrait eyes. awaitMainLooper lets a test wait for work posted from another
 * thread to the Robolectric main looper and then run it.
 */
package com.torrenex.sdk;

import android.os.Looper;

import com.hotvision.utility.Size;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * NV21 frames that a camera would deliver: a grey background with bright faces or cards on it.
 */
public final class Frames {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final Size SIZE = new Size(WIDTH, HEIGHT);

    /**
     * Row stride for fill; the height is not stored because only the luma rows are addressed.
     */
    private final int width;
    private final byte[] data;

    public Frames() {
        this(WIDTH, HEIGHT);
    }

    public Frames(int width, int height) {
        this.width = width;
        // NV21 keeps a full-size luma plane followed by interleaved chroma at a quarter of the
        // size, so it takes 1.5 bytes per pixel; 320 x 240 gives 115200 bytes.
        data = new byte[width * height * 3 / 2];
        // Luma 100 gives the grey background, and 128 in every chroma byte means no colour.
        Arrays.fill(data, 0, width * height, (byte) 100);
        Arrays.fill(data, width * height, data.length, (byte) 128);
    }

    /**
     * Paints rows top to bottom-1 and columns left to right-1 in the luma plane; coordinates are
     * not clipped, so callers keep the rect inside the frame.
     */
    public Frames fill(int left, int top, int right, int bottom, int luma) {
        for (int y = top; y < bottom; y++) {
            // A luma above 127, such as 200, is stored as a negative byte but reads back as 200
            // when treated as unsigned.
            Arrays.fill(data, y * width + left, y * width + right, (byte) luma);
        }
        return this;
    }

    /** A face 120 x 160 at (100, 40), its eyes at (130 + shift, 80) and (190 + shift, 80 + drop). */
    public static byte[] face(boolean eyesOpen, int shift, int drop, int mouthWidth) {
        // The face block has luma 200. Each eye is an 8 x 6 mark of luma 30 centred on its eye
        // point, and the mouth is 4 rows high, centred on x 160; the default width of 16 spans x
        // 152 to 168.
        Frames f = new Frames().fill(100, 40, 220, 200, 200);
        if (eyesOpen) {
            f.fill(126 + shift, 77, 134 + shift, 83, 30).fill(186 + shift, 77 + drop, 194 + shift, 83 + drop, 30);
        }
        return f.fill(160 - mouthWidth / 2, 170, 160 + mouthWidth / 2, 174, 30).data;
    }

    public static byte[] face(boolean eyesOpen) {
        return face(eyesOpen, 0, 0, 16);
    }

    public static byte[] empty() {
        return new Frames().data;
    }

    public static byte[] twoFaces() {
        // Two 120 x 160 faces, at x 10 and x 180, each get two eye marks at y 77 to 83.
        Frames f = new Frames().fill(10, 40, 130, 200, 200).fill(180, 40, 300, 200, 200);
        return f.fill(30, 77, 38, 83, 30).fill(100, 77, 108, 83, 30)
                .fill(200, 77, 208, 83, 30).fill(270, 77, 278, 83, 30).data;
    }

    /** A card filling the rect, with a portrait's eyes on the front. */
    public static byte[] card(int left, int top, int right, int bottom, boolean front) {
        return new Frames().card(new android.graphics.Rect(left, top, right, bottom), front);
    }

    /**
     * Paints onto this frame and returns its own data array, so the caller gets this frame's bytes
     * rather than a copy.
     */
    public byte[] card(android.graphics.Rect r, boolean front) {
        int left = r.left, top = r.top, right = r.right, bottom = r.bottom;
        Frames f = fill(left, top, right, bottom, 210);
        if (front) {
            // The eyes sit a quarter of the way down the card and a third of its width in from
            // each side; for the (60, 40, 260, 166) card, that puts them around x 126 and x 194 at
            // y 71.
            int eyeY = top + (bottom - top) / 4;
            int third = (right - left) / 3;
            f.fill(left + third - 3, eyeY - 3, left + third + 3, eyeY + 3, 30)
                    .fill(right - third - 3, eyeY - 3, right - third + 3, eyeY + 3, 30);
        }
        return f.data;
    }

    public byte[] data() {
        return data;
    }

    /** Runs the main looper, as the device's would, until something was delivered to it or 5 s passed. */
    public static void awaitMainLooper() throws InterruptedException {
        // While nothing is queued on the main looper, it checks every 10 ms for up to 5 s; it then
        // runs whatever is queued, which is nothing if the time ran out.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
