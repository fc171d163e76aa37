/*
 * Converts the NV21 bytes of the requested rectangle to RGB pixel by pixel and encodes them with
 * the JDK's ImageIO JPEG writer, in place of YuvImage.compressToJpeg.
 */
package com.garvetor.SuperReal.testing;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The device's NV21 to JPEG encoder, which Robolectric's native graphics lack.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = real.getWidth();
        int height = real.getHeight();
        if (!new Rect(0, 0, width, height).contains(rectangle)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        byte[] yuv = real.getYuvData();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int px = x + rectangle.left;
                int py = y + rectangle.top;
                int luma = yuv[py * width + px] & 0xff;
                // NV21 stores the full Y plane first, then one interleaved V,U pair for each 2x2
                // block; clearing the low bit of px picks the pair's column. With width 4, height
                // 4, px 3 and py 3: uv = 16 + 1*4 + 2 = 22, so V is byte 22 and U is byte 23.
                int uv = width * height + (py / 2) * width + (px & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                // BT.601 coefficients with U and V centred on 128. Any channel that falls outside
                // 0..255 is clamped.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // YuvImage takes quality as 0..100 and ImageIO as 0..1, so 90 becomes 0.9.
        param.setCompressionQuality(quality / 100f);
        // Closing this stream flushes the cached JPEG bytes into the caller's stream but does not
        // close that stream.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(float value) {
        // Rounds to the nearest integer and then limits to 0..255: 278.04 gives 255 and -3.2 gives
        // 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
