/*
 * Runs a liveness check over camera frames. Each NV21 frame given to execute goes through the face
 * grabber for face and eye detection, then a check that the face has not jumped, then a quality
 * score that keeps the best frame, and then the current pose from an ordered BasePose array.
 * setParam, followed by setCustomedLivingTypes in customed mode, must build that array before
 * execute is called. The pose index, fault counters, best-frame copy, gamma flag and result carry
 * over from frame to frame until reset or initData clears them. Outcomes reach the
 * FVLivingCallback through onFaceLocation, onBeginLiving, onEndLiving and a final onFinishLiving,
 * and the class also receives the permission request's response.
 */
package com.torrenex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.android.volley.Response;
import com.android.volley.extra.RequestBuilder;
import com.android.volley.extra.VolleyResponse;
import com.torrenex.sdk.exception.PoseException;
import com.torrenex.sdk.pose.BasePose;
import com.torrenex.sdk.pose.BlinkPose;
import com.torrenex.sdk.util.LogUtils;
import com.torrenex.sdk.util.Utils;
import com.hotvision.FaceEyesFeature;
import com.hotvision.FaceGrabber;
import com.hotvision.utility.ImageBuffer;
import com.hotvision.utility.Size;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Registered as the listener of the permission request sent from checkPermission; its response
 * updates permission and checkPermission.
 */
public class ModuleLiving implements Response.Listener<VolleyResponse> {

    /**
     * Direction codes returned by getRollDirection and getYawDirection; DIRECTION_NONE covers both
     * a turn that is too small and an unknown code.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_FRONT = 3;
    /**
     * Random the living pose in the valid collection
     */
    private static final int MAX_STEP_RANDOM = 3;
    /**
     * Number of frames with several faces (high safe mode only), or with no face once detection
     * has started, after which execute interrupts; both counters go back to zero on a frame with
     * exactly one face.
     */
    private static final int MIN_FACE_FAULT = 3;
    /**
     * Length of the sliding window of blink scores kept in blinkFrameData before gamma correction
     * is judged.
     */
    private static final int MAX_FRAME_SIZE = 15;
    /**
     * Gamma correction is switched on when at least this many scores in the MAX_FRAME_SIZE window
     * are -1. GAMMA_TRIGGER / 4, that is 3, is also the number of -1 scores in a row needed before
     * the window starts taking every score.
     */
    private static final int GAMMA_TRIGGER = 12;
    private static final String TAG = "LivingComp";

    /**
     * Ordered poses of the session; outside customed mode index 0 is always blink, because
     * randomLivingTypes puts it first.
     */
    private BasePose[] livingTypes;
    private FVSdk.FVLivingMode livingMode;
    private FVSdk.FVSafeMode safeMode;
    private FVSdk.FVLivingCallback callback;
    private FaceGrabber grabber;
    private ImageBuffer imageBuffer;
    /**
     * 标志符：已检测到有效的人脸及眼睛点
     */
    private boolean detectStarted;
    /**
     * 标志符：是否仍需向服务端检查权限
     */
    private boolean checkPermission;
    /**
     * True while a permission request is outstanding, so checkPermission sends at most one at a
     * time; onResponse clears it whatever the outcome.
     */
    private boolean isPermissionInChecking;
    /**
     * 1 means allowed, which is the value initData sets and the default read from the response;
     * any other value makes the next pose's ready step end the session with FVLivingNoPermission.
     */
    private int permission;
    /**
     * Index of the pose being run; doLivingDetection advances it, and when it equals
     * livingTypes.length every pose has passed and result is FVLivingSucceed.
     */
    private int livingIndex;
    private int multiFaceCount;
    private int noFaceCount;
    /**
     * 用于验证人脸位置
     */
    private Rect lastDetectFaceRC;
    private FVSdk sdk;
    /**
     * NV21 copy of the frame returned on success: the highest-scoring frame from
     * evaluateQualityScore, or the frame at the first ready step if nothing scored above zero by
     * then.
     */
    private byte[] extractData;
    /**
     * Null while the session runs; once set, execute ignores further frames until reset or
     * initData clears it.
     */
    private FVSdk.FVLivingResult result;
    /**
     * Best IsQualifiedFace score seen so far; a frame replaces extractData only when it beats this
     * value strictly.
     */
    private float qualityScore;
    /**
     * Set once blinkFrameData shows enough -1 blink scores; from then on gamma is applied around
     * blink scoring and smile execution until initData clears it.
     */
    private boolean gammaRunning;
    // gamma 矫正触发器
    private Vector<Integer> blinkFrameData;

