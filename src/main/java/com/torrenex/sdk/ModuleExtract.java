/*
 * Crops a head-and-shoulders region around one detected face, from either an NV21 camera frame or
 * a Bitmap. The instance path reuses one grabber and image buffer across frames. It attaches the
 * frame, detects a face, sizes the crop with getPortraitRect and JPEG-encodes just that region.
 * The static path builds and releases its own grabber and I420 buffer on every call, retries
 * detection up to 20 times, and crops with Bitmap.createBitmap, applying the rotation matrix that
 * getPortraitRect fills in. Every path returns null when no face is found or when an exception is
 * thrown.
 */
package com.torrenex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;
import com.hotvision.utility.Size;

import java.io.ByteArrayOutputStream;

class ModuleExtract {
	
	/**
	 * Owned by this instance and nulled by release. After that, execute hits an exception that its
	 * catch absorbs, so it returns null.
	 */
	private FaceGrabber grabber;
	private ImageBuffer imageBuffer;
	
	
	ModuleExtract() {
		grabber = getFaceGrabber();
		imageBuffer = new ImageBuffer();
    }
	
	void release() {
		if(grabber != null) {
			grabber.Release();
		}
		if(imageBuffer != null) {
			imageBuffer.Release();
		}
		
		grabber = null;
		imageBuffer = null;
	}
	

	Bitmap execute(byte[] dataNV21, Size frameSize, int frameOrientation, int jpegQuality) {
		try {
			// Each attach is paired with DetachByteArray in the finally block, so the buffer does
			// not keep this frame after the call.
			imageBuffer.AttachByteArray(dataNV21, ImageBuffer.HVII_NV21, (int)frameSize.width, (int)frameSize.height, 0);
			// Two entries are preallocated so the grabber has objects to fill; only the first is
			// read.
			FaceEyesFeature[] faceEyesFeature = new FaceEyesFeature[2];
	        int retNum = 2;
			for (int faceCount = 0; faceCount < retNum; faceCount++) {
	            faceEyesFeature[faceCount] = new FaceEyesFeature();
	        }
			
			int num = grabber.FaceDetection(imageBuffer, faceEyesFeature, 1);
			
			// Only a frame with exactly one detected face yields a portrait.
			if(num == 1) {
				Rect faceRect = faceEyesFeature[0].facert;
				if(!faceRect.isEmpty() && faceRect.width() > 100) { // 人脸大于 100 像素
					Matrix matrix = new Matrix();
					// The rectangle returned stays inside the frame, which compressToJpeg needs
					// for its crop region.
					Rect bmpRect = getPortraitRect(faceRect, faceEyesFeature[0].faceorient, frameSize, matrix);
					
					YuvImage image = new YuvImage(dataNV21, ImageFormat.NV21, (int)frameSize.width, (int)frameSize.height, null);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Only bmpRect is encoded, so the decoded Bitmap below is already the cropped
					// portrait at the requested quality.
					image.compressToJpeg(bmpRect, jpegQuality, stream);
					byte[] bts = stream.toByteArray();
					return BitmapFactory.decodeByteArray(bts, 0, bts.length);
				}
			}
		}
		catch(Exception e) {
			
		}
		finally {
			if(imageBuffer != null) {
				imageBuffer.DetachByteArray(dataNV21);
			}
		}
		
		
		return null;
	}
	

