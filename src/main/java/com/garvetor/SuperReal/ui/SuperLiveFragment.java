/*
 * Runs the face liveness step of a real-name check. It opens the front camera, feeds preview
 * frames to FVSdk, and voices and shows each randomly chosen action. After a successful round it
 * uploads photos and posts the outcome to one of several server calls chosen by mode. Sounds load
 * in onAttach, the first finished load creates the SDK, and the start button sets detecting so
 * onPreviewFrame begins calling detectLiving. The SDK callbacks update the step labels and fill
 * typeLog, timeLog, actions and uploadedPhotos, which buildRequestJson merges into every request.
 * Server calls run as chained AsyncTasks that share host.token and finish through the host
 * activity.
 */
package com.garvetor.SuperReal.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenex.sdk.FVSdk;
import com.google.gson.Gson;
import com.hotvision.utility.Size;
import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.module.Action;
import com.garvetor.SuperReal.module.AuthUserResponse;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.module.SendFileResponse;
import com.garvetor.SuperReal.module.SuperBean;
import com.garvetor.SuperReal.module.SuperResponse;
import com.garvetor.SuperReal.http.AsyncTaskManager;
import com.garvetor.SuperReal.http.HttpRequester;
import com.garvetor.SuperReal.util.DebugLog;
import com.garvetor.SuperReal.util.DeviceInfo;
import com.garvetor.SuperReal.util.IdCardUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超级实名认证
 */
public class SuperLiveFragment extends BaseFragment implements SuperActivity.VoiceToggleListener {
    /**
     * Index of the last passed action in the current round, or -1 before any. setCurrentStep
     * selects stepViews[currentStep], so 0, 1 and 2 light the three step labels in turn, and a
     * failed action resets it to -1.
     */
    private int currentStep = -1;
    /**
     * 允许开始检测视频帧的时间点，0 表示尚未设置
     */
    private long detectDeadline = 0L;
    /**
     * 活体检测完成的次数
     */
    private int livingCount = 0;

    /**
     * One Action per finished liveness round, built in onFinishLiving from typeLog and timeLog.
     * buildRequestJson sends the list as "timer_active", and submitLiveness clears it once a
     * response arrives.
     */
    private ArrayList<Action> actions = new ArrayList<>();

    /**
     * Ordinals of the action types prompted in this round, appended one after another with no
     * separator by showLivingPrompt. They are emptied in onFinishLiving right after being passed
     * to a new Action.
     */
    private StringBuilder typeLog = new StringBuilder();
    /**
     * Comma-separated milliseconds each action took, measured from stepStartTime to onEndLiving.
     * For example, actions of 3.2 s and 1.5 s give "3200,1500".
     */
    private StringBuilder timeLog = new StringBuilder();
    /**
     * Set only after submitLiveness succeeds; surfaceCreated then returns without opening the
     * camera again.
     */
    private boolean verified = false;
    /**
     * True until the first showTip call, which swaps the focus view for the tip view and sets the
     * mask image; later calls only change the text and icon.
     */
    private boolean firstTip = true;
    /**
     * Set in onFinishLiving when a retry is scheduled. The SDK's next onBeginLiving prompt is then
     * swallowed once, because retryRunnable shows the prompt itself two seconds later.
     */
    private boolean skipNextLiving;
    /**
     * True from startPreview until stopPreview. openCamera returns early while it is set, so a
     * repeated surfaceCreated or a permission grant does not open a second camera.
     */
    private boolean previewing = false;
    /**
     * Maps an action-type ordinal, as a string key, to the server filename of the photo uploaded
     * for that action. uploadLivingPhoto stops once it holds three entries and skips types already
     * present, and buildRequestJson sends it as "photo_active".
     */
    private JSONObject uploadedPhotos = new JSONObject();
    //活体检测
    private FVSdk faceSdk;
    /**
     * Assigned only after openCamera has finished all setup; stopPreview releases it and sets it
     * back to null.
     */
    private Camera camera;
    /**
     * Chosen in openCamera and passed with every frame to detectLiving so the SDK can read the
     * NV21 buffer.
     */
    private Size previewSize;
    /**
     * All five action types in shuffled order. The first three are handed to the SDK, and
     * retryRunnable prompts with element 0, which is the first action the SDK was given.
     */
    private ArrayList<FVSdk.FVLivingType> livingTypes;
    /**
     * Kept so that onRequestPermissionsResult can open the camera on the same surface once access
     * is granted.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Created in onAttach, so it posts to the thread the fragment is attached on; it carries the
     * delayed start sound and retryRunnable.
     */
    private Handler handler;
    // 音频专用
    private SoundPool soundPool;
    /**
     * Sample IDs returned by soundPool.load in onAttach; playSound starts them by ID.
     */
    private int turnLeftSound;
    private int turnRightSound;
    private int shakeSound;
    private int startSound;
    private int restartSound;
    private int smileSound;
    private int lastSound;
    private int blinkSound;
    private int goodSound;
    private int successSound;

    /**
     * The sample started most recently. playSound does not stop the running stream when that
     * sample was restartSound, so the restart prompt plays on under the next one.
     */
    private int lastSoundId;
    /**
     * Stream ID returned by the latest play call. It is stopped by the next playSound, unless the
     * last sample was restartSound, and whenever voice is switched off.
     */
    private int playingStreamId;
    private boolean startPrompted;//为 true 时 onResume 不再播放开始语音

