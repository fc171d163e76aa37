/*
 * Base for fragments hosted by SuperActivity: it keeps the host activity for subclasses and asks
 * the shared AsyncTaskManager to cancel all tasks when destroyed.
 */
package com.garvetor.SuperReal.ui;

import android.app.Activity;
import android.app.Fragment;

import com.garvetor.SuperReal.http.AsyncTaskManager;

public class BaseFragment extends Fragment {

	protected SuperActivity host;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		host = (SuperActivity) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AsyncTaskManager.getInstance().cancelAll();
	}
}
