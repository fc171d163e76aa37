/*
 * Hosts the real-name verification flow. The mode extra from createIntent selects the first
 * fragment, fragments in R.id.host move to later steps through the public show methods, and the
 * outcome goes once to SuperBuilder's static result listener. Title, loading overlay, progress
 * text and voice toggle are shared UI that the fragments drive through this activity. A device
 * fingerprint is requested on create and stored in DeviceInfo, and a back press followed by
 * finishing reports a user cancellation.
 */
package com.garvetor.SuperReal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.fingerprint.FingerCallBack;
import com.brivavia.android.fingerprint.BRIVAVIA;
import com.brivavia.android.function.FingerPrintData;
import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.module.BaseResponse;
import com.garvetor.SuperReal.module.IDResponse;
import com.garvetor.SuperReal.util.DebugLog;
import com.garvetor.SuperReal.util.DeviceInfo;
import com.garvetor.SuperReal.util.IdCardUtils;

public class SuperActivity extends Activity {

	public String token;
	public Bitmap portraitBitmap = null;

	private boolean cancelled = false;
	private ImageView voiceToggle;
	private TextView titleView;
	private View loadingView;
	private TextView progressText;

	interface VoiceToggleListener {
		void onVoiceToggled(boolean enabled);
	}

	/**
	 * Set by showStepThree, or re-linked after recreation; receives voice toggle changes.
	 */
	private VoiceToggleListener voiceListener;

