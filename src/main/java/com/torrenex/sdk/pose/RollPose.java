/*
 * Checks that the head rolls toward one chosen side, using PoseEstimation and
 * ModuleLiving.getRollDirection. A roll to the opposite side throws PoseException, which aborts
 * the step. High safe mode needs MIN_FPS_POSE (3) consecutive matching frames, counted in fpsData;
 * other modes pass on the first matching frame.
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

public class RollPose extends BasePose {

	private final FVLivingType type;
	private final int direction;

	protected RollPose(FVSafeMode safeMode, boolean isLeft) {
		super(safeMode);
		if (isLeft) {
			type = FVLivingType.FVLivingRollToLeft;
			direction = ModuleLiving.DIRECTION_LEFT;
		} else {
			type = FVLivingType.FVLivingRollToRight;
			direction = ModuleLiving.DIRECTION_RIGHT;
		}
		if (safeMode == FVSafeMode.FVSafeHighMode) {
			fpsData = new Vector<Integer>(MIN_FPS_POSE);
		}
	}

	@Override
	public FVLivingType getType() {
		return type;
	}

	@Override
	protected void onReset() {
	}

	@Override
	protected void onPreExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye) {
		grabber.PoseEstimation(buffer, eye);
	}

	@Override
	protected boolean onExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye, int uprightangle) {
		// When preExecute already ran on this frame, pose estimation is not repeated; otherwise a
		// failed estimation returns false.
		if (isPretreat || grabber.PoseEstimation(buffer, eye)) {
			int rel = ModuleLiving
					.getRollDirection(eye, uprightangle, safeMode);

			LogUtils.debug(TAG, "roll dir:%d", rel);

			boolean isadd = false;
			if (rel == direction) {
				isadd = true;
			}

			// Only a definite left or right that differs from the target aborts; any other result
			// just fails this frame.
			if (!isadd && (rel == ModuleLiving.DIRECTION_LEFT || rel == ModuleLiving.DIRECTION_RIGHT)) {
				LogUtils.debug(TAG, "roll=%d,direction=%d,orientation=%d",
						eye.faceroll, direction, uprightangle);
				throw new PoseException("Interrupted for roll direction");
			}

			if (safeMode == FVSafeMode.FVSafeHighMode) {
				callFPS(rel, isadd);
				// Example: three matching frames in a row make the size 3 and pass, and any
				// non-matching frame between them clears the count.
				if (fpsData.size() == MIN_FPS_POSE) {
					return true;
				}
			} else {
				return isadd;
			}
		}
		return false;
	}

}
