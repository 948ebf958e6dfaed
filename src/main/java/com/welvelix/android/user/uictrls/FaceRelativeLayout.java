package com.welvelix.android.user.uictrls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welvelix.android.user.uictrlm.EmoticonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * Chat input bar with an emoji panel (ll_facechoose) and a photo panel (face_more). The camera
 * (request code 1, output file kept for getUri) and the gallery (request code 2) are started from
 * the host activity, whose onActivityResult handles them.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {
	private EditText edit;
	private View faceView;
	private View moreView;
	private Uri uri;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation. The layout must hold these ids, and ll_facechoose
		// must be a GridView, because it is cast below.
		edit = (EditText) findViewById(R.id.socket_edit);
		faceView = findViewById(R.id.ll_facechoose);
		moreView = findViewById(R.id.face_more);
		findViewById(R.id.face_btn).setOnClickListener(this);
		findViewById(R.id.face_more_btn).setOnClickListener(this);
		findViewById(R.id.face_camera).setOnClickListener(this);
		findViewById(R.id.face_photo).setOnClickListener(this);
		edit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text field closes both panels. Returning false still lets the
				// EditText take the touch and open the keyboard.
				hideFaceView();
				hideMoreView();
				return false;
			}
		});
		// One cell per emoji of StringEmojiUtil, each an ImageSpan that is inserted at the cursor.
		final List<CharSequence> faces = new ArrayList<CharSequence>();
		// Grid order follows the iteration order of the map's values.
		for (Object code : StringEmojiUtil.getMap().values()) {
			faces.add(Html.fromHtml(EmoticonUtil.formatFaces(code + ""),
					EmoticonUtil.getImageGetter(getContext()), null));
		}
		GridView grid = (GridView) faceView;
		grid.setAdapter(new ArrayAdapter<CharSequence>(getContext(), R.layout.face_item, faces));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getSelectionStart is -1 when there is no cursor; in that case the emoji goes at
				// the start.
				edit.getText().insert(Math.max(edit.getSelectionStart(), 0), faces.get(position));
			}
		});
	}

	/**
	 * Hides the emoji panel; true if it was showing.
	 */
	public boolean hideFaceView() {
		if (faceView.getVisibility() == View.VISIBLE) {
			faceView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	public void hideMoreView() {
		moreView.setVisibility(View.GONE);
	}

	/**
	 * The file the last camera shot was written to, or null.
	 */
	public Uri getUri() {
		return uri;
	}

	/**
	 * This takes no argument and only clears the stored Uri.
	 */
	public void setUri() {
		uri = null;
	}

	@Override
	public void onClick(View v) {
		// The context must be an Activity, because the results come back to its onActivityResult.
		Activity activity = (Activity) getContext();
		switch (v.getId()) {
		case R.id.face_btn:
			hideKeyboard();
			moreView.setVisibility(View.GONE);
			// Opening one panel always hides the other, so at most one panel shows.
			faceView.setVisibility(faceView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.face_more_btn:
			hideKeyboard();
			faceView.setVisibility(View.GONE);
			moreView.setVisibility(moreView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.face_camera:
			hideMoreView();
			File dir = new File(activity.getFilesDir(), "face");
			dir.mkdirs();
			// The time-stamped name keeps each shot in its own file under the app's private
			// files/face directory.
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			uri = Uri.fromFile(file);
			// The camera gets a content Uri of the same file: file Uris may not leave the app.
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must be <package>.fileprovider, and that provider's paths must cover
			// files/face. Otherwise getUriForFile throws an IllegalArgumentException.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
					activity.getPackageName() + ".fileprovider", file));
			// Without this grant, the camera app cannot write to the content Uri.
			camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(camera, 1);
			break;
		case R.id.face_photo:
			hideMoreView();
			Intent photo = new Intent(Intent.ACTION_GET_CONTENT);
			photo.setType("image/*");
			activity.startActivityForResult(photo, 2);
			break;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
}
