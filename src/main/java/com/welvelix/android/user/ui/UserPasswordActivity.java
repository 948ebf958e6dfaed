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
import com.welvelix.android.user.util.XmppOneUtil;

import prironor.ht.pehub.R;

/**
 * Changes the account password and returns to the previous screen after a successful save.
 */
public class UserPasswordActivity extends OriginalBarBackActivity implements
		View.OnClickListener {
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_password);
		init();
	}

	private void init() {
		findViewById(R.id.password_left).setOnClickListener(this);
		findViewById(R.id.password_ok).setOnClickListener(this);
		password = (EditText) findViewById(R.id.password);
		password.requestFocus();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.password_left:
			UserPasswordActivity.this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.password_ok:
			if (password.getText().length() < 1 || password.getText().length() > 20) {
				Toast.makeText(this, "密码的长度在1-20之间！", Toast.LENGTH_LONG).show();
				break;
			}
			LoadDialog.getInstance().showDialog(this);
			new passwordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	/**
	 * Changes the password on the server, then stores it for auto-login and reconnect; a result
	 * of 1 means failure and keeps the screen open.
	 */
	class passwordTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			if (result != null && result == 1) {
				Toast.makeText(UserPasswordActivity.this, "服务器开小差,请稍后重试!",
						Toast.LENGTH_LONG).show();
			} else {
				UserPasswordActivity.this.finish();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String pwd = password.getText().toString();
			if (!XmppOneUtil.changePassword(XmppTool.getOldConnection(), pwd))
				return 1;
			getSharedPreferences(Config.page, MODE_PRIVATE).edit()
					.putString(Config.LOGIN_PASSWORD, pwd).commit();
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
