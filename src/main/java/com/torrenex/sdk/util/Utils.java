/*
 * Static helpers for the SDK's camera and view code. They build URL query strings and open a front
 * or back camera by facing. They pick a preview format and a preview or picture size from the
 * sizes the camera reports. They also compress bitmaps to JPEG bytes, map rectangles and points
 * for a 270 degree orientation, and copy byte arrays. The helpers share no state, and openCamera,
 * getPreviewSize and getPictureSize feed their own private helpers.
 */
package com.torrenex.sdk.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 功能：工具类
 */

public final class Utils {

    /**
     * 把int转换为String
     */
    public static String int2String(int value) {
        // For every input the result equals Integer.toString(value); the listed cases only return
        // string constants for the values 0 to 10 and 99.
        String ret;
        switch (value) {
            case 0:
                ret = "0";
                break;
            case 1:
                ret = "1";
                break;
            case 2:
                ret = "2";
                break;
            case 3:
                ret = "3";
                break;
            case 4:
                ret = "4";
                break;
            case 5:
                ret = "5";
                break;
            case 6:
                ret = "6";
                break;
            case 7:
                ret = "7";
                break;
            case 8:
                ret = "8";
                break;
            case 9:
                ret = "9";
                break;
            case 10:
                ret = "10";
                break;
            case 99:
                ret = "99";
                break;
            default:
                ret = Integer.toString(value);
                break;
        }
        return ret;
    }

