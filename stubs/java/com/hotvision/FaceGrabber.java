// Stand-in for the vision engine's face grabber (com.hotvision), which can't be had here.
// It computes from the frame's luma only: a face is a bright region (Y >= 160), its eyes are the
// dark pixels (Y < 64) in the left and right upper half of it, a blink is the eyes vanishing while
// a dark feature (the mouth) stays,
// a smile's score is the width of the dark pixels in the face's lower third, yaw and roll come
// from the eyes' offset and slope, and the blur score from the mean gradient of its edges.
package com.hotvision;

import android.graphics.Point;
import android.graphics.Rect;

import com.hotvision.utility.ImageBuffer;

public class FaceGrabber {

    static final int BRIGHT = 160;
    static final int DARK = 64;
    private static final int MIN_FACE = 8;

    private static final int[] ROLL_CODES = {1, 5, 6, 2, 7, 8, 4, 9, 10, 3, 11, 12};

    /** The eyes last seen, kept while a face stays in view so that a blink keeps its eye points. */
    private Point lastLeft;
    private Point lastRight;

    public void Create(int mode, String path) {
    }

    public void SetGrabberParam(int minFace, int step, int level) {
    }

    public void Release() {
        lastLeft = lastRight = null;
    }

    /** Finds the bright regions, separated by columns without bright pixels; returns their count. */
    public int FaceDetection(ImageBuffer image, FaceEyesFeature[] faces, int maxFaces) {
        int width = image.getWidth();
        int height = image.getHeight();
        int count = 0;
        int start = -1;
        for (int x = 0; x <= width; x++) {
            boolean bright = x < width && brightCount(image, x) >= 3;
            if (bright && start < 0) {
                start = x;
            } else if (!bright && start >= 0) {
                Rect face = rowsOf(image, start, x, height);
                if (face != null) {
                    if (count < faces.length) {
                        faces[count].facert.set(face);
                        faces[count].faceyaw = 1;
                        faces[count].faceroll = 1;
                        faces[count].faceorient = 1;
                    }
                    count++;
                }
                start = -1;
            }
        }
        if (count == 0) {
            lastLeft = lastRight = null;
        }
        return count;
    }

    public boolean EyeDetection(ImageBuffer image, FaceEyesFeature face) {
        Rect r = face.facert;
        int midX = r.centerX();
        int bottom = r.top + r.height() / 2;
        Point left = darkCentre(image, r.left, r.top, midX, bottom);
        Point right = darkCentre(image, midX, r.top, r.right, bottom);
        if (left == null || right == null) {
            // Closed eyes keep their last points while the face still shows a feature (the mouth).
            if (lastLeft == null || !r.contains(lastLeft.x, lastLeft.y) || !r.contains(lastRight.x, lastRight.y)
                    || darkCentre(image, r.left, r.top, r.right, r.bottom) == null) {
                return false;
            }
            left = lastLeft;
            right = lastRight;
        }
        face.lefteye.set(left.x, left.y);
        face.righteye.set(right.x, right.y);
        lastLeft = new Point(left);
        lastRight = new Point(right);
        return true;
    }

    /** 1 both eyes open, 0 both closed, -1 unknown. */
    public int BlinkDetection(ImageBuffer image, FaceEyesFeature face) {
        int radius = Math.max(2, face.facert.width() / 12);
        boolean left = darkCentre(image, face.lefteye.x - radius, face.lefteye.y - radius,
                face.lefteye.x + radius + 1, face.lefteye.y + radius + 1) != null;
        boolean right = darkCentre(image, face.righteye.x - radius, face.righteye.y - radius,
                face.righteye.x + radius + 1, face.righteye.y + radius + 1) != null;
        if (left && right) {
            return 1;
        }
        return !left && !right ? 0 : -1;
    }

