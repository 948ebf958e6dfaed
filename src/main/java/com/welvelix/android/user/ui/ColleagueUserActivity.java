/*
 * Shows one colleague's profile. The user id arrives as the "user" intent extra, and the title and
 * online indicator come from local caches. UserTask fetches the vCard over the XMPP connection on
 * a pool thread. That work fills imgbody and bitmap, which onPostExecute and the avatar click read
 * later; onPostExecute then fills email, phone and avatar, or shows a toast when the fetch failed.
 * Tapping the phone opens the dialer, tapping the avatar opens a full-screen image dialog, and the
 * back view finishes with a custom animation.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.ImgDialog;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.FormatTools;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.XmppUtil;

import org.jivesoftware.smackx.packet.VCard;

import prironor.ht.pehub.R;

/**
 * 员工详情界面
 */
public class ColleagueUserActivity extends OriginalBarBackActivity implements
		View.OnClickListener {

	/**
	 * Holds the last successfully loaded vCard and is assigned only on the UI thread in
	 * onPostExecute.
	 */
	private VCard vcard;
	private String username;
	private TextView title;
	private ImageView img, img1, img2;
	private TextView name, phone, email;
	/**
	 * Decoded from the avatar bytes on the worker thread; while it is null the default drawable is
	 * shown.
	 */
	Bitmap bitmap;
	/**
	 * Base64 of the avatar bytes, later wrapped in image tags for ImgDialog; until a vCard with an
	 * avatar loads it stays null, and the concatenation then yields the text "null".
	 */
	private String imgbody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_user_main);
		// The same id keys the name cache, the online cache and the vCard lookup.
		username = this.getIntent().getStringExtra("user");
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Config.TaskBoo is static and shared, so a reload happens here only when other code has
		// set it, and clearing it makes that a one-time reload.
		if (Config.TaskBoo) {
			LoadDialog.getInstance().showDialog(this);
			new UserTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Config.TaskBoo = false;
		}
	}

	private void init() {
		title = (TextView) findViewById(R.id.user_title);
		img1 = (ImageView) findViewById(R.id.user_type_img);
		img2 = (ImageView) findViewById(R.id.user_type_img2);
		img = (ImageView) findViewById(R.id.user_img);
		img.setOnClickListener(this);
		name = (TextView) findViewById(R.id.user_name);
		phone = (TextView) findViewById(R.id.user_phone);
		phone.setOnClickListener(this);
		email = (TextView) findViewById(R.id.user_email);
		findViewById(R.id.user_left).setOnClickListener(this);

		title.setText(LoadName.getInstance().getName(
				username));
		
		System.out.println("LoadOffonLine.getInstance().getOffonline(username)="+LoadOffonLine.getInstance().getOffonline(username));
		// A value of 1 shows img1 and any other value shows img2; INVISIBLE keeps both icons'
		// layout space.
		if (LoadOffonLine.getInstance().getOffonline(username)==1) {
			img1.setVisibility(View.VISIBLE);
			img2.setVisibility(View.INVISIBLE);
		} else {
			img1.setVisibility(View.INVISIBLE);
			img2.setVisibility(View.VISIBLE);
		}
		
		// The dialog shown here is closed in onPostExecute, or in onDestroy if the activity ends
		// first.
		LoadDialog.getInstance().showDialog(this);
		new UserTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_left:
			finish();
			overridePendingTransition(R.anim.product_back_enter,
					R.anim.product_back_exit);
			break;
		case R.id.user_img:
			ImgDialog dialog = new ImgDialog(this, R.style.dialog, "<image>"
					+ imgbody + "</image>");
			ViewGroup.LayoutParams lay = dialog.getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			Rect rect = new Rect();
			View view = dialog.getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// The height is the display height minus the top of the visible frame, so a 1920-pixel
			// display with a frame top of 72 gives 1848.
			lay.height = dm.heightPixels - rect.top;
			lay.width = dm.widthPixels;
			dialog.show();
			break;
		case R.id.user_phone:
			String phoneNumber = phone.getText().toString();
			// The text holds either the MOBILE field or the placeholder set in onPostExecute, so
			// only a real number reaches the dialer.
			if (!"未设置".equals(phoneNumber) && phoneNumber.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		LoadDialog.getInstance().cancelDialog();
		super.onDestroy();
	}

	class UserTask extends AsyncTask<Void, Void, VCard> {
		@Override
		protected VCard doInBackground(Void... params) {
			VCard vcard = null;
			try {
				vcard = XmppUtil.getUserVCard(
						XmppTool.getOldConnection(), username);
				// If the lookup returns null, this call throws, and the catch turns it into a null
				// result that triggers the toast.
				byte[] b = vcard.getAvatar();
				if (b != null) {
					imgbody = Base64.encodeToString(vcard.getAvatar(),
							Base64.DEFAULT);
					bitmap = FormatTools.getInstance().Bytes2Bitmap(b);
				}
			} catch (Exception e) {
				System.out.println("获取个人信息e=" + e.getMessage());
				vcard = null;
			}
			return vcard;
		}

		@Override
		protected void onPostExecute(VCard result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			// A null result here always comes from the catch in doInBackground.
			if (result == null) {
				Toast.makeText(ColleagueUserActivity.this, "服务器开小叉,请稍后重试",
						Toast.LENGTH_LONG).show();
			} else {
				vcard = result;
				System.out.println("vcard=" + JsonUtil.toJSON(vcard));
				System.out.println("name:" + vcard.getFirstName() + " "
						+ vcard.getEmailHome() + "  " + vcard.getFrom() + "  "
						+ vcard.getLastName() + " " + vcard.getJabberId()
						+ vcard.getMiddleName() + vcard.getNickName()
						+ vcard.getPhoneHome("PHONE"));
				
				// A null or empty home email shows the placeholder text instead.
				email.setText((vcard
						.getEmailHome() == null || vcard.getEmailHome()
						.toString().length() <= 0) ? "未设置" : vcard
						.getEmailHome());
				// The same null or empty rule applies to the MOBILE field, and this text is what a
				// phone tap dials.
				phone.setText((vcard.getField("MOBILE") == null || vcard
						.getField("MOBILE").toString().length() <= 0) ? "未设置"
						: vcard.getField("MOBILE"));
				// With no avatar bytes, bitmap keeps its earlier value, which is null on the first
				// load.
				if (bitmap == null) {
					img.setImageResource(R.drawable.icon_advice_tou);
				} else {
					img.setImageBitmap(bitmap);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent-status bit, and AND with its complement clears only
			// that bit; every other window flag is kept.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
}
