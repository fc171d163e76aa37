/*
 * Detects a head shake, where the face turns to one side, passes the front, then turns to another
 * side, using PoseEstimation and ModuleLiving.getYawDirection. A damping counter first needs three
 * consecutive frames with the same raw faceyaw value, 2 or 5, before such a frame is accepted.
 * Accepted directions are buffered in cacheData, starting from the first one that is not front,
 * and the buffer is rescanned on each frame.
 */
package com.torrenex.sdk.pose;

import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.torrenex.sdk.ModuleLiving;
import com.torrenex.sdk.util.LogUtils;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;

import java.util.Vector;

public class ShakePose extends BasePose {

	private int yawLeftCount;
	private int yawRightCount;

	private Vector<Integer> cacheData;

	protected ShakePose(FVSafeMode safeMode) {
		super(safeMode);
		cacheData = new Vector<Integer>();
	}

	@Override
	public FVLivingType getType() {
		return FVLivingType.FVLivingShake;
	}

	@Override
	protected void onReset() {
		cacheData.removeAllElements();
	}

	@Override
	protected void onPreExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye) {
		grabber.PoseEstimation(buffer, eye);
	}

	@Override
	protected boolean onExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye, int uprightangle) {
		if (isPretreat || grabber.PoseEstimation(buffer, eye)) {

			// 左右阻尼
			if (eye.faceyaw == 2) {
				// Moving straight from one of these yaw values to the other resets both counters
				// and skips the frame, so each needs three uninterrupted frames.
				if (yawRightCount > 0) {
					yawLeftCount = 0;
					yawRightCount = 0;
					return false;
				}
				yawLeftCount++;
				if (yawLeftCount < 3) {
					return false;
				}
			} else if (eye.faceyaw == 5) {
				if (yawLeftCount > 0) {
					yawLeftCount = 0;
					yawRightCount = 0;
					return false;
				}
				yawRightCount++;
				if (yawRightCount < 3) {
					return false;
				}
			} else if (yawLeftCount > 0 || yawRightCount > 0) {
				yawLeftCount = 0;
				yawRightCount = 0;
			}

			int rel = ModuleLiving.getYawDirection(eye, safeMode);

			LogUtils.debug(TAG, "shake dir:%d,yaw=%d", rel, eye.faceyaw);

			if (rel == ModuleLiving.DIRECTION_NONE) {
				return false;
			}

			// The buffer starts only on a direction other than front, and that direction becomes
			// the target.
			if (cacheData.isEmpty()) {
				if (rel == ModuleLiving.DIRECTION_FRONT) {
					return false;
				}
				cacheData.addElement(rel);
				return false;
			} else {
				// At least three entries are needed before the scan.
				if (cacheData.size() < 2) {
					cacheData.addElement(rel);
					return false;
				}
				cacheData.addElement(rel);

				boolean success = false;
				boolean mismatch = false;

				int target = cacheData.firstElement().intValue();
				boolean keep = false;
				// Entries equal to the target pass until a FRONT appears; after that, any entry
				// other than FRONT or the target means success. An entry other than the target
				// before any FRONT is a mismatch. Example: target A, then A, FRONT, B succeeds,
				// while A, B mismatches.
				for (int i = 1; i < cacheData.size(); i++) {
					int dir = cacheData.elementAt(i).intValue();
					if (keep) {
						if (dir == ModuleLiving.DIRECTION_FRONT || dir == target) {
							continue;
						}
						success = true;
						break;
					}
					if (dir == ModuleLiving.DIRECTION_FRONT) {
						keep = true;
						continue;
					}
					if (dir != target) {
						mismatch = true;
						break;
					}
				}

				if (!success) {
					// 方向不连续时才清空缓存，否则继续等待
					if (mismatch) {
						cacheData.removeAllElements();
					}
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
