package gr.mivilin.popupwindow;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown next to a view, like a quick action. Subclasses build their content in onCreate
 * with setContentView and find their views in root. A touch outside the popup closes it.
 */
public abstract class CustomPopUpWindow {
	private View anchor;
	protected View root;
	private PopupWindow window;

	public CustomPopUpWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is what lets a touch outside close the popup.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	/**
	 * Builds the content; showLikeQuickAction calls it just before showing the popup.
	 */
	protected abstract void onCreate();

	protected void setContentView(int layoutResID) {
		root = LayoutInflater.from(anchor.getContext()).inflate(layoutResID, null);
		window.setContentView(root);
	}

	/**
	 * Shows the popup below the anchor, centred on it (above it when there is no room below).
	 */
	public void showLikeQuickAction() {
		onCreate();
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		root.measure(unspecified, unspecified);
		window.showAsDropDown(anchor, (anchor.getWidth() - root.getMeasuredWidth()) / 2, 0);
	}

	public void dismiss() {
		window.dismiss();
	}
}
