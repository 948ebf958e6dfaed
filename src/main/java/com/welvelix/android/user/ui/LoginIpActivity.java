/*
 * Lets the user view and edit three connection settings kept in the private SharedPreferences file
 * named by Config.page, stored under Config.XMPP, Config.SOAP and Config.PROT. init fills the
 * three fields from the stored values. The ok view writes back each non-blank field and closes the
 * screen, and the exit view closes it with a back animation. On a touch-down outside the focused
 * EditText or Button, dispatchTouchEvent hides the soft keyboard.
 */
package com.welvelix.android.user.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.core.Config;

import prironor.ht.pehub.R;

public class LoginIpActivity extends OriginalBarBackActivity implements View.OnClickListener{
	TextView ok;
	TextView exit;
	EditText xmpp;
	EditText soap;
	EditText prot;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_ip);
		init();
	}
	
	private void init() {
		soap = (EditText) findViewById(R.id.ip_soap);
		xmpp = (EditText) findViewById(R.id.ip_xmpp);
		ok = (TextView) findViewById(R.id.ip_ok);
		ok.setOnClickListener(this);
		exit = (TextView) findViewById(R.id.ip_exit);
		exit.setOnClickListener(this);
		prot = (EditText) findViewById(R.id.prot_xmpp);
		SharedPreferences sp = getSharedPreferences(Config.page,
				Context.MODE_PRIVATE);
		xmpp.setText(sp.getString(Config.XMPP,""));
		soap.setText(sp.getString(Config.SOAP,""));
		// PROT is stored as an int, so contains() is checked first; otherwise an unsaved value
		// would show as 0 instead of an empty field.
		prot.setText(sp.contains(Config.PROT) ? sp.getInt(Config.PROT, 0) + "" : "");
	}

	@Override
	public void onClick(View  v) {
 
		switch (v.getId()) {
			//提交
		case R.id.ip_ok:
			SharedPreferences sp = getSharedPreferences(Config.page,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			// Blank fields are skipped, so clearing a field keeps the value saved earlier rather
			// than erasing it.
			if(xmpp.getText().toString().trim().length()>0){
				edit.putString(Config.XMPP, xmpp.getText().toString().trim());
			}
			if(soap.getText().toString().trim().length()>0){
				edit.putString(Config.SOAP, soap.getText().toString().trim());
			}
			if(prot.getText().toString().trim().length()>0){
				// The text must parse as an int, because Integer.parseInt throws
				// NumberFormatException for anything else.
				edit.putInt(Config.PROT, Integer.parseInt(prot.getText().toString().trim()));
			}
			// commit writes synchronously, so the values are stored before finish closes the
			// screen.
			edit.commit();
			finish();
			break;
			//退出
	  case R.id.ip_exit:
		    finish();
			this.overridePendingTransition(R.anim.product_back_enter, R.anim.product_back_exit);
		  break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The keyboard is hidden before the down event is passed on, so the touched view still
		// receives it.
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

	/**
	 * Returns true only when the focused view is an EditText or Button and the touch falls outside
	 * its window bounds. For a view at (100, 200) sized 300 by 50, a touch at x=450 returns true.
	 * Because the comparisons are strict, a touch exactly on an edge such as x=100 also counts as
	 * outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if ((v != null && (v instanceof EditText)) || (v != null && (v instanceof Button))) {
			int[] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			}
			else {
				return true;
			}
		}
		return false;

	}
	
}
