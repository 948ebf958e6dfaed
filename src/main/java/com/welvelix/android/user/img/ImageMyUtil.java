/*
 * Shows a contact's avatar and display name in ListView rows, using a static synchronized map as a
 * cache keyed by username. showImg checks the cache first, and a load time under 8 minutes old
 * fills the row's views straight from it. A missing or older entry starts MyAsyncTask on the
 * thread pool instead. The task loads the user's vCard over the XMPP connection, turns the avatar
 * into a recompressed Bitmap, and stores the image, name and time together. onPostExecute then
 * fills the same views, and each row must tag its views "IMG"+position and "NAME"+position.
 */
package com.welvelix.android.user.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.BitmapStringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

import prironor.ht.pehub.R;

/**
 * 轴图片处理工具
 * 
 */
public class ImageMyUtil {

	/**
	 * Private, so callers get the single shared instance through getInstance.
	 */
	private ImageMyUtil() {
	}

	
	/** 图片缓存---列表加载缓存方式1 */
	private static Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());
	
	/**
	 * 轴图片方式（单例模式）
	 */
	private static ImageMyUtil tools = new ImageMyUtil();

	/**
	 * Returns the instance built when the class loads; a new one is made only if the field has
	 * been set to null.
	 */
	public static ImageMyUtil getInstance() {
		if (tools == null) { 
			tools = new ImageMyUtil();
		}
		return tools;
	}
	
	/**
	 * 显示轴图片
	 * @param listView
	 * @param username
	 * @param position
	 */
	public void showImg(ListView listView, String username,int position) {
		System.out.println("listView="+listView+" username="+username+" position="+position+
				" imageview="+listView.findViewWithTag("IMG" + position));
		
		// Keys are prefixed strings: "TIME"+username holds the load time in milliseconds,
		// "IMG"+username the Bitmap and "NAME"+username the display name. Only TIME decides a hit,
		// and it is written only together with the other two.
		if( map.containsKey("TIME" + username)) {//如果存在缓存
			
			long time = (Long) map.get("TIME" + username);
			// 8*60*1000 = 480000 ms, so an entry stored 480001 ms ago reloads; the old entry stays
			// until a newly decoded bitmap overwrites it.
			if(new Date().getTime() - time >8*60*1000l ) {//图片时间超过8分钟
				System.out.println("position:"+position+",Date > 8");
				new MyAsyncTask(listView, username, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Lookup is by tag, so a row that is not currently on screen gives null and is
				// skipped.
				ImageView img = (ImageView) listView.findViewWithTag("IMG" + position);
				System.out.println("position:"+position+"IMG" + position + img);
				if (map.get("IMG" + username) != null) {
					if (img != null ) {
						img.setImageBitmap((Bitmap) map.get("IMG" + username));
					}  
				} else {//缓存为空，显示默认图标
					if (img != null) {
						img.setImageResource(R.drawable.icon_advice_tou);
					}
				}
				if(map.containsKey("NAME" + username) ) {
					TextView txt = (TextView) listView.findViewWithTag("NAME"+ position);
					if (txt != null) {
						txt.setText(""+map.get("NAME" + username) );
					}
				}
			}
			
		} else {//当前图片不存在时，进行图片下载
			System.out.println("map no data ,start MyAsyncTask");
			// First request for this user, with nothing cached yet.
			new MyAsyncTask(listView, username, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 从服务器加载图片后返回图片<br/>
	 * MyAsyncTask的作用：<br/>
	 *  1) 采用线程池加载图片<br/>
	 *  2) 作为去从服务器加载图片后的图片缓存<br/>
	 *
	 */
	private class MyAsyncTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Captured at creation; pos is used after loading to find the row's tagged views again.
		 */
		private ListView listView;
		private String username;
		private int pos;
		

		public MyAsyncTask(ListView listView, String username,int position) {
			this.username = username;
			this.pos = position;
			this.listView = listView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap data = null;
			// A null username skips loading, so the result is null and the row gets the default
			// icon.
			if (username != null ) {  
				// Without a connection, data stays null and nothing is cached.
				XMPPConnection con = XmppTool.getOldConnection();
				try {
					if( con !=null ){
						VCard vcard = new VCard();
						// Registers the vCard IQ provider before each load so the server's reply
						// can be parsed into the VCard.
						ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
						// The address is built as username@serviceName of the current connection.
						vcard.load(XmppTool.getOldConnection(), username + "@"+XmppTool.getOldConnection().getServiceName());
						String bitmap_data = null;
						
						if( vcard.getAvatar()!=null) {
							// The avatar bytes go through a Base64 string because
							// BitmapStringUtil.stringtoBitmap takes a string; the string stays
							// null when there is no avatar.
							bitmap_data = Base64.encodeToString(vcard.getAvatar(), Base64.DEFAULT);
						}
						data = BitmapStringUtil.stringtoBitmap(bitmap_data);

						data = compressImage(data);
						
						if (null != data) {
							map.put("IMG" + username, data);
							// Falls back to the username when the nickname is null or empty.
							map.put("NAME"+username, vcard.getNickName() == null || vcard.getNickName().length()<=0 ? username:vcard.getNickName());
							map.put("TIME" + username, new Date().getTime());
						}
					}
				} catch (Exception e) {
					System.out.println("图片下载异常");
					return null;
				}
			}
			return data;
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView img = (ImageView) listView.findViewWithTag("IMG" + pos);
				if (img != null) {
					img.setImageBitmap(result);
				}
			} else {
				ImageView img = (ImageView) listView.findViewWithTag("IMG" + pos);
				if (img != null) {
					img.setImageResource(R.drawable.icon_advice_tou);
				}
			}
			
			// The name is set only if one was ever cached; after a failed first load the text is
			// left as it was.
			if( map.containsKey("NAME"+username)) {
				TextView txt = (TextView) listView.findViewWithTag("NAME"+ pos);
				if (txt != null) {
					txt.setText( "" + map.get("NAME"+username) );
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 压缩图片
	 * 
	 * @param image
	 * @return
	 */
	private Bitmap compressImage(Bitmap image) {
		// Starts from a quality-100 JPEG encoding, and the loop below lowers quality only while
		// that output exceeds the size limit.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Re-encodes as JPEG, lowering quality by 10 each pass, until the output is at most 20 KB
		// (integer division, so up to 20479 bytes passes) or quality 0 has been tried.
		while (baos.toByteArray().length / 1024 > 20 && options >= 0) { // 循环判断压缩后图片是否大于20kb,大于继续压缩
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}

		// Decodes the final JPEG bytes, so the caller caches this lossy copy rather than the
		// source bitmap.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

}
