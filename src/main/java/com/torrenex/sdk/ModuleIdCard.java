/*
 * Finds an ID card in NV21 frames and hands a cropped card image to a callback. On each frame,
 * execute attaches the data and reports a blur score, which the callback can use to stop
 * processing that frame. It then runs card detection and reports the card edges. A back side
 * (useRect true) is cropped as soon as it is detected, while a front side must first yield one
 * face, both eyes and non-empty face data. applyBox sets or queries the guide box, reset clears
 * box and corner state between sessions, and release frees the native objects this class owns.
 */
package com.torrenex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.hotvision.CIDBackGrabber;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;
import com.hotvision.utility.Size;

import java.io.ByteArrayOutputStream;

class ModuleIdCard {

	private FVSdk sdk;
	private FVSdk.FVIdCardCallback callback;
	
	/**
	 * Creates the native grabbers and buffer at once. callback may be null and can be set later
	 * through setCallback.
	 */
	ModuleIdCard(FVSdk sdk, FVSdk.FVIdCardCallback callback) {
		this.sdk = sdk;
		this.callback = callback;
		
		cidbGrabber = new CIDBackGrabber();
		cidbGrabber.create();
		
		faceGrabber = new FaceGrabber();
		faceGrabber.Create(0, "");
		faceGrabber.SetGrabberParam(8, 2, 2);
		
		imageBuffer = new ImageBuffer();
	}
	
	
	void setCallback(FVSdk.FVIdCardCallback callback) {
		this.callback = callback;
	}
	
	Rect applyBox(Size frameSize, int frameOrientation, Rect boxRect) {
		Rect ret = null;
		
		// A non-empty user box is used only if the grabber accepts it, and is then copied into the
		// grabber's boxRect. Otherwise the grabber's own box for this frame size and orientation
		// is returned as a copy. Either path returns null on failure.
		if(boxRect != null && !boxRect.isEmpty()) {
			if(cidbGrabber.setBox((int)frameSize.width, (int)frameSize.height, boxRect)) {// 用户设置了预览框，并且预览框设置成功
				cidbGrabber.boxRect.set(boxRect);
				ret = boxRect;
			}
		}
		else {
			if(cidbGrabber.getBox((int)frameSize.width, (int)frameSize.height, getFrameOrientation(frameOrientation))) {
				ret = new Rect(cidbGrabber.boxRect);
			}
		}
		
		return ret;
	}

	void release() {
		sdk = null;
		callback = null;
		
		if (cidbGrabber != null) {
			cidbGrabber.release();
			cidbGrabber = null;
		}
		
		if (faceGrabber != null) {
			faceGrabber.Release();
			faceGrabber = null;
		}

		if (imageBuffer != null) {
			imageBuffer.Release();
			imageBuffer = null;
		}
	}

	/**
	 * Clears the guide box as well as the edges and corners, so a box set through applyBox does
	 * not survive a reset.
	 */
	void reset() {
		cidbGrabber.boxRect.setEmpty();
		cidbGrabber.edges.setEmpty();
		cidbGrabber.leftTop.set(0, 0);
		cidbGrabber.leftBottom.set(0, 0);
		cidbGrabber.rightTop.set(0, 0);
		cidbGrabber.rightBottom.set(0, 0);
	}

	void execute(byte[] dataNV21, Size frameSize, int frameOrientation, boolean useRect) {
		boolean res = false;
		
		try {
			// res records whether the attach succeeded, so the finally block detaches only a frame
			// that was actually attached.
			res = imageBuffer.AttachByteArray(dataNV21, ImageBuffer.HVII_NV21,
					(int) frameSize.width, (int) frameSize.height, 0);
			
			float blurScore = cidbGrabber.getBlurScore(imageBuffer);
			if(callback != null) {
				// A true return skips card detection for this frame; the finally block still
				// detaches it.
				if(callback.onIdCardBlurScore(sdk, blurScore)) {
					return;
				}
			}
			
			boolean detected = cidbGrabber.cardDetect(imageBuffer, getFrameOrientation(frameOrientation), useRect);
			if(callback != null) {
				// Edges are reported on every frame that reaches detection, whether or not a card
				// was found.
				callback.onIdCardRectChanged(sdk, cidbGrabber.edges);
			}
			
			if(detected) { // 证照检测成功
				if(useRect) {// 背面直接输出结果
					handleResult(dataNV21, frameSize, useRect);
					return;
				}
				
				frontFaceDetect(dataNV21, frameSize, useRect);// 正面在此处检测人脸，检测到则输出结果
			}
			
		}
		catch(Exception e) {
			
		}
		finally {
			if(res && imageBuffer != null) {
				imageBuffer.DetachByteArray(dataNV21);
			}
		}
	}
	