	public static Intent createIntent(Context context, String mode) {
		Intent intent = new Intent(context, SuperActivity.class);
		intent.putExtra("mode", mode);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.super_activity_super);
		DebugLog.logError("SuperActivity onCreate");
		setupViews(savedInstanceState);
		startFingerprint();
	}


	/**
	 * udcredit指纹
	 */
	private void startFingerprint() {
		BRIVAVIA.getInstance().isDebug(true);
		BRIVAVIA.getInstance().getFingerPrint(SuperActivity.this, new FingerCallBack() {
			@Override
			public void onSuccess(FingerPrintData fingerPrintData) {
				DebugLog.logError("fingerPrintData.getFingerPrint():" + fingerPrintData.getFingerPrint());
				DebugLog.logError("fingerPrintData.getTraceId():" + fingerPrintData.getTraceId());
				// Results land in the shared DeviceInfo singleton; a failure is only logged and
				// leaves those fields untouched.
				DeviceInfo.INSTANCE.dividRisk = fingerPrintData.getFingerPrint();
				DeviceInfo.INSTANCE.checkidRisk = fingerPrintData.getTraceId();
			}

			@Override
			public void onFailed(FingerprintException e) {
				e.printStackTrace();
				DebugLog.logError("onFailed:" + e.getErrorMsg());
			}
		}, "YOUR_BRIVAVIA_APP_ID");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, while the request starts only in onCreate.
		BRIVAVIA.getInstance().free();
	}

	private void setupViews(Bundle savedInstanceState) {

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		voiceToggle = (ImageView) findViewById(R.id.iv_voice_toggle);
		if (!SuperBuilder.isVoiceEnable) {
			voiceToggle.setImageResource(R.drawable.super_voice_disable);
		}
		voiceToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch state lives in the static SuperBuilder.isVoiceEnable, so it carries
				// across activity instances.
				if (SuperBuilder.isVoiceEnable) {
					SuperBuilder.isVoiceEnable = false;
					((ImageView) v).setImageResource(R.drawable.super_voice_disable);
				} else {
					SuperBuilder.isVoiceEnable = true;
					((ImageView) v).setImageResource(R.drawable.super_voice_enable);
				}
				if (voiceListener != null) {
					voiceListener.onVoiceToggled(SuperBuilder.isVoiceEnable);
				}
			}
		});

		titleView = (TextView) findViewById(R.id.tv_title);
		progressText = (TextView) findViewById(R.id.tv_progress);
		loadingView = findViewById(R.id.v_loading);
		// Swallow clicks so the loading overlay blocks the views beneath it
		loadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Only on a fresh start; after recreation the fragment manager restores the current
		// fragment, so only the voice listener needs re-linking.
		if (savedInstanceState == null) {
			// A null or unmatched mode adds no fragment.
			String mode = getIntent().getStringExtra("mode");
			if ("auth".equals(mode)) {
				// With no preset ID data the flow starts at capture; with any preset value both
				// must pass checkIdInfo, otherwise a toast is shown and no fragment is added.
				if (TextUtils.isEmpty(SuperBuilder.ID_NO) && TextUtils.isEmpty(SuperBuilder.ID_NAME)) {
					showStepOne(mode);
				} else {
					if (checkIdInfo()) {
						showStepOne(mode);
					}
				}
			} else if ("identify".equals(mode)) {
				showStepThree(mode);
			} else if ("identify_special".equals(mode)) {
				showStepThree(mode);
			} else if ("video_proof".equals(mode)) {
				showVideoProof(mode);
			} else if ("auth_simple".equals(mode)) {
				showStepThree(mode);
			} else if ("auth_separate_simple".equals(mode)) {
				showStepThree(mode);
			} else if ("recognize".equals(mode)) {
				showStepOne(mode);
			} else if ("idcardsingleocr".equals(mode)) {
				showStepOne(mode);
			} else if ("bank_card_recognition".equals(mode)) {
				showBankCard(mode);
			}

		} else if (getFragmentManager().findFragmentById(R.id.host) instanceof VoiceToggleListener) {
			voiceListener = (VoiceToggleListener) getFragmentManager().findFragmentById(R.id.host);
		}
	}

	public boolean checkIdInfo() {
		boolean valid = true;
		// The number is checked first, and the name is checked only if the number passes, so at
		// most one toast appears.
		if (!IdCardUtils.isValidIdCard(SuperBuilder.ID_NO)) {
			Toast.makeText(this, R.string.super_invalid_id_no_params, Toast.LENGTH_LONG).show();
			valid = false;
		} else if (!IdCardUtils.isChineseName(SuperBuilder.ID_NAME)) {
			Toast.makeText(this, R.string.super_invalid_id_name_params, Toast.LENGTH_LONG).show();
			valid = false;
		}
		return valid;

	}

	public void showStepOne(String mode) {
		titleView.setText(R.string.super_step_1);
		voiceToggle.setVisibility(View.GONE);
		switchFragment(IdCardFragment.newInstance(mode), false);
	}

	private void showBankCard(String mode) {
		titleView.setText(R.string.super_bank_card_recognition);
		voiceToggle.setVisibility(View.GONE);
		// Same fragment as step one, with the bank card mode passed in.
		switchFragment(IdCardFragment.newInstance(mode), false);
	}

	private void switchFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.host, fragment);
		// Only showConfirm passes true, so back from the confirm step returns to the previous
		// fragment, while the other steps replace the host without history.
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		// Allows committing after onSaveInstanceState without an exception, at the cost that the
		// change may be lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	public void showStepThree(String mode) {
		titleView.setText(R.string.super_step_3);
		// The voice toggle is shown only for the live step; showStepOne, showBankCard and
		// showConfirm hide it.
		voiceToggle.setVisibility(View.VISIBLE);
		SuperLiveFragment fragment = SuperLiveFragment.newInstance(mode);
		voiceListener = fragment;
		switchFragment(fragment, false);
	}

	public void showVideoProof(String mode) {
		titleView.setText(R.string.super_video_proof);
		// Leaves the voice toggle's visibility as it was.
		Fragment fragment = VideoProofFragment.newInstance(mode);
		switchFragment(fragment, false);
	}

	public void showConfirm(IDResponse idResult) {
		titleView.setText(R.string.super_step_2);
		voiceToggle.setVisibility(View.GONE);
		switchFragment(ConfirmFragment.newInstance(idResult), true);
	}

	public void setLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public void setProgressText(String text) {
		progressText.setText(text);
	}

	public void finishWithResult(String data) {
		DebugLog.logError("onFinish : " + data);
		if (SuperBuilder.mResultListener != null) {
			SuperBuilder.mResultListener.onResult(data);
			// Cleared so the listener gets exactly one callback: onDestroy then finds it null and
			// skips the cancel report.
			SuperBuilder.mResultListener = null;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// A back press that only pops the confirm fragment still sets the flag, so a later finish
		// without a result also counts as a cancel.
		super.onBackPressed();
		// Set after the back press is handled; onDestroy uses it to report a cancellation only if
		// no result was delivered and the activity is finishing, not recreated.
		cancelled = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logError("SuperActivity onDestroy");

		// isFinishing is false on configuration changes, so a rotation after a back press sends
		// nothing.
		if (cancelled && isFinishing()) {
			if (SuperBuilder.mResultListener != null) {
				SuperBuilder.mResultListener.onResult(BaseResponse.USER_CANCEL);
				SuperBuilder.mResultListener = null;
			}
		}
	}
}
