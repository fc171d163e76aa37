/*
 * Decides, frame by frame, whether the face has turned toward the one side chosen at construction
 * for a left or right turn liveness step. BasePose drives it: onPreExecute may estimate the pose
 * first, then onExecute reads the yaw from the shared eye feature. onExecute keeps two counters
 * across calls that filter out short bursts of extreme yaw. It then asks ModuleLiving for a
 * direction. A turn to the opposite side throws PoseException; otherwise high safe mode collects
 * frames through callFPS, and other modes pass on one matching frame.
 */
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

public class YawPose extends BasePose {

    /**
     * Living type reported by getType, fixed together with direction in the constructor so the two
     * always describe the same side.
     */
    private final FVLivingType type;

    /**
     * Compared against ModuleLiving.getYawDirection.
     */
    private final int direction;

    /**
     * Consecutive frames seen with faceyaw 2. It is zeroed whenever a 5 or any other yaw value
     * arrives, so it only counts an unbroken run.
     */
    private int yawLeftCount;

    /**
     * Consecutive frames seen with faceyaw 5, zeroed the same way as yawLeftCount.
     */
    private int yawRightCount;

    protected YawPose(FVSafeMode safeMode, boolean left) {
        super(safeMode);

        if (left) {
            type = FVLivingType.FVLivingFaceToLeft;
            direction = ModuleLiving.DIRECTION_LEFT;
        } else {
            type = FVLivingType.FVLivingFaceToRight;
            direction = ModuleLiving.DIRECTION_RIGHT;
        }
        // In high safe mode success needs MIN_FPS_POSE recorded frames from callFPS, so the buffer
        // is sized for them.
        if (safeMode == FVSafeMode.FVSafeHighMode)
            fpsData = new Vector<>(MIN_FPS_POSE);
    }

    @Override
    public FVLivingType getType() {
        return type;
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected void onPreExecute(FaceGrabber grabber, ImageBuffer buffer, FaceEyesFeature eye) {
        grabber.PoseEstimation(buffer, eye);
    }

    /**
     * Three extreme frames on one side in a row are needed before the direction check runs. For
     * example, yaw 2,2,2 returns false, false, then checks on the third frame. Yaw 2,5 resets both
     * counters on the 5 and returns false, and the next 5 starts again at one.
     */
    @Override
    protected boolean onExecute(FaceGrabber grabber, ImageBuffer buffer, FaceEyesFeature eye, int uprightangle) {
        boolean ret = false;
        // When pretreatment already ran onPreExecute, the pose in eye is reused and not estimated
        // again.
        if (this.isPretreat || grabber.PoseEstimation(buffer, eye)) {
            LogUtils.debug(TAG, "yaw=%d", eye.faceyaw);
            // faceyaw 2: turned too far left, 5: turned too far right
            if (eye.faceyaw == 2) {
                if(yawRightCount > 0) {
                    yawLeftCount = yawRightCount = 0;
                    return ret;
                }
                yawLeftCount += 1;
                if(yawLeftCount < 3)
                    return ret;
            } else if (eye.faceyaw == 5) {
                if(yawLeftCount > 0) {
                    yawLeftCount = yawRightCount = 0;
                    return ret;
                }
                yawRightCount += 1;
                if(yawRightCount < 3)
                    return ret;
            } else if(yawLeftCount > 0 || yawRightCount > 0)
                yawLeftCount = yawRightCount = 0;

            // Reached for non-extreme yaw, or for the third and later frames of an extreme run.
            int rel = ModuleLiving.getYawDirection(eye, safeMode);
            LogUtils.debug(TAG, "yaw dir:%d", rel);
            if (rel != ModuleLiving.DIRECTION_NONE) {
                boolean matched = rel == this.direction;
                // Only the opposite of LEFT or RIGHT aborts the step. A value that differs but is
                // neither does not throw; outside high mode it just yields false.
                if (!matched && (rel == ModuleLiving.DIRECTION_LEFT || rel == ModuleLiving.DIRECTION_RIGHT)) {
                    LogUtils.debug(TAG, "yaw=%d,direction=%d", eye.faceyaw, direction);
                    throw new PoseException("Interrupted for yaw direction");
                }
                // High mode passes only after fpsData holds MIN_FPS_POSE entries; other modes pass on
                // the first matching frame.
                if (this.safeMode == FVSafeMode.FVSafeHighMode) {
                    callFPS(rel, matched);
                    if (fpsData.size() == MIN_FPS_POSE)
                        ret = true;
                } else
                    ret = matched;
            }
        }
        return ret;
    }
}