    /**
     * 根据map构建查询字符串
     *
     * @param url        URL
     * @param parts      参数集合
     * @param encodeName 参数值编码名称
     * @return 返回拼接好的Url
     */
    public static String urlBuildQuery(String url, Map<String, String> parts, String encodeName) {
        // Null or empty parts return url unchanged. Keys are appended raw and only values are
        // encoded, in the map's iteration order. For example, url "/api" with {a="b c"} and
        // "UTF-8" gives "/api?a=b+c".
        if (parts != null && !parts.isEmpty()) {
            StringBuilder sb = new StringBuilder(url);
            // A url that already ends in '?' does not get a second one.
            if (!url.endsWith("?")) {
                sb.append('?');
            }
            // If encodeName is not supported, the loop stops at the first value and the query
            // built so far is still returned.
            try {
                boolean isFirst = false;
                for (Map.Entry<String, String> p : parts.entrySet()) {
                    // The flag turns true after the first pair, so only later pairs get a leading
                    // '&'.
                    if (isFirst) {
                        sb.append('&');
                    } else
                        isFirst = true;
                    sb.append(p.getKey());
                    sb.append('=');
                    sb.append(URLEncoder.encode(p.getValue(), encodeName));
                }
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
            url = sb.toString();
        }
        return url;
    }

    /**
     * 打开摄像头
     *
     * @param front 是否前置
     * @param info  输出摄像头信息
     * @return 摄像头对象
     */
    public static Camera openCamera(boolean front, Camera.CameraInfo info) {
        Camera res = null;
        // A negative id means no camera with the requested facing exists, and null is returned.
        int id = getCameraID(front, info);
        if (id >= 0) {
            try {
                res = Camera.open(id);
            } catch (Exception e) {
                if (res != null) {
                    try {
                        res.release();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取摄像头ID
     *
     * @param front 是否前置
     * @param info  输出摄像头信息
     * @return 摄像头ID
     */
    public static int getCameraID(boolean front, Camera.CameraInfo info) {
        // With a null info a local instance is used, so the caller gets only the id.
        if (info == null) {
            info = new Camera.CameraInfo();
        }
        int cameraCount = Camera.getNumberOfCameras();
        // Returns the first id in index order with the requested facing, leaving info filled for
        // that camera. When none matches, info holds the last camera queried.
        for (int camId = 0; camId < cameraCount; camId++) {
            Camera.getCameraInfo(camId, info);
            if (front ? info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT : info
                    .facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return camId;
        }
        return -1;
    }

    /**
     * 获取预览格式
     *
     * @param params        Camera参数对象
     * @param expectPreview 期望预览格式
     * @return 如果期望预览格式无效，则默认为NV21格式
     */
    public static int getPreviewFormat(Camera.Parameters params, int expectPreview) {
        List<Integer> formats = params.getSupportedPreviewFormats();
        // NV21 is the fallback when the list is missing, empty, or lacks the requested format.
        if (formats == null || formats.isEmpty() || !formats.contains(expectPreview))
            expectPreview = ImageFormat.NV21;
        return expectPreview;
    }

    /**
     * 获取尽可能最佳的预览尺寸
     *
     * @param params   Camera.Parameters
     * @param maskSize 期望的长边尺寸
     * @param hvRate   期望的长短边比例
     * @return 尽可能最佳的摄像头输出尺寸
     */
    public static Camera.Size getPreviewSize(Camera.Parameters params, int maskSize, float hvRate) {
        List<Camera.Size> pictureSizes = params.getSupportedPreviewSizes();
        return getCameraSize(pictureSizes, maskSize, hvRate);
    }

    /**
     * Same selection as getPreviewSize, applied to the supported picture sizes.
     */
    public static Camera.Size getPictureSize(Camera.Parameters params, int maskSize, float hvRate) {
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        return getCameraSize(pictureSizes, maskSize, hvRate);
    }

    /**
     * 获取尽可能最佳的摄像头输出尺寸<br>
     * 在长边等于或大于期望尺寸的候选中，选取长短边比例最接近hvRate的尺寸
     *
     * @param pictureSizes Camera参数配置列表
     * @param maskSize     期望的长边尺寸
     * @param hvRate       期望的长短边比例
     * @return 尽可能最佳的摄像头输出尺寸
     */
    private static Camera.Size getCameraSize(List<Camera.Size> pictureSizes, int maskSize, float hvRate) {
        // 对输出尺寸进行排序，升序
        Collections.sort(pictureSizes, new Comparator<Camera.Size>() {
            // Sorts the caller's list in place, so after this call the last element has the
            // largest width.
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return lhs.width - rhs.width;
            }
        });
        // Square sizes are skipped. A size whose long side equals maskSize is always kept, but a
        // larger size is kept only while the list is still empty. For example, with sizes 640x480,
        // 1280x720, 1280x960, 1920x1080 and maskSize 1280, the list becomes 1280x720 and 1280x960.
        List<Camera.Size> tempList = new ArrayList<>();
        for (Camera.Size size : pictureSizes) {
            if (size.width == size.height)
                continue;
            int maxSize = Math.max(size.width, size.height);
            if (maxSize >= maskSize) { // 如果输出尺寸的长边不小于期望尺寸，作为可选之一
                if (maxSize == maskSize) { // 同样的尺寸，直接添加到列表中
                    tempList.add(size);
                    continue;
                }
                if (tempList.isEmpty()) // 更大的尺寸只在列表为空时添加
                    tempList.add(size);
            }
        }
        // If no candidate exists, the widest size is returned; with an empty supplied list this
        // get throws.
        if (tempList.isEmpty()) { // 如果仍然为空，说明满足配置的尺寸不存在，则返回尺寸最大的一个
            return pictureSizes.get(pictureSizes.size() - 1);
        } else if (tempList.size() == 1)
            return tempList.get(0);
        // Picks the candidate whose long-to-short ratio is closest to hvRate, keeping the earliest
        // on ties. With hvRate 1.78, 1280x720 (ratio 1.778) wins over 1280x960 (ratio 1.333).
        float mRate = 100;
        int idx = 0;
        for (int i = 0; i < tempList.size(); i++) {
            Camera.Size size = tempList.get(i);
            float rate = size.width > size.height ? size.width / (float) size.height : size.height
                    / (float) size.width;
            float tr = Math.abs(hvRate - rate);
            if (tr < mRate) {
                idx = i;
                mRate = tr;
            }
        }
        return tempList.get(idx);
    }

    /**
     * Compresses to JPEG at the given quality and returns the bytes. It returns null if
     * compression throws. With autoRecycle set, the bitmap is recycled in the finally block even
     * when compression fails.
     */
    public static byte[] bitmap2bytes(Bitmap bitmap, int quality, boolean autoRecycle) {
        byte[] ret = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            ret = os.toByteArray();
            os.close();
        } catch (Exception e) {
            // ignore
        } finally {
            if (autoRecycle)
                bitmap.recycle();
        }
        return ret;
    }

    /**
     * Only 270 is mapped, and each coordinate is measured from the far edge of the other axis.
     * With outputWidth 640, outputHeight 480 and rect (10,20,30,40), the result is
     * (440,610,460,630). Any other orientation returns the same instance.
     */
    public static Rect rotateRect(Rect rect, int outputWidth, int outputHeight, int orientation) {
        Rect ret;
        switch (orientation) {
            case 270:
                ret = new Rect(outputHeight - rect.bottom,
                        outputWidth - rect.right,
                        outputHeight - rect.top,
                        outputWidth - rect.left);
                break;
            default:
                ret = rect;
                break;
        }
        return ret;
    }

    /**
     * Same mapping as rotateRect for a single point: (x,y) becomes (outputHeight-y, outputWidth-x)
     * at 270. Other orientations return the same instance.
     */
    public static Point rotatePoint(Point point, int outputWidth, int outputHeight, int orientation) {
        Point ret;
        switch (orientation) {
            case 270:
                ret = new Point(outputHeight - point.y, outputWidth - point.x);
                break;
            default:
                ret = point;
                break;
        }
        return ret;
    }

    /**
     * Returns a new array of the same length filled element by element, so changes to it do not
     * reach src.
     */
    public static byte[] copyOf(byte[] src) {
        byte[] ret = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            ret[i] = src[i];
        }
        return ret;
    }

}
