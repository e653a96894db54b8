/*
 * Shows database messages from a list fragment as alerts with an OK button. showFatalMessage and
 * showInformativeMessage write the text into the shared generalResult, creating it on first use,
 * then post showNewDialog to the UI thread, which reads the text back. OK on the fatal alert also
 * finishes the host activity, while OK on the informative alert only closes it.
 */
package gr.mivilin.customactionbar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.mivilin.databasecommunication.DbResult;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.field_service.R;

/**
 * List fragments that talk to the database: they show the database's success/failure messages
 * with an OK button, like ActivityCommunicatingWithDatabase does for activities.
 */

public class ListFragmentCommunicatingWithDatabase extends CustomListFragment {
	/**
	 * Held while the progress dialog is dismissed.
	 */
	protected Object locker = new Object();
	/**
	 * Carries the latest message from the show methods to showNewDialog, and each call overwrites
	 * it.
	 */
	protected IResult generalResult;

	/**
	 * Type 1 finishes the host activity when OK is pressed, since the list cannot work without
	 * its data; type 2 only closes the alert. Neither can be cancelled.
	 */
	private void showNewDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		// A type other than 1 or 2 leaves the builder bare, so an empty alert is still shown.
		switch (type) {
		case 1:
			builder.setCancelable(false);
			builder.setTitle(R.string.MainAlertDialogTitle);
			builder.setMessage(generalResult.getErrorMessage());
			builder.setNeutralButton(R.string.OKAlertBtn, OKbtnError_Click);
			break;
		case 2:
			builder.setCancelable(false);
			builder.setTitle(R.string.MainAlertDialogTitle);
			builder.setMessage(generalResult.getErrorMessage());
			builder.setNeutralButton(R.string.OKAlertBtn, OKbtn_Click);
			break;
		}
		builder.create().show();
	}

	protected void showFatalMessage(String msg) {
		if (generalResult == null)
			generalResult = new DbResult<Object>();
		generalResult.setErrorOccured(true);
		generalResult.setErrorMessage(msg);
		// The runnable reads generalResult when it runs, not when posted, so two quick calls can
		// both show the second message.
		activityContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNewDialog(1);
			}
		});
	}

	protected void showInformativeMessage(String msg) {
		if (generalResult == null)
			generalResult = new DbResult<Object>();
		generalResult.setErrorOccured(true);
		generalResult.setErrorMessage(msg);
		activityContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNewDialog(2);
			}
		});
	}

	protected DialogInterface.OnClickListener OKbtn_Click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	protected DialogInterface.OnClickListener OKbtnError_Click = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activityContext.finish();
		}
	};

	protected void dismissActivitysProgressDialog() {
		// Nothing happens when there is no dialog or it is hidden, and an exception from dismiss
		// is printed and swallowed.
		if (progressDialog != null && progressDialog.isShowing()) {
			synchronized (locker) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