    /**
     * Derived from the server's flag_idcheck in authUser: "1" becomes "2" and anything else "0";
     * the pass button sets it to "1". It is sent as flag_oper in auth_separate_simple mode.
     */
    private String idCheckFlag;
    /**
     * Read from the arguments in initViews. It decides whether ID input is needed and which server
     * call submitLiveness makes.
     */
    private String mode;
    private String idName;
    private String idNo;
    /**
     * Set when the start button is tapped. second_living is the whole seconds since then, e.g.
     * 47,900 ms gives "47".
     */
    private long sessionStartTime;

    private View focusView;
    private View tipView;
    private ImageView tipIcon;
    private TextView tipText;
    private TextView longTipText;
    private TextView timerText;
    private SurfaceView previewSurface;
    private ImageView maskView;
    private TextView passButton;

    /**
     * The three step labels; a selected label marks a passed step of the current round.
     */
    private TextView[] stepViews;

    /**
     * Stores mode in the fragment arguments, where initViews reads it back when the view is built.
     */
    public static SuperLiveFragment newInstance(String mode) {
        SuperLiveFragment f = new SuperLiveFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_live, container, false);
        // Must run before the view is returned, because the surface callback and the mode handling
        // are wired up here.
        initViews(view);
        return view;
    }

    /**
     * Wires the views, starts the countdown on tap, and opens the camera when the preview surface
     * appears. For three modes it also requires a valid name and ID number before the flow can go
     * on.
     */
    private void initViews(View view) {
        final View startButton = view.findViewById(R.id.tv_start);
        final View startView = view.findViewById(R.id.v_start);
        timerText = view.findViewById(R.id.tv_timer);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once detecting is set, onPreviewFrame starts working. Its first frame sets
                // detectDeadline three seconds ahead, which matches the three one-second countdown
                // steps started below.
                detecting = true;
                startView.setVisibility(View.GONE);
                sessionStartTime = System.currentTimeMillis();
                startCountdown(timerText);
            }
        });

        stepViews = new TextView[3];
        stepViews[0] = (TextView) view.findViewById(R.id.tv_step_1);
        stepViews[1] = (TextView) view.findViewById(R.id.tv_step_2);
        stepViews[2] = (TextView) view.findViewById(R.id.tv_step_3);

        tipView = view.findViewById(R.id.v_tip);
        focusView = view.findViewById(R.id.tv_focus);
        passButton = view.findViewById(R.id.btn_auth_pass);
        tipIcon = view.findViewById(R.id.iv_tip);
        maskView = view.findViewById(R.id.iv_mask);
        tipText = view.findViewById(R.id.tv_tip);
        longTipText = view.findViewById(R.id.tv_tip_long);
        previewSurface = view.findViewById(R.id.surface);//摄像头预览
        previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // After a successful submission the camera is not reopened, even if the surface is
                // recreated.
                if (verified) {
                    return;
                }
                DebugLog.logError("surfaceCreated");
                // Keeps the display on while the camera preview is running.
                holder.setKeepScreenOn(true);
                openCamera(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
                DebugLog.logError("surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                DebugLog.logError("surfaceDestroyed");
                // The camera is released when the surface goes; a later surfaceCreated opens it
                // again through openCamera.
                stopPreview();
            }
        });
        mode = getArguments().getString("mode");
        // With a name or ID number missing, the input overlay is shown and startPrompted is set so
        // that onResume does not play the start sound; the overlay's next button plays it instead.
        // If both are present but fail validateIdInput, a toast is shown and the host finishes.
        if ("auth_simple".equals(mode) || "identify_special".equals(mode)) {
            idName = SuperBuilder.ID_NAME;
            idNo = SuperBuilder.ID_NO;
            if (TextUtils.isEmpty(idName) || TextUtils.isEmpty(idNo)) {
                startPrompted = true;
                showIdInput(view);
            } else {
                if (!validateIdInput()) {
                    host.finish();
                }
            }
        } else if ("auth_separate_simple".equals(mode)) {
            idName = SuperBuilder.ID_NAME;
            idNo = SuperBuilder.ID_NO;
            if (TextUtils.isEmpty(idName) || TextUtils.isEmpty(idNo)) {
                startPrompted = true;
                showIdInput(view);
            } else {
                if (validateIdInput()) {
                    authUser();
                } else {
                    host.finish();
                }
            }
        }
    }

    /**
     * Sends user ID, name and ID number plus the behaviour data to the identity query. On success
     * it stores the returned token, plays the start sound and sets idCheckFlag, and when
     * flag_idcheck is "0" it shows a pass button.
     */
    private void authUser() {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Registers the task with AsyncTaskManager before it runs, and shows the loading
                // state until handleResponse clears it.
                AsyncTaskManager.getInstance().addTask(this);
                host.setLoading(true);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                SuperBean params = new SuperBean();
                params.user_id = SuperBuilder.USER_ID;
                params.id_no = SuperBuilder.ID_NO;
                params.id_name = SuperBuilder.ID_NAME;
                String json = buildRequestJson(params);
                return HttpRequester.INSTANCE.identityAuthQuery(
                        host,  json);
            }

            // Called from onPostExecute on the UI thread; the super call to onPostExecute is made
            // here.
            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                host.setLoading(false);
                // Re-reads the generic response JSON as AuthUserResponse to reach token and
                // flag_idcheck.
                AuthUserResponse response = new Gson().fromJson(result.toJson(), AuthUserResponse.class);
                if (response.isSuccess()) {
                    playSound(startSound, 1, 1, 1, 0, 1);
                    // host.token holds the token from the server, later sent as params.token.
                    host.token = response.token;
                    // For example, flag_idcheck "1" gives idCheckFlag "2", while "0" or any other
                    // value gives "0".
                    if ("1".equals(response.flag_idcheck)) {
                        idCheckFlag = "2";
                    } else {
                        idCheckFlag = "0";
                    }
                    // Only when the flag is exactly "0" is the pass button offered. Tapping it
                    // sets the flag to "1" and calls submitAuth directly, without any liveness
                    // round.
                    if (response.flag_idcheck.equals("0")) {
                        passButton.setVisibility(View.VISIBLE);
                        passButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                idCheckFlag = "1";
                                submitAuth(idCheckFlag);
                            }
                        });
                    }
                }
            }
        }.execute();
    }

    /**
     * 分段收费分项验证结果
     */
    private void submitAuth(final String flag) {
        // Posts the sectional-charge result with the current token, ID data, order info and
        // flag_oper set to the given flag.
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
                host.setLoading(true);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                SuperBean params = new SuperBean();
                params.user_id = SuperBuilder.USER_ID;
                params.token = host.token;
                params.id_no = SuperBuilder.ID_NO;
                params.id_name = SuperBuilder.ID_NAME;
                params.flag_oper = flag;

                params.info_order = SuperBuilder.INFO_ORDER;
                String json;
                // Flag "1" sends the bean as plain JSON, without timing or behaviour data. Other
                // flags add second_living and timer_living and go through buildRequestJson, which
                // appends actions and photos.
                if (flag.equals("1")) {
                    json = new Gson().toJson(params);
                } else {
                    params.second_living = String.valueOf((int) ((System.currentTimeMillis() - sessionStartTime) / 1000));
                    params.timer_living = String.valueOf(livingCount);
                    json = buildRequestJson(params);
                }
                return HttpRequester.INSTANCE.sectionalChargeSimpleAuth(
                        host, json);
            }

            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                host.setLoading(false);
                // Success finishes with the result JSON. Code 500006 stores the new token and
                // order ID, shows the server message and restarts from step one in auth_simple
                // mode. Any other code also finishes with the result.
                if (result.isSuccess()) {
                    host.finishWithResult(result.toJson());
                } else if ("500006".equals(result.ret_code)) {
                    SuperResponse response = new Gson().fromJson(result.toJson(), SuperResponse.class);
                    host.token = response.token;
                    SuperBuilder.OID_AUTHORDER = response.oid_authorder;
                    Toast.makeText(getActivity(), result.getRet_msg(), Toast.LENGTH_LONG).show();

                    //重新开始新一轮流程
                    host.showStepOne("auth_simple");
                } else {
                    host.finishWithResult(result.toJson());
                }
            }
        }.execute();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so the handler and the sound IDs exist before any
        // callback in initViews or onResume can use them.
        handler = new Handler();
        // Up to 10 streams on the media stream; the last argument is the sample rate quality.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        startSound = soundPool.load(getActivity(), R.raw.face_mp3_start, 1);
        turnLeftSound = soundPool.load(getActivity(), R.raw.face_mp3_zuozhuantou, 1);
        turnRightSound = soundPool.load(getActivity(), R.raw.face_mp3_youzhuantou, 1);
        shakeSound = soundPool.load(getActivity(), R.raw.face_mp3_yaoyaotou, 1);
        restartSound = soundPool.load(getActivity(), R.raw.face_mp3_restart, 1);
        smileSound = soundPool.load(getActivity(), R.raw.face_mp3_weixiao, 1);
        lastSound = soundPool.load(getActivity(), R.raw.face_mp3_last, 1);
        blinkSound = soundPool.load(getActivity(), R.raw.face_mp3_zhayan, 1);
        goodSound = soundPool.load(getActivity(), R.raw.face_mp3_good, 1);
        successSound = soundPool.load(getActivity(), R.raw.face_mp3_success, 1);

        // Fires once per loaded sample; the first load makes the SDK, so detection can start only
        // after at least one load.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // The listener fires for each of the ten loads, so the null check keeps the SDK
                // from being created more than once.
                if (faceSdk == null) {
                    initFaceSdk();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!startPrompted) {
            startPrompted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(startSound, 1, 1, 1, 0, 1);
                }
            }, 1000);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending retry prompt so it cannot fire while the fragment is paused.
        handler.removeCallbacks(retryRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(surfaceHolder);
                    onResume();
                }
        }
    }

    @Override
    public void onVoiceToggled(boolean isVoiceEnable) {
        if (!isVoiceEnable && soundPool != null) {
            soundPool.stop(playingStreamId);
        }
        SuperBuilder.isVoiceEnable = isVoiceEnable;
    }

    /**
     * Does nothing while voice is off. Otherwise it stops the previous stream (unless that was the
     * restart prompt), records the new sample and keeps its stream ID for later stops.
     */
    private void playSound(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        if (SuperBuilder.isVoiceEnable) {
            if (lastSoundId != restartSound) {
                soundPool.stop(playingStreamId);
            }
            lastSoundId = soundId;
            playingStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    /**
     * Creates and initialises the SDK in high safe mode and customised living mode, then sets the
     * first round's actions and the callbacks that drive the prompts, step labels and uploads.
     */
    private void initFaceSdk() {
        FVSdk.FVSafeMode safeMode = FVSdk.FVSafeMode.FVSafeHighMode;
        faceSdk = new FVSdk();
        faceSdk.init(host, getString(R.string.fv_appinfo));
        faceSdk.setLivingParams(safeMode, 20000, 2000, FVSdk.FVLivingMode.FVLivingCustomedMode);
        // shuffleLivingTypes calls setLivingTypeCustomize on faceSdk, so it must run only after
        // the SDK exists.
        shuffleLivingTypes();

        faceSdk.setLivingCallback(new FVSdk.FVLivingCallback() {
            @Override
            public void onFaceLocation(FVSdk fvSdk, Rect rectOfFace, Point leftEye, Point rightEye) {

            }

            @Override
            public void onBeginLiving(FVSdk fvSdk, final FVSdk.FVLivingType fvLivingType, boolean beforeLiving) {
                DebugLog.logError("onBeginLiving:" + fvLivingType.toString() + " delay: " + beforeLiving);
                if (!beforeLiving) {
                    if (!skipNextLiving) {
                        showLivingPrompt(fvLivingType);
                    } else {
                        skipNextLiving = false;
                    }
                }
            }

            @Override
            public void onEndLiving(FVSdk fvSdk, final FVSdk.FVLivingType fvLivingType, FVSdk.FVLivingType nextType, boolean succeed, Bitmap bitmap) {//结束识别
                DebugLog.logError("onEndLiving:" + fvLivingType.toString() + " succeed : " + succeed);
                // 记录当前动作的耗时
                if (timeLog.length() != 0) {
                    timeLog.append(",");
                }
                timeLog.append(System.currentTimeMillis() - stepStartTime);
                // 当前动作结束的时候需要隐藏超时提示
                longTipText.post(new Runnable() {
                    @Override
                    public void run() {
                        longTipText.setVisibility(View.GONE);
                        livingState = 11;
                    }
                });
                // The step advances first, so the branch sees the new index: -1 to 0 plays
                // goodSound, 0 to 1 plays lastSound, and 1 to 2 plays successSound.
                if (succeed) {
                    setCurrentStep(currentStep + 1);
                    if (currentStep == 0) {
                        playSound(goodSound, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_1_succeed);
                    } else if (currentStep == 1) {
                        playSound(lastSound, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_2_succeed);
                    } else {
                        playSound(successSound, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_3_succeed);
                    }
                    tipIcon.setImageResource(R.drawable.super_ic_right);
                    // Uploads this action's frame. uploadLivingPhoto ignores it when three photos
                    // are already stored or this type already has one.
                    uploadLivingPhoto(fvLivingType, bitmap);
                } else {
                    // A failed action plays the restart prompt, and setCurrentStep(-1) deselects
                    // all three labels.
                    playSound(restartSound, 1, 1, 1, 0, 1);
                    if (currentStep == 0) {
                        tipText.setText(R.string.super_tip_step_2_failed);
                    } else if (currentStep == 1) {
                        tipText.setText(R.string.super_tip_step_3_failed);
                    } else {
                        tipText.setText(R.string.super_tip_step_1_failed);
                    }
                    setCurrentStep(-1);
                    tipIcon.setImageResource(R.drawable.super_ic_wrong);
                    tipIcon.setBackgroundResource(R.drawable.super_oval_bright);
                }
            }

            @Override
            public void onFinishLiving(FVSdk fvSdk, FVSdk.FVLivingResult fvLivingResult, Bitmap bitmap) {
                DebugLog.logError("onFinishLiving:" + fvLivingResult.toString());
                // Counts finished rounds and is sent as timer_living; submitLiveness resets it to
                // 0.
                livingCount++;
                // 活体检测出结果后延迟 1 秒再处理视频帧
                detectDeadline = System.currentTimeMillis() + 1000;
                //收集本轮动作类型和耗时
                actions.add(new Action(typeLog, timeLog));
                typeLog.delete(0, typeLog.length());
                timeLog.delete(0, timeLog.length());
                // Gives the next round a fresh order and passes it to the SDK.
                shuffleLivingTypes();
                if (fvLivingResult == FVSdk.FVLivingResult.FVLivingSucceed && bitmap != null) {
                    uploadFinalPhoto(bitmap);
                    stopPreview();
                    // Clearing detecting makes any remaining frame callbacks do nothing.
                    detecting = false;
                }
                // The next frame passed to detectLiving carries true as its last argument, and the
                // flag is then cleared.
                resetLiving = true;
                // Unless the tip shows the third-step success text, a retry prompt for the new
                // first action is scheduled two seconds later, replacing any earlier one. The
                // SDK's own next prompt is marked to be skipped.
                if (!tipText.getText().equals(getString(R.string.super_tip_step_3_succeed))) {
                    skipNextLiving = true;
                    handler.removeCallbacks(retryRunnable);
                    handler.postDelayed(retryRunnable, 2000);
                }
            }
        });
    }

    /**
     * Set by the start button and cleared after a successful final result; onPreviewFrame only
     * works while it is true.
     */
    boolean detecting = false;
    /**
     * Consumed by the next processed frame in onPreviewFrame.
     */
    boolean resetLiving = false;
    /**
     * Time the current action's prompt appeared; it is used for timeLog and the timeout tip.
     */
    private long stepStartTime;
    /**
     * Prompts the first action of the freshly shuffled list after a round that did not end in full
     * success.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            showLivingPrompt(livingTypes.get(0));
        }
    };
    /**
     * 11 means no action is being timed, 10 means the long tip has been shown for the current
     * action, and any other value is the ordinal of the action being prompted.
     */
    private int livingState = 11;

    /**
     * Starts timing a new action, appends its ordinal to typeLog, and plays the matching sound and
     * tip for the five handled types. Other types only update the log and the timer.
     */
    private void showLivingPrompt(FVSdk.FVLivingType type) {
        livingState = type.ordinal();
        stepStartTime = System.currentTimeMillis();
        typeLog.append(type.ordinal());
        if (type == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getString(R.string.super_face_blink), R.drawable.super_ic_live_blink);
            playSound(blinkSound, 1, 1, 1, 0, 1);
        } else if (type == FVSdk.FVLivingType.FVLivingSmile) {
            playSound(smileSound, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_smile), R.drawable.super_ic_live_smile);
        } else if (type == FVSdk.FVLivingType.FVLivingShake) {
            playSound(shakeSound, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_shake), R.drawable.super_ic_live_shake);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToLeft) {
            playSound(turnLeftSound, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_left), R.drawable.super_ic_live_left);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToRight) {
            playSound(turnRightSound, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_right), R.drawable.super_ic_live_right);
        }
    }

    /**
     * The first call switches from the focus view to the tip view. Every call sets the text and
     * icon and starts the icon's animation when it is frame-based.
     */
    private void showTip(String text, int icon) {
        if (firstTip) {
            firstTip = false;
            tipView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.GONE);
            maskView.setImageResource(R.drawable.super_mask);
        }
        // When the text contains "45", the characters at index 4 to 6 are drawn 1.5 times larger.
        // This needs the text to be at least seven characters long.
        if (text.contains("45")) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new RelativeSizeSpan(1.5f), 4, 7, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setText(builder);
        } else {
            tipText.setText(text);

        }
        tipIcon.setImageResource(icon);
        tipIcon.setBackgroundResource(R.drawable.super_oval_light);
        Drawable drawable = tipIcon.getDrawable();
        // Only frame animations are started; a plain image icon is shown as is.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * 随机选择活体动作
     */
    private void shuffleLivingTypes() {
        livingTypes = new ArrayList<>(5);
        livingTypes.add(FVSdk.FVLivingType.FVLivingBlink);
        livingTypes.add(FVSdk.FVLivingType.FVLivingSmile);
        livingTypes.add(FVSdk.FVLivingType.FVLivingShake);
        livingTypes.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
        livingTypes.add(FVSdk.FVLivingType.FVLivingFaceToRight);
        List<FVSdk.FVLivingType> types = new ArrayList<>(3);
        boolean noSmile = false;
        boolean noBlink = false;
        // 前三个动作中至少包含眨眼或微笑之一
        do {
            Collections.shuffle(livingTypes);
            types.clear();
            types.add(livingTypes.get(0));
            types.add(livingTypes.get(1));
            types.add(livingTypes.get(2));

            // The loop stops when either action is present.
            noBlink = !types.contains(FVSdk.FVLivingType.FVLivingBlink);
            noSmile = !types.contains(FVSdk.FVLivingType.FVLivingSmile);
        } while (noBlink && noSmile);
        //动作的超时时间20S
        List<Long> timeouts = new ArrayList<>(3);
        timeouts.add(20000L);
        timeouts.add(20000L);
        timeouts.add(20000L);
        List<Long> offsets = new ArrayList<>(3);
        offsets.add(0L);
        offsets.add(2000L);
        offsets.add(2000L);

        // faceSdk must already be created, as initFaceSdk ensures before its first call here.
        faceSdk.setLivingTypeCustomize(types, timeouts, offsets);
    }

    /**
     * 启动倒计时动画
     */
    private void startCountdown(final TextView next) {
        next.setText("3");
        // Create animator sets
        AnimatorSet animSet = createCountdownAnimator(next);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                next.setText("2");
                AnimatorSet animSet = createCountdownAnimator(next);
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        next.setText("1");
                        AnimatorSet animSet = createCountdownAnimator(next);
                        animSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                next.setVisibility(View.GONE);
                            }
                        });
                        animSet.start();
                    }
                });
                animSet.start();
            }
        });
        animSet.start();
    }

    /**
     * Builds a one-second animation scaling the text from 1x to 3x. Each number starts again at 1x
     * because the start value is given explicitly.
     */
    private AnimatorSet createCountdownAnimator(TextView next) {
        // Set countdown animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(next, View.SCALE_X, 1.f, 3.f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(next, View.SCALE_Y, 1.f, 3.f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(1000);
        return animatorSet;
    }


    /**
     * Inflates the ID input overlay. The empty click listener makes the overlay take taps so they
     * do not reach views beneath it.
     */
    private void showIdInput(View view) {
        ViewStub stub = view.findViewById(R.id.view_stub);
        final View inputView = stub.inflate();
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        final EditText nameEdit = (EditText) inputView.findViewById(R.id.et_name);
        final EditText idEdit = (EditText) inputView.findViewById(R.id.et_id);
        inputView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input made only of spaces counts as empty.
                idNo = idEdit.getText().toString().trim();
                idName = nameEdit.getText().toString().trim();
                // Checks run in order: both fields filled, then a valid ID number, then a Chinese
                // name, and only the first failure is toasted. On success the values go into
                // SuperBuilder, where the request code reads them. The overlay is hidden, and the
                // flow either queries the server or plays the start sound.
                if (!TextUtils.isEmpty(idNo) && !TextUtils.isEmpty(idName)) {
                    if (!IdCardUtils.isValidIdCard(idNo)) {
                        Toast.makeText(host, R.string.super_invalid_id_no_input, Toast.LENGTH_LONG).show();
                    } else if (!IdCardUtils.isChineseName(idName)) {
                        Toast.makeText(host, R.string.super_invalid_id_name_input, Toast.LENGTH_LONG).show();
                    } else {
                        SuperBuilder.ID_NAME = idName;
                        SuperBuilder.ID_NO = idNo;
                        inputView.setVisibility(View.GONE);
                        if ("auth_separate_simple".equals(mode)) {
                            authUser();
                        } else {
                            playSound(startSound, 1, 1, 1, 0, 1);
                        }
                    }
                } else {
                    Toast.makeText(host, R.string.super_invalid_input, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Request code that onRequestPermissionsResult matches to reopen the camera.
     */
    private static final int CAMERA_PERMISSIONS = 100;


    // --------------------------------------------- 预览拿到视频帧-------------------------------------------

    private void stopPreview() {
        previewing = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * -1 deselects all three labels; any other value selects just that label, so earlier passed
     * steps stay selected.
     */
    private void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        if (this.currentStep == -1) {
            for (int i = 0; i < 3; i++) {
                stepViews[i].setSelected(false);
            }
        } else {
            stepViews[this.currentStep].setSelected(true);
        }
    }

    /**
     * Opens the front camera, or camera 0 if none faces front, on the given surface. It picks a
     * 4:3 preview size, resizes the view to match, and starts feeding NV21 frames to the SDK.
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        // From API 23 the camera permission is checked at run time. When it is denied, it is
        // requested and this call returns; onRequestPermissionsResult opens the camera later.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                DebugLog.logDebug("permission denied to camera - requesting it");
                String[] permission = new String[]{Manifest.permission.CAMERA};
                FragmentCompat.requestPermissions(this, permission, CAMERA_PERMISSIONS);
                return;
            }
        }
        if (previewing) {
            return;
        }
        Camera camera = null;
        try {
            int numCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Stops at the first front-facing camera, and info then holds that camera's
            // orientation for the display and the SDK.
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }
            if (camera == null) {
                camera = Camera.open(0);
                camera.setDisplayOrientation(info.orientation);
            } else {
                // Only the front camera reaches this branch; 360 minus the sensor orientation is
                // passed to undo the mirroring, e.g. orientation 270 gives 90 and 0 gives 0.
                camera.setDisplayOrientation((360 - info.orientation) % 360);
            }
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
            // Sorted by ascending width, so the loop picks the smallest 4:3 size at least 640
            // wide. For example, 640x480 passes because 640*3 = 1920 = 480*4 and is chosen before
            // 800x600. Without a match, the camera's current preview size is used.
            Collections.sort(supportedSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width - rhs.width;
                }
            });
            for (Camera.Size size : supportedSizes) {
                if (size.width >= 640 && (size.width * 3 == size.height * 4)) {
                    previewSize = new Size(size.width, size.height);
                    break;
                }
            }
            if (previewSize == null) {
                Camera.Size size = parameters.getPreviewSize();
                previewSize = new Size(size.width, size.height);
            }
            // 调整预览图的比例
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) previewSurface.getLayoutParams();
            // The view's height becomes its width times the preview's width-to-height ratio, e.g.
            // a 1080-wide view with 640x480 gives 1080 * 1.333 = 1440.
            relativeLayoutParams.height = (int) (previewSurface.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
            previewSurface.setLayoutParams(relativeLayoutParams);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // NV21 is the format of the byte arrays handed to detectLiving below.
            parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
            // ------------------ 以上都是打开摄像头的过程  --------------
            camera.setParameters(parameters);
            camera.startPreview();
            previewing = true;
            // Copied into a final local so the frame callback can pass it with each frame.
            final int orientation = info.orientation;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (detecting) {
                        // The first frame after start only sets the deadline three seconds ahead.
                        // Frames before a deadline are dropped, including the one-second pause
                        // that onFinishLiving sets.
                        if (detectDeadline == 0) {
                            detectDeadline = System.currentTimeMillis() + 3000;
                        } else if (System.currentTimeMillis() - detectDeadline >= 0) {
                            // 录入视频帧通知Liveness SDK进行处理
                            if (resetLiving) {
                                faceSdk.detectLiving(data, previewSize, orientation, true);
                                resetLiving = false;
                            } else {
                                faceSdk.detectLiving(data, previewSize, orientation, false);
                            }
                            // 检查超时提示
                            checkTimeoutTip();
                        }
                    }
                }
            });
            // The field is set only after setup has succeeded, so stopPreview never sees a
            // half-opened camera.
            this.camera = camera;
        } catch (Exception ex) {
            // On any error the local camera, if opened, is released and a camera error toast is
            // shown.
            ex.printStackTrace();
            if (camera != null) {
                camera.release();
            }
            Toast.makeText(host, R.string.super_error_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a hint 10 s into an action and hides it at 13 s. For example, a smile prompted at t
     * shows the smile hint just after t + 10000 and is hidden just after t + 13000, with
     * livingState going 10 and then 11. Any other action shows the blink hint.
     */
    private void checkTimeoutTip() {
        if (livingState == 11) {
            return;
        }
        if (livingState == 10 && System.currentTimeMillis() - stepStartTime > 13000) {
            longTipText.setVisibility(View.GONE);
            livingState = 11;
        } else if (System.currentTimeMillis() - stepStartTime > 10000 && !longTipText.isShown()) {
            longTipText.setVisibility(View.VISIBLE);
            if (livingState == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                longTipText.setText(R.string.super_tip_smile);
                livingState = 10;
            } else if (livingState != 10) {
                longTipText.setText(R.string.super_tip_blink);
                livingState = 10;
            }
        }
    }


    // ---------------------------------------------上传动态照片---------------------------------------------

    public void uploadLivingPhoto(final FVSdk.FVLivingType type, final Bitmap bitmap) {
        // Returns once three photos are stored.
        if (uploadedPhotos.length() > 2) {
            return;
        }
        // A type that already has a photo is not uploaded again.
        if (uploadedPhotos.has(String.valueOf(type.ordinal()))) {
            return;
        }
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }
            @Override
            protected BaseResponse doInBackground(Void... voids) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Compression to JPEG at quality 100 runs on the background thread.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                HashMap<String, String> params = new HashMap<>();

                // 填充公有参数
                DeviceInfo.INSTANCE.putCommonParams(params, host);
                return HttpRequester.INSTANCE.uploadPhoto(bos.toByteArray(), params);
            }

            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                // Failed uploads are not recorded, so a later success of the same type can upload
                // again.
                if (result.isSuccess()) {
                    SendFileResponse response = new Gson().fromJson(result.toJson(), SendFileResponse.class);
                    try {
                        uploadedPhotos.put(String.valueOf(type.ordinal()), response.filename);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    // ------------------------------------------ 上传图片到api---------------------------------------------

    public void uploadFinalPhoto(final Bitmap bitmap) {
        host.setLoading(true);
        host.setProgressText(getString(R.string.super_tip_process_0));
        longTipText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    host.setProgressText(getString(R.string.super_tip_process_1));
                    longTipText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible()) {
                                host.setProgressText(getString(R.string.super_tip_process_2));
                            }
                        }
                    }, 1000);
                }
            }
        }, 1000);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                HashMap<String, String> params = new HashMap<>();
                // 填充公有参数
                DeviceInfo.INSTANCE.putCommonParams(params, host);
                return HttpRequester.INSTANCE.uploadPhoto(bos.toByteArray(), params);
            }

            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                if (!result.isSuccess()) {
                    host.setProgressText("");
                    host.setLoading(false);
                    reportResult(result.toJson());
                } else {
                    SendFileResponse response = new Gson().fromJson(result.toJson(), SendFileResponse.class);
                    // identify_special also needs the user's reference photo on the server, so it
                    // is uploaded first and submitLiveness follows in that upload's callback.
                    if (mode.equals("identify_special")) {//先上传用户照片，再提交活体结果
                        uploadIdentifyPhoto(response.filename);
                    } else {
                        submitLiveness(response.filename);
                    }
                }
            }
        }.execute();
    }

    /**
     * Server filename of SuperBuilder.photo, set by uploadIdentifyPhoto and sent as photo_user in
     * identify_special mode.
     */
    private String remotePhotoName;

    /**
     * 上传公安联网的人像照片
     *
     * @param fileName 活体上传的照片资源
     */
    private void uploadIdentifyPhoto(final String fileName) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();

                // 填充公有参数
                DeviceInfo.INSTANCE.putCommonParams(params, host);
                // Uploads the bytes of SuperBuilder.photo with the common device parameters.
                return HttpRequester.INSTANCE.uploadPhoto(SuperBuilder.photo.getBytes(), params);
            }

            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                // On failure it clears the progress state and finishes with the server result, so
                // no liveness result is submitted.
                if (!result.isSuccess()) {
                    host.setProgressText("");
                    host.setLoading(false);
                    reportResult(result.toJson());
                } else {
                    SendFileResponse response = new Gson().fromJson(result.toJson(), SendFileResponse.class);
                    remotePhotoName = response.filename;
                    submitLiveness(fileName);
                }
            }
        }.execute();
    }


    // ------------------------------------------ 最后一次请求上传活体数据---------------------------------------------

    public void submitLiveness(final String fileName) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AsyncTaskManager.getInstance().addTask(this);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                handleResponse(result);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                SuperBean params = new SuperBean();
                params.user_id = SuperBuilder.USER_ID;
                params.token = host.token;
                params.photo_living = fileName;
                params.id_no = SuperBuilder.ID_NO;
                params.id_name = SuperBuilder.ID_NAME;

                params.info_order = SuperBuilder.INFO_ORDER;
                params.second_living = String.valueOf((int) ((System.currentTimeMillis() - sessionStartTime) / 1000));
                params.timer_living = String.valueOf(livingCount);
                // Reset right after being copied, so a restarted flow counts its rounds from zero.
                livingCount = 0;
                BaseResponse ret;
                // auth_simple and auth_separate_simple add url_notify and mobile_auth, and the
                // separate mode also sends idCheckFlag as flag_oper. identify sends the base
                // fields only. identify_special adds url_notify, flag_grid and the uploaded
                // reference photo name. Any other mode uses superRealAuth.
                if ("auth_simple".equals(mode)) {
                    params.url_notify = SuperBuilder.URL_NOTIFY;
                    params.mobile_auth = SuperBuilder.MOBILE_AUTH;
                    String json = buildRequestJson(params);
                    ret = HttpRequester.INSTANCE.simpleSuperRealAuth(
                            host, json);
                } else if ("auth_separate_simple".equals(mode)) {
                    params.url_notify = SuperBuilder.URL_NOTIFY;
                    params.mobile_auth = SuperBuilder.MOBILE_AUTH;
                    params.flag_oper = idCheckFlag;
                    String json = buildRequestJson(params);
                    ret = HttpRequester.INSTANCE.sectionalChargeSimpleAuth(
                            host, json);
                } else if ("identify".equals(mode)) {
                    String json = buildRequestJson(params);
                    ret = HttpRequester.INSTANCE.livingFaceAuth(
                            host, json);
                } else if ("identify_special".equals(mode)) {
                    params.url_notify = SuperBuilder.URL_NOTIFY;
                    params.flag_grid = SuperBuilder.photoType;
                    params.photo_user = remotePhotoName;
                    String json = buildRequestJson(params);
                    ret = HttpRequester.INSTANCE.simpleFaceCompare(
                            host, json);
                } else {
                    String json = buildRequestJson(params);
                    ret = HttpRequester.INSTANCE.superRealAuth(
                            host, json);
                }
                return ret;
            }

            protected void handleResponse(BaseResponse result) {
                super.onPostExecute(result);
                host.setLoading(false);
                host.setProgressText("");
                DebugLog.logError("superAuth response:" + result.toJson());
                // The round logs are cleared whatever the outcome, so a restarted flow does not
                // resend old rounds.
                actions.clear();
                if (result.isSuccess()) {
                    // verified stops surfaceCreated from reopening the camera while the host
                    // finishes.
                    verified = true;
                    host.finishWithResult(result.toJson());
                } else if ("500006".equals(result.ret_code)) {
                    // Only these three modes restart on 500006, after storing the new token and
                    // order ID. identify and the default mode finish with the result instead.
                    if ("auth_simple".equals(mode) || "auth_separate_simple".equals(mode) || "identify_special".equals(mode)) {

                        SuperResponse response = new Gson().fromJson(result.toJson(), SuperResponse.class);
                        host.token = response.token;
                        SuperBuilder.OID_AUTHORDER = response.oid_authorder;
                        Toast.makeText(getActivity(), result.getRet_msg(), Toast.LENGTH_LONG).show();

                        //重新开始新一轮流程
                        host.showStepOne("auth_simple");
                    } else {
                        host.finishWithResult(result.toJson());
                    }
                } else {
                    host.finishWithResult(result.toJson());
                }
            }
        }.execute();
    }


    // ---------------------------------------------行为参数---------------------------------------------

    /**
     * 将需要上传的行为参数和所有其他参数拼合到一个json
     */
    private String buildRequestJson(SuperBean bean) {
        Gson converter = new Gson();
        String superString = converter.toJson(bean);
        JSONObject behaviorJson = null;
        try {
            behaviorJson = new JSONObject(superString);
            String actionString = converter.toJson(actions);
            behaviorJson.put("timer_active", new JSONArray(actionString));
            behaviorJson.put("photo_active", uploadedPhotos);
            return behaviorJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return superString;
    }

    //---------------------------------退出

    private void reportResult(String data) {
        // Passes the result JSON to the host, which ends the flow.
        host.finishWithResult(data);
    }

    /**
     * Checks the ID number first, then the name, and toasts only the first failure. It reads the
     * idNo and idName fields, so they must be set before the call.
     */
    public boolean validateIdInput() {
        boolean validate = true;
        if (!IdCardUtils.isValidIdCard(idNo)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_no_params, Toast.LENGTH_LONG).show();
            validate = false;
        } else if (!IdCardUtils.isChineseName(idName)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_name_params, Toast.LENGTH_LONG).show();
            validate = false;
        }
        return validate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SDK exists only if a sound finished loading, hence the check; soundPool is always
        // created in onAttach.
        if (faceSdk != null) {
            faceSdk.release();
        }
        soundPool.release();
    }
}
