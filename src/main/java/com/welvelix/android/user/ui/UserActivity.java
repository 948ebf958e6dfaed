/*
 * Shows the signed-in user's profile card loaded over XMPP and lets the user edit each field in a
 * separate screen, switch presence, replace the avatar or log out. UserTask loads the card off the
 * UI thread, fills the text views and stores the card in the vcard field, which onClick later
 * reads to pre-fill the edit screens. The static Config.TaskBoo flag decides where loading starts:
 * init loads when it is false, onStart loads and clears it when it is true, and the edit screens
 * set it to true so that returning here reloads the card. onActivityResult turns a camera or
 * gallery result into a file path in fileStr, and TouTask uploads that file and then broadcasts
 * refresh actions.
 */
package com.welvelix.android.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvelix.android.user.bar.BaseSampleBackActivity;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.LocReceiver;
import com.welvelix.android.user.service.MainReceiver;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.uictrl.SetTouDialog;
import com.welvelix.android.user.util.AnimateFirstDisplayListener;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.FormatTools;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.UriUtil;
import com.welvelix.android.user.util.XmppOneUtil;
import com.welvelix.android.user.util.XmppUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.jivesoftware.smackx.packet.VCard;

import prironor.ht.pehub.R;

public class UserActivity extends BaseSampleBackActivity implements
		View.OnClickListener {
	private TextView disconnect;
	private TextView title;

	/**
	 * Presence indicators: each branch that sets them makes exactly one visible and hides the
	 * other.
	 */
	private ImageView img1;
	private ImageView img2;

	private ImageView img;
	private TextView name;
	private TextView phone;
	private TextView email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main);
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This branch runs when an edit screen or the avatar upload has set the flag, and clearing
		// it stops a reload on every later onStart. On a fresh creation with the flag false, init
		// has already started the load and this branch is skipped, so each creation loads the card
		// once.
		if (Config.TaskBoo) {
			LoadDialog.getInstance().showDialog(this);
			new UserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Config.TaskBoo = false;
		}
	}

	private void init() {
		// USERID may be empty after process restart; it is restored from shared preferences at
		// once, before the lookups below use it.
		if (Config.USERID==null||Config.USERID.length() < 1)
			new UserIdTask().doInBackground();
		title = (TextView) findViewById(R.id.user_title);
		img1 = (ImageView) findViewById(R.id.user_type_img);
		img2 = (ImageView) findViewById(R.id.user_type_img2);
		findViewById(R.id.user_type_layout).setOnClickListener(this);
		findViewById(R.id.user_type2_layout).setOnClickListener(this);
		findViewById(R.id.user_password_layout).setOnClickListener(this);
		img = (ImageView) findViewById(R.id.user_img);
		findViewById(R.id.user_img_layout).setOnClickListener(this);
		name = (TextView) findViewById(R.id.user_name);
		findViewById(R.id.user_name_layout).setOnClickListener(this);
		phone = (TextView) findViewById(R.id.user_phone);
		findViewById(R.id.user_phone_layout).setOnClickListener(this);
		email = (TextView) findViewById(R.id.user_email);
		findViewById(R.id.user_email_layout).setOnClickListener(this);
		findViewById(R.id.user_disconnect).setOnClickListener(this);
		findViewById(R.id.user_left).setOnClickListener(this);
		title.setText("我的个人信息");
		// This is paired with onStart: when the flag is true here, onStart does the load instead,
		// so the card is not fetched twice on creation.
		if (!Config.TaskBoo) {
			LoadDialog.getInstance().showDialog(this);
			new UserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The flag stored by the presence clicks decides which indicator shows: 1 shows img1, and
		// any other value shows img2.
		if(LoadOffonLine.getInstance().getOffonline(Config.USERID)==1){
			img1.setVisibility(View.VISIBLE);
			img2.setVisibility(View.INVISIBLE);
		}else{
			img1.setVisibility(View.INVISIBLE);
			img2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the last card that loaded successfully and stays null until then, so the edit screens
	 * receive empty strings before the first load.
	 */
	private VCard vcard;
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

	Bitmap bitmap;

	class UserTask extends AsyncTask<Void, Void, VCard> {

		@Override
		protected void onPostExecute(VCard result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			// doInBackground returns null on any exception, including a card that failed to load,
			// so one message covers every failure.
			if (result == null) {
				Toast.makeText(UserActivity.this, "服务器开小叉,请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				vcard = result;
				System.out.println("vcard=" + JsonUtil.toJSON(result));
				System.out.println("name:"
						+ result.getFirstName() + " "
						+ result.getEmailHome() + "  "
						+ result.getFrom() + "  "
						+ result.getLastName() + " "
						+ result.getJabberId()
						+ result.getMiddleName()
						+ result.getNickName()
						+ result.getPhoneHome("PHONE"));
				// Each field falls back to the placeholder text when it is null or empty; the
				// phone comes from the MOBILE field, not from the home phone.
				name.setText(result.getFirstName() != null
						&& result.getFirstName().toString().length() > 0 ? result
						.getFirstName() : "未设置");
				email.setText(result.getEmailHome() != null
						&& result.getEmailHome().toString().length() > 0 ? result
						.getEmailHome() : "未设置");
				phone.setText(result.getField("MOBILE") != null
						&& result.getField("MOBILE").toString().length() > 0 ? result
						.getField("MOBILE") : "未设置");
				// The view tag and the loader task key are the same string, so for user id u1 both
				// are 999$$u1.
				int ty = 999;
				img.setTag(ty + "$$" + Config.USERID);
				LoadImage.getInstance().addTaskNew(ty + "$$" + Config.USERID,
						img);
				LoadImage.getInstance().doTask();
			}
		}

		@Override
		protected VCard doInBackground(Void... params) {
			try {
				VCard vcard = XmppUtil.getUserVCard(XmppTool.getOldConnection(),
						Config.USERID);
				// The avatar bytes are decoded into the bitmap field here, on the worker thread.
				bitmap = FormatTools.getInstance().Bytes2Bitmap(
						vcard.getAvatar());
				return vcard;
			} catch (Exception e) {
				System.out.println("个人信息=" + e.getMessage());
			}
			return null;
		}
	}

	class UserIdTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences sp = MyApplication.getInstance()
					.getSharedPreferences(Config.page,
							MyApplication.getInstance().MODE_PRIVATE);
			// The current USERID is passed as the default, so a missing preference leaves USERID
			// unchanged.
			Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);
			return null;
		}
	}

	@Override
	public void onClick(View view) {
		Intent in = null;
		switch (view.getId()) {
		case R.id.user_left:
			UserActivity.this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.user_img_layout:
			SetTouDialog dialog = new SetTouDialog(this, R.style.dialog);
			Window regWindow = dialog.getWindow();
			regWindow.setGravity(Gravity.BOTTOM);
			regWindow.setWindowAnimations(R.style.animation);
			dialog.show();
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

			WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
			p.width = d.getWidth(); // 宽度设置为全屏
			System.out.println(p.width);
			dialog.getWindow().setAttributes(p); // 设置生效
			break;
		case R.id.user_name_layout:
			 in=new Intent(UserActivity.this,UserNameActivity.class);
			 // Each edit screen gets the current value as an extra, or an empty string when the
			 // card has not loaded or the field is null.
			 in.putExtra("name", vcard!=null&&vcard.getFirstName()!=null?vcard.getFirstName():"");
			 startActivity(in);
			 break;
		case R.id.user_phone_layout:
			in=new Intent(UserActivity.this,UserPhoneActivity.class);
			 in.putExtra("phone", vcard!=null&&vcard.getField("MOBILE")!=null?vcard.getField("MOBILE"):"");
			 System.out.println("nickhhhhhhhh"+(vcard!=null&&vcard.getField("MOBILE")!=null?vcard.getField("MOBILE"):""));
			 startActivity(in);
			 break;
		case R.id.user_email_layout:
			in=new Intent(UserActivity.this,UserEmailActivity.class);
			 in.putExtra("email", vcard!=null&&vcard.getEmailHome()!=null?vcard.getEmailHome():"");
			 System.out.println("nickhhhhhhhh"+(vcard!=null&&vcard.getEmailHome()!=null?vcard.getEmailHome():""));
			 startActivity(in);
			 break;
		case R.id.user_type_layout:
			// A presence change needs an existing connection and a logged-in state; otherwise
			// neither the indicator nor the stored flag changes.
			if(XmppTool.getOldConnection()!=null&&Config.LOGIN){
				img1.setVisibility(View.VISIBLE);
				img2.setVisibility(View.INVISIBLE);
				// Presence code 0 is stored as flag 1 here, and the other branch stores code 2 as
				// flag 0, which matches the check in init.
				XmppOneUtil.setPresence(0);
				LoadOffonLine.getInstance().setOffonline(Config.USERID, 1);
			}else{
				Toast.makeText(MyApplication.getInstance(), "服务器开小差,请稍候重试!", Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.user_type2_layout:
			if(XmppTool.getOldConnection()!=null&&Config.LOGIN){
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				XmppOneUtil.setPresence(2);
				LoadOffonLine.getInstance().setOffonline(Config.USERID, 0);
			}else{
				Toast.makeText(MyApplication.getInstance(), "服务器开小差,请稍候重试!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.user_password_layout:
			in=new Intent(UserActivity.this,UserPasswordActivity.class);
            startActivity(in);
            break;
		case R.id.user_disconnect:
			// Log-out order: stop the alarms, detach the connection listener before disconnecting,
			// drop cached maps, then clear the saved password so the login screen does not sign in
			// again.
			System.out.println("KKKKKKKKKKKKKKKKKKKKKK RemoveAM  disconnect");
			MainReceiver.removeAM();
			LocReceiver.removeAM(this);
			if(XmppTool.getOldConnection() != null){
				XmppTool.getOldConnection().removeConnectionListener(Config.connectionListener);
			}
			Config.projectMap.clear();
			Config.debateMap.clear();
			XmppUtil.disconnectAccount();
			SharedPreferences sp = getSharedPreferences(Config.page,
					MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(Config.LOGIN_PASSWORD, "");
			edit.commit();
			// The tab host is reached through a static field and closed so that it does not stay
			// behind the login screen.
			if (TabActivity.context != null) {
				TabActivity.context.finish();
			}
			in = new Intent(UserActivity.this, LoginActivity.class);
			startActivity(in);
			this.finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		}
	}

	/**
	 * Path of the image to upload; onActivityResult sets it and TouTask reads it on its worker
	 * thread.
	 */
	String fileStr;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Every request code other than 1, including 2, takes this branch and resolves the
			// returned URI to a file path; the order of the case labels does not change which
			// branch matches.
			default:
				Uri uri = data.getData();
				String img_path = UriUtil.getPath(UserActivity.this, uri);
				fileStr = img_path;
				// only the gallery pick shows the chosen image right away
				if (requestCode == 2) {
					try {
						ImageLoader.getInstance()
								.displayImage("file://" + img_path, img);
					} catch (Exception e) {
						Log.e("Exception", e.getMessage(), e);
					}
				}

				break;
			// Code 1 reads the bitmap from the data extra and writes it as a JPEG at quality 100
			// under /sdcard/myImage, named with the timestamp pattern. An unmounted storage or a
			// failed file open returns early and skips the upload below.
			case 1:
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				String name = DateFormat.format("yyyyMMdd_hhmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";
				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");
				FileOutputStream fos = null;
				File file = new File("/sdcard/myImage/");
				file.mkdirs();
				String fileName = "/sdcard/myImage/"
						+ name;
				fileStr = fileName;
				try {
					fos = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						if (fos != null) {
							fos.flush();
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				ImageLoader.getInstance().displayImage("file://" + fileName,
						img);

				break;
			}
			// Only a non-empty path starts the upload; the dialog opened here is closed in
			// TouTask.onPostExecute.
			if (fileStr.length() >= 1) {
				LoadDialog.getInstance().showDialog(UserActivity.this);
				new TouTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	class TouTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			// doInBackground returns 1 when the upload throws and null when it succeeds, so any
			// other value means the new avatar is on the server.
			if (result != null && result == 1) {
				Toast.makeText(UserActivity.this, "服务器开小差,请稍后重试!",
						Toast.LENGTH_LONG).show();
			} else {
				// On success the code sets the reload flag and reloads the avatar under the key
				// 1000$$userid. It then sends four refresh actions, each both as a system
				// broadcast and through LocalBroadcastManager, so receivers registered either way
				// get them.
				Config.TaskBoo = true;
				int ty = 1000;
				img.setTag(ty + "$$" + Config.USERID);
				LoadImage.getInstance().addTaskNew(ty + "$$" + Config.USERID,
						img);
				LoadImage.getInstance().doTask();
				Intent refresh = new Intent();
		    	refresh.setAction(Config.DISCUSSION_TOU_NEW_ZERO);
		    	UserActivity.this.sendBroadcast(refresh);
		    	LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(refresh);
		    	refresh = new Intent();
		    	refresh.setAction(Config.DISCUSSION_TOU_NEW_ONE);
		    	UserActivity.this.sendBroadcast(refresh);
		    	LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(refresh);
		    	refresh = new Intent();
		    	refresh.setAction(Config.DISCUSSION_TOU_NEW_TWO);
		    	UserActivity.this.sendBroadcast(refresh);
		    	LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(refresh);
		    	refresh = new Intent();
		    	refresh.setAction(Config.DISCUSSION_TOU_NEW_THREE);
		    	UserActivity.this.sendBroadcast(refresh);
		    	LocalBroadcastManager.getInstance(UserActivity.this).sendBroadcast(refresh);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Any exception from the upload becomes result 1, including one raised by a null
				// path.
				XmppUtil.changeImage(XmppTool.getOldConnection(), new File(
						fileStr));
			} catch (Exception e) {
				System.out.println("e1=" + e.getMessage());
				return 1;
			}
			return null;
		}
	}
}
