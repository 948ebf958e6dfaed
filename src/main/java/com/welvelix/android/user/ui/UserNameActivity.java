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

import org.jivesoftware.smack.XMPPConnection;

import prironor.ht.pehub.R;

/**
 * Edits the user's vCard name (FirstName) and returns to the previous screen after a successful save.
 * UserPhoneActivity is the same screen for the mobile number.
 */
public class UserNameActivity extends OriginalBarBackActivity implements
		View.OnClickListener {
	private EditText name;
	private final int layout;
	private final String extra;

	public UserNameActivity() {
		this(R.layout.user_name, "name");
	}

	UserNameActivity(int layout, String extra) {
		this.layout = layout;
		this.extra = extra;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		init();
	}

	/** Saves the entered text on the user's vCard. */
	void save(XMPPConnection connection, String text) throws Exception {
		XmppUtil.changeName(connection, text);
	}

	private void init() {
		findViewById(R.id.name_left).setOnClickListener(this);
		findViewById(R.id.name_ok).setOnClickListener(this);
		name = (EditText) findViewById(R.id.name);
		name.requestFocus();
		name.setText(getIntent().getStringExtra(extra));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.name_left:
			UserNameActivity.this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.name_ok:
			LoadDialog.getInstance().showDialog(this);
			new nameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	/**
	 * Saves the entered text; a result of 1 means failure and keeps the screen open,
	 * otherwise TaskBoo makes the profile screen reload.
	 */
	class nameTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			if (result != null && result == 1) {
				Toast.makeText(UserNameActivity.this, "服务器开小差,请稍后重试!",
						Toast.LENGTH_LONG).show();
			} else {
				Config.TaskBoo = true;
				UserNameActivity.this.finish();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				save(XmppTool.getOldConnection(), name.getText().toString());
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