    /**
     * Creates the grabber and image buffer once; after release frees them, execute returns at once
     * because grabber is null.
     */
    ModuleLiving(FVSdk sdk, FVSdk.FVLivingCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
        blinkFrameData = new Vector<>(MAX_FRAME_SIZE);
        imageBuffer = new ImageBuffer();
        grabber = new FaceGrabber();
        grabber.Create(0, "");
        grabber.SetGrabberParam(8, 2, 2);
    }

    /**
     * Stores both modes and, unless the mode is customed, builds a random pose list with the given
     * wait time and interval and resets session state. In customed mode no list is built, so
     * setCustomedLivingTypes must follow, because it checks the mode stored here.
     */
    void setParam(long initWaitTime, long initInterval, FVSdk.FVLivingMode livingMode, FVSdk.FVSafeMode safeMode) {
        this.livingMode = livingMode;
        this.safeMode = safeMode;
        if (livingMode != FVSdk.FVLivingMode.FVLivingCustomedMode) {
            List<FVSdk.FVLivingType> livingTypes = randomLivingTypes(livingMode);

            this.livingTypes = BasePose.makeList(livingTypes, safeMode, initWaitTime, initInterval);

            initData();
        }
    }

    /**
     * Ignored unless setParam has already stored customed mode. The per-pose wait times and
     * intervals go to BasePose.makeList together with the types, and session state is then reset.
     */
    void setCustomedLivingTypes(List<FVSdk.FVLivingType> livingTypes, List<Long> initWaitTimes, List<Long> initIntervals) {
        if (livingMode == FVSdk.FVLivingMode.FVLivingCustomedMode) {

            this.livingTypes = BasePose.makeList(livingTypes, safeMode, initWaitTimes, initIntervals);

            initData();
        }
    }

    /**
     * Changes the timing of only the first pose of the given type. It throws if the list is not
     * built yet or if a frame has already yielded valid eye points.
     */
    void setLivingTimes(FVSdk.FVLivingType livingType, long initWaitTime, long initInterval) {
        if (detectStarted) {
            throw new RuntimeException("the living detection is started, setLivingTime method can't do it");
        }
        if (livingTypes == null) {
            throw new RuntimeException("the living types has not initialized");
        }

        for (BasePose type : livingTypes) {
            if (type.getType() == livingType) {
                type.setTime(initWaitTime, initInterval);
                break;
            }
        }
    }

    void setCallback(FVSdk.FVLivingCallback callback) {
        this.callback = callback;
    }

    /**
     * Outside customed mode this draws a new random order and rebuilds the poses, handing the
     * previous first pose to makeList (null on the first call). In customed mode the existing
     * poses are kept and only reset through initData.
     */
    void reset() {
        BasePose poseType = null;
        if (livingMode != FVSdk.FVLivingMode.FVLivingCustomedMode) {
            // 如果第一次开启
            if (livingTypes != null) {
                poseType = livingTypes[0];
            }

            List<FVSdk.FVLivingType> livingTypes = randomLivingTypes(livingMode);
            this.livingTypes = BasePose.makeList(livingTypes, safeMode, poseType);
        }
        initData();
    }

