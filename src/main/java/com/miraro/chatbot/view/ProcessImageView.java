/*
 * An ImageView that paints an upload overlay and, for file type "2", a centred play icon over its
 * normal image. setProgress stores the percentage and type and asks for a redraw, which
 * postInvalidate allows from any thread. onDraw reads those fields after the base image is drawn.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miraro.chatbot.utils.ResUtils;

public class ProcessImageView extends ImageView {
	private Paint mPaint; 
	private Rect rectBounds = new Rect(); // bounds of the video play button
	private int progress = 0;
	private String fileType;
	/**
	 * Static, so the decoded icon is shared by every instance; it stays null after a failed
	 * decode, so decoding is retried on the next draw.
	 */
	private static Bitmap playVedio = null;
	private Context context;

	public ProcessImageView(Context context) {
		super(context);
		this.context = context;
		mPaint = new Paint();
	}

	public ProcessImageView(Context context, AttributeSet attrs) {
		// Delegating with defStyle 0 is what creates mPaint for views inflated from XML.
		this(context, attrs, 0);
		this.context = context;
	}

	public ProcessImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		mPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While uploading (0-99) the part not yet sent is shaded and the percentage shown; 100
		// and above (101 = done) draw nothing.
		if (fileType != null && progress < 100) {
			mPaint.setColor(0x70000000);
			// The unsent part is shaded from the top: at progress 30 with height 200, rows 0 to
			// 140 are covered.
			canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - progress) / 100f, mPaint);
			String percent = progress + "%";
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(30);
			// The y value is the text baseline, so the label sits just above the vertical centre.
			canvas.drawText(percent, (getWidth() - mPaint.measureText(percent)) / 2, getHeight() / 2, mPaint);
		}
		if ("2".equals(fileType)) {
			if (playVedio == null) {
				try {
					playVedio = BitmapFactory.decodeResource(getContext()
							.getResources(), ResUtils.getDrawableId(context,
							"eval_video_play_btn"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (playVedio != null) {
				// A fixed 80-pixel square: with width 200, left is 60 and right is 140.
				final int szPlayVedio = 80;
				rectBounds.left = (int) ((getWidth() - szPlayVedio) * 0.5f);
				rectBounds.top = (int) ((getHeight() - szPlayVedio) * 0.5f);
				rectBounds.right = rectBounds.left + szPlayVedio;
				rectBounds.bottom = rectBounds.top + szPlayVedio;
				canvas.drawBitmap(playVedio, null, rectBounds, mPaint);
			}
		}
	}

	public void setProgress(int curr, String fileType) {
		this.progress = curr;
		this.fileType = fileType;
		postInvalidate();
	}
}