    /** Width of the widest dark row in the face's lower third, in percent of the face's width. */
    public int SmileDetection(ImageBuffer image, FaceEyesFeature face) {
        Rect r = face.facert;
        int widest = 0;
        for (int y = r.top + r.height() * 2 / 3; y < r.bottom; y++) {
            int first = -1;
            int last = -1;
            for (int x = r.left; x < r.right; x++) {
                if (image.luma(x, y) < DARK) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            if (first >= 0) {
                widest = Math.max(widest, last - first + 1);
            }
        }
        return Math.min(100, widest * 100 / r.width());
    }

    /** Yaw from the eyes' offset to the face's centre, roll from their slope. */
    public boolean PoseEstimation(ImageBuffer image, FaceEyesFeature face) {
        Point l = face.lefteye;
        Point r = face.righteye;
        if (r.x <= l.x) {
            return false;
        }
        float offset = ((l.x + r.x) / 2f - face.facert.exactCenterX()) / face.facert.width();
        float size = Math.abs(offset);
        int side = size < 0.06f ? 0 : size < 0.12f ? 1 : size < 0.2f ? 2 : 3;
        face.faceyaw = side == 0 ? 1 : (offset < 0 ? 1 + side : 4 + side);
        double angle = Math.toDegrees(Math.atan2(r.y - l.y, r.x - l.x));
        int step = (int) Math.round(((angle + 360) % 360) / 30) % 12;
        face.faceroll = ROLL_CODES[step];
        return true;
    }

    /** Mean luma of the face, 0..1. */
    public float GetFrontalScore(ImageBuffer image, FaceEyesFeature face) {
        Rect r = face.facert;
        long sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                sum += image.luma(x, y);
            }
        }
        return sum / (255f * Math.max(1, r.width() * r.height()));
    }

    public int GetBlurScore(ImageBuffer image, FaceEyesFeature face) {
        return Math.round(sharpness(image, face.facert));
    }

    /** A frame with open eyes scores its sharpness, weighted by how well lit it is. */
    public float IsQualifiedFace(float avgGray, int blurScore, int blinkScore) {
        if (blinkScore != 1) {
            return 0;
        }
        return blurScore * (1 - Math.abs(avgGray - 0.5f));
    }

    /** The face's luma. */
    public byte[] ExtractFaceData(ImageBuffer image, FaceEyesFeature face) {
        Rect r = face.facert;
        byte[] data = new byte[r.width() * r.height()];
        int i = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                data[i++] = (byte) image.luma(x, y);
            }
        }
        return data;
    }

    /** Mean luma step across the edges (steps over 4) in the rect: high when sharp, low when blurred. */
    static float sharpness(ImageBuffer image, Rect r) {
        long sum = 0;
        int edges = 0;
        int right = Math.min(r.right, image.getWidth()) - 1;
        int bottom = Math.min(r.bottom, image.getHeight()) - 1;
        for (int y = Math.max(r.top, 0); y < bottom; y++) {
            for (int x = Math.max(r.left, 0); x < right; x++) {
                int c = image.luma(x, y);
                int step = Math.max(Math.abs(image.luma(x + 1, y) - c), Math.abs(image.luma(x, y + 1) - c));
                if (step > 4) {
                    sum += step;
                    edges++;
                }
            }
        }
        return edges == 0 ? 0 : (float) sum / edges;
    }

    private static int brightCount(ImageBuffer image, int x) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            if (image.luma(x, y) >= BRIGHT) {
                count++;
            }
        }
        return count;
    }

    private static Rect rowsOf(ImageBuffer image, int left, int right, int height) {
        int top = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = left; x < right; x++) {
                if (image.luma(x, y) >= BRIGHT) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                    break;
                }
            }
        }
        if (right - left < MIN_FACE || top < 0 || bottom - top + 1 < MIN_FACE) {
            return null;
        }
        return new Rect(left, top, right, bottom + 1);
    }

    /** Centre of the dark pixels in the rect, or null when there are fewer than two. */
    private static Point darkCentre(ImageBuffer image, int left, int top, int right, int bottom) {
        long sx = 0;
        long sy = 0;
        int n = 0;
        for (int y = Math.max(top, 0); y < Math.min(bottom, image.getHeight()); y++) {
            for (int x = Math.max(left, 0); x < Math.min(right, image.getWidth()); x++) {
                if (image.luma(x, y) < DARK) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return n < 2 ? null : new Point((int) (sx / n), (int) (sy / n));
    }
}