    /**
     * fast mode: blink
     * base mode: blink + 1 random of smile, faceToLeft, faceToRight
     * standard mode: blink + 2 random of smile, faceToLeft, faceToRight
     * advanced/other mode: blink, smile, faceToLeft, faceToRight in random order after blink
     *
     * @param livingMode 活体模式
     */
    private static List<FVSdk.FVLivingType> randomLivingTypes(FVSdk.FVLivingMode livingMode) {
        // limit is how many of the three non-blink poses follow the blink. The final branch covers
        // any other non-customed mode, since both callers skip customed mode.
        int limit;
        if (livingMode == FVSdk.FVLivingMode.FVLivingFastMode) {
            limit = 0;
        } else if (livingMode == FVSdk.FVLivingMode.FVLivingBaseMode) {
            limit = 1;
        } else if (livingMode == FVSdk.FVLivingMode.FVLivingStandardMode) {
            limit = 2;
        } else if (livingMode == FVSdk.FVLivingMode.FVLivingAdvancedMode) {
            limit = 3;
        } else {
            limit = MAX_STEP_RANDOM;
        }

        // 活体检测默认包括第一个 blink
        List<FVSdk.FVLivingType> livingTypes = new ArrayList<>(limit + 1);
        livingTypes.add(FVSdk.FVLivingType.FVLivingBlink);
        if (limit > 0) {
            List<FVSdk.FVLivingType> typeList = new ArrayList<>(3);
            typeList.add(FVSdk.FVLivingType.FVLivingSmile);
            typeList.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            typeList.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            // Life is random
            Collections.shuffle(typeList);
            // 否则用最大长度随机获取
            if (typeList.size() > limit) {
                // Example: standard mode gives limit 2; if the shuffle yields [FaceToLeft, Smile,
                // FaceToRight], the result is [Blink, FaceToLeft, Smile]. With limit 3 all three
                // are taken in shuffled order.
                livingTypes.addAll(typeList.subList(0, limit));
            } else {
                livingTypes.addAll(typeList);
            }
        }
        return livingTypes;
    }

    /**
     * Clears all per-session state and resets every pose. Permission is assumed granted, and a
     * server check is requested again at the next ready step unless one is still pending.
     */
    private void initData() {
        permission = 1;
        checkPermission = true;
        livingIndex = 0;
        for (BasePose livingType : livingTypes) {
            livingType.reset();
        }
        detectStarted = false;
        lastDetectFaceRC = null;
        extractData = null;
        result = null;
        multiFaceCount = 0;
        noFaceCount = 0;
        qualityScore = 0;
        gammaRunning = false;
        blinkFrameData.clear();
    }

    /**
     * Drops references and frees the native grabber and buffer; the object cannot run again,
     * because execute returns early with a null grabber.
     */
    void release() {
        sdk = null;
        callback = null;
        livingTypes = null;
        lastDetectFaceRC = null;
        extractData = null;
        if (grabber != null) {
            grabber.Release();
            grabber = null;
        }
        if (imageBuffer != null) {
            imageBuffer.Release();
            imageBuffer = null;
        }
    }

    /**
     * Handles one NV21 frame in this order: skip checks, timeout, face count, eye points, rect
     * consistency, quality score for blink or smile, then the pose's ready, delay or living phase.
     * Interrupts and a permission denial throw out of the try. The catch blocks keep a result that
     * is already set, so the end of the method reports it through onFinishLiving. Any other
     * exception ends the session with FVLivingException.
     */
    void execute(byte[] data, Size imageSize, int orientation) {
        // 已经验证结束，直接跳过
        if (result != null || grabber == null) {
            return;
        }

        // livingIndex is below the array length here, because the step that makes it equal also
        // sets result, and a set result returns above.
        BasePose livingType = livingTypes[livingIndex];
        if (livingType.isEnd()) {
            // 被异常终止，直接跳过
            return;
        }


        final FaceGrabber grabber = this.grabber;
        try {

            // A timeout ends the session: detectInterrupt sets FVLivingFailure, reports the pose
            // and throws, which skips all detection below.
            if (livingType.isTimeout()) {
                detectInterrupt("Interrupted for timeout");
            }

            imageBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, imageSize.width, imageSize.height, 0);
            FaceEyesFeature objFaceEyesFeature[] = new FaceEyesFeature[]{new FaceEyesFeature(), new FaceEyesFeature()};
            // Only slot 0 is read below; the returned count alone drives the multi-face and
            // no-face rules.
            int nFaceNumber = grabber.FaceDetection(imageBuffer, objFaceEyesFeature, 1);
            LogUtils.debug(TAG, "faceNumber=%d", nFaceNumber);

            // Frames with several faces are skipped one by one, but in high safe mode the third
            // such frame since the last single-face frame interrupts the session. Equality is
            // enough, because result is set at that point and later frames return early.
            if (nFaceNumber > 1) {
                if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
                    multiFaceCount++;
                    if (multiFaceCount == MIN_FACE_FAULT) {
                        detectInterrupt("Interrupted for more face");
                    }
                }
                return;
            } else if (nFaceNumber < 1) {
                // Face not found
                if (detectStarted) {
                    // Missing faces only count after eye points were once found, so a user still
                    // moving into frame is not failed for it.
                    noFaceCount++;
                    if (noFaceCount == MIN_FACE_FAULT) {
                        detectInterrupt("Interrupted for not found face");
                    }
                }
                return;
            }

