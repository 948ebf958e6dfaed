package com.welvelix.android.user.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.XmppUtil;

import prironor.ht.pehub.R;

/**
 * Edits the user's vCard mobile number and returns to the previous screen after a successful save.
 */
public class UserPhoneActivity extends OriginalBarBackActivity implements
		View.OnClickListener {
	private EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_phone);
		init();
	}

	private void init() {
		findViewById(R.id.phone_left).setOnClickListener(this);
		findViewById(R.id.phone_ok).setOnClickListener(this);
		phone = (EditText) findViewById(R.id.phone);
		phone.requestFocus();
		String phoneStr = getIntent().getStringExtra("phone");
		phone.setText(phoneStr != null ? phoneStr : "");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.phone_left:
			UserPhoneActivity.this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.phone_ok:
			LoadDialog.getInstance().showDialog(this);
			new phoneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	/**
	 * Saves the entered text as the mobile number; a result of 1 means failure and keeps the screen open,
	 * otherwise TaskBoo makes the profile screen reload.
	 */
	class phoneTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			if (result != null && result == 1) {
				Toast.makeText(UserPhoneActivity.this, "服务器开小差,请稍后重试!",
						Toast.LENGTH_LONG).show();
			} else {
				Config.TaskBoo = true;
				UserPhoneActivity.this.finish();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				XmppUtil.changePhone(XmppTool.getOldConnection(), phone
						.getText().toString());
			} catch (Exception e) {
				System.out.println("e1=" + e.getMessage());
				return 1;
			}
			return null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press outside the focused field hides the keyboard; the event is still delivered.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v instanceof EditText || v instanceof Button) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}
}
