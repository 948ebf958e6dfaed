package com.welvelix.android.user.uictrl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvelix.android.user.ui.DiscussionResultActivity;

import prironor.ht.pehub.R;

/**
 * Handwritten signature pad. OK shows the loading dialog and hands the drawing to
 * DiscussionResultActivity.setResult, whose upload task cancels that dialog; so the context must
 * be a DiscussionResultActivity.
 */
public class WritePadDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private PaintView paintView;
	private Button clear, cancel, ok;

	public WritePadDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		paintView = new PaintView(context);
		layout.addView(paintView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (240 * density)));
		LinearLayout buttons = new LinearLayout(context);
		clear = addButton(buttons, "清除");
		cancel = addButton(buttons, "取消");
		ok = addButton(buttons, "确定");
		layout.addView(buttons);
		setContentView(layout);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Button addButton(LinearLayout parent, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(this);
		parent.addView(button, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == clear) {
			paintView.clear();
		} else if (v == cancel) {
			dismiss();
		} else if (v == ok) {
			// The loading dialog is shown first because the upload task that setResult starts is
			// what cancels it. The cast fails with a ClassCastException unless the context is a
			// DiscussionResultActivity.
			LoadDialog.getInstance().showDialog(context);
			dismiss();
			((DiscussionResultActivity) context).setResult(paintView.bitmap);
		}
	}

	/**
	 * Draws finger strokes in black on a white bitmap the size of the view.
	 */
	class PaintView extends View {
		private Bitmap bitmap;
		private Canvas canvas;
		private Path path = new Path();
		private Paint paint = new Paint();
		private float x, y;

		public PaintView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The bitmap is made again on every size change, so earlier strokes are lost. It is
			// filled white so the exported image has no transparent background. Until the first
			// layout it is null, which is why clear and onDraw check for it.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			bitmap.eraseColor(Color.WHITE);
		}

		void clear() {
			path.reset();
			if (bitmap != null)
				bitmap.eraseColor(Color.WHITE);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c) {
			if (bitmap != null)
				c.drawBitmap(bitmap, 0, 0, null);
			// The stroke in progress lives only in path and is drawn over the bitmap; it is
			// written into the bitmap on ACTION_UP.
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// The previous point is the control point and the midpoint is the end, which
				// smooths the line. For example, going from (10,10) to (20,30) ends the curve at
				// (15,20).
				path.quadTo(x, y, (x + event.getX()) / 2, (y + event.getY()) / 2);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				canvas.drawPath(path, paint);
				path.reset();
				break;
			}
			// x and y are stored after every event, so the next MOVE curves from the last touch
			// point.
			x = event.getX();
			y = event.getY();
			invalidate();
			// Returning true claims the gesture; without it, MOVE and UP would not arrive.
			return true;
		}
	}
}
