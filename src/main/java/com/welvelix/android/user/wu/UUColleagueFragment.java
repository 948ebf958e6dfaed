package com.welvelix.android.user.wu;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Android3.0之前版本使用此类提供的Fragment
 */
public final class UUColleagueFragment extends Fragment {

	/**
	 * Only defers to the support Fragment; no view or state is set up here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