	/**
	 * Shared grabber setup for both paths; ModuleIdCard configures its own grabber with a
	 * different last parameter.
	 */
	private static FaceGrabber getFaceGrabber() {
		FaceGrabber ret = new FaceGrabber();
		ret.Create(0, "");
		ret.SetGrabberParam(8, 2, 3);
		
		return ret;
	}
	
	
	static Bitmap extractPortrait(Bitmap bmp) {
		Bitmap ret = null;
		
		ImageBuffer bmpImageBuffer = null;
		FaceGrabber faceGrabber = null;
		try {
			faceGrabber = getFaceGrabber();
			// The bitmap is converted into a separate I420 buffer, and the finally block releases
			// it along with the grabber.
			bmpImageBuffer = ImageBuffer.FromBitmap(bmp, ImageBuffer.HVII_I420);
			ret = doExtract(faceGrabber, bmpImageBuffer, bmp);
		}
		catch(Exception e) {
			
		}
		finally {
			if(faceGrabber != null) {
				faceGrabber.Release();
			}
			if(bmpImageBuffer != null) {
				bmpImageBuffer.Release();
			}
		}
		
		
		return ret;
	}
	
	
	private static Bitmap doExtract(FaceGrabber grabber, ImageBuffer imageBuffer, Bitmap bitmap) {
		Bitmap retBtmp = null;
		
		if(grabber == null || imageBuffer == null || bitmap == null) {
			return retBtmp;
		}
		
		FaceEyesFeature[] arrFaceEyesFeature = new FaceEyesFeature[2];
		for (int i = 0; i < 2; i++) {
            arrFaceEyesFeature[i] = new FaceEyesFeature();
        }

		// Detection repeats on the same buffer, and the first positive result ends the loop.
		int count = 20; //最大寻找次数
		for (int i = 0; i < count; i++) {
			int r = grabber.FaceDetection(imageBuffer, arrFaceEyesFeature,	1);
			if (r > 0) {
				Matrix matrix = new Matrix();
				Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
				Rect bmpSize = getPortraitRect(arrFaceEyesFeature[0].facert, arrFaceEyesFeature[0].faceorient, size, matrix);
				
				int l = bmpSize.left;
				int t = bmpSize.top;
				int w = bmpSize.width();
				int h = bmpSize.height();
				// The matrix rotates the crop to match the face orientation, with filtering on.
				Bitmap tmp = Bitmap.createBitmap(bitmap, l, t, w, h, matrix, true);
				
				return tmp;
			}
		}

		return retBtmp;
	}
	
	/**
	 * Pads the face rect on each axis by the smallest of: half the face size, the gap to the near
	 * edge and the gap to the far edge. The padding is equal on both sides and the result never
	 * leaves the image. Example: image width 640 and face left 50, right 250 (width 200) give
	 * candidates 100, 50 and 390, so minX is 50, left is 0 and the width is 300. The matrix gets
	 * 90, 270 or 180 degrees for orientations 2, 3 and 4; any other orientation leaves it
	 * unchanged.
	 */
	private static Rect getPortraitRect(Rect faceRect, int faceOrientation, Size desiredSize, Matrix matrix) {		
		int imageWidth = (int) desiredSize.width;
		int faceWidth = faceRect.width();
		int imageHeight = (int) desiredSize.height;
		int faceHeight = faceRect.height();
		
		int offsetX = (int) ((faceWidth * 1.0f) / 2);
		int offsetX2 = faceRect.left;
		int offsetX3 = imageWidth - faceRect.right;
		
		
		int offsetXs[] = new int[3];
		offsetXs[0] = offsetX;
		offsetXs[1] = offsetX2;
		offsetXs[2] = offsetX3;
		// 选择排序，取最小的横向扩展量
		for(int i = 0; i < offsetXs.length - 1; i++) {
			int min = i;
			for(int j = i + 1; j < offsetXs.length; j++) {
				if(offsetXs[min] > offsetXs[j]) {
					min = j;
				}
			}
			if(i != min) {
				int tmp = offsetXs[i];
				offsetXs[i] = offsetXs[min];
				offsetXs[min] = tmp;
			}
		}
	
		// After the sort, index 0 holds the smallest of the three candidates.
		int minX = offsetXs[0];
	
		int offsetY = (int) ((faceHeight * 1.0f) / 2);
		int offsetY2 = faceRect.top;
		int offsetY3 = imageHeight - faceRect.bottom;
		
		int offsetYs[] = new int[3];
		offsetYs[0] = offsetY;
		offsetYs[1] = offsetY2;
		offsetYs[2] = offsetY3;
		for(int i = 0; i < offsetYs.length - 1; i++) {
			int min = i;
			for(int j = i + 1; j < offsetYs.length; j++) {
				if(offsetYs[min] > offsetYs[j]) {
					min = j;
				}
			}
			if(i != min) {
				int tmp = offsetYs[i];
				offsetYs[i] = offsetYs[min];
				offsetYs[min] = tmp;
			}
		}
		
		int minY = offsetYs[0];
		
		int left = faceRect.left - minX;
		int actualFaceWidth = faceWidth + minX * 2;
		int top = faceRect.top - minY;
		int actualFaceHeight = faceHeight + minY * 2;
		
		// 按人脸方向设置旋转
		switch (faceOrientation) {
		case 2:
			matrix.setRotate(90);
			break;
		case 3:
			matrix.setRotate(270);
			break;
		case 4:
			matrix.setRotate(180);
			break;
		default:
			break;
		}
		
		// Converts left/top plus width/height into Rect's right/bottom form.
		return new Rect(left, top, left + actualFaceWidth, top + actualFaceHeight);
	}
	
	
	
