// Stand-in for the vision engine's card grabber (com.hotvision), which can't be had here.
// From the frame's luma: the card is the bright box (Y >= 160) inside the card box, and an edge
// is found where it reaches that side of the box.
package com.hotvision;

import android.graphics.Point;
import android.graphics.Rect;

import com.hotvision.utility.Edges;
import com.hotvision.utility.ImageBuffer;

public class CIDBackGrabber {

    private static final float CARD_RATIO = 85.6f / 54f;

    public Rect boxRect = new Rect();
    public Edges edges = new Edges();
    public Point leftTop = new Point();
    public Point leftBottom = new Point();
    public Point rightTop = new Point();
    public Point rightBottom = new Point();

    public void create() {
    }

    public void release() {
    }

    public boolean setBox(int width, int height, Rect box) {
        return !box.isEmpty() && new Rect(0, 0, width, height).contains(box);
    }

    /**
     * Proposes a card box in the display's axes: orientations 3 and 4 (90 and 270 degrees) show
     * the frame turned, so its height is the display's width.
     */
    public boolean getBox(int width, int height, int orientation) {
        boolean turned = orientation == 3 || orientation == 4;
        int displayWidth = turned ? height : width;
        int displayHeight = turned ? width : height;
        int longSide = (int) (0.8f * Math.min(displayWidth, displayHeight * CARD_RATIO));
        int shortSide = (int) (longSide / CARD_RATIO);
        int left = (displayWidth - longSide) / 2;
        int top = (displayHeight - shortSide) / 2;
        boxRect.set(left, top, left + longSide, top + shortSide);
        return longSide > 0;
    }

    public float getBlurScore(ImageBuffer image) {
        return FaceGrabber.sharpness(image, searchArea(image));
    }

    public boolean cardDetect(ImageBuffer image, int orientation, boolean useRect) {
        Rect area = searchArea(image);
        Rect box = boxRect.isEmpty() ? area : boxRect;
        int left = -1, right = -1, top = -1, bottom = -1;
        for (int x = area.left; x < area.right; x++) {
            if (brightRun(image, x, area.top, area.bottom, true) >= area.height() / 4) {
                if (left < 0) {
                    left = x;
                }
                right = x + 1;
            }
        }
        for (int y = area.top; y < area.bottom; y++) {
            if (brightRun(image, y, area.left, area.right, false) >= area.width() / 4) {
                if (top < 0) {
                    top = y;
                }
                bottom = y + 1;
            }
        }
        if (left < 0 || top < 0) {
            edges.setEmpty();
            return false;
        }
        int toleranceX = box.width() / 10;
        int toleranceY = box.height() / 10;
        edges.left = Math.abs(left - box.left) <= toleranceX;
        edges.right = Math.abs(right - box.right) <= toleranceX;
        edges.top = Math.abs(top - box.top) <= toleranceY;
        edges.bottom = Math.abs(bottom - box.bottom) <= toleranceY;
        leftTop.set(left, top);
        rightTop.set(right, top);
        leftBottom.set(left, bottom);
        rightBottom.set(right, bottom);
        return edges.left && edges.right && edges.top && edges.bottom;
    }

    /** The card box widened by a tenth on each side, inside the frame; the whole frame without a box. */
    private Rect searchArea(ImageBuffer image) {
        Rect frame = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (boxRect.isEmpty()) {
            return frame;
        }
        Rect area = new Rect(boxRect);
        area.inset(-boxRect.width() / 10, -boxRect.height() / 10);
        area.intersect(frame);
        return area;
    }

    private static int brightRun(ImageBuffer image, int line, int from, int to, boolean column) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if ((column ? image.luma(line, i) : image.luma(i, line)) >= FaceGrabber.BRIGHT) {
                count++;
            }
        }
        return count;
    }
}
