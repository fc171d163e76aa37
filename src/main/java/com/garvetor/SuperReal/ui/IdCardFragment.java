/*
 * Drives a camera screen that captures an ID card (front, then back) or a bank card, uploads the
 * captured images and returns the recognition result to the host activity. Preview frames go to
 * the FVSdk card detector once the first autofocus has completed. The detector's callbacks report
 * blur, card edges for the guide overlay, and finally a cropped card bitmap. Each accepted bitmap
 * is uploaded by uploadPhoto, and its tag picks the next step: front image, then the portrait cut
 * from the front, then front OCR, then back image and back OCR, after which submitResult acts on
 * the mode. The frontSide flag tells the detector which side to look for and flips after each side
 * succeeds, while a timeout Handler shows a one-time slow-network tip and a rescan dialog during
 * requests.
 */
package com.garvetor.SuperReal.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenex.sdk.FVSdk;
import com.torrenex.sdk.util.Utils;
import com.google.gson.Gson;
import com.hotvision.utility.Edges;
import com.hotvision.utility.Size;
import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.http.AsyncTaskManager;
import com.garvetor.SuperReal.http.HttpRequester;
import com.garvetor.SuperReal.module.BankCardBean;
import com.garvetor.SuperReal.module.BankCardResponse;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.module.IDBean;
import com.garvetor.SuperReal.module.IDResponse;
import com.garvetor.SuperReal.module.IDSingleBean;
import com.garvetor.SuperReal.module.SendFileResponse;
import com.garvetor.SuperReal.util.DebugLog;
import com.garvetor.SuperReal.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * 整合支持 身份证识别 银行卡识别
 */
