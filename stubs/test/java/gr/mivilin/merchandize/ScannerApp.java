/*
 * Stand-in for the barcode scanner app (com.google.zxing.client.android), a device app that is
 * not rebuilt: under Robolectric it registers an activity for the SCAN intent, so that the field
 * service app finds a scanner, and answers the scan that an activity asked for with a SCAN_RESULT.
 */
package gr.mivilin.merchandize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ScannerApp {
	public static final String PACKAGE = "com.google.zxing.client.android";
	public static final String ACTION_SCAN = PACKAGE + ".SCAN";

	/** Installs the scanner's capture activity for the SCAN intent. */
	public static void install() {
		ComponentName capture = new ComponentName(PACKAGE, PACKAGE + ".CaptureActivity");
		IntentFilter filter = new IntentFilter(ACTION_SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(capture);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(capture, filter);
	}

	/**
	 * Answers the scan request that the activity started last with the code read; false when the
	 * activity asked for no scan.
	 */
	public static boolean scan(Activity activity, String code) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request == null || !ACTION_SCAN.equals(request.intent.getAction()))
			return false;
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		MerchandizeApp.settle();
		return true;
	}
}
