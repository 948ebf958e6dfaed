/*
 * Shows one discussion task as a chat-style list and lets the user submit an approve or reject
 * verdict with a handwritten image. On creation it reads the task bean from the intent extra
 * "result", shows a loading dialog and runs OneTask. OneTask fetches any recorded result through
 * HttpPara and builds three bubbles for the task, plus three more if a result exists; the input
 * layout stays visible only when there is no result. The dui and cuo buttons set intok to 1 or 2
 * and open a WritePadDialog. setResult takes a bitmap, compresses and encodes it, and runs
 * OneResultTask with the edit text, the image string and intok. On success, OneResultTask appends
 * three bubbles to saylist and hides the input layout.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.DiscussionResultAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.DiscussionResultBean;
import com.welvelix.android.user.bean.DiscussionSayBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.DiscussionManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.uictrl.WritePadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.DateTimeUtil;
import com.welvelix.android.user.util.ImageCompressUtil;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prironor.ht.pehub.R;

public final class DiscussionResultActivity extends OriginalBarBackActivity implements View.OnClickListener {

  private TextView exit;
  private Button dui, cuo;
  private EditText edit;
  private LinearLayout layout;
  /**
   * Verdict code: 1 after dui, 2 after cuo. It is sent as text and read back as params[2]. It is
   * still 0 if setResult runs before either button is pressed.
   */
  private int intok;
  private ListView listView;
  private DiscussionResultAdapter adapter;

  /**
   * The bubbles that are shown. OneTask clears and refills this list and hands it to the adapter,
   * and OneResultTask appends to it.
   */
  private List<DiscussionSayBean> saylist = new ArrayList<DiscussionSayBean>();
  /**
   * Scratch list that is rebuilt for each submission. Its items are copied into saylist with
   * addAll, so clearing it on the next submission does not remove bubbles already shown.
   */
  private List<DiscussionSayBean> resultlist = new ArrayList<DiscussionSayBean>();
  private DiscussionResultBean bean = new DiscussionResultBean();
  private DiscussionOneBean oneBean;
  /**
   * True while no result is recorded. OneTask sets it, and onPostExecute uses it to decide whether
   * the input layout is visible.
   */
  private boolean bottom = true;
  private boolean booShow = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.discussion_result);
    init();
  }

  private void init() {
    // With no cached user id, UserTask loads it from preferences in the background. It runs
    // alongside OneTask and nothing waits for it.
    if (Config.USERID == null || Config.USERID.length() < 1) {
      new UserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    exit = (TextView) this.findViewById(R.id.result_exit);
    exit.setOnClickListener(this);
    dui = (Button) this.findViewById(R.id.result_dui);
    dui.setOnClickListener(this);
    cuo = (Button) this.findViewById(R.id.result_cuo);
    cuo.setOnClickListener(this);
    edit = (EditText) this.findViewById(R.id.result_edit);
    layout = (LinearLayout) this.findViewById(R.id.result_layout);
    listView = (ListView) this.findViewById(R.id.result_list);
    adapter = new DiscussionResultAdapter(this);
    listView.setAdapter(adapter);
    // OneTask and OneResultTask both read fields of this bean, so the intent must carry it.
    oneBean = (DiscussionOneBean) this.getIntent().getSerializableExtra("result");
    // OneTask's onPostExecute dismisses this dialog after the fetch finishes.
    LoadDialog.getInstance().showDialog(DiscussionResultActivity.this);
    new OneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.result_exit:
        finish();
        overridePendingTransition(R.anim.product_back_enter, R.anim.product_back_exit);
        break;
      case R.id.result_dui: {
        // intok is set before the pad opens, so the later setResult call sends the verdict for the
        // button that was pressed.
        intok = 1;
        WritePadDialog writeTabletDialog = new WritePadDialog(DiscussionResultActivity.this);
        writeTabletDialog.show();
        break;
      }
      case R.id.result_cuo: {
        intok = 2;
        WritePadDialog writeTabletDialog = new WritePadDialog(DiscussionResultActivity.this);
        writeTabletDialog.show();
        break;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // On a press, if the focused view is an EditText and the touch lies outside it, the soft
    // keyboard is hidden first. The press is then dispatched normally.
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
    // For every action other than a press, the event goes straight to the window's
    // superDispatchTouchEvent. If the window does not consume it, it falls back to onTouchEvent.
    if (getWindow().superDispatchTouchEvent(ev)) {
      return true;
    }
    return onTouchEvent(ev);
  }

  /**
   * Returns true only when v is an EditText and the touch point lies outside its window rectangle.
   * For example, a box at (0,800) sized 1080x120 spans y 800 to 920, so a touch at y=500 returns
   * true. The comparisons are strict, so a touch exactly on an edge also counts as outside.
   */
  public boolean isShouldHideInput(View v, MotionEvent event) {
    if (v != null && (v instanceof EditText)) {
      int[] leftTop = {0, 0};
      v.getLocationInWindow(leftTop);
      int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
      if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  public void setResult(Bitmap bitmap) {
    // The bitmap is compressed at quality 30 before it is turned into a string, which keeps the
    // request payload smaller.
    String bitmapStr = BitmapStringUtil.bitmaptoString(ImageCompressUtil.compressByQuality(bitmap, 30));
    // The appended space means the text sent is never empty. For example, an empty box sends " "
    // and "ok" sends "ok ".
    String editStr=edit.getText()+" ";
    // The argument order is text, image, verdict, and OneResultTask reads them by index in that
    // order.
    new OneResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
        editStr, bitmapStr, intok+"");
  }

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

  class UserTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(Config.page,
          MyApplication.getInstance().MODE_PRIVATE);
      // The current Config.USERID is the default, so a missing preference leaves it unchanged.
      Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);
      return null;
    }

  }

  class OneTask extends AsyncTask<Void, Void, List<DiscussionSayBean>> {
    @Override
    protected void onPostExecute(List<DiscussionSayBean> result) {
      super.onPostExecute(result);
      LoadDialog.getInstance().cancelDialog();
      Log.e("小小线程", "main");
      adapter.setList(result);
      if (bottom) {
        layout.setVisibility(View.VISIBLE);
      } else {
        layout.setVisibility(View.GONE);
      }
      adapter.notifyDataSetChanged();
    }

    @Override
    protected List<DiscussionSayBean> doInBackground(Void... params) {
      // saylist is cleared and bottom is reset first, so running the task again does not duplicate
      // bubbles.
      saylist.clear();
      bottom = true;
      // bean may be null. Every later use of bean checks for null first.
      bean =
          HttpPara.HttpDiscussionResult(oneBean.process_instance_id, oneBean.task_list_id);
      System.out.println("Result=" + JsonUtil.toJSON(bean));
      System.out.println("OneBean=" + JsonUtil.toJSON(oneBean));

      // 判断是否有办理结果
      if (bean != null && bean.ES_datetime != null && bean.ES_datetime.length() > 0) {
        // A non-empty ES_datetime means a result is already recorded, so the input layout is
        // hidden.
        bottom = false;
      } else {
        bottom = true;
      }

      // 添加聊天对话
      if (oneBean != null) {
        // The creator's group has three bubbles: name, task name and task text. Only the first has
        // timeboo true, and all have isComMeg false.
        DiscussionSayBean saybean = new DiscussionSayBean();
        saybean.from = oneBean.create_user;
        saybean.msg = LoadName.getInstance().getName(oneBean.create_user) + "";
        saybean.respDate = oneBean.create_datetime;
        saybean.isComMeg = false;
        saybean.timeboo = true;
        saylist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = oneBean.create_user;
        saybean.msg = oneBean.task_name;
        saybean.respDate = oneBean.create_datetime;
        saybean.isComMeg = false;
        saybean.timeboo = false;
        saylist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = oneBean.create_user;
        saybean.msg = oneBean.task_text;
        saybean.respDate = oneBean.create_datetime;
        saybean.isComMeg = false;
        saybean.timeboo = false;
        saylist.add(saybean);
      }
      
      // 添加办理结果
      if (bean != null && bean.ES_datetime != null && bean.ES_datetime.length() > 0) {
        DiscussionSayBean saybean = new DiscussionSayBean();
        // Result bubbles take the user and task_result from oneBean, but the text, image and
        // timestamp from the fetched bean.
        saybean.from = oneBean.responsor_user;
        saybean.msg =
            LoadName.getInstance().getName(oneBean.responsor_user) + ":" + oneBean.task_result;
        saybean.respDate = bean.ES_datetime;
        saybean.isComMeg = true;
        saybean.timeboo = true;
        saylist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = oneBean.responsor_user;
        saybean.msg = bean.task_text;
        saybean.respDate = bean.ES_datetime;
        saybean.isComMeg = true;
        saybean.timeboo = false;
        saylist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = oneBean.responsor_user;
        // The stored result image is wrapped in the same <image> tags that OneResultTask uses for
        // the image it sends.
        saybean.msg = "<image>" + bean.task_ES + "</image>";
        saybean.respDate = bean.ES_datetime;
        saybean.isComMeg = true;
        saybean.timeboo = false;
        saylist.add(saybean);
      }
      // The task returns saylist itself, which onPostExecute passes to adapter.setList.
      return saylist;
    }
  }

  class OneResultTask extends AsyncTask<String, Void, List<DiscussionSayBean>> {
    @Override
    protected void onPostExecute(List<DiscussionSayBean> result) {
      super.onPostExecute(result);
      LoadDialog.getInstance().cancelDialog();
      Log.e("小小线程", "main");
      // null means the HTTP call returned nothing. A toast is shown and the list is left
      // unchanged.
      if (result == null) {
        Toast.makeText(DiscussionResultActivity.this, "服务器开小差,请稍后再试!", Toast.LENGTH_LONG).show();
      } else {
        saylist.addAll(result);
        adapter.notifyDataSetChanged();
        // result is non-empty only when the server answered "T". Any other answer gives an empty
        // list and leaves the input visible.
        if (result != null && result.size() > 0) {
          layout.setVisibility(View.GONE);
        }else {
          layout.setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    protected List<DiscussionSayBean> doInBackground(String... params) {
      resultlist.clear();
      String time = "";
      ResultBean resultbean =
          HttpPara.HttpDiscussionResultOk(oneBean.process_instance_id, oneBean.task_list_id, params[0], params[1], params[2]);
      if (resultbean == null) {
        return null;
      } else if ("T".equalsIgnoreCase(resultbean.result)) {
        // All three new bubbles share this local timestamp, formatted with milliseconds and a zone
        // offset.
        time = DateTimeUtil.dateFormat(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DiscussionSayBean saybean = new DiscussionSayBean();
        saybean.from = Config.USERID;
        // params[2] is intok as text, so "1" shows approval and anything else shows rejection.
        saybean.msg = "1".equals(params[2]) ? "同意" : "驳回";
        saybean.respDate = time;
        saybean.isComMeg = true;
        saybean.timeboo = true;
        resultlist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = Config.USERID;
        // params[0] is the text that was sent, read from the edit box when submitting.
        saybean.msg = params[0];
        saybean.respDate = time;
        saybean.isComMeg = true;
        saybean.timeboo = false;
        resultlist.add(saybean);
        saybean = new DiscussionSayBean();
        saybean.from = Config.USERID;
        saybean.msg = "<image>" + params[1] + "</image>";
        saybean.respDate = time;
        saybean.isComMeg = true;
        saybean.timeboo = false;
        resultlist.add(saybean);
      }
      return resultlist;
    }
  }

  class UpdateTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      DiscussionManager manager = new DiscussionManager(DiscussionResultActivity.this);
      manager.updateOne(oneBean);
      return null;
    }
  }
}