            // 检测到单个人脸后，重置错误计数
            multiFaceCount = 0;
            noFaceCount = 0;

            FaceEyesFeature faceEyesFeature = objFaceEyesFeature[0];
            // An empty face rectangle is skipped after the counters above were already reset.
            if (faceEyesFeature.facert.isEmpty()) {
                return;
            }

            // ---------------------------------------------------
            // Correct eye point()
            boolean eyeValid = grabber.EyeDetection(imageBuffer, faceEyesFeature);
            // 如果眼睛点检测有问题，直接跳过本次验证
            if (!eyeValid) {
                LogUtils.debug(TAG, "EyeDetection false");
            } else if (faceEyesFeature.lefteye.x <= 0 || faceEyesFeature.lefteye.y <= 0 || faceEyesFeature.righteye.x <= 0 || faceEyesFeature.righteye.y <= 0) {
                // Non-positive eye coordinates are treated as a failed detection even when
                // EyeDetection reported success.
                LogUtils.debug(TAG, "eye point:L(%d,%d)-R(%d,%d)", faceEyesFeature.lefteye.x, faceEyesFeature.lefteye.y, faceEyesFeature.righteye.x, faceEyesFeature.righteye.y);
                eyeValid = false;
            }
            // End Correct
            if (!eyeValid) {
                return;
            }

            // 标记已经检测到眼睛点（即人脸的质量已经到达要求）
            detectStarted = true;

            // 当前动作已结束时退出
            if (livingType.isEnd()) {
                return;
            }

