/*
 * Hosts one room's screen as two swipeable pages, DebateOneFragment and DebateTwoFragment, with
 * tab labels and an underline indicator. Intent extras give the title, the room id and a page
 * mode. Mode 0 shows the right-hand button, which calls the second page's add. Tapping a label
 * moves the indicator and the pager, and each page change recolors the labels. Activity results go
 * to the first page: request code 1 calls its setImageBitmap, and any other code sends the chosen
 * image as an encoded string.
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
import android.widget.ImageView;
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

public final class DebateTabActivity extends BaseSampleBackActivity implements View.OnClickListener {

    private UnderlinePageIndicator indicator;

    private ViewPager mPager;
    private PageIndicator mIndicator;

    private TestFragmentAdapter mAdapter;

    private List<Fragment> list;

    private TextView name;
    private TextView left;
    private ImageView right;

    /**
     * Tab labels; index 0 is the first page and index 1 the second, matching the pager positions
     * used in onPageSelected and onClick.
     */
    private TextView text[] = new TextView[2];

    private DebateOneFragment one;
    private DebateTwoFragment two;

    FragmentManager manager;

    private long roomid;
    private String roomName;
    private String roomJid;
    /**
     * Page mode from the "page" extra, 1 when absent; only 0 shows the right-hand button.
     */
    private int page = 0;

    private String username;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debate_tab);


        roomName = getIntent().getStringExtra("projectname");
        username = getIntent().getStringExtra("projectjid");
        roomid = getIntent().getLongExtra("projectid", 0);
        page = getIntent().getIntExtra("page", 1);

        init();
    }

    private void init() {
        if(null == Config.USERID || Config.USERID.length() < 1){
            new UserTask().doInBackground(); // at once: the room pages join with the id
        }

        findViewById(R.id.socket_exit).setOnClickListener(this);
        right = (ImageView)findViewById(R.id.socket_right);
        right.setOnClickListener(this);

        if(page == 0){
            right.setVisibility(View.VISIBLE);
        }else {

            right.setVisibility(View.GONE);
        }

        name = (TextView)findViewById(R.id.socket_name);
        text[0] = (TextView)findViewById(R.id.one);
        text[0].setOnClickListener(this);
        text[1] = (TextView)findViewById(R.id.two);
        text[1].setOnClickListener(this);

        list = new ArrayList<Fragment>();
        one = new DebateOneFragment();
        list.add(one);

        two = new DebateTwoFragment();
        list.add(two);

        manager =getSupportFragmentManager();

        // The adapter pages the list in order, so pager position 0 is one and position 1 is two.
        mAdapter = new TestFragmentAdapter(manager, list);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // A limit of 2 keeps both pages' views in place while the other page is shown.
        mPager.setOffscreenPageLimit(2);


        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        // setViewPager makes the indicator the pager's page change listener, so the listener below
        // is set on the indicator, which passes the events on.
        indicator.setViewPager(mPager);
        indicator.setFades(false);
        mIndicator = indicator;

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { // 设置事件监听
            @Override
            public void onPageSelected(int arg0) {
                // The selected label turns #0A9FDD and the other turns white; selecting position 1
                // colors text[1] #0A9FDD and text[0] white.
                if (arg0 == 0) {
                    text[0].setTextColor(Color.parseColor("#0A9FDD"));
                    text[1].setTextColor(Color.parseColor("#ffffff"));
                } else if (arg0 == 1) {
                    text[0].setTextColor(Color.parseColor("#ffffff"));
                    text[1].setTextColor(Color.parseColor("#0A9FDD"));
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        
        name.setText(roomName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.socket_exit:

                finish();
                // The custom animation is set right after finish so that it replaces the default
                // exit transition.
                overridePendingTransition(R.anim.product_back_enter,  R.anim.product_back_exit);
                break;
            case R.id.socket_right:

                two.add();

                break;
            case R.id.one:

                // Moving the indicator also moves the pager and fires onPageSelected, which
                // recolors the labels.
                indicator.setCurrentItem(0);

                break;
            case R.id.two:

                indicator.setCurrentItem(1);

                break;
            default:

                break;
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Cancelled results are ignored; request code 1 goes to setImageBitmap, and every other
        // code is read as a chosen image.
        if(resultCode == RESULT_OK) {

            if(requestCode == 1){

                String sdStatus = Environment.getExternalStorageState();
                // setImageBitmap is called only when external storage is mounted.
                if(sdStatus.equals(Environment.MEDIA_MOUNTED)) {

                    one.setImageBitmap();
                }

            }else {


                // The returned Uri is resolved to a file path, shrunk by compressBySize with 500
                // and 500 and then by compressByQuality with 300, encoded by bitmaptoString and
                // wrapped in <image> tags before the first page sends it.
                Uri selectedImage = data.getData();

                String img_path = UriUtil.getPath(this, selectedImage);


                Bitmap bt = ImageCompressUtil.compressBySize(img_path, 500, 500);

                bt = ImageCompressUtil.compressByQuality(bt, 300);


                one.sendImage("<image>" + BitmapStringUtil.bitmaptoString(bt) + "</image>");


            }


        }
    }






    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS in the window attributes and writes them back; the
     * flag exists from KitKat on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Copies the stored login id into Config.USERID, keeping the current value when the preference
     * is absent; because init calls doInBackground directly, it runs on the calling thread.
     */
    class UserTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sp = MyApplication.getInstance()
                    .getSharedPreferences(Config.page, MyApplication.MODE_PRIVATE);
            Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);

            return null;
        }
    }

}
