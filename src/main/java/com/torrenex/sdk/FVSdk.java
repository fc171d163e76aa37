/*
 * Singleton front end to a native library for face liveness checks, portrait cropping and ID card
 * extraction. It holds a Volley request queue, a JPEG quality setting and three lazily created
 * modules. NV21 camera frames are passed through to whichever module each method uses.
 * detectLiving and detectIdCard throw RuntimeException unless their module was first created: by
 * setLivingParams or setLivingCallback for liveness, and by setIdCardCallback or applyCardRect for
 * ID cards. release stops the queue and frees every module, and destory also drops the singleton.
 */
package com.torrenex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.extra.VolleyBuilder;
import com.android.volley.extra.VolleyRequest;
import com.hotvision.utility.Edges;
import com.hotvision.utility.Size;

import java.util.List;

public class FVSdk {

	
	/**
	 * Created on the first getDefault call and set back to null by destory, so a later getDefault
	 * builds a fresh, uninitialised instance.
	 */
	private static FVSdk instance = null;
	

	static {
		// Runs when the class loads, so the native loadAppInfo method can be bound before init
		// calls it.
		java.lang.System.loadLibrary("torrenex");
	}
	
	
	private RequestQueue requestQueue;
	/**
	 * Package-private so ModuleIdCard can read it when encoding card crops; it is also passed to
	 * ModuleExtract.execute. It is used as the YuvImage.compressToJpeg quality, which runs from 0
	 * to 100.
	 */
	int jpgQuality = 70;
	
	/**
	 * Set only after loadAppInfo and queue creation have both run, and cleared by release so that
	 * init can run again.
	 */
	private boolean isInited;
	
	
	private ModuleLiving livingModule;
	private ModuleExtract extractModule;
	private ModuleIdCard idCardModule;
	
	
	public static FVSdk getDefault() {
		if(instance == null) {
			instance = new FVSdk();
		}
		
		return instance;
	}
	
	public static void destory() {
		if(instance != null) {
			instance.release();
		}
		
		instance = null;
	}
	
	
	/**
	 * Loads appinfo and creates the request queue once; later calls return true until release.
	 */
	public boolean init(Context context, String appinfo) {
		if(isInited) {
			return true;
		}
		
		// Both a null and an empty appinfo are rejected before any native call is made.
		if(TextUtils.isEmpty(appinfo)) {
			throw new RuntimeException("the param appinfo is empty.");
		}
		
		loadAppInfo(appinfo);
		requestQueue = VolleyBuilder.newRequestQueue(context, true, true);
		isInited = true;

		return true;
	}
	
	public void setJpgQuality(int jpgQuality) {
		this.jpgQuality = jpgQuality;
	}
	
	
	
	/*=================================================*/
	// 活体检测
	/*=================================================*/
	public static enum FVSafeMode {
		FVSafeHighMode,
		FVSafeMediumMode,
		FVSafeLowMode
	}
	
	public static enum FVLivingMode {
		FVLivingFastMode,
		FVLivingBaseMode,
		FVLivingStandardMode,
		FVLivingAdvancedMode,
		FVLivingCustomedMode
	}
	
	public static enum FVLivingType {
		FVLivingBlink,				// 眨眼
		FVLivingSmile,				// 微笑
		FVLivingFaceToLeft,			// 向左转头
		FVLivingFaceToRight,		// 向右转头
		FVLivingRollToLeft,			// 歪头向左
		FVLivingRollToRight,		// 歪头向右
		FVLivingShake				// 摇头
	}
	
	public static enum FVLivingResult {
		FVLivingSucceed,	// 成功
		FVLivingFailure,	// 失败
		FVLivingException,	// 异常
		FVLivingNoPermission	// 无权限
	}
	
	public static interface FVLivingCallback {
		void onFaceLocation(FVSdk sdk, Rect rectOfFace, Point leftEye, Point rightEye);
		void onBeginLiving(FVSdk sdk, FVLivingType livingType,boolean flag);
		void onEndLiving(FVSdk sdk, FVLivingType livingType, FVLivingType nextLivingType, boolean success, Bitmap bitmapOfFace);
		void onFinishLiving(FVSdk sdk, FVLivingResult result, Bitmap bitmapOfFace);
	}

	public void setLivingParams(FVSafeMode safeMode) {
		// Defaults are a 5000 ms timeout, a 1000 ms delay and the advanced living mode.
		this.setLivingParams(safeMode, 5 * 1000, 1 * 1000, FVLivingMode.FVLivingAdvancedMode);
	}
	
	public void setLivingParams(FVSafeMode safeMode, long timeout, long delay, FVLivingMode livingMode) {
		// Either setLivingParams or setLivingCallback may come first. Whichever runs first creates
		// the module, and the other then only updates it.
		if(livingModule == null) {
			livingModule = new ModuleLiving(this, null);
		}
		
		livingModule.setParam(timeout, delay, livingMode, safeMode);
	}
	
	public void setLivingCallback(FVLivingCallback cb) {
		if(livingModule == null) {
			livingModule = new ModuleLiving(this, cb);
		}
		else {
			livingModule.setCallback(cb);
		}
	}
	