	/**
	 * Alternative crop: retries detection up to 20 times and releases the buffer it was passed. It
	 * then pads the face by faceW / offset, with offset counting up from 2, until the crop fits
	 * horizontally, and does the same vertically. Example: image width 640 and face left 60, width
	 * 200 give padding 100 (x -40, rejected), then 66 (x -6, rejected), then 50 (x 10, w 300,
	 * accepted). The starting x and y of -1 make sure the first pass always runs.
	 */
	private static Bitmap doExtract2(FaceGrabber grabber, ImageBuffer imageBuffer, Bitmap bitmap) {
		FaceEyesFeature[] arrFaceEyesFeature = new FaceEyesFeature[2];
		for (int i = 0; i < 2; i++) {
			arrFaceEyesFeature[i] = new FaceEyesFeature();
		}
		
		int count = 20;
		int r = 0;
		for (int i = 0; i < count; i++) {
			r = grabber.FaceDetection(imageBuffer,
					arrFaceEyesFeature, 1);
			if (r > 0) {
				break;
			}
		}
		
		imageBuffer.Release();
		
		if(r < 1) {// 没有找到人脸
			return null;
		}
		

		Bitmap image = null;
		
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		Rect faceRect = arrFaceEyesFeature[0].facert;
		
		int x = -1;
		int y = -1;
		int w = 0;
		int h = 0;
		float deltaX = 1;
		float deltaY = 1;
		int faceW = (int) (faceRect.width() * deltaX);
		int faceH = (int) (deltaY * faceRect.height());
		int offset = 2;
		while(true) {
			if(x >= 0 && w <= imageWidth && x + w <= imageWidth) {// 宽度满足
				break;
			}
			int wOffset = faceW / offset;
			x = faceRect.left - wOffset;
			w = faceRect.width() + wOffset * 2;
			// Once the padding rounds down to 0, the crop is the bare face rect.
			if(wOffset == 0) {
				break;
			}
			offset++;
		}
		
		offset = 2;
		while(true) {
			if(y >= 0 && h <= imageHeight && y + h <= imageHeight) {// 高度满足
				break;
			}
			int hOffset = faceH / offset;
			y = faceRect.top - hOffset;
			h = faceRect.height() + hOffset * 2;
			if(hOffset == 0) {
				break;
			}
			offset++;
		}

		Matrix mtx = null;
		switch (arrFaceEyesFeature[0].faceorient) {
		case 2:
			mtx = new Matrix();
			mtx.setRotate(90);
			break;
		case 3:
			mtx = new Matrix();
			mtx.setRotate(270);
			break;
		case 4:
			mtx = new Matrix();
			mtx.setRotate(180);
			break;
		default:
			break;
		}
		
		// Bitmap filtering is turned on only when a rotation matrix was set.
		image = Bitmap.createBitmap(bitmap, x, y, w, h, mtx, (mtx != null));

		return image;
	}
    
}
