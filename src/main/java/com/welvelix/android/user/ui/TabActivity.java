/*
 * Hosts the app's main five-page swiper, keeping the bottom tab bar, the title and the top-right
 * button in step with whichever page is shown. onCreate makes sure a user id is loaded, builds the
 * pages and wires tab clicks and page changes through the indicator into setBottom. It then starts
 * the contacts' presence broadcast task. The avatar load runs either in onCreate or in onStart,
 * depending on Config.TaskBoo. The static page and context fields are shared with the inner tasks
 * and outlive any single instance.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.welvelix.android.user.bar.BaseSampleActivity;
import com.welvelix.android.user.bean.OffonlineBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.FormatTools;
import com.welvelix.android.user.util.XmppUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

import prironor.ht.pehub.R;

public class TabActivity extends BaseSampleActivity implements
		View.OnClickListener {

	/**
	 * Indexed by pager position, so its order must match the fragments added to list and the
	 * layout array.
	 */
	private String[] titles = { "我的动态", "我的同事", "项目", "讨论", "审核" };

	/**
	 * Static, so the last selected tab survives into the next instance and is restored by
	 * setBottom(page) in onCreate.
	 */
	public static int page = 0;

	UnderlinePageIndicator indicator;

	TestFragmentAdapter mAdapter;

	ViewPager mPager;

	List<Fragment> list;

	PageIndicator mIndicator;
	private TextView title;

	public TextView top;

	private ImageView left;

	public View right;

	public static Activity context;

	public RelativeLayout imglayout;

	/**
	 * Holds the five bottom tab views; setBottom indexes it with both the old page and the new
	 * position.
	 */
	private LinearLayout layout[] = new LinearLayout[5];

	static FragmentManager manager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Config.USERID==null||Config.USERID.length()<1){
			// Read at once: onImg and the pages below use the id.
			new UserTask().doInBackground();
		}
		System.out.println("000000000000000000000000tab_ OnCreate()");
		setContentView(R.layout.tab_main);
		context = this;
		findViewById(R.id.tab_img_layout).setOnClickListener(this);
		right = findViewById(R.id.main_tab_right);
		right.setOnClickListener(this);
		layout[0] = (LinearLayout) findViewById(R.id.main_tab_layout_one);
		layout[0].setOnClickListener(this);
		layout[1] = (LinearLayout) findViewById(R.id.main_tab_layout_two);
		layout[1].setOnClickListener(this);
		layout[2] = (LinearLayout) findViewById(R.id.main_tab_layout_three);
		layout[2].setOnClickListener(this);
		layout[3] = (LinearLayout) findViewById(R.id.main_tab_layout_four);
		layout[3].setOnClickListener(this);
		layout[4] = (LinearLayout) findViewById(R.id.main_tab_layout_five);
		layout[4].setOnClickListener(this);
		left = (ImageView) findViewById(R.id.tab_left);
		list = new ArrayList<Fragment>();
		list.add(new DynamicFragment());
		list.add(new ColleagueFragment());
		list.add(new ProjectFragment());
		list.add(new Debate1Fragment());
		list.add(new DiscussionFragment());

		manager = getSupportFragmentManager();
		mAdapter = new TestFragmentAdapter(manager, list);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// With five pages, a limit of 5 keeps every page alive beside the current one, so changing
		// tabs does not rebuild them.
		mPager.setOffscreenPageLimit(5);
		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFades(false);
		mIndicator = indicator;
		title = (TextView) findViewById(R.id.tab_title);
		setBottom(page);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setBottom(position);
				// Entering the first or last page tells listeners to refresh, through both the
				// system broadcast and the in-app LocalBroadcastManager.
				if (position == 0) {
					Intent in = new Intent();
					in.setAction(Config.DISCUSSION_NEW);
					TabActivity.this.sendBroadcast(in);
					LocalBroadcastManager.getInstance(TabActivity.this)
							.sendBroadcast(in);
				} else if (position == 4) {
					Intent in = new Intent();
					in.setAction(Config.DISCUSSION_ALL);
					TabActivity.this.sendBroadcast(in);
					LocalBroadcastManager.getInstance(TabActivity.context)
							.sendBroadcast(in);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The avatar loads here only when TaskBoo is false; otherwise onStart loads it and clears
		// the flag, so each start path loads it once.
		if (!Config.TaskBoo)
			onImg();

		System.out.println("00000000000000  第一个线程准备启动中....");
		new OffonlineTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onStart() {
		System.out.println("000000000000000000000000tab_ onStart()");
		super.onStart();
		if (Config.TaskBoo) {
			onImg();
			Config.TaskBoo = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_img_layout:
			Intent intent = new Intent(TabActivity.this, UserActivity.class);
			startActivity(intent);
			break;
		case R.id.main_tab_right:
			// The right button is visible only on page 3 (see setBottom), and index 3 of list is
			// the Debate1Fragment added in onCreate, so the cast depends on that add order.
			Debate1Fragment f = (Debate1Fragment) list.get(3);

			f.addGroup();
			break;
		case R.id.main_tab_layout_one:
			indicator.setCurrentItem(0);
			break;
		case R.id.main_tab_layout_two:
			indicator.setCurrentItem(1);
			break;
		case R.id.main_tab_layout_three:
			indicator.setCurrentItem(2);
			break;
		case R.id.main_tab_layout_four:
			indicator.setCurrentItem(3);
			break;
		case R.id.main_tab_layout_five:
			indicator.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	public void onImg() {
		// The view's tag and the task key are built from the same string, so both name the current
		// user's avatar.
		left.setTag("left$$" + Config.USERID);
		LoadImage.getInstance().addTask("left$$" + Config.USERID,
				left);
		// Runs the queued task after it has been added.
		LoadImage.getInstance().doTask();
	}

	/**
	 * Fetches the user's vCard over the existing XMPP connection and shows its avatar, or the
	 * default drawable when no bitmap results.
	 */
	class ImgTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			if (result == null) {
				left.setImageResource(R.drawable.icon_advice_tou);
			} else {
				left.setImageBitmap(result);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = null;
			try {
				VCard vCard = XmppUtil.getUserVCard(
						XmppTool.getOldConnection(), Config.USERID);
				// Keeps a Base64 copy of the avatar bytes in Config.USERIMG only when the card has
				// one.
				if (vCard.getAvatar() != null)
					Config.USERIMG = Base64.encodeToString(
							vCard.getAvatar(), Base64.DEFAULT);
				result = FormatTools.getInstance().Bytes2Bitmap(
						vCard.getAvatar());
			} catch (XMPPException e) {
				// On an XMPPException, result stays null, so onPostExecute falls back to the
				// default icon.
				System.out.println("TabActivity=" + e.getMessage());
			}
			return result;
		}

	}

	class UserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences shp = MyApplication
					.getInstance().getSharedPreferences(
							Config.page, MODE_PRIVATE);
			// Reads the logged-in user from the preferences file named by Config.page, keeping the
			// current USERID when no value is stored.
			Config.USERID = shp.getString(Config.LOGIN_USER,
					Config.USERID);
			return null;
		}
		

	}

	/**
	 * Pushes each roster contact's online state to the rest of the app, then marks the current
	 * user online.
	 */
	class OffonlineTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("000000000000000 线程启动  do");
			// With no connection, nothing is registered or broadcast.
			if (XmppTool.getOldConnection() != null) {
				Roster roster = XmppTool.getOldConnection()
						.getRoster();
				Collection<RosterEntry> rosterEntry = roster.getEntries();
				try {
					// Waits one second after reading the entries before presences are queried.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Broadcast each contact's presence, keyed by the user name without the server part
				for (RosterEntry entry : rosterEntry) {

					Presence presence = roster.getPresence(entry
							.getUser());
					OffonlineBean bean = new OffonlineBean();
					// Takes the user name before "@"; e.g. "bob@" + server + "/x" gives "bob".
					bean.username = entry.getUser().substring(0,
							entry.getUser().indexOf("@"));
					// Available maps to 1 and anything else to 0, both in LoadOffonLine and in the
					// bean that is broadcast.
					if (presence.isAvailable()) {
						LoadOffonLine.getInstance().setOffonline(
								entry.getUser().substring(
										0,
										entry.getUser().indexOf("@")),
								1);
						bean.offonline = 1;
					} else {
						LoadOffonLine.getInstance().setOffonline(
								entry.getUser().substring(
										0,
										entry.getUser().indexOf("@")),
								0);
						bean.offonline = 0;
					}
					Intent intent = new Intent();
					intent.setAction(Config.MSG_OFFONLINE);
					// Restricts the system broadcast to this app's package; the same intent also
					// goes out locally.
					intent.setPackage(TabActivity.context.getPackageName());
					Bundle bundle = new Bundle();
					bundle.putSerializable(Config.MSG_OFFONLINE, bean);
					intent.putExtras(bundle);
					TabActivity.context.sendBroadcast(intent);
					LocalBroadcastManager.getInstance(TabActivity.context)
							.sendBroadcast(intent);

				}
				// Runs after the loop, so the user's own entry is marked 1 whether or not it
				// appears in the roster.
				LoadOffonLine.getInstance().setOffonline(Config.USERID,
						1);
			}
			System.out.println("000000000000000 线程完结  post");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			System.out.println("000000000000000 线程完结  post");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any loading dialog still open, since ImgTask would otherwise close it after
		// the activity is gone.
		LoadDialog.getInstance().cancelDialog();
	}

	/**
	 * Keeps the bottom tab highlight, the title text and the right-hand button in step with the
	 * pager position; position must be 0..4 to match layout and titles.
	 */
	public void setBottom(int position) {
		// Clears the old tab before selecting the new one; e.g. with page 2, setBottom(4)
		// deselects layout[2], selects layout[4], titles it titles[4] and hides the right button.
		layout[page].setSelected(false);
		layout[position].setSelected(true);
		title.setText(titles[position]);
		page = position;
		if (position == 3) {
			right.setVisibility(View.VISIBLE);
		} else {
			right.setVisibility(View.INVISIBLE);
		}
	}

	public void setInPage(int inpage) {
		// Goes through the indicator, the same route the tab clicks take, so the change reaches
		// the page listener set in onCreate.
		indicator.setCurrentItem(inpage);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent-status bit, and AND with its complement clears only
			// that bit, leaving the other window flags as they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Starts at 0, so the first Back press is always more than 2000 ms after it and only shows the
	 * toast.
	 */
	long exitTime = 0;

	// Back must be pressed twice within two seconds to leave the app
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// E.g. a press at 10000 ms sets exitTime; one at 11500 ms (1500 apart) exits, while
			// one at 12500 ms shows the toast again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Brings up the home screen before System.exit ends the process.
				Intent home = new Intent(Intent.ACTION_MAIN);

				home.addCategory(Intent.CATEGORY_HOME);

				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(home);
				System.exit(0);
			}
			handled = true;
		} else {
			// Keys other than a Back press go to the default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
