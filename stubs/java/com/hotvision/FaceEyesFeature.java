// Stand-in for the vision engine's face record (com.hotvision), which can't be had here.
package com.hotvision;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceEyesFeature {

    public Rect facert = new Rect();
    public Point lefteye = new Point();
    public Point righteye = new Point();
    /** 1 front; 2 slightly and 3, 4 more to the left; 5 slightly and 6, 7 more to the right. */
    public int faceyaw = 1;
    /** Roll in steps of 30 degrees: 1 is 0, 5 is 30, 6 is 60, 2 is 90 ... 12 is 330. */
    public int faceroll = 1;
    /** 1 upright. */
    public int faceorient = 1;
}
