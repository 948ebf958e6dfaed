/*
 * Holds a single process-wide loading dialog shared by the other dialogs. showDialog dismisses any
 * earlier one, builds a new dialog, shows it unless the activity is finishing, then adds the
 * loading layout. cancelDialog dismisses whichever dialog was shown last. The dialog field is
 * static, so each show replaces the previous one.
 */
package com.welvelix.android.user.uictrl;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prironor.ht.pehub.R;

public class LoadDialog extends Application {
	static Dialog dialog;
	
	private static LoadDialog instance;

	private LoadDialog() {

	}

	public static synchronized LoadDialog getInstance() {
		if (null == instance) {
			instance = new LoadDialog();
		}
		return instance;
	}

	public void cancelDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	TextView textView;

	public Dialog showDialog(Context context) {

		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = new Dialog(context, R.style.dialog);

		// The context must be an Activity or the cast throws. The layout is added after show, so
		// it appears in the already visible window.
		if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_main_load, null);
		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return dialog;

	}
}