public class IdCardFragment extends BaseFragment
        implements Camera.AutoFocusCallback, Camera.PreviewCallback, Handler.Callback,
        SurfaceHolder.Callback, FVSdk.FVIdCardCallback {

  /**
   * Vibrator pattern of off/on durations in milliseconds: start at once, buzz 70, pause 10, buzz
   * 40. It is played once after a successful recognition.
   */
  private static final long[] vibratePattern = {0, 70, 10, 40};

  /**
   * Flow selector read from the fragment arguments in onAttach and compared with literal mode
   * names to choose the prompts, request beans, endpoints and final step.
   */
  private String mode;
  /**
   * Set the first time the slow-network tip is shown; from then on scheduleNetworkTimeout posts
   * nothing, so the tip appears at most once per fragment.
   */
  private boolean networkTipShown = false;
  /**
   * True while the front or the bank card is being captured. Its negation is passed to the
   * detector as the back-side flag; it turns false once the front is accepted and true again after
   * the back succeeds.
   */
  private boolean frontSide = true;
  /**
   * Blur scores below this count as blurred in onIdCardBlurScore and may trigger a refocus.
   */
  private float blurThreshold = 6;
  /**
   * The last blur score must reach this limit before a finished card is accepted; it starts at 12
   * and is lowered to the average of each ten rejected scores.
   */
  private float adaptiveBlurLimit = 12;
  /**
   * Failure counters sent to the server in the OCR request beans. The two OCR counters grow on
   * failed OCR responses, and ocrBackFailCount also drives the back retry dialogs.
   */
  private int sdkFrontFailCount = 0;
  private int ocrFrontFailCount = 0;
  private int ocrBackFailCount = 0;

  /**
   * Front OCR result. The back OCR response merges its issuing-branch and start fields into it
   * before it is passed to the host or serialized as the result.
   */
  private IDResponse idResponse;
  /**
   * Last accepted card images; each one is recycled when a newer image of the same side finishes
   * its upload.
   */
  private Bitmap frontBitmap;
  private Bitmap backBitmap;

  private boolean portrait;
  private FrameLayout previewContainer;
  private ImageView frontImageView;
  private ImageView backImageView;
  private ImageView floatingImageView;
  private TextView frontBackTipsView;
  private TextView takeCardTipsView;
  private TextView longTimeTipView;
  private View bottomView;
  private View floatView;
  private View frontCardView;
  private View backCardView;
  private View frontTextView;
  private View tipsView;
  private View demoView;
  private View detectingView;

  /**
   * Shared detector from FVSdk.getDefault(), initialised in onAttach and released in onDestroy.
   */
  private FVSdk idCardSdk;
  /**
   * Main-thread handler for request timing: message 0 shows the slow-network tip, and the
   * long-time runnable opens the rescan dialog. Response handlers clear its queue.
   */
  private Handler timeoutHandler;
  /**
   * Most recently started request task; the rescan button cancels it.
   */
  private AsyncTask currentTask;
  private Runnable longTimeTipRunnable;
  private volatile boolean focusInitiated;
  /**
   * Gate for frame analysis: set by every autofocus callback and cleared while a refocus started
   * for blur is pending.
   */
  private volatile boolean detectionEnabled;
  /**
   * Timestamps that keep blur-driven refocus at least 2000 ms after the last autofocus.
   */
  private long lastBlurCheckTime;
  private long lastAutoFocusTime;
  /**
   * Open camera, or null after releaseCamera or a failed open.
   */
  Camera camera;
  /**
   * Chosen preview frame size, passed to the detector with every frame.
   */
  Size previewSize;
  SurfaceView surfaceView;
  Handler cameraHandler;
  private GuideOverlayView overlayView;
  /**
   * Blur score from the latest onIdCardBlurScore call, compared with adaptiveBlurLimit when the
   * detector finishes a card.
   */
  private float lastBlurScore;
  /**
   * Latest card edges from the detector. They are emptied and redrawn on blurred frames so the
   * overlay stops showing stale edges.
   */
  private Edges detectedEdges;

  /**
   * Running count and sum of rejected blur scores, reset each time ten samples recompute
   * adaptiveBlurLimit.
   */
  private int blurSampleCount;
  private float blurSampleSum;
  /**
   * Server file names returned by the uploads. submitResult waits until all three are non-null,
   * and a rejected front or back sets that name back to null.
   */
  private String frontFileName, backFileName, avatarFileName;
  /**
   * Saved into the instance state bundle and reset to false when the camera permission result
   * arrives.
   */
  private boolean waitingForPermission;
  /**
   * Sensor orientation of the opened camera in degrees, passed to applyCardRect and to the
   * detector with every frame.
   */
  int cameraOrientation;

  /**
   * Stores the mode in the arguments bundle, where onAttach reads it back. A mode must be given,
   * since bindViews calls equals on it.
   */
  public static IdCardFragment newInstance(String mode){
    IdCardFragment fragment = new IdCardFragment();
    Bundle args = new Bundle();
    args.putString("mode", mode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    initSdk();
    this.mode = getArguments().getString("mode");
    // Shows the slow network tip once when a request takes too long
    timeoutHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        if (!networkTipShown) {
          networkTipShown = true;
          longTimeTipView.setText(R.string.super_tip_network);
          longTimeTipView.setVisibility(View.VISIBLE);
          longTimeTipView.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!isAdded()) {
                return;
              }
              // Hides the tip only if it still shows the network text, so a temporary or long-time
              // tip written during the 3 s stays visible.
              if (longTimeTipView.getText().equals(getString(R.string.super_tip_network))) {
                longTimeTipView.setVisibility(View.GONE);
              }
            }
          }, 3 * 1000);
        }
        return false;
      }
    });
  }

  /**
   * Registers this fragment for detector callbacks and initialises the SDK with the app info
   * string. On failure only a toast is shown and the flow goes on.
   */
  private void initSdk() {
    idCardSdk = FVSdk.getDefault();
    idCardSdk.setIdCardCallback(this);
    if (!idCardSdk.init(host, getString(R.string.fv_appinfo))) {
      Toast.makeText(host, R.string.super_face_init_fail, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.super_fragment_idcard, container, false);
    bindViews(view);
    return view;
  }

  /**
   * Finds the layout views and stacks a full-size SurfaceView under a GuideOverlayView inside the
   * preview container. The surface callback registered here is what starts and stops the camera.
   */
  private void bindViews(View view) {
    previewContainer = (FrameLayout) view.findViewById(R.id.preview);
    frontBackTipsView = (TextView) view.findViewById(R.id.tv_front_back_tips);
    takeCardTipsView = (TextView) view.findViewById(R.id.tv_take_card_tips);
    frontCardView = view.findViewById(R.id.v_front);
    backCardView = view.findViewById(R.id.v_back);

    frontTextView = view.findViewById(R.id.tv_front);
    frontImageView = (ImageView) view.findViewById(R.id.iv_front);
    backImageView = (ImageView) view.findViewById(R.id.iv_back);
    tipsView = view.findViewById(R.id.v_tips);
    detectingView = view.findViewById(R.id.v_detecting);
    bottomView = view.findViewById(R.id.v_bottom);
    floatView = view.findViewById(R.id.v_float);
    longTimeTipView = (TextView) view.findViewById(R.id.tv_tip_long_time);
    floatingImageView = (ImageView) view.findViewById(R.id.iv_float);
    demoView = view.findViewById(R.id.tv_demo);
    surfaceView = new SurfaceView(getActivity());
    surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    previewContainer.addView(surfaceView, surfaceView.getLayoutParams());
    overlayView = new GuideOverlayView(getActivity(), null);
    overlayView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    previewContainer.addView(overlayView);
    surfaceView.getHolder().addCallback(this);
    // ID card modes show the ID card prompt and the back-side card slot; the bank card mode shows
    // only the bank card prompt.
    if (mode.equals("recognize") || mode.equals("auth")||mode.equals("auth_simple") ||
            mode.equals("identify_special")||mode.equals("idcardsingleocr")){
      takeCardTipsView.setText(getString(R.string.super_take_card, getString(R.string.super_id_card)));
      backCardView.setVisibility(View.VISIBLE);
    }else if (mode.equals("bank_card_recognition")) {
      takeCardTipsView.setText(getString(R.string.super_take_card,getString(R.string.super_bank_card)));
    }
    // The demo link appears only when SuperBuilder.link is set. It is titled with linkName or the
    // default demo string and opens WebActivity.
    if (!TextUtils.isEmpty(SuperBuilder.link)) {
      demoView.setVisibility(View.VISIBLE);
      final String title;
      if (!TextUtils.isEmpty(SuperBuilder.linkName)) {
        title = SuperBuilder.linkName;
      } else {
        title = getString(R.string.super_demo);
      }
      ((TextView) demoView).setText(title);
      demoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = WebActivity.createIntent(getActivity(), SuperBuilder.link, title);
          startActivity(intent);
        }
      });
    }
  }

  /**
   * Uploads one captured image. On success the fileName tag chains the next step: "front" goes to
   * bank OCR or to the portrait upload, "back" goes to back OCR, and "avatar" goes to front OCR.
   */
  private void uploadPhoto(final Bitmap photo, final String fileName) {
    DebugLog.logError("sendFile : "+ fileName);
    // Arms the rescan dialog for 15 s out and the one-time slow-network tip for 5 s out; the
    // response handler clears both.
    longTimeTipRunnable = createLongTimeTip();
    timeoutHandler.postDelayed(longTimeTipRunnable, 15 * 1000);
    scheduleNetworkTimeout();
    currentTask = new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        AsyncTaskManager.getInstance().addTask(this);
        tipsView.setVisibility(View.INVISIBLE);
        detectingView.setVisibility(View.VISIBLE);
      }

      @Override
      protected BaseResponse doInBackground(Object... params) {
        //上传
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80 into memory, on the AsyncTask background thread.
        photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        HashMap<String, String> commonParams = new HashMap<>();
        DeviceInfo.INSTANCE.putCommonParams(commonParams, host);
        return HttpRequester.INSTANCE.uploadPhoto(baos.toByteArray(), commonParams);
      }

      @Override
      protected void onPostExecute(Object obj) {
        handleResponse((BaseResponse) obj);
      }

      protected void handleResponse(BaseResponse response) {
        super.onPostExecute(response);
        // Clears every pending timeout message and runnable, including the rescan dialog, before
        // acting on the result.
        timeoutHandler.removeCallbacksAndMessages(null);
        DebugLog.logError("sendFile response : "+ response.toJson());
        if (!response.isSuccess()) {
          timeoutHandler.removeCallbacks(longTimeTipRunnable);
          showTemporaryTip(response.getRet_msg());
          detectingView.setVisibility(View.INVISIBLE);
          tipsView.setVisibility(View.VISIBLE);
          // The camera was released after capture, so a failed upload reopens the preview for a
          // new attempt.
          restartPreview();
        } else {
          SendFileResponse sendFileResponse = new Gson().fromJson(response.toJson(),
                  SendFileResponse.class);
          // The caller's tag decides the branch, not the server file name; "front" is tested
          // before "back" and "avatar".
          if(fileName.contains("front")){
            frontFileName = sendFileResponse.filename;
            if (frontBitmap != null && !frontBitmap.isRecycled()) {
              frontBitmap.recycle();
            }
            // This photo now holds the front image slot; the previous front bitmap is recycled
            // first unless it already is.
            frontBitmap = photo;
            if("bank_card_recognition".equals(mode)){
              uploadBankCard();
            }else{
              // Uploads the portrait cut from the front card in onIdCardFinish; its response
              // arrives in the "avatar" branch.
              uploadPhoto(host.portraitBitmap, "avatar");
            }
          }else if(fileName.contains("back")){
            backFileName = sendFileResponse.filename;
            if (backBitmap != null && !backBitmap.isRecycled()) {
              backBitmap.recycle();
            }
            backBitmap = photo;
            uploadBack();
          }else if(fileName.contains("avatar")){
            avatarFileName = sendFileResponse.filename;
            uploadFront();
          }

        }
      }
    }.execute();
  }
  /**
   * Final step after back OCR succeeds; it returns early until all three file names exist.
   */
  private void submitResult(){
    if(avatarFileName==null || backFileName==null || frontFileName==null){
      //照片未全部上传完成！！
      return;
    }
    if("auth".equals(mode)){
      // With an expected ID number set and confirmation turned off, the live step follows
      // straight away instead of the confirm step.
      if(!TextUtils.isEmpty(SuperBuilder.ID_NO) && !SuperBuilder.SHOW_CONFIRM){
        host.showStepThree("auth");
      }else{
        host.showConfirm(idResponse);
      }

    }else if("auth_simple".equals(mode)){
      submitSimpleAuth();
    }else if("recognize".equals(mode)||"idcardsingleocr".equals(mode)){
      // Stores the request bean as JSON in SuperBuilder.REQUEST_ID_AUTH, then returns the merged
      // front and back OCR result to the host as JSON.
      IDBean bean = new IDBean();
      bean.user_id = SuperBuilder.USER_ID;
      bean.photo_get = avatarFileName;
      bean.front_card = frontFileName;
      bean.back_card = backFileName;
      bean.url_notify = SuperBuilder.URL_NOTIFY;
      bean.token = host.token;
      bean.mobile_auth = SuperBuilder.MOBILE_AUTH;
      bean.info_order = SuperBuilder.INFO_ORDER;
      bean.oid_authorder = SuperBuilder.OID_AUTHORDER;
      SuperBuilder.REQUEST_ID_AUTH = new Gson().toJson(bean);

      host.finishWithResult(new Gson().toJson(idResponse));
    }
  }
  /**
   * 提交简易认证的照片
   */
  private void submitSimpleAuth() {
    // Sends all three file names in one request while the host shows loading. The failure dialog
    // calls this method again to retry; success in auth_simple mode finishes with the raw response
    // JSON.
    host.setLoading(true);
    currentTask = new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        AsyncTaskManager.getInstance().addTask(this);
      }

      @Override
      protected BaseResponse doInBackground(Object... params) {
        IDBean idBean = new IDBean();
        idBean.user_id = SuperBuilder.USER_ID;
        idBean.back_card = backFileName;
        idBean.front_card = frontFileName;
        idBean.photo_get = avatarFileName;
        idBean.url_notify = SuperBuilder.URL_NOTIFY;
        idBean.token = host.token;
        idBean.oid_authorder = SuperBuilder.OID_AUTHORDER;
        idBean.mobile_auth = SuperBuilder.MOBILE_AUTH;
        String data = new Gson().toJson(idBean);
        return HttpRequester.INSTANCE.simpleSuperAuthPhoto(host, data);
      }
      @Override
      protected void onPostExecute(Object obj) {
        handleResponse((BaseResponse) obj);
      }

      protected void handleResponse(BaseResponse response) {
        super.onPostExecute(response);
        timeoutHandler.removeCallbacks(longTimeTipRunnable);
        host.setLoading(false);
        DebugLog.logError("superPhoto response:" + response.toJson());
        if (!response.isSuccess()) {
          DebugLog.logError(response.getRet_msg());
          showTimeoutDialog();
        } else {
          if("auth_simple".equals(mode)){
            host.finishWithResult(response.toJson());
          }
        }
      }

    }.execute();
  }
  /**
   * Non-cancelable choice after a failed simple-auth request: OK resubmits the same file names,
   * and cancel finishes the host.
   */
  private void showTimeoutDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.super_tip_timeout);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.super_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        submitSimpleAuth();
      }
    });
    builder.setNegativeButton(R.string.super_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        host.finish();
      }
    });
    builder.create().show();
  }

  /**
   * Requests bank card OCR on the front file name just uploaded. Success vibrates and shows the
   * result before finishing; failure reopens the camera.
   */
  private void uploadBankCard() {
    scheduleNetworkTimeout();
    currentTask = new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        AsyncTaskManager.getInstance().addTask(this);
        tipsView.setVisibility(View.INVISIBLE);
        detectingView.setVisibility(View.VISIBLE);
      }

      @Override
      protected BaseResponse doInBackground(Object... params) {
        BankCardBean bankCardBean = new BankCardBean();
        bankCardBean.user_id = SuperBuilder.USER_ID;
        bankCardBean.photo_bankcard = frontFileName;
        bankCardBean.token = host.token;
        bankCardBean.info_order = SuperBuilder.INFO_ORDER;

        String data = new Gson().toJson(bankCardBean);
        return HttpRequester.INSTANCE.bankCardInfoOcr(host, data);
      }

      @Override
      protected void onPostExecute(Object obj) {
        handleResponse((BaseResponse) obj);
      }

      protected void handleResponse(BaseResponse response) {
        super.onPostExecute(response);
        detectingView.setVisibility(View.INVISIBLE);
        tipsView.setVisibility(View.VISIBLE);
        timeoutHandler.removeCallbacksAndMessages(null);
        DebugLog.logError("uploadBankCardFront response:" + response.toJson());
        if (response.isSuccess()) {
          vibrate();
          final BankCardResponse bankCardResponse =
                  new Gson().fromJson(response.toJson(), BankCardResponse.class);
          showBankCardResult(bankCardResponse);
        } else {
          DebugLog.logError(response.getRet_msg());
          restartPreview();
        }
      }
    }.execute();

  }

  /**
   * Requests front OCR for the uploaded front and portrait files. idcardsingleocr uses the
   * single-side request; other modes send the full bean with the failure counters and a type_order
   * chosen by mode.
   */
  private void uploadFront() {
    scheduleNetworkTimeout();
    currentTask = new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        AsyncTaskManager.getInstance().addTask(this);
        tipsView.setVisibility(View.INVISIBLE);
        detectingView.setVisibility(View.VISIBLE);
      }

      @Override
      protected BaseResponse doInBackground(Object... params) {
        BaseResponse result;
        if("idcardsingleocr".equals(mode)){
          IDSingleBean singleBean = new IDSingleBean();
          singleBean.photo_get = avatarFileName;
          singleBean.photo_card =frontFileName;
          singleBean.side_card = "front";
          singleBean.oid_authorder = SuperBuilder.OID_AUTHORDER;
          singleBean.user_id = SuperBuilder.USER_ID;
          String data = new Gson().toJson(singleBean);
          result = HttpRequester.INSTANCE.idCardSingleOcr(host,data);
        }else{
          IDBean idBean = new IDBean();
          idBean.user_id = SuperBuilder.USER_ID;
          idBean.front_card = frontFileName;
          idBean.photo_get = avatarFileName;
          idBean.numsdk_frontfail = sdkFrontFailCount;
          idBean.numocr_frontfail = ocrFrontFailCount;
          idBean.url_notify = SuperBuilder.URL_NOTIFY;
          idBean.token = host.token;
          idBean.mobile_auth = SuperBuilder.MOBILE_AUTH;
          idBean.info_order = SuperBuilder.INFO_ORDER;
          idBean.oid_authorder = SuperBuilder.OID_AUTHORDER;
          if("auth".equals(mode)){
            idBean.type_order = "1008";
          }else if("auth_simple".equals(mode)){
            idBean.type_order = "1012";
          }else if("recognize".equals(mode)){
            idBean.type_order = "1022";
          }
          String data = new Gson().toJson(idBean);
          result = HttpRequester.INSTANCE.idCardInfoPre(host, data);
        }
        return result;
      }

      @Override
      protected void onPostExecute(Object obj) {
        handleResponse((BaseResponse) obj);
      }

      protected void handleResponse(BaseResponse response) {
        super.onPostExecute(response);
        detectingView.setVisibility(View.INVISIBLE);
        tipsView.setVisibility(View.VISIBLE);
        timeoutHandler.removeCallbacks(longTimeTipRunnable);
        timeoutHandler.removeCallbacksAndMessages(null);
        DebugLog.logError("uploadFront response:" + response.toJson());
        if (response.isSuccess()) {
          vibrate();
          idResponse = new Gson().fromJson(response.toJson(), IDResponse.class);
          //比较身份证号码
          if (!TextUtils.isEmpty(SuperBuilder.ID_NO)&&
                  !SuperBuilder.ID_NO.equals(idResponse.id_no)){
            showTemporaryTip(getString(R.string.super_tip_unmatched_id_no));
            // Clearing the front name keeps submitResult from running with the rejected card until
            // a new front is accepted.
            frontFileName = null;
            restartPreview();
          }else{
            // Later requests use the token from this response. OID_AUTHORDER is replaced in every
            // mode except auth_simple.
            host.token = idResponse.token;
            if(!"auth_simple".equals(mode)){
              SuperBuilder.OID_AUTHORDER = idResponse.oid_authorder;
            }
            showDetectedFront();
          }
        }else if("500008".equals(response.ret_code)||
                "500009".equals(response.ret_code)||
                "500010".equals(response.ret_code)){
          // These three codes end the flow: the dialog's only button finishes the host.
          showFatalDialog(response.getRet_msg());
        } else {
          // The front OCR failure count grows unless the returned message is "700002".
          if(!"700002".equals(response.getRet_msg())) {
            ocrFrontFailCount++;
          }
          showTemporaryTip(getString(R.string.super_detect_failed));
          DebugLog.logError(response.getRet_msg());
          restartPreview();
        }
      }
    }.execute();
  }

  /**
   * Posted 15 s into an upload; if the response has not cleared it by then, the rescan dialog
   * opens.
   */
  private Runnable createLongTimeTip() {
    return new Runnable() {
      @Override
      public void run() {
        showRescanDialog(getString(R.string.super_long_time_tip));
      }
    };
  }

  /**
   * Rescan hides the busy view, cancels the running task and reopens the camera. The other button
   * finishes the host.
   */
  private void showRescanDialog(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(host);
    builder.setCancelable(false);
    builder.setTitle(msg);
    builder.setPositiveButton(getString(R.string.super_rescan),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                detectingView.setVisibility(View.INVISIBLE);
                currentTask.cancel(true);
                restartPreview();
              }
            });
    builder.setNegativeButton(getString(R.string.super_do_next_time),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                host.finish();
              }
            });
    builder.show();
  }

  /**
   * Shows the captured bank card on the floating view and finishes with the result JSON 1500 ms
   * later.
   */
  private void showBankCardResult(final BankCardResponse response) {
    floatView.setVisibility(View.VISIBLE);
    floatingImageView.setImageBitmap(frontBitmap);
    longTimeTipView.setVisibility(View.GONE);
    frontSide = false;
    floatView.postDelayed(new Runnable() {
      @Override
      public void run() {
        host.finishWithResult(new Gson().toJson(response));
      }
    }, 1500);
  }
  /**
   * Switches capture to the back side and shows the front image on the floating view. The
   * animation is posted so it runs after layout, when the view sizes that animateFloatToTarget
   * reads are known.
   */
  private void showDetectedFront(){
    floatView.setVisibility(View.VISIBLE);
    floatingImageView.setImageBitmap(frontBitmap);
    longTimeTipView.setVisibility(View.GONE);
    frontSide = false;
    floatView.post(new Runnable() {
      @Override
      public void run() {
        animateFloatToTarget(frontImageView);
      }
    });
  }


  /**
   * Shrinks and moves the floating card onto the front slot over 500 ms. Scale matches heights: a
   * 200 px target and an 800 px floating image give 0.25, so gap is 0.75. Scaling keeps the centre
   * fixed, so the left edge moves inward by width*gap/2, and tx subtracts that so the scaled left
   * edge meets frontCardView's left. ty is half the summed heights, in integer math.
   */
  private void animateFloatToTarget(final ImageView target) {
    float scale = 1.0f * target.getHeight() / floatingImageView.getHeight();
    float gap = 1.0f - scale;
    float tx = frontCardView.getLeft() - floatingImageView.getLeft() - floatingImageView.getWidth() * gap / 2;
    float ty = (floatView.getHeight() + frontCardView.getHeight()) / 2;
    ViewPropertyAnimator animator = floatView.animate()
            .translationX(tx)
            .translationY(ty)
            .scaleX(scale)
            .scaleY(scale);

    animator.setDuration(500);
    animator.setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        frontTextView.setVisibility(View.GONE);
        target.setImageBitmap(frontBitmap);
        floatingImageView.destroyDrawingCache();
        floatView.setVisibility(View.INVISIBLE);
        floatView.setScaleX(1);
        floatView.setScaleY(1);
        floatView.setTranslationX(0);
        floatView.setTranslationY(0);
        restartPreview();
        scheduleLongTimeTip();
        showTakeBackTip();
      }
    });
    animator.start();
  }

  /**
   * Resets capture to the front side before submitting, so a reopened preview looks for a front
   * again.
   */
  private void submitCapturedCard() {
    longTimeTipView.setVisibility(View.GONE);
    frontSide = true;
    submitResult();
  }

  /**
   * Opens the camera again on the existing surface. It is used after failures and after the front
   * is accepted, because the camera is released whenever a card is captured.
   */
  private void restartPreview() {
    startCamera(surfaceView.getHolder());
  }
  /**
   * Requests back OCR for the uploaded back file. idcardsingleocr uses the single-side request
   * with side "back"; other modes send the bean with the back failure counter and a type_order
   * chosen by mode.
   */
  private void uploadBack() {
    scheduleNetworkTimeout();
    currentTask = new AsyncTask() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        AsyncTaskManager.getInstance().addTask(this);
        tipsView.setVisibility(View.INVISIBLE);
        detectingView.setVisibility(View.VISIBLE);
      }

      @Override
      protected BaseResponse doInBackground(Object... params) {
        BaseResponse result;
        if("idcardsingleocr".equals(mode)){
          IDSingleBean singleBean = new IDSingleBean();
          singleBean.photo_card =backFileName;
          singleBean.side_card = "back";
          singleBean.oid_authorder = SuperBuilder.OID_AUTHORDER;
          singleBean.user_id = SuperBuilder.USER_ID;
          String data = new Gson().toJson(singleBean);
          result = HttpRequester.INSTANCE.idCardSingleOcr(host,data);
        }else{
          IDBean idBean = new IDBean();
          idBean.user_id = SuperBuilder.USER_ID;
          idBean.back_card = backFileName;
          idBean.numocr_backfail = ocrBackFailCount;
          idBean.token = host.token;
          idBean.oid_authorder = SuperBuilder.OID_AUTHORDER;
          if("auth".equals(mode)){
            idBean.type_order = "1008";
          }else if("auth_simple".equals(mode)){
            idBean.type_order = "1012";
          }else if("recognize".equals(mode)){
            idBean.type_order = "1022";
          }
          String data = new Gson().toJson(idBean);
          result = HttpRequester.INSTANCE.idCardInfoOcr(host, data);
        }
        return result;
      }

      @Override
      protected void onPostExecute(Object obj) {
        handleResponse((BaseResponse) obj);
      }

      protected void handleResponse(BaseResponse response) {
        super.onPostExecute(response);
        detectingView.setVisibility(View.INVISIBLE);
        tipsView.setVisibility(View.VISIBLE);
        timeoutHandler.removeCallbacksAndMessages(null);
        DebugLog.logError("uploadBack response:" + response.toJson());
        if (!response.isSuccess()) {
          timeoutHandler.removeCallbacks(longTimeTipRunnable);
          // The failure counts unless the message is "700002". The third and fifth counted
          // failures open a dialog instead of reopening the camera at once; any other count shows
          // a tip and reopens it.
          if(!"700002".equals(response.getRet_msg())) {
            ocrBackFailCount++;
          }
          if(ocrBackFailCount==3){
            showBackRetryDialog(getString(R.string.super_scan_back_pls));
          }else if(ocrBackFailCount==5){
            showBackRetryDialog(getString(R.string.super_retry));
          }else {
            if (isAdded()) {
              showTemporaryTip(getString(R.string.super_detect_failed));
            }
            restartPreview();
          }
          // The rejected back name is dropped, so submitResult cannot run until a new back
          // succeeds.
          backFileName = null;
        } else {
          IDResponse backResponse = new Gson().fromJson(response.toJson(), IDResponse.class);
          // Adds the back's fields to the front result, so idResponse must already hold the front
          // OCR result here.
          idResponse.branch_issued = backResponse.branch_issued;
          idResponse.start_card = backResponse.start_card;
          vibrate();
          submitCapturedCard();
        }
      }
    }.execute();
  }

  /**
   * Non-cancelable dialog titled with the server message; its only button finishes the host.
   */
  private void showFatalDialog(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(host);
    builder.setCancelable(false);
    builder.setTitle(msg);
    builder.setPositiveButton(getString(R.string.super_ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                host.finish();
              }
            });
    builder.create().show();
  }
  /**
   * Shown only while the fragment is attached. OK reopens the camera at three failures and
   * finishes the host at five, with the count read when the button is pressed.
   */
  private void showBackRetryDialog(String msg) {
    if (isAdded()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(host);
      builder.setCancelable(false);
      builder.setTitle(msg);
      builder.setPositiveButton(getString(R.string.super_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  if(ocrBackFailCount==3) {
                    restartPreview();
                  }else if(ocrBackFailCount == 5){
                    host.finish();
                  }
                }
              });
      builder.show();
    }
  }


  private void showTakeBackTip() {
    frontBackTipsView.setText(getString(R.string.super_take_back));
  }

  /**
   * Records whether the screen is in portrait and creates the handler that triggers the first
   * autofocus after the preview starts.
   */
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    initCameraHandler();
  }

  /**
   * Handles the delayed autofocus request from startCamera. The callback goes to onAutoFocus,
   * which turns on frame detection; the request is skipped if the camera has been released.
   */
  @Override public boolean handleMessage(Message message) {
    switch (message.what) {
      case 1:
        if(camera!=null)camera.autoFocus(this);
        break;
    }
    return true;
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    startCamera(holder);
  }

  @Override public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
  }

  /**
   * The camera is released with the surface, and surfaceCreated reopens it.
   */
  @Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    releaseCamera();
  }

  /**
   * Opens the camera on the holder, sets orientation and preview, computes the card guide
   * rectangle for the detector and the overlay, then starts the preview. Without camera permission
   * on Android 6.0 or later it requests it with code 11 and returns, and
   * onRequestPermissionsResult retries. Any exception releases the camera and shows a toast.
   */
  void startCamera(SurfaceHolder holder) {
    // Work around android 6.0 permission system
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_DENIED) {
      DebugLog.logDebug("permission denied to camera - requesting it");
      String[] permissions = {Manifest.permission.CAMERA};
      FragmentCompat.requestPermissions(this,
              permissions, 11);
    } else {
      try {
        holder.setKeepScreenOn(true);

        // Open specified camera
        Camera.CameraInfo info = new Camera.CameraInfo();
        // If no camera opens, it returns with a toast, leaving camera null and no preview running.
        camera = Utils.openCamera(false, info);
        if (null == camera) {
          Toast.makeText(getActivity(), "找不到相机，请检查手机", Toast.LENGTH_SHORT).show();
          return;
        }
        camera.setPreviewDisplay(holder);

        // Fit to the screen
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
          case Surface.ROTATION_0: degrees = 0; break;
          case Surface.ROTATION_90: degrees = 90; break;
          case Surface.ROTATION_180: degrees = 180; break;
          case Surface.ROTATION_270: degrees = 270; break;
        }
        // Display rotation is subtracted from the sensor orientation: a sensor at 90 gives 90 with
        // the display at 0 and 0 with the display at 90. Adding 360 keeps the value non-negative
        // before the modulo.
        camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

        // Set the preview
        Camera.Parameters parameters = camera.getParameters();

        // Choose preview size
        Camera.Size optSize = choosePreviewSize(parameters);

        // Set preview parameters
        parameters.setPreviewSize(optSize.width, optSize.height);
        // Preview frames reach onPreviewFrame and the detector in NV21.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        previewSize = new Size(optSize.width, optSize.height);
        cameraOrientation = info.orientation;

        // Frames arrive in onPreviewFrame from here on, but they are analysed only once
        // detectionEnabled is set.
        camera.setPreviewCallback(this);

        // Sets card viewfinder rectangle
        int refWidth = previewSize.width / 2;
        int refHeight = previewSize.height / 2;
        // With a null rectangle the SDK returns its card rectangle, of which only the size is
        // used, shrunk to 85%. The guide is then centred on the preview midpoint, with the card's
        // height along the frame's x axis and its width along y. A 960x720 preview and a scaled
        // 400x250 card give left 355, top 160, right 605 and bottom 560, which are passed back to
        // the SDK.
        Rect intersect = idCardSdk.applyCardRect(previewSize, cameraOrientation, null);
        float pw = 0.85f;
        intersect = new Rect(0, 0, (int) (intersect.width() * pw), (int) (intersect.height() * pw));
        Rect idCardRect = new Rect();
        idCardRect.left = refWidth - intersect.height() / 2;
        idCardRect.top = refHeight - intersect.width() / 2;
        idCardRect.right = idCardRect.left + intersect.height();
        idCardRect.bottom = idCardRect.top + intersect.width();
        idCardSdk.applyCardRect(previewSize, cameraOrientation, idCardRect);

        // Centres the preview container vertically in the space above bottomView, using the
        // surface's current height.
        RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        previewParams.height = surfaceView.getHeight();
        previewParams.topMargin = (bottomView.getTop() - surfaceView.getHeight()) / 2;
        previewContainer.setLayoutParams(previewParams);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Surface height is its width times the preview width/height ratio: a 1080 px width with a
        // 960x720 preview gives 1440.
        params.height = surfaceView.getWidth() * previewSize.width / previewSize.height;
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);

        if (overlayView != null) {
          overlayView.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(),
                  surfaceView.getRight(), surfaceView.getBottom()));

          // The overlay guide runs from refHeight minus half the card width to the mirrored right
          // edge and is centred vertically with the card's aspect. refHeight 360, a 400x250 card
          // and a 1080 px surface give left 160, right 920 and height 760*250/400 = 475.
          Rect overlayRect = new Rect();
          overlayRect.left = refHeight - intersect.width() / 2;
          overlayRect.right = surfaceView.getWidth() - overlayRect.left;
          overlayRect.top =
                  surfaceView.getHeight() / 2 - (overlayRect.right - overlayRect.left) * intersect.height() / intersect.width() / 2;
          overlayRect.bottom = overlayRect.top + (overlayRect.right - overlayRect.left) * intersect.height() / intersect.width();
          overlayView.updateGuide(overlayRect, rotation);
        }

        // Start preview
        camera.startPreview();
        // Message 1 asks handleMessage to autofocus; frame detection stays off until that focus
        // completes.
        cameraHandler.sendEmptyMessageDelayed(1, 1500);
      } catch (Exception e) {
        releaseCamera();
        e.printStackTrace();
        Toast.makeText(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Removes the preview callback before stopping, so no frame reaches the detector after release.
   * Does nothing when no camera is open.
   */
  void releaseCamera() {
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  void initCameraHandler() {
    cameraHandler = new Handler(this);
  }

  /**
   * Lets the SDK helper pick the preview size from the camera parameters; subclasses may override
   * it.
   */
  protected Camera.Size choosePreviewSize(Camera.Parameters parameters) {
    return Utils.getPreviewSize(parameters, 960, 1.5F);
  }

  /**
   * Shows the message after 1 s and hides it 1.5 s later. The network and long-time tips share
   * this view, so a later tip can overwrite it.
   */
  private void showTemporaryTip(final String temporaryTip) {
    longTimeTipView.postDelayed(new Runnable() {
      @Override
      public void run() {
        longTimeTipView.setText(temporaryTip);
        longTimeTipView.setVisibility(View.VISIBLE);
        longTimeTipView.postDelayed(new Runnable() {
          @Override
          public void run() {
            longTimeTipView.setVisibility(View.GONE);
          }
        }, 1500);
      }
    }, 1000);
  }
  /**
   * Posts message 0 for five seconds out, which shows the slow-network tip, until that tip has
   * been shown once.
   */
  private void scheduleNetworkTimeout(){
    if(!networkTipShown){
      timeoutHandler.sendEmptyMessageDelayed(0, 5 * 1000);
    }
  }
  /**
   * After 10 s, if the back is still being captured and no tip is visible, shows the long-time tip
   * for 3 s.
   */
  private void scheduleLongTimeTip() {
    longTimeTipView.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (frontSide || longTimeTipView.isShown()) {
          return;
        }
        longTimeTipView.setText(R.string.super_tip_long_time);
        longTimeTipView.setVisibility(View.VISIBLE);
        longTimeTipView.postDelayed(new Runnable() {
          @Override
          public void run() {
            longTimeTipView.setVisibility(View.GONE);
          }
        }, 3 * 1000);
      }
    }, 10 * 1000);
  }


  /**
   * Releases the detector and removes the pending rescan-dialog runnable so it cannot fire after
   * destruction.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    idCardSdk.release();
    if (longTimeTipRunnable != null) {
      timeoutHandler.removeCallbacks(longTimeTipRunnable);
    }
  }

  /**
   * Runs for the first delayed focus and for each blur-driven refocus. Frame analysis is turned on
   * whether focus succeeded or not, and the time is recorded to space later refocus.
   */
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    lastAutoFocusTime = System.currentTimeMillis();
    detectionEnabled = true;
    if (!focusInitiated) {
      focusInitiated = true;
    }
  }
  /**
   * Feeds each frame to the detector while detection is on; the fourth argument is true when the
   * back is wanted.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    if (detectionEnabled) {
      idCardSdk.detectIdCard(data, previewSize, cameraOrientation, !frontSide, false);
    }
  }

  /**
   * Stores the score for onIdCardFinish. A score below blurThreshold counts as blurred: with
   * detection on and at least 2000 ms since the last autofocus, detection pauses and a refocus
   * starts. With focus at t=0, a blurred frame at t=2500 refocuses and one at t=1500 does not.
   * Shown edges are cleared, and the method returns true for blurred frames and false otherwise.
   */
  @Override
  public boolean onIdCardBlurScore(FVSdk fvSdk, float score) {
    lastBlurScore = score;
    if (score < blurThreshold) {
      if (detectionEnabled) {
        lastBlurCheckTime = System.currentTimeMillis();
        if (lastBlurCheckTime - lastAutoFocusTime >= 2000) {
          detectionEnabled = false;
          camera.autoFocus(this);
        }
      }
      if (detectedEdges != null) {
        detectedEdges.setEmpty();
        overlayView.setDetectionInfo(detectedEdges);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Keeps the latest edges and draws them on the guide overlay.
   */
  @Override public void onIdCardRectChanged(FVSdk fvSdk, Edges edges) {
    detectedEdges = edges;
    overlayView.setDetectionInfo(edges);
  }

  /**
   * Accepts a finished card only when the last blur score reaches adaptiveBlurLimit. Otherwise the
   * score is sampled, and each ten samples set the limit to their average, so samples averaging 9
   * drop it from 12 to 9. Every sample is below the limit, so the limit can only fall.
   */
  @Override
  public void onIdCardFinish(FVSdk fvSdk, Bitmap result, boolean isIdBack) {
    if (lastBlurScore < adaptiveBlurLimit) {
      blurSampleCount++;
      blurSampleSum += lastBlurScore;
      if (blurSampleCount == 10) {
        adaptiveBlurLimit = blurSampleSum / 10;
        blurSampleCount = 0;
        blurSampleSum = 0;
      }
      return;
    }
    overlayView.setCheck(true);

    // The upload gets a copy turned 90 degrees, while portrait extraction uses the unrotated
    // original.
    Matrix matrix = new Matrix();
    matrix.postScale(1.f, 1.f); //长和宽放大缩小的比例
    matrix.postRotate(90);
    Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
    // The front or bank card is uploaded tagged "front" and the back tagged "back". Once an upload
    // starts, the camera is released so no more frames arrive; the preview reopens on failure or
    // after the front animation.
    if (frontSide) {
      if("bank_card_recognition".equals(mode)){
        uploadPhoto(rotated,"front");
        releaseCamera();
      }else{
        // For ID cards the previous portrait is recycled and a new one cut from the card. If none
        // is found, nothing is uploaded and detection continues on the open camera.
        if (host.portraitBitmap != null && !host.portraitBitmap.isRecycled()) {
          host.portraitBitmap.recycle();
          host.portraitBitmap = null;
        }
        host.portraitBitmap = FVSdk.extractPortrait(result);
        if (host.portraitBitmap != null) {
          uploadPhoto(rotated,"front");
          releaseCamera();
        }
      }
    } else {
      uploadPhoto(rotated,"back");
      releaseCamera();
    }
  }

  /**
   * Plays vibratePattern once, since -1 means no repeat; any exception, including a missing
   * permission, just skips the vibration.
   */
  private void vibrate() {
    try {
      Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(vibratePattern, -1);
    } catch (SecurityException ignored) {

    } catch (Exception e) {
      // otherwise just eat the exception and do not vibrate
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    DebugLog.logError(getClass().getSimpleName() + " onSaveInstanceState");
    // Keeps the permission-wait flag across recreation under its own key.
    bundle.putBoolean("io.card.payment.waitingForPermission", waitingForPermission);
  }

  /**
   * Code 11 is the request from startCamera. A grant reopens the camera and calls onResume; a
   * denial shows a dialog that finishes the host.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 11: {
        waitingForPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startCamera(surfaceView.getHolder());
          onResume();
        } else {
          showPermissionDeniedDialog();
        }
      }
      default:
        break;
    }
  }

  /**
   * Non-cancelable notice whose only button finishes the host.
   */
  private void showPermissionDeniedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.super_camera_permission_grant_denied);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.super_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        host.finish();
      }
    });
    builder.create().show();
  }
}
