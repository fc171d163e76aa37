package com.torrenex.sdk.pose;

import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.torrenex.sdk.ModuleLiving;
import com.torrenex.sdk.exception.PoseException;
import com.torrenex.sdk.util.LogUtils;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;

import java.util.Vector;

/**
 * Checks that the face turns to one yaw side, left or right, chosen at construction.
 */
public class YawPose extends BasePose {

    private final FVLivingType type;

    /**
     * Compared against ModuleLiving.getYawDirection: 1 is left, 2 is right.
     */
    private final int direction;

    private int yawLeftCount;

    private int yawRightCount;

    protected YawPose(FVSafeMode safeMode, boolean left) {
        super(safeMode);

        // direction: 1 = left, 2 = right
        if (left) {
            type = FVLivingType.FVLivingFaceToLeft;
            direction = 1;
        } else {
            type = FVLivingType.FVLivingFaceToRight;
            direction = 2;
        }
        // In high safe mode success needs three recorded frames from callFPS, so the buffer is
        // sized for three.
        if (safeMode == FVSafeMode.FVSafeHighMode)
            fpsData = new Vector<>(3);
    }

    @Override
    public FVLivingType getType() {
        return type;
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected void onPreExecute(FaceGrabber grabber, ImageBuffer image, FaceEyesFeature form) {
        grabber.PoseEstimation(image, form);
    }

    @Override
    protected boolean onExecute(FaceGrabber grabber, ImageBuffer image, FaceEyesFeature form, int fps) {
        boolean ret = false;
        // When pretreatment already ran onPreExecute, the pose in form is reused and not estimated
        // again.
        if (this.isPretreat || grabber.PoseEstimation(image, form)) {
            LogUtils.debug("FacePose", "yaw=%d", form.faceyaw);
            // faceyaw 2: turned too far left, 5: turned too far right
            if (form.faceyaw == 2) {
                if(yawRightCount > 0) {
                    yawLeftCount = yawRightCount = 0;
                    return ret;
                }
                yawLeftCount += 1;
                if(yawLeftCount < 3)
                    return ret;
            } else if (form.faceyaw == 5) {
                if(yawLeftCount > 0) {
                    yawLeftCount = yawRightCount = 0;
                    return ret;
                }
                yawRightCount += 1;
                if(yawRightCount < 3)
                    return ret;
            } else if(yawLeftCount > 0 || yawRightCount > 0)
                yawLeftCount = yawRightCount = 0;

            int dd = ModuleLiving.getYawDirection(form, safeMode);
            LogUtils.debug("FacePose", "yaw dir:%d", dd);
            if (dd != 0) {
                boolean isSuc = dd == this.direction;
                // Turning the opposite way aborts the whole check with an exception instead of
                // just failing the frame.
                if (!isSuc && (dd == 1 || dd == 2)) {
                    LogUtils.debug("FacePose", "yaw=%d,direction=%d", form.faceyaw, direction);
                    throw new PoseException("Interrupted for yaw direction");
                }
                // High mode passes only after fpsData holds three entries; other modes pass on the
                // first matching frame.
                if (this.safeMode == FVSafeMode.FVSafeHighMode) {
                    callFPS(dd, isSuc);
                    if (fpsData.size() == 3)
                        ret = true;
                } else
                    ret = isSuc;
            }
        }
        return ret;
    }
}
