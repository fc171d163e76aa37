/*
 * Detects a blink from per-frame BlinkDetection results of BLINKED, NORMAL or UNKNOWN. Low safe
 * mode accepts the first BLINKED frame. Other modes keep a sliding window of 20 results and pass
 * when the window starts and ends NORMAL with at least two blinks in the 18 frames between. High
 * mode also needs enough NORMAL frames and few UNKNOWN ones.
 */
package com.torrenex.sdk.pose;

import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;

import java.util.Vector;

public class BlinkPose extends BasePose {

	public static final int BLINKED = 0;
	public static final int NORMAL = 1;
	public static final int UNKNOWN = -1;

	private static final int CACHE_LENGTH = 20;
	private static final int CACHE_LAST = 19;

	private int predata;
	private Vector<Integer> cacheData;

	protected BlinkPose(FVSafeMode safeMode) {
		super(safeMode);
		predata = -1;
		cacheData = new Vector<Integer>(CACHE_LENGTH);
	}

	@Override
	public FVLivingType getType() {
		return FVLivingType.FVLivingBlink;
	}

	@Override
	protected void onReset() {
		predata = -1;
		cacheData.removeAllElements();
	}

	@Override
	public boolean onExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye, int uprightangle) {
		// 眨眼预处理后改判断
		int blink;
		// A result from onPreExecute is used here, then predata goes back to -1 so it is not
		// reused.
		if (isPretreat) {
			blink = predata;
		} else {
			blink = grabber.BlinkDetection(buffer, eye);
		}
		predata = -1;

		if (safeMode == FVSafeMode.FVSafeLowMode) {
			if (blink == BLINKED) {
				return true;
			}
		} else {
			cacheData.add(blink);
			// Once the window is full, the oldest result is dropped after each evaluation, so each
			// later frame moves the window by one.
			if (cacheData.size() == CACHE_LENGTH) {
				if (blink == NORMAL
						&& cacheData.firstElement().intValue() == NORMAL) {
					int bt = 0;
					int nt = 0;
					int ut = 0;
					// Indices 1 to 18 skip the two ends, which must already be NORMAL. Example in
					// high mode: 3 BLINKED, 12 NORMAL and 3 UNKNOWN pass, while 2 BLINKED, 4
					// NORMAL and 12 UNKNOWN fail.
					for (int i = 1; i < CACHE_LAST; i++) {
						switch (cacheData.elementAt(i)) {
						case BLINKED:
							bt++;
							break;
						case NORMAL:
							nt++;
							break;
						case UNKNOWN:
							ut++;
							break;
						}
					}
					if (safeMode == FVSafeMode.FVSafeHighMode) {
						if (bt >= 2 && nt >= 5 && ut <= 4) {
							return true;
						}
					} else {
						if (bt >= 2) {
							return true;
						}
					}
				}
				cacheData.removeElementAt(0);
			}
		}
		return false;
	}

	@Override
	public void onPreExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye) {
		predata = grabber.BlinkDetection(buffer, eye);
	}

	public int getPreData() {
		return predata;
	}

}