            // ---------------------------------------------------
            // 验证本次取到的 Rect 是否与上次一致
            if (!isDetectRectValid(faceEyesFeature)) {
                // A face that jumps between frames is taken as a different face and fails the
                // session; isDetectRectValid applies a 60 percent overlap rule.
                detectInterrupt("Interrupted for Rect invalid");
            }
            // ---------------------------------------------------
            // callback face detect/normal locate
            if (callback != null) {
                // Reported on every frame that passes the checks above, whatever phase the pose is
                // in.
                callback.onFaceLocation(sdk, faceEyesFeature.facert, faceEyesFeature.lefteye, faceEyesFeature.righteye);
            }
            // ---------------------------------------------------
            // liveness detect
            FVSdk.FVLivingType livingConfig = livingType.getType();
            // Quality scoring runs only during blink and smile poses, in every phase, so
            // candidates for the returned photo come only from those poses.
            if (livingConfig == FVSdk.FVLivingType.FVLivingBlink || livingConfig == FVSdk.FVLivingType.FVLivingSmile) {
                evaluateQualityScore(grabber, imageBuffer, faceEyesFeature, orientation, data, livingType);
            }
            // ---------------------------------------------------
            // after quality score calc ,check initial interval
            if (livingType.isReady()) { // Delay: 初始预备时间
                livingType.delay();

                // 拷贝第一张合格的人脸回调
                if (livingIndex == 0 && extractData == null) {
                    LogUtils.debug(TAG, "extract backup data");
                    extractData = Utils.copyOf(data);
                }
                // A denial can only be seen at a later pose's ready step, because the request sent
                // by the first call is answered asynchronously through onResponse.
                checkPermission();
                // onBeginLiving -----------------
                LogUtils.debug(TAG, "======onBeginLiving:%s======", livingConfig.name());
                LogUtils.debug(TAG, "safeMode=%s,index=%d", safeMode.name(), livingIndex);
                if (callback != null) {
                    callback.onBeginLiving(sdk, livingConfig, true);
                }
            } else if (livingType.isDelay()) { // Delay: 每项验证前的预备时间
                // 结束本次活体，等下次轮询获取活体单项
            } else { // Living
                // start() and onBeginLiving(false) happen once per pose, on the first frame of its
                // living phase; every living frame then goes to doLivingDetection.
                if (!livingType.isStart()) {
                    LogUtils.debug(TAG, "onStart pose:%s======", livingConfig.name());
                    livingType.start();
                    if (callback != null) {
                        callback.onBeginLiving(sdk, livingConfig, false);
                    }
                }
                doLivingDetection(grabber, imageBuffer, faceEyesFeature, orientation, livingType);
            }

        } catch (PoseException pe) {
            // Pose-level failures end the session as a failure and report the current pose as not
            // passed.
            detectInterrupt(pe);
        } catch (Exception e) {
            // A result already set by detectInterrupt or checkPermission is kept; only an
            // unexpected error becomes FVLivingException.
            if (result == null) {
                result = FVSdk.FVLivingResult.FVLivingException;
            }
            LogUtils.debug(TAG, e);
        } finally {
            // Runs on every path, including the early returns inside the try.
            imageBuffer.DetachByteArray(data);
        }

        // On success the living request is sent, and the saved frame, or the current one if none
        // was saved, becomes a JPEG at sdk.jpgQuality. That JPEG is decoded to a Bitmap and
        // rotated by the orientation in degrees before onFinishLiving.
        if (result == FVSdk.FVLivingResult.FVLivingSucceed) {
            sdk.sendRequest(RequestBuilder.living(null));
            if (callback != null) {
                // compress the NV21 frame to JPEG for the callback
                byte[] callbackData = extractData != null ? extractData : data;
                YuvImage yuvImage = new YuvImage(callbackData, ImageFormat.NV21, imageSize.width, imageSize.height, null);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, imageSize.width, imageSize.height), sdk.jpgQuality, outputStream);
                byte[] jpgData = outputStream.toByteArray();
                Bitmap photoBmp = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);

                if (orientation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    // createBitmap with the rotation matrix and filtering returns a new bitmap, so
                    // the unrotated one is recycled.
                    Bitmap bitmap = Bitmap.createBitmap(photoBmp, 0, 0, photoBmp.getWidth(), photoBmp.getHeight(), matrix, true);
                    photoBmp.recycle();
                    photoBmp = bitmap;
                }

                // Cleared before the callback so the frame copy is not held after the session
                // ends.
                extractData = null;
                callback.onFinishLiving(sdk, result, photoBmp);
            }
        } else if (result != null) {
            extractData = null;
            if (callback != null) {
                callback.onFinishLiving(sdk, result, null);
            }
        }
    }

    /**
     * Accepts the first face, then requires the new face rectangle to overlap the last accepted
     * one by at least 60 percent of that rectangle's width and of its height. Example: last
     * (0,0,100,100) and new (50,0,150,100) overlap in (50,0,100,100), a width ratio of 0.5, so the
     * frame is rejected. Only accepted rectangles become the new reference.
     */
    private boolean isDetectRectValid(FaceEyesFeature rawDetectFeature) {
        if (lastDetectFaceRC != null) {

            Rect intersectRect = new Rect(lastDetectFaceRC);
            // Rect.intersect turns intersectRect into the overlap when it returns true; no overlap
            // at all also rejects the frame.
            if (intersectRect.intersect(rawDetectFeature.facert)) {
                float ratioW = (float) intersectRect.width() / lastDetectFaceRC.width();
                float ratioH = (float) intersectRect.height() / lastDetectFaceRC.height();

                if (ratioW < 0.6f || ratioH < 0.6f) {

                    if (LogUtils.Loggable) {
                        LogUtils.debug("rect", "%s & %s ===> %s;w=%d,h=%d", lastDetectFaceRC.toShortString(),
                                rawDetectFeature.facert.toShortString(), intersectRect.toShortString(), (int) (ratioW * 100), (int) (ratioH * 100));
                    }

                    return false;
                }

            } else {
                LogUtils.info("rect", "no intersect");
                return false;
            }
        }
        lastDetectFaceRC = rawDetectFeature.facert;
        return true;
    }


    /**
     * 将 faceroll 编号转换为角度
     *
     * @param faceEyesFeature 待验证图像特征
     * @return 角度，未知编号返回 -1
     */
    public static int getRollDegree(FaceEyesFeature faceEyesFeature) {
        // The codes are not in angle order: 2 is 90 degrees while 5 is 30 degrees.
        switch (faceEyesFeature.faceroll) {
            case 2:
                return 90;
            case 3:
                return 270;
            case 4:
                return 180;
            case 5:
                return 30;
            case 6:
                return 60;
            case 7:
                return 120;
            case 8:
                return 150;
            case 9:
                return 210;
            case 10:
                return 240;
            case 11:
                return 300;
            case 12:
                return 330;
            case 1:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * 0 neither left or right
     * 1 left
     * 2 right
     * 3 front
     *
     * @param faceEyesFeature 待验证图像特征
     * @param standardAngle   原始参照角度
     * @param safeMode        非低安全模式下 30度范围内判定为 none
     * @return see {@link #DIRECTION_LEFT}, {@link #DIRECTION_RIGHT}, {@link #DIRECTION_FRONT}, {@link #DIRECTION_NONE}
     */
    public static int getRollDirection(FaceEyesFeature faceEyesFeature, int standardAngle, FVSdk.FVSafeMode safeMode) {
        // Offsets strictly between 0 and 90 degrees on either side of the reference count as a
        // turn, and 0 counts as front. Offsets of 90 or more either way, and unknown codes, give
        // none.
        int result = DIRECTION_NONE;

        int currAngle = getRollDegree(faceEyesFeature);
        if (currAngle != -1) {
            // The result is the angle relative to the screen orientation, wrapped to -180..179. For
            // example, a roll of 330 against a standard angle of 0 gives -30.
            int zeroRefAngle = (currAngle - standardAngle + 540) % 360 - 180;
            // Outside low safe mode a turn under 30 degrees gives none. Example: roll code 5 (30
            // degrees) with reference 0 gives (30+540)%360-180 = 30, which is not under 30, so the
            // result is DIRECTION_RIGHT; by the same rule -30 counts as left.
            if (zeroRefAngle > -90 && zeroRefAngle < 0) {
                if (safeMode != FVSdk.FVSafeMode.FVSafeLowMode && -zeroRefAngle < 30) {
                    result = DIRECTION_NONE;
                } else {
                    result = DIRECTION_LEFT;
                }
            } else if (zeroRefAngle > 0 && zeroRefAngle < 90) {
                if (safeMode != FVSdk.FVSafeMode.FVSafeLowMode && zeroRefAngle < 30) {
                    result = DIRECTION_NONE;
                } else {
                    result = DIRECTION_RIGHT;
                }
            } else if (zeroRefAngle == 0) {
                result = DIRECTION_FRONT;
            } else {
                result = DIRECTION_NONE;
            }
        } else {
            result = DIRECTION_NONE;
        }
        return result;
    }

    /**
     * 0 neither left or right
     * 1 left
     * 2 right
     * 3 front
     *
     * @param faceEyesFeature 待验证图像特征
     * @param safeMode        低安全模式下边界角度也判定为转向
     * @return see {@link #DIRECTION_LEFT}, {@link #DIRECTION_RIGHT}, {@link #DIRECTION_FRONT}, {@link #DIRECTION_NONE}
     */
    public static int getYawDirection(FaceEyesFeature faceEyesFeature, FVSdk.FVSafeMode safeMode) {
        // Yaw codes 3 and 4 are left and 6 and 7 are right in every mode. Codes 2 and 5 count as
        // left and right only in low safe mode; otherwise 5 falls through to the default.
        switch (faceEyesFeature.faceyaw) {
            case 1:
                return DIRECTION_FRONT;
            case 2:
                if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
                    return DIRECTION_LEFT;
                }
                return DIRECTION_NONE;
            case 6:
            case 7:
                return DIRECTION_RIGHT;
            case 3:
            case 4:
                return DIRECTION_LEFT;
            case 5:
                if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
                    return DIRECTION_RIGHT;
                }
            default:
                return DIRECTION_NONE;
        }
    }

    /**
     * Scores the frame from its frontal, blur and blink values through IsQualifiedFace and keeps a
     * copy of the best frame. For a blink pose the blink value comes from the pose's own
     * preExecute, so the pose also sees the frame here; for a smile pose the grabber measures it
     * directly.
     */
    private void evaluateQualityScore(FaceGrabber grabber, ImageBuffer imageBuffer, FaceEyesFeature faceEyesFeature, int orientation, byte[] data, BasePose livingType) {
        float avgGray = grabber.GetFrontalScore(imageBuffer, faceEyesFeature);
        int blurScore = grabber.GetBlurScore(imageBuffer, faceEyesFeature);

        // Gamma is applied only while the blink value is measured and is removed before
        // IsQualifiedFace; the frontal and blur scores are taken on the raw frame.
        if (gammaRunning) {
            imageBuffer.ApplyGamma();
        }

        int blinkScore;
        FVSdk.FVLivingType livingConfig = livingType.getType();
        if (livingConfig == FVSdk.FVLivingType.FVLivingBlink) {
            livingType.preExecute(grabber, imageBuffer, faceEyesFeature);
            blinkScore = ((BlinkPose) livingType).getPreData();
        } else {
            blinkScore = grabber.BlinkDetection(imageBuffer, faceEyesFeature);
        }

        if (gammaRunning) {
            imageBuffer.CancelGamma();
        } else {
            // Gamma trigger: a -1 blink score opens the history, and the history is discarded
            // unless the first three scores are all -1. After that every score is added. At 15
            // entries, 12 or more -1 values switch gamma on; otherwise the oldest entry drops, so
            // the window slides by one per frame. Example: with 11 of 15 at -1, if the dropped
            // entry is not -1 and the next score is, the count reaches 12.
            if (livingConfig == FVSdk.FVLivingType.FVLivingBlink || livingConfig == FVSdk.FVLivingType.FVLivingSmile) {
                if (!blinkFrameData.isEmpty()) {
                    if (blinkFrameData.size() < GAMMA_TRIGGER / 4) {
                        if (blinkScore == -1) {
                            blinkFrameData.add(blinkScore);
                        } else {
                            blinkFrameData.clear();
                        }
                    } else {
                        blinkFrameData.add(blinkScore);
                        if (blinkFrameData.size() == MAX_FRAME_SIZE) {
                            int count = 0;
                            for (Integer blinkData : blinkFrameData) {
                                if (blinkData == -1) {
                                    ++count;
                                }
                            }
                            LogUtils.info(TAG, "gamma test count=%d", count);
                            if (count >= GAMMA_TRIGGER) {
                                gammaRunning = true;
                                blinkFrameData.clear();
                            } else {
                                blinkFrameData.removeElementAt(0);
                            }
                        }
                    }
                } else if (blinkScore == -1) {
                    blinkFrameData.add(blinkScore);
                }
            }
        }

        // The comparison is strict and qualityScore starts at 0, so a frame must score above 0 to
        // be saved.
        float imageScore = grabber.IsQualifiedFace(avgGray, blurScore, blinkScore);

        if (imageScore > qualityScore) {
            qualityScore = imageScore;
            extractData = Utils.copyOf(data);
            LogUtils.info(TAG, "extract data:score=%f,index=%d,state=%d", qualityScore, livingIndex, livingType.getState());
        }
    }

    @Deprecated
    private void evaluateImageScore(FaceGrabber grabber, ImageBuffer imageBuffer, FaceEyesFeature faceEyesFeature, int orientation, byte[] data, BasePose livingType) {
        float avgGray = grabber.GetFrontalScore(imageBuffer, faceEyesFeature);
        float blurScore = grabber.GetBlurScore(imageBuffer, faceEyesFeature);

        if (avgGray < 0 || blurScore < 1) {
            LogUtils.debug(TAG, "frontScore=%f,blueScore=%f,index=%d", avgGray, blurScore, livingIndex);
            return;
        }

        int blinkScore;
        FVSdk.FVLivingType livingConfig = livingType.getType();
        if (livingConfig == FVSdk.FVLivingType.FVLivingBlink) {
            livingType.preExecute(grabber, imageBuffer, faceEyesFeature);
            blinkScore = ((BlinkPose) livingType).getPreData();
        } else {
            blinkScore = grabber.BlinkDetection(imageBuffer, faceEyesFeature);
        }

        if (blinkScore == 0) {
            LogUtils.debug(TAG, "blinked,index=%d", livingIndex);
            return;
        } else if (livingConfig == FVSdk.FVLivingType.FVLivingFaceToLeft
                || livingConfig == FVSdk.FVLivingType.FVLivingFaceToRight
                || livingConfig == FVSdk.FVLivingType.FVLivingRollToLeft
                || livingConfig == FVSdk.FVLivingType.FVLivingRollToRight
                || livingConfig == FVSdk.FVLivingType.FVLivingShake) {
            livingType.preExecute(grabber, imageBuffer, faceEyesFeature);

        } else {
            if (!grabber.PoseEstimation(imageBuffer, faceEyesFeature)) {
                return;
            }
        }
        // verify deviated side
        int direction = getYawDirection(faceEyesFeature, FVSdk.FVSafeMode.FVSafeHighMode);
        if (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT) {
            return;
        }
        direction = getRollDirection(faceEyesFeature, orientation, FVSdk.FVSafeMode.FVSafeHighMode);
        if (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT) {
            return;
        }
        float ratioLightning = 0.35f;
        float ratioBlur = 0.65f;
        float ratioFrontal = 1 - avgGray;
        float faceScore = (blurScore / 15000.0f) * ratioBlur + ratioFrontal * ratioLightning;

        LogUtils.info(TAG, "frontScore=%f,blueScore=%f,score=%f,index=%d", avgGray, blurScore, faceScore, livingIndex);
        if (faceScore > qualityScore) {
            qualityScore = faceScore;
            extractData = Utils.copyOf(data);
            LogUtils.info(TAG, "extract data:score=%f,index=%d", qualityScore, livingIndex);
        }
    }

    /**
     * Runs one frame of the current pose, with gamma applied around execution only for the smile
     * pose.
     */
    private void doLivingDetection(FaceGrabber grabber, ImageBuffer imageBuffer, FaceEyesFeature faceEyesFeature, int orientation, BasePose livingType) {
        FVSdk.FVLivingType livingConfig = livingType.getType();
        if (gammaRunning && livingConfig == FVSdk.FVLivingType.FVLivingSmile) {
            imageBuffer.ApplyGamma();
        }
        boolean end = livingType.execute(grabber, imageBuffer, faceEyesFeature, orientation);
        if (gammaRunning && livingConfig == FVSdk.FVLivingType.FVLivingSmile) {
            imageBuffer.CancelGamma();
        }
        // A finished pose moves the index on and reports the current frame, rotated like the final
        // photo, together with the next pose type, or null after the last pose. Reaching the end
        // sets FVLivingSucceed, which execute turns into onFinishLiving.
        if (end) {
            livingType.end();
            ++livingIndex;
            if (callback != null) {
                LogUtils.debug(TAG, "------onEndLiving------");
                Bitmap bitmap = imageBuffer.ToBitmap();
                // angle for image
                if (orientation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = rotated;
                }

                FVSdk.FVLivingType livingTypeNext = null;
                if (livingIndex < livingTypes.length) {
                    livingTypeNext = livingTypes[livingIndex].getType();
                }
                callback.onEndLiving(sdk, livingType.getType(), livingTypeNext, true, bitmap);
            }

            if (livingIndex == livingTypes.length) {
                result = FVSdk.FVLivingResult.FVLivingSucceed;
            }
        }
    }

    /**
     * 异常终止检测
     */
    private void detectInterrupt(RuntimeException e) {
        // Marks failure and reports the current pose as not passed. Callers must stop processing
        // afterwards, which the String overload does by throwing.
        LogUtils.debug(TAG, e.getMessage());
        result = FVSdk.FVLivingResult.FVLivingFailure;
        if (callback != null) {
            FVSdk.FVLivingType livingType = livingTypes[livingIndex].getType();
            callback.onEndLiving(sdk, livingType, null, false, null);
        }
    }

    private void detectInterrupt(String tips) {
        // The thrown exception aborts the rest of execute, and its catch keeps the FVLivingFailure
        // set here.
        RuntimeException re = new RuntimeException(tips);
        detectInterrupt(re);
        throw re;
    }

    private void checkPermission() {
        // A denial recorded by onResponse ends the session; execute catches the exception and
        // keeps this result.
        if (permission != 1) {
            result = FVSdk.FVLivingResult.FVLivingNoPermission;
            throw new RuntimeException("you have no permission to call living detect");
        }

        // Sends only one request at a time, and none after a successful response has cleared
        // checkPermission.
        if (!isPermissionInChecking && checkPermission) {
            LogUtils.debug(TAG, "checkPermission");
            isPermissionInChecking = true;
            sdk.sendRequest(RequestBuilder.permission(this));
        }
    }

    @Override
    public void onResponse(VolleyResponse response) {
        // A failed response leaves checkPermission set, so the next ready step asks again; a
        // successful one without a permission field keeps permission at 1.
        isPermissionInChecking = false;
        if (response.isSuccess()) {
            checkPermission = false;
            JSONObject data = response.getBusinessData();
            permission = data.optInt("permission", 1);
        }
    }
}
