/*
 * Offers three buttons: take a photo, pick an image, or close. Both picking actions start an
 * activity for result on the host activity, with request code 1 for the camera and 2 for the
 * gallery. The host's onActivityResult therefore receives the outcome. The dialog dismisses itself
 * after any button, and onCreate first creates the image folder on external storage.
 */
package com.welvelix.android.user.uictrl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import prironor.ht.pehub.R;

public class SetTouDialog extends Dialog implements View.OnClickListener {

	Button play, photo, quit;
	private String nameTmp = "";
	Activity activity;
	private File path, file;

	public SetTouDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public SetTouDialog(Activity activity, int id) {
		super(activity, id);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_account_tou);

		path = Environment.getExternalStorageDirectory();
		file = new File(path + "/MapGIS/myImg/");
		// mkdirs only reports failure or an existing folder through its ignored return value, so
		// neither stops the dialog.
		file.mkdirs();

		play = (Button) findViewById(R.id.tou_play);
		play.setOnClickListener(this);
		photo = (Button) findViewById(R.id.tou_photo);
		photo.setOnClickListener(this);
		quit = (Button) findViewById(R.id.tou_quit);
		quit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tou_play:
			// The camera starts only with more than 10 MB free; otherwise a toast is shown
			// instead.
			if (isAvaiableSpace(10)) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				activity.startActivityForResult(intent, 1);
			} else {
				Toast.makeText(activity, "SD卡存储空间少于10M！", Toast.LENGTH_SHORT)
						.show();
			}
			// Dismissal happens whether or not the camera was started.
			dismiss();
			break;
		case R.id.tou_photo:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(intent, 2);
			dismiss();
			break;

		case R.id.tou_quit:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns false when storage is not mounted. Free space is truncated to whole MB by integer
	 * division, so 2,000 blocks of 4096 bytes (8,192,000 bytes) give 7 and fail a 10 MB check. The
	 * comparison is strict, so exactly sizeMb also fails.
	 */
	public static boolean isAvaiableSpace(int sizeMb) {
		boolean ishasSpace = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			long availableSpare = (blocks * blockSize) / (1024 * 1024);
			Log.d("剩余空间", "availableSpare = " + availableSpare);
			if (availableSpare > sizeMb) {
				ishasSpace = true;
			}
		}
		return ishasSpace;
	}
}
