/*
 * Judges a smile from SmileDetection scores. Medium mode passes a frame scoring 20 to 100, low
 * mode any score from 1 to 100, and any other mode never passes. High mode stores scores starting
 * from the first qualifying one and passes qualifying frames while the store fills. Once 20 are
 * stored, a weak frame passes only if some stored score after the first qualifies; otherwise the
 * store is cleared to start over.
 */
package com.torrenex.sdk.pose;

import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.torrenex.sdk.util.LogUtils;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;

import java.util.Vector;

public class SmilePose extends BasePose {

	private static final int SMILE_DIV = 20;
	private static final int CACHE_LENGTH = 20;

	private Vector<Integer> cacheData;

	protected SmilePose(FVSafeMode safeMode) {
		super(safeMode);
		if (safeMode == FVSafeMode.FVSafeHighMode) {
			cacheData = new Vector<Integer>(CACHE_LENGTH);
		}
	}

	@Override
	public FVLivingType getType() {
		return FVLivingType.FVLivingSmile;
	}

	@Override
	protected void onReset() {
		if (cacheData != null) {
			cacheData.removeAllElements();
		}
	}

	@Override
	protected void onPreExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye) {
	}

	@Override
	protected boolean onExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye, int uprightangle) {
		boolean result;

		int smile = grabber.SmileDetection(buffer, eye);

		LogUtils.debug(TAG, "smile:%d", smile);

		if (safeMode == FVSafeMode.FVSafeHighMode) {
			// The first stored score always qualifies, so it marks where a smile began.
			if (cacheData.isEmpty()) {
				result = false;
				if (smile >= SMILE_DIV && smile <= 100) {
					cacheData.addElement(smile);
				}
			} else {
				// While the store fills, every score is kept, weak ones too, and the frame passes
				// only on its own score.
				if (cacheData.size() < CACHE_LENGTH) {
					cacheData.addElement(smile);
					result = (smile >= SMILE_DIV && smile <= 100);
				} else {
					if (smile >= SMILE_DIV && smile <= 100) {
						result = true;
					} else {
						result = false;
						// Index 0 is skipped, and a full store is never appended to, so weak
						// frames keep testing the same scores. Example: [30, 5, 5, ...] fails and
						// is cleared, while [30, 5, 40, ...] passes.
						for (int i = 1; i < cacheData.size(); i++) {
							int val = cacheData.elementAt(i);
							if (val >= SMILE_DIV && val <= 100) {
								result = true;
								break;
							}
						}
						if (!result) {
							cacheData.removeAllElements();
						}
					}
				}
			}
		} else {
			if (safeMode == FVSafeMode.FVSafeMediumMode) {
				result = (smile >= SMILE_DIV && smile <= 100);
			} else if (safeMode == FVSafeMode.FVSafeLowMode) {
				result = (smile > 0 && smile <= 100);
			} else {
				result = false;
			}
		}

		return result;
	}

}
