/*
 * Base for liveness actions that are checked frame by frame against face tracker output. makeList
 * builds one subclass per requested type and can set each pose's timeout and delay. Each pose
 * holds a state of ready, doing, delay or end, set only through reset, start, delay and end.
 * preExecute can run on a frame so that the next execute reuses its result through isPretreat,
 * which execute then clears. fpsData, when a subclass creates it, counts consecutive matching
 * frames through callFPS.
 */
package com.torrenex.sdk.pose;

import com.torrenex.sdk.FVSdk.FVLivingType;
import com.torrenex.sdk.FVSdk.FVSafeMode;
import com.torrenex.sdk.util.LogUtils;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;

import java.util.List;
import java.util.Vector;

public abstract class BasePose {

	/**
	 * Defaults in milliseconds: 5 s to finish a pose and a 1 s pause in the delay state.
	 */
	private static final long DEFAULT_TIMEOUT = 5000L;
	private static final long DEFAULT_DELAY = 1000L;

	private static final int STATE_READY = 0;
	private static final int STATE_DOING = 1;
	private static final int STATE_DELAY = 2;
	private static final int STATE_END = 3;

	protected static final String TAG = "FacePose";
	protected static final int MIN_FPS_POSE = 3;

	protected FVSafeMode safeMode;
	protected int state;
	protected long timeout;
	protected long timeoutTime;
	protected long delay;
	protected long scheduleTime;

	protected boolean gammaRunning;
	protected boolean isPretreat;
	protected Vector<Integer> fpsData;

	protected BasePose(FVSafeMode safeMode) {
		this.safeMode = safeMode;
		this.state = STATE_READY;
		delay = DEFAULT_DELAY;
		timeout = DEFAULT_TIMEOUT;
	}

	/**
	 * Copies timeout and delay from other onto every new pose; with other null the defaults stay.
	 */
	public static BasePose[] makeList(List<FVLivingType> lists,
			FVSafeMode safeMode, BasePose other) {
		BasePose[] poses = makeList(lists, safeMode, null, null);
		if (other != null) {
			for (BasePose pose : poses) {
				pose.timeout = other.timeout;
				pose.delay = other.delay;
			}
		}
		return poses;
	}

	public static BasePose[] makeList(List<FVLivingType> lists,
			FVSafeMode safeMode, long timeout, long delay) {
		BasePose[] poses = makeList(lists, safeMode, null, null);
		// A negative value such as -1 keeps that default, so timeout and delay can each be
		// overridden on their own.
		if (timeout > -1 || delay > -1) {
			for (BasePose pose : poses) {
				if (timeout > -1) {
					pose.timeout = timeout;
				}
				if (delay > -1) {
					pose.delay = delay;
				}
			}
		}
		return poses;
	}

	/**
	 * The timeout and delay lists, when given, are read at the same index as lists and must be at
	 * least as long; left and right variants share a class and differ by a direction flag.
	 */
	public static BasePose[] makeList(List<FVLivingType> lists,
			FVSafeMode safeMode, List<Long> timeout, List<Long> delay) {
		BasePose[] poses = new BasePose[lists.size()];
		for (int i = 0; i < poses.length; i++) {
			FVLivingType type = lists.get(i);
			if (type == FVLivingType.FVLivingBlink) {
				poses[i] = new BlinkPose(safeMode);
			} else if (type == FVLivingType.FVLivingFaceToLeft) {
				poses[i] = new YawPose(safeMode, true);
			} else if (type == FVLivingType.FVLivingFaceToRight) {
				poses[i] = new YawPose(safeMode, false);
			} else if (type == FVLivingType.FVLivingRollToLeft) {
				poses[i] = new RollPose(safeMode, true);
			} else if (type == FVLivingType.FVLivingRollToRight) {
				poses[i] = new RollPose(safeMode, false);
			} else if (type == FVLivingType.FVLivingShake) {
				poses[i] = new ShakePose(safeMode);
			} else if (type == FVLivingType.FVLivingSmile) {
				poses[i] = new SmilePose(safeMode);
			}

			if (timeout != null) {
				poses[i].timeout = timeout.get(i);
			}
			if (delay != null) {
				poses[i].delay = delay.get(i);
			}
		}
		return poses;
	}

	public abstract FVLivingType getType();

	protected abstract void onReset();

	protected abstract void onPreExecute(FaceGrabber grabber,
			ImageBuffer buffer, FaceEyesFeature eye);

	protected abstract boolean onExecute(FaceGrabber grabber,
			ImageBuffer buffer, FaceEyesFeature eye, int uprightangle);

	/**
	 * Returns the pose to ready and zeroes the schedule and the deadline, so the next isTimeout
	 * call starts a fresh countdown; subclasses then clear their own caches in onReset.
	 */
	public final void reset() {
		if (fpsData != null) {
			fpsData.removeAllElements();
		}
		state = STATE_READY;
		isPretreat = false;
		scheduleTime = 0L;
		timeoutTime = 0L;
		onReset();
	}

	public final void preExecute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye) {
		onPreExecute(grabber, buffer, eye);
		isPretreat = true;
	}

	/**
	 * Clearing isPretreat after each execute means a preExecute result is used for at most one
	 * frame.
	 */
	public final boolean execute(FaceGrabber grabber, ImageBuffer buffer,
			FaceEyesFeature eye, int uprightangle) {
		boolean result = onExecute(grabber, buffer, eye, uprightangle);
		isPretreat = false;
		return result;
	}

	public void setTime(long timeout, long delay) {
		this.timeout = timeout;
		this.delay = delay;
	}

	public void setGammaRunning(boolean running) {
		gammaRunning = running;
	}

	public int getState() {
		return state;
	}

	public boolean isReady() {
		return state == STATE_READY;
	}

	public boolean isStart() {
		return state == STATE_DOING;
	}

	public boolean isEnd() {
		return state == STATE_END;
	}

	/**
	 * True only in the delay state before scheduleTime; once that time passes it returns false
	 * even though the state stays delay.
	 */
	public boolean isDelay() {
		if (state == STATE_DELAY) {
			if (System.currentTimeMillis() < scheduleTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first call sets the deadline to now plus timeout and returns false; later calls report
	 * whether now is past it. Example: timeout 5000 set at t=1000 returns true from t=6001. reset
	 * sets timeoutTime back to 0 to start a new deadline.
	 */
	public boolean isTimeout() {
		if (timeoutTime == 0L) {
			timeoutTime = System.currentTimeMillis() + timeout;
		} else {
			LogUtils.debug(TAG, "timeout=%d", timeout);
			if (System.currentTimeMillis() > timeoutTime) {
				return true;
			}
		}
		return false;
	}

	public void start() {
		state = STATE_DOING;
	}

	public void end() {
		state = STATE_END;
	}

	public void delay() {
		state = STATE_DELAY;
		scheduleTime = System.currentTimeMillis() + delay;
	}

	/**
	 * Adds the frame's result when it matched and otherwise clears everything, so the size of
	 * fpsData counts consecutive matching frames; fpsData must already exist.
	 */
	protected void callFPS(int what, boolean isadd) {
		if (isadd) {
			fpsData.addElement(what);
		} else {
			if (!fpsData.isEmpty()) {
				fpsData.removeAllElements();
			}
		}
	}

}