	/**
	 * 设置自定义的活体项及其超时和延迟时间
	 * @param livingTypes
	 * @param times
	 * @param delays
	 */
	public void setLivingTypeCustomize(List<FVLivingType> livingTypes, List<Long> times, List<Long> delays) {
		if(livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		
		// times and delays may be null. When given, each must have exactly one entry per living
		// type.
		if(times != null && times.size() != livingTypes.size()) {
			throw new RuntimeException("参数type和timeout的长度不一致");
		}
		
		if(delays != null && delays.size() != livingTypes.size()) {
			throw new RuntimeException("参数type和delay的长度不一致");
		}
		
		livingModule.setCustomedLivingTypes(livingTypes, times, delays);
	}
	
	/**
	 * 设置指定活体项的超时和延迟时间
	 * @param livingType
	 * @param timeout
	 * @param delay
	 */
	public void setLivingTimes(FVLivingType livingType, long timeout, long delay) {
		if(livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		
		livingModule.setLivingTimes(livingType, timeout, delay);
	}
	
	
	/*=================================================*/
	// native 方法，加载 appinfo，由 init 调用
	/*=================================================*/
	private native boolean loadAppInfo(String appinfo);
	
	/**
	 * Modules are released before their fields are cleared, and later calls recreate them lazily.
	 * After this, setLivingParams or setIdCardCallback must run again before calling the detect
	 * methods.
	 */
	public void release() {
		if(requestQueue != null) {
			requestQueue.stop();
		}
		
		if(livingModule != null) {
			livingModule.release();
		}
		if(extractModule != null) {
			extractModule.release();
		}
		if(idCardModule != null) {
			idCardModule.release();
		}
		requestQueue = null;
		isInited = false;
		livingModule = null;
		extractModule = null;
		idCardModule = null;
	}

	
	/**
	 * 进行活体检测，根据设置进行
	 * @param dataNV21
	 * @param frameSize
	 */
	public void detectLiving(byte[] dataNV21, Size frameSize, int frameOrientation, boolean restart) {
		if(livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		
		// With restart true, the module's state is reset before this frame is processed, so a new
		// check starts from this frame.
		if(restart) {
			livingModule.reset();
		}
		
		livingModule.execute(dataNV21, frameSize, frameOrientation);
	}
	
	
	/*=================================================*/
	// 从NV21帧数据中提取出人像。
	/*=================================================*/
	public Bitmap extractPortrait(byte[] dataNV21, Size frameSize, int frameOrientation) {
		// Needs no setup call; the module is built on first use and then reused across frames.
		if(extractModule == null) {
			extractModule = new ModuleExtract();
		}
		
		return extractModule.execute(dataNV21, frameSize, frameOrientation, jpgQuality);
	}
	
	/*=================================================*/
	// 从原始的bitmap图像中提取出人像。
	// 该图像显示识别和定位多次，以便发现人脸。 因此耗时较长
	/*=================================================*/
	public static Bitmap extractPortrait(Bitmap bmp) {
		// Static: builds and releases its own grabber on every call, so it does not depend on init
		// or on the singleton's modules.
		return ModuleExtract.extractPortrait(bmp);
	}
	
	
	
	/*=================================================*/
	// 身份证照片提取
	/*=================================================*/
	public static interface FVIdCardCallback {
		/**
		 * 返回身份正或反面的图片。
		 * @param bitmapOfIdCard		{@link Bitmap}，表示提取到的身份证图片
		 * @param isBackOfIdCard	boolean，true 表示为身份证反面，否则为身份证正面
		 */
		void onIdCardFinish(FVSdk sdk, Bitmap bitmapOfIdCard, boolean isBackOfIdCard);
		
		/**
		 * 身份证检测框改变
		 */
		void onIdCardRectChanged(FVSdk sdk, Edges rectOfIdCard);
		
		/**
		 * 识别分值，返回true则不再进行身份证识别（onIdCardRectChanged）和照片提取（onFinish）
		 * @param sdk
		 * @param score
		 * @return
		 */
		boolean onIdCardBlurScore(FVSdk sdk, float score);
	}
	
	public void setIdCardCallback(FVIdCardCallback cb) {
		if(idCardModule == null) {
			idCardModule = new ModuleIdCard(this, cb);
		}
		else {
			idCardModule.setCallback(cb);
		}
	}
	
	public Rect applyCardRect(Size frameSize, int frameOrientation, Rect boxRect) {
		if(idCardModule == null) {
			// Creates the module with no callback, so a box can be applied before
			// setIdCardCallback attaches one.
			idCardModule = new ModuleIdCard(this, null);
		}
		
		return idCardModule.applyBox(frameSize, frameOrientation, boxRect);
	}

	/**
	 * userRect true takes the back-of-card path in ModuleIdCard, which reports a crop as soon as
	 * the card is detected.
	 */
	public void detectIdCard(byte[] dataNV21, Size frameSize, int frameOrientation, boolean userRect, boolean restart) {
		if(idCardModule == null) {
			throw new RuntimeException("please call setIdCardCallback method first");
		}
		
		if(restart) {
			idCardModule.reset();
		}
		
		idCardModule.execute(dataNV21, frameSize, frameOrientation, userRect);
	}
	
	
	
	public void sendRequest(VolleyRequest request) {		
		// Requests are dropped silently when init has not run or after release.
		if(requestQueue != null) {
			requestQueue.add(request);
		}
	}
	
	
}