	/**
	 * Called only when useRect is false, so back is false here and the result is reported as a
	 * front side.
	 */
	private void frontFaceDetect(byte[] dataNV21, Size frameSize, boolean back) {
		FaceEyesFeature[] arrFaceEyesFeature = new FaceEyesFeature[2];
		for (int i = 0; i < 2; i++) {
			arrFaceEyesFeature[i] = new FaceEyesFeature();
		}

		// 检测人脸和瞳孔
		int ret = faceGrabber.FaceDetection(imageBuffer, arrFaceEyesFeature, 1);

		// Needs exactly one face plus successful eye detection. The extracted face data is only
		// checked for being non-empty; the reported image is the card crop.
		if (ret == 1 && faceGrabber.EyeDetection(imageBuffer, arrFaceEyesFeature[0])) {
			// 人脸图像抽取
			byte[] faceData = faceGrabber.ExtractFaceData(imageBuffer, arrFaceEyesFeature[0]);

			if (faceData != null && faceData.length != 0) {
				//传递结果
				handleResult(dataNV21, frameSize, back);
			}
		}
	}
	
	private void handleResult(byte[] dataNV21, Size frameSize, boolean back) {
		if(callback != null) {
			// Bounding box of the four detected corners, padded by 10 px on each side and
			// clamped to the frame.
			float l = Math.min(cidbGrabber.leftTop.x, cidbGrabber.leftBottom.x);
			float t = Math.min(cidbGrabber.leftTop.y, cidbGrabber.rightTop.y);
			float r = Math.max(cidbGrabber.rightTop.x, cidbGrabber.rightBottom.x);
			float b = Math.max(cidbGrabber.leftBottom.y, cidbGrabber.rightBottom.y);
			
			// Example: corner x values from 100.2 to 500.7 give l = 101 - 10 = 91 and r = 501 + 10
			// = 511, and r is then capped at the frame width.
			l = Math.max(0, (float) Math.ceil(l) - 10);
			t = Math.max(0, (float) Math.ceil(t) - 10);
			r = Math.min(frameSize.width, (float) Math.ceil(r) + 10);
			b = Math.min(frameSize.height, (float) Math.ceil(b) + 10);
			
			YuvImage image = new YuvImage(dataNV21, ImageFormat.NV21,
					(int) frameSize.width, (int) frameSize.height, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect((int)l, (int)t, (int)r, (int)b), sdk.jpgQuality, stream);
			byte[] bts = stream.toByteArray();
			Bitmap cardBmp = BitmapFactory.decodeByteArray(bts, 0, bts.length);
			
			callback.onIdCardFinish(sdk, cardBmp, back);
		}
	}
	
	/**
	 * Maps camera rotation in degrees to the grabber's orientation codes: 0 and 360 map to 1, 90
	 * to 3, 180 to 2 and 270 to 4, and any other value falls back to 3.
	 */
	private static int getFrameOrientation(int orientation) {
		int ret;
		
		switch(orientation) {
		case 0:
		case 360:
			ret = 1;
			break;
		case 90:
			ret = 3;
			break;
		case 180:
			ret = 2;
			break;
		case 270:
			ret = 4;
			break;
		default:
			ret = 3;
			break;
		}
		
		return ret;
	}
	
	

	/*===============================================*/

	private CIDBackGrabber cidbGrabber;
	/**
	 * Assigned in the constructor and nulled by release. After release, execute fails inside its
	 * try block and returns without reporting anything.
	 */
	private FaceGrabber faceGrabber;
	private ImageBuffer imageBuffer;
	
}
