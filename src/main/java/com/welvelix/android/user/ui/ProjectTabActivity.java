/*
 * Hosts a two-page project screen: a ViewPager showing ProjectOneFragment and ProjectTwoFragment,
 * an underline indicator, and two tab labels that switch pages on click and are recoloured when
 * the page changes. The project name, jid and id come from the launching intent, and the fragments
 * read the same intent through their activity. If Config.USERID is empty it is first reloaded from
 * shared preferences. Image results from other activities are handed to the first page.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.welvelix.android.user.bar.BaseSampleBackActivity;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.ImageCompressUtil;
import com.welvelix.android.user.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

public final class ProjectTabActivity extends BaseSampleBackActivity implements View.OnClickListener {
	private TextView name;
	private ViewPager mPager;
	private List<Fragment> list;
	private PageIndicator mIndicator;
	private UnderlinePageIndicator indicator;
	private ProjectOneFragment one;
	private TestFragmentAdapter mAdapter;
	private String roomJid;
	private String username;
	FragmentManager manager;
	private String roomName;
	private long roomid;
	/**
	 * Tab labels; indexes 0 and 1 match pager positions 0 and 1.
	 */
	private TextView[] text = new TextView[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_tab);
		roomName = getIntent().getStringExtra("projectname");
		username = getIntent().getStringExtra("projectjid");
		roomid = getIntent().getLongExtra("projectid", 0);
		init();
	}

	private void init() {
		// Covers both a null and an empty id.
		if (Config.USERID == null || Config.USERID.length() < 1) {
			UserTask task = new UserTask();
			task.doInBackground(); // at once: the room pages join with the id
		}
		findViewById(R.id.socket_exit).setOnClickListener(this);
		name = (TextView) findViewById(R.id.socket_name);
		text[0] = (TextView) this.findViewById(R.id.one);
		text[0].setOnClickListener(this);
		text[1] = (TextView) this.findViewById(R.id.two);
		text[1].setOnClickListener(this);
		list = new ArrayList<Fragment>();
		one = new ProjectOneFragment();
		list.add(one);
		list.add(new ProjectTwoFragment());
		manager = this.getSupportFragmentManager();
		mAdapter = new TestFragmentAdapter(manager, list);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Keeps both pages' views alive, so switching tabs does not destroy either one.
		mPager.setOffscreenPageLimit(2);

		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFades(false);
		mIndicator = indicator;
		// The indicator makes itself the pager's page-change listener in setViewPager, so page
		// callbacks are set on the indicator, which passes them on.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The selected page's label is drawn in #0A9FDD and the other in white; any other
				// position leaves the colours unchanged.
				if (position == 0) {
					text[0].setTextColor(Color.parseColor("#0A9FDD"));
					text[1].setTextColor(Color.parseColor("#ffffff"));
				}
				else if (position == 1) {
					text[0].setTextColor(Color.parseColor("#ffffff"));
					text[1].setTextColor(Color.parseColor("#0A9FDD"));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		name.setText(roomName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.socket_exit:
				this.finish();
				// Called right after finish so the back animation replaces the default exit
				// transition.
				overridePendingTransition(R.anim.product_back_enter, R.anim.product_back_exit);
				break;
			case R.id.one:
				// Going through the indicator moves the pager and fires onPageSelected, which
				// recolours the labels.
				indicator.setCurrentItem(0);
				break;
			case R.id.two:
				indicator.setCurrentItem(1);
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			// Request code 1 acts only when external storage is mounted; the first page then loads
			// its image itself.
			if (requestCode == 1) {
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					one.setImageBitmap();
				}

			}
			else {
				// Any other successful request code is treated as a returned content Uri. It is
				// resolved to a file path, passed through ImageCompressUtil's size (500, 500) and
				// quality (300) steps, encoded as a string, and sent wrapped in <image> tags.
				Uri uri = intent.getData();
				String img_path = UriUtil.getPath(this, uri);
				Bitmap bit = ImageCompressUtil.compressBySize(img_path, 500, 500);
				bit = ImageCompressUtil.compressByQuality(bit, 300);
				one.sendImage("<image>" + BitmapStringUtil.bitmaptoString(bit) + "</image>");

			}

		}
	}

	class UserTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Reads the stored login user from the Config.page preferences; with no stored value
			// the current Config.USERID is kept.
			SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(Config.page, MODE_PRIVATE);
			Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window window = getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		}
		else {
			winParams.flags &= ~bits;
		}
		window.setAttributes(winParams);
	}

}
