package gr.mivilin.extras;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A line of text laid over an activity's window (e.g. a build watermark). A plain TextView takes no
 * touches, so the screen below works as usual.
 */
public class OverlayMessage {
	private Activity activity;
	private TextView messageView;

	public OverlayMessage(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows text at the bottom of the activity's window, over its content.
	 * @return this, so the caller can keep it and dispose it later
	 */
	public OverlayMessage display(String text) {
		messageView = new TextView(activity);
		messageView.setText(text);
		messageView.setTextColor(Color.argb(160, 255, 0, 0));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		((ViewGroup) activity.getWindow().getDecorView()).addView(messageView, params);
		return this;
	}

	/**
	 * Removes the text from the window.
	 */
	public void dispose() {
		((ViewGroup) activity.getWindow().getDecorView()).removeView(messageView);
	}
}
