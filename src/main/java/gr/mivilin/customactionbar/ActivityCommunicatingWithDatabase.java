/*
 * Shows non-cancelable alert dialogs for database outcomes from an activity, and can be called
 * from any thread. showFatalMessage and showInformativeMessage store the text in the shared
 * generalResult, then queue showNewDialog on the UI thread, which reads the text back. The fatal
 * dialog's OK button finishes the activity, while the informative one's only closes the alert.
 */
package gr.mivilin.customactionbar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.mivilin.databasecommunication.DbResult;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.field_service.R;

/**
 * Κλάση Activity
 * 
 * Υποστηρίζει την επικοινωνία με τη βάση
 * μαζί με διάφορα κουμπιά για μηνύματα επιτυχίας/αποτυχίας
 * 
 */

public class ActivityCommunicatingWithDatabase extends CustomFragmentActivity {
	protected Object locker = new Object();
	protected IResult generalResult;

	/**
	 * Type 1 wires the listener that finishes the activity, and type 2 wires the one that only
	 * closes the alert.
	 */
	private void showNewDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCommunicatingWithDatabase.this);
		switch(type) {
		// Κρίσιμο μήνυμα
		case 1:
			builder.setCancelable(false);
			builder.setTitle(R.string.MainAlertDialogTitle);
			builder.setMessage(generalResult.getErrorMessage());
			builder.setNeutralButton(R.string.OKAlertBtn, OKbtnError_Click);
			break;
		// Απλό μήνυμα
		case 2:
			builder.setCancelable(false);
			builder.setTitle(R.string.MainAlertDialogTitle);
			builder.setMessage(generalResult.getErrorMessage());
			builder.setNeutralButton(R.string.OKAlertBtn, OKbtn_Click);
			break;
		}
		builder.create().show();
	}
	
	public void showFatalMessage(String msg) {
		// Created on first use so a message can be shown before generalResult has been set.
		if (generalResult == null)
			generalResult = new DbResult<Object>();
		generalResult.setErrorOccured(true);
		generalResult.setErrorMessage(msg);
		// The dialog reads its message from generalResult when the task runs, not from msg.
		runOnUiThread(new Runnable() {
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
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNewDialog(2);					
			}
		});
	}

	// Ενέργειες κουμπιών στα popup messages
	protected DialogInterface.OnClickListener OKbtn_Click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	protected DialogInterface.OnClickListener OKbtnError_Click = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			ActivityCommunicatingWithDatabase.this.finish();
		}
	};
	/**
	 * Wraps the method below so the dismissal can be passed wherever a Runnable is taken, such as
	 * runOnUiThread.
	 */
	protected Runnable dismissActivitysProgressDialog = new Runnable() {
		public void run() {
			dismissActivitysProgressDialog();
		}
	};

	protected void dismissActivitysProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissal runs under the shared locker, and any exception from dismiss is printed
			// and dropped.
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
