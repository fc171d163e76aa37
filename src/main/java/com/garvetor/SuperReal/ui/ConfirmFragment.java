/*
 * Confirmation step of the auth flow: shows the ID result from an earlier step with an editable
 * name and a masked ID number. On confirm it checks the name, stores the name and number in
 * SuperBuilder's static fields and hands control back to the host for the live step. The
 * IDResponse travels in the fragment arguments, so instances must come from newInstance.
 */
package com.garvetor.SuperReal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetor.SuperReal.R;
import com.garvetor.SuperReal.api.SuperBuilder;
import com.garvetor.SuperReal.module.IDResponse;
import com.garvetor.SuperReal.util.IdCardUtils;
import com.garvetor.SuperReal.util.KeyboardUtils;

public class ConfirmFragment extends BaseFragment {

	private IDResponse response;
	private EditText nameInput;

	public static ConfirmFragment newInstance(IDResponse result) {
		ConfirmFragment fragment = new ConfirmFragment();
		Bundle args = new Bundle();
		args.putSerializable("result", result);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read here so the response is ready before bindViews runs; without the arguments set by
		// newInstance, getArguments() returns null.
		this.response = (IDResponse) getArguments().getSerializable("result");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.super_fragment_confirm, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		nameInput = (EditText) view.findViewById(R.id.et_name);
		// A name already set in SuperBuilder wins over the name from the ID result.
		if(TextUtils.isEmpty(SuperBuilder.ID_NAME)){
			nameInput.setText(response.id_name);
		}else{
			nameInput.setText(SuperBuilder.ID_NAME);
		}
		TextView validView = (TextView) view.findViewById(R.id.tv_valid);
		TextView idView = (TextView) view.findViewById(R.id.tv_id);
		idView.setText(IdCardUtils.maskIdCard(response.id_no));
		validView.setText(response.start_card);

		view.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
	}

	private void onConfirm() {
		if (IdCardUtils.isChineseName(nameInput.getText().toString().trim())) {
			KeyboardUtils.hideKeyboard(host,nameInput.getApplicationWindowToken());
			SuperBuilder.ID_NAME = nameInput.getText().toString().trim();
			SuperBuilder.ID_NO = response.id_no;
			// Pops this fragment, which showConfirm put on the back stack, before the host is
			// replaced with the live step.
			host.getFragmentManager().popBackStack();
			host.showStepThree("auth");
		} else {
			Toast.makeText(getActivity(), R.string.super_invalid_id_name_input, Toast.LENGTH_LONG).show();
		}
	}
}
