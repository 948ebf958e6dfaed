/*
 * Edits the user's email: the field is pre-filled from the email extra, and the OK button uploads
 * the text over XMPP in emailTask. On success the task sets Config.TaskBoo and finishes, so the
 * profile screen reloads its card in onStart; on failure it shows a message and the screen stays
 * open. dispatchTouchEvent hides the soft keyboard when a press lands outside the focused input,
 * using isShouldHideInput for the bounds test.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.XmppUtil;

import prironor.ht.pehub.R;

public class UserEmailActivity extends OriginalBarBackActivity implements
		View.OnClickListener {
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_email);
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void init() {
		// Here USERID is restored on the executor, unlike on the profile screen, so the restore
		// may finish after init returns.
		if (Config.USERID==null||Config.USERID.length() < 1)
			new UserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		findViewById(R.id.email_left).setOnClickListener(this);
		findViewById(R.id.email_ok).setOnClickListener(this);
		email = (EditText) findViewById(R.id.email);
		email.setEnabled(true);
		email.setFocusable(true);
		email.requestFocus();
		String emailStr = getIntent().getStringExtra("email");
		// A null or empty extra leaves the field blank.
		email.setText(emailStr != null && emailStr.length() > 0 ? emailStr
				: "");
		System.out.println("emaile=" + emailStr);
	}

	class UserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences sp = MyApplication.getInstance()
					.getSharedPreferences(Config.page,
							MyApplication.getInstance().MODE_PRIVATE);
			Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);
			return null;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)  
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.email_left:
			UserEmailActivity.this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.email_ok:
			LoadDialog.getInstance().showDialog(this);
			// The loading dialog is closed in the task's onPostExecute, whichever way the call
			// ends.
			new emailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	class emailTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			// A result of 1 means the call threw; null means the email was saved.
			if (result != null && result == 1) {
				Toast.makeText(UserEmailActivity.this, "服务器开小差,请稍后重试!",
						Toast.LENGTH_LONG).show();
			} else {
				Config.TaskBoo = true;
				UserEmailActivity.this.finish();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The text is read from the EditText on the worker thread at the moment the task
				// runs.
				XmppUtil.changeEmail(XmppTool.getOldConnection(), email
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
		 // Only a press decides whether the keyboard hides, and the event is still passed on so
		 // the touched view receives it.
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
	            View v = getCurrentFocus();  
	            if (isShouldHideInput(v, ev)) {  
	                  
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	                if (imm != null) {  
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
	                }  
	            }  
	            return super.dispatchTouchEvent(ev);  
	        }  
	        // 必不可少，否则所有的组件都不会有TouchEvent了  
	        if (getWindow().superDispatchTouchEvent(ev)) {  
	            return true;  
	        }  
	        return onTouchEvent(ev);  
	  }    
	  
	  
	    public  boolean isShouldHideInput(View v, MotionEvent event) {
	        if (v != null && (v instanceof EditText)||(v instanceof Button)) {  
	            int[] leftTop = { 0, 0 };  
	            v.getLocationInWindow(leftTop);  
	            // For a view at left 20 and top 100 with width 200 and height 50, right is 220 and
	            // bottom is 150, so a press at (30,120) returns false and one at (30,200) returns
	            // true.
	            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left  
	                    + v.getWidth();  
	            // The comparisons are strict, so a press exactly on an edge counts as outside.
	            if (event.getX() > left && event.getX() < right  
	                    && event.getY() > top && event.getY() < bottom) {  
	                // 点击的是输入框区域，保留点击EditText的事件  
	                return false;  
	            } else {  
	                return true;  
	            }  
	        }  
	        return false;  
	    } 
	    @TargetApi(Build.VERSION_CODES.KITKAT) 
		private void setTranslucentStatus(boolean on) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Only the translucent-status bit is set or cleared; the other window flags keep their
			// values.
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			if (on) {
				winParams.flags |= bits;
			} else {
				winParams.flags &= ~bits;
			}
			win.setAttributes(winParams);
		}
}
