/*
 * Drives the Details tab and its save through static helpers that the script tests reuse.
 * details() closes the prepared database, keeps its path in the static field path, starts the
 * activity and selects the Details tab. ready() also hands back a picked service and fills the
 * mandatory failure description, so a save can pass. Later, rows() reopens that path read-only to
 * see what the save wrote. The tests set up data or configuration, act through taps, dialogs, the
 * menu and the back key, and compare the stored detail and vehicle stock rows before and after.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.merchandize.MerchandizeApp;
import gr.mivilin.merchandize.ScannerApp;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Details tab, the save and the back key; the rules of the save. */
@RunWith(RobolectricTestRunner.class)
public class DetailsAndSaveTest {
	/**
	 * Set by details() and read by rows(). Because it is static, it holds the database of the last
	 * details() call, so rows() must run after details() in the same test.
	 */
	static String path;

	/** Closes the database the test set up, starts the app and shows its Details tab. */
	static FieldServiceActivity details(SQLiteDatabase db, Bundle extras) {
		path = db.getPath();
		// The test's own connection is closed before the activity starts; from then on the file is
		// only read through rows().
		db.close();
		FieldServiceActivity activity = MerchandizeApp.start(extras).get();
		// Navigation index 3 is the Details tab when services are allowed; the missing-services
		// entry later leads to index 1, the Services tab.
		activity.getSupportActionBar().setSelectedNavigationItem(3);
		MerchandizeApp.settle();
		return activity;
	}

	/** As details(), then picks a service and fills the mandatory field, so that a save can pass. */
	static FieldServiceActivity ready(SQLiteDatabase db, Bundle extras) {
		FieldServiceActivity activity = details(db, extras);
		// Service id 3 comes back as the single, primary pick, and the saved rows then start with
		// a row whose ServiceID is 3.
		pickService(activity, "3");
		tap(activity, "Failure description");
		type("Fan blade cracked");
		return activity;
	}

	/** Hands a service back the way the services list does. */
	static void pickService(FieldServiceActivity activity, String id) {
		// Builds the result the services list returns: an ArrayList of Service under
		// EXTRAS_SELECTED_SERVICES with RESULT_OK. It is passed straight to onActivityResult with
		// the services request code.
		ArrayList<Service> picks = new ArrayList<Service>();
		picks.add(new Service(id, "", ""));
		picks.get(0).setIsPrimary(true);
		activity.onActivityResult(FieldServiceActivity.REQUEST_CODE_SERVICES_TO_SERVICES_LIST, Activity.RESULT_OK,
				new Intent().putExtra(ServicesSelectListFragment.EXTRAS_SELECTED_SERVICES, picks));
		MerchandizeApp.settle();
	}

	/** The Details row whose text starts with this title (a tap runs the list's item click). */
	static View row(FieldServiceActivity activity, String title, boolean tap) {
		ListView list = activity.getDamageRecordsDetailFragment().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// Only enabled rows match, so headings are skipped. When tap is set, performItemClick
			// must also report that a listener ran; otherwise the search moves on and can end with
			// null.
			if (list.getAdapter().isEnabled(i) && MerchandizeApp.texts(view).startsWith(title) && (!tap || list.performItemClick(view, i, 0))) {
				MerchandizeApp.settle();
				return view;
			}
		}
		// Reached when no enabled row starts with the title; callers that chain findViewById on
		// the result then throw.
		return null;
	}

	/** The Details tab's rows as shown, joined by "; ". */
	static String shown(FieldServiceActivity activity) {
		ListView list = activity.getDamageRecordsDetailFragment().getListView();
		String shown = "";
		// Loops over getCount() rather than the child views, so rows scrolled off screen are
		// included.
		for (int i = 0; i < list.getCount(); i++)
			shown += (i > 0 ? "; " : "") + MerchandizeApp.texts(list.getAdapter().getView(i, null, list));
		return shown;
	}

	static void tap(FieldServiceActivity activity, String title) {
		row(activity, title, true);
	}

	/** Types into the open value dialog and presses its OK. */
	static void type(String text) {
		// Reads the latest dialog, so it must follow the tap that opened the value dialog; the
		// text is set before OK is pressed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.DamageRecordsDetailValue)).setText(text);
		dialog.findViewById(R.id.DamageRecordsDetailOKButton).performClick();
		MerchandizeApp.settle();
	}

	/** The Details tab's menu "save", as the action bar runs it. */
	static void save(FieldServiceActivity activity) {
		activity.getSupportActionBar().setSelectedNavigationItem(3);
		// The fragment's own onCreateOptionsMenu fills a fake menu, and its save item is clicked
		// as the action bar would click it.
		RoboMenu menu = new RoboMenu(activity);
		activity.getDamageRecordsDetailFragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
		((RoboMenuItem) menu.findItem(R.id.save)).click();
		MerchandizeApp.settle();
	}

	/** Presses a button of the latest alert. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		MerchandizeApp.settle();
	}

	static void back(FieldServiceActivity activity) {
		activity.onBackPressed();
		MerchandizeApp.settle();
	}

	/** The list of the "Mandatory fields missing" dialog. */
	static ListView missing() {
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.NotCompletedMandatoryFieldDialogListView);
	}

	/** The title that the dialog shows on screen, or null when it shows none. */
	static String title(Dialog dialog) {
		TextView title = dialog.findViewById(android.R.id.title);
		// isShown() is false when the title view or one of its parents is hidden, so a dialog with
		// a hidden title area answers null.
		return title != null && title.isShown() ? title.getText().toString() : null;
	}

	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Answers null when there is no alert or the latest one is no longer showing, so tests can
		// tell a shown message from none.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	/** The rows of a query on the host's database, columns joined by " ", rows by "; ". */
	static String rows(String sql, String... args) {
		// Opens a separate read-only connection on the same file at each call, so it sees only
		// what the activity has committed.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, args)) {
			// Each row's first column is preceded by "; " once the builder holds text, and later
			// columns by a space; a null column prints as the text null.
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(i > 0 ? " " : sb.length() > 0 ? "; " : "").append(c.getString(i));
		}
		db.close();
		return sb.toString();
	}

	static String recordRows() {
		// In SQLite, IS NULL gives 0 or 1, so rows with a ServiceID sort first, then rows with an
		// stiid in stiid order, then the row without either. For example: "3 …; null 102 …; null
		// 105 …; null null … Fan blade cracked 1520".
		return rows("SELECT ServiceID, stiid, qtya, DRTechnicianComments, DRFailureDescr, DRMeterReading FROM tblDamageRecordsDetail"
				+ " WHERE DamageRecordID = ? ORDER BY ServiceID IS NULL, stiid IS NULL, stiid", MerchandizeApp.DAMAGE_RECORD_ID);
	}

	/** Native graphics lay the pager's pages out as a device does. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachFieldTypeTakesItsValue() throws Exception {
		ScannerApp.install();
		SQLiteDatabase db = MerchandizeApp.install();
		// Renames the pick list value with code DAMAGE; the radio group then lists it among the
		// failure causes, and the row shows it once it is chosen.
		db.execSQL("UPDATE tblPickListValues SET Descr = 'Physical_damage' WHERE Code = 'DAMAGE'");
		FieldServiceActivity activity = details(db, MerchandizeApp.extras());
		// The page is laid out in the pager, so its rows are on screen.
		assertTrue(activity.getDamageRecordsDetailFragment().getListView().getChildCount() > 0);
		tap(activity, "Failure description");
		assertEquals("Failure description", title(ShadowDialog.getLatestDialog()));
		type("Fan blade cracked");
		tap(activity, "Meter reading");
		assertEquals("Meter reading", title(ShadowDialog.getLatestDialog()));
		type("1600");
		tap(activity, "Temperature");
		type("4.5");
		tap(activity, "Failure cause");
		Dialog picks = ShadowDialog.getLatestDialog();
		RadioGroup group = picks.findViewById(R.id.DamageRecordsDetailRadioGroup);
		assertEquals("Normal wear | Physical_damage | Power surge", MerchandizeApp.texts(group));
		// Child 1 is the second choice in the listed order, Physical_damage.
		group.check(group.getChildAt(1).getId());
		picks.findViewById(R.id.DamageRecordsDetailOKButton).performClick();
		tap(activity, "Visit date");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January; the row shows the date day first, as
		// 09-01-2024.
		date.updateDate(2024, 0, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(activity, "Arrival time");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MerchandizeApp.settle();
		// The Seal code row is not tapped: its input image opens the value dialog, and its scan
		// image hands off to the scanner.
		row(activity, "Seal code", false).findViewById(R.id.DamageRecordsDetailListItemInputImage).performClick();
		type("SEAL-1");
		assertTrue(shown(activity).contains("Seal code | SEAL-1;"));
		row(activity, "Seal code", false).findViewById(R.id.DamageRecordsDetailListItemScanImage).performClick();
		// The scanned code replaces the typed SEAL-1, as the expected text below shows.
		assertTrue(ScannerApp.scan(activity, "SEAL-778"));

		// Visit and Findings are headings with their fields below them. The mandatory Failure
		// description carries (*), and the unset Photo shows a blank value.
		assertEquals("Visit; Photo |  ; Seal code | SEAL-778; Arrival time | 09:30; Visit date | 09-01-2024; Findings; Temperature | 4.5;"
				+ " Meter reading | 1600; Failure cause | Physical_damage; Failure description (*) | Fan blade cracked", shown(activity));
		tap(activity, "Photo");
		// The IMAGE type has no editor, so a tap only posts a toast that names the type.
		assertEquals("Unsupported field type: IMAGE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheRecordInOneGoAndFinishes() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// With CheckStockInFieldService on, the save also writes vehicle stock rows with a null
		// ReplID, which are checked below.
		db.execSQL("UPDATE Configuration SET configvalue = ? WHERE configcode = 'CheckStockInFieldService'", new Object[] {"1"});
		FieldServiceActivity activity = ready(db, MerchandizeApp.extras());
		save(activity);
		assertEquals(activity.getString(R.string.DamageRecordsDetailFragmentSaveSuccessfullDialogText), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// In recordRows() order: service 3, then parts 102 and 105 with quantities 1 and 2, then
		// the detail row with the typed description and a meter reading of 1520 that this test did
		// not type.
		assertEquals("3 null null null null null; null 102 1 Contacts burnt null null; null 105 2 null null null;"
				+ " null null null null Fan blade cracked 1520", recordRows());
		assertEquals("2 2; 5 4", rows("SELECT VehicleStockID, SalesQty FROM tblVehicleStock WHERE ReplID IS NULL"));
		assertEquals("0", rows("SELECT count(*) FROM tblDamageRecordsDetail WHERE DamageRecordDetailID LIKE '0D000001%'"));
		assertEquals("1", rows("SELECT count(*) FROM tblDamageRecordsDetail WHERE DamageRecordDetailID LIKE '0D000002%'"));
	}

	@Test
	public void backOffersOkSaveAndCancel() throws Exception {
		FieldServiceActivity activity = ready(MerchandizeApp.install(), MerchandizeApp.extras());
		back(activity);
		assertEquals(activity.getString(R.string.FieldServiceExitDialogMessage), alert());
		// The negative button only dismisses the exit alert; the activity stays open.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back(activity);
		// The neutral button saves, as the stored description shows, and finishes with RESULT_OK.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(recordRows().contains("Fan blade cracked"));

		// A fresh install with nothing picked: the positive button leaves without saving and sets
		// RESULT_CANCELED.
		activity = details(MerchandizeApp.install(), MerchandizeApp.extras());
		back(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void missingMandatoryEntriesAreListedAndATapLeadsToThem() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// Clearing the comments of stock item 102, the Thermostat, makes that part miss a
		// mandatory entry under the Spare parts tab.
		db.execSQL("UPDATE tblDamageRecordsDetail SET DRTechnicianComments = NULL WHERE stiid = ?", new Object[] {102});
		FieldServiceActivity activity = details(db, MerchandizeApp.extras());
		String before = recordRows();
		save(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String listed = "";
		for (int i = 0; i < missing().getCount(); i++)
			listed += MerchandizeApp.texts(missing().getAdapter().getView(i, null, missing())) + "; ";
		assertEquals("In the Details tab | Failure description; In the Spare parts tab | Thermostat; "
				+ "In the Services tab | Add at least one service; ", listed);
		// Entry 2 is the Services entry; tapping it dismisses the dialog and selects navigation
		// index 1.
		missing().getAdapter().getView(2, null, missing()).performClick();
		MerchandizeApp.settle();
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertFalse(dialog.isShowing());
		// Saving again reopens the list; entry 0 leads back to the Details tab and sets the
		// failing row's background to the colour checked below.
		save(activity);
		missing().getAdapter().getView(0, null, missing()).performClick();
		MerchandizeApp.settle();
		assertEquals(3, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Color.rgb(238, 154, 0), ((ColorDrawable) row(activity, "Failure description", false).getBackground()).getColor());
		// Neither refused save wrote anything.
		assertEquals(before, recordRows());

		db = MerchandizeApp.install();
		// On a fresh install, only Failure description and the services entry fail; with
		// MANDATORYONESERVICE at 0, the list keeps just one entry.
		db.execSQL("UPDATE Configuration SET configvalue = ? WHERE configcode = 'MANDATORYONESERVICE'", new Object[] {"0"});
		save(details(db, MerchandizeApp.extras()));
		assertEquals(1, missing().getCount());
	}

	@Test
	public void aVisitShorterThanTheServicesNeedIsNotSaved() throws Exception {
		Bundle extras = MerchandizeApp.extras();
		extras.putInt("CheckServiceMinTime", 1);
		// CheckServiceMinTime turns the time check on, and startVisitDate puts the visit start ten
		// minutes back.
		extras.putLong("startVisitDate", System.currentTimeMillis() - 10 * 60000L);
		FieldServiceActivity activity = ready(MerchandizeApp.install(), extras);
		pickService(activity, "2");
		String before = recordRows();
		save(activity);
		// The message is formatted with 30 and 10: the time the picked services require against
		// the 10 minutes since startVisitDate.
		assertEquals(activity.getString(R.string.DamageRecordsDetailMinimumRequiredTimeNotSurpassed, 30, 10), alert());
		assertFalse(activity.isFinishing());
		assertEquals(before, recordRows());
	}

	@Test
	public void aFailingCommandRollsTheWholeSaveBack() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		db.execSQL("UPDATE Configuration SET configvalue = ? WHERE configcode = 'CheckStockInFieldService'", new Object[] {"1"});
		// The trigger aborts only the insert that carries a failure description. Any service, part
		// or stock writes this save made must be undone along with it.
		db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON tblDamageRecordsDetail WHEN NEW.DRFailureDescr IS NOT NULL"
				+ " BEGIN SELECT RAISE(ABORT, 'detail row refused'); END");
		FieldServiceActivity activity = ready(db, MerchandizeApp.extras());
		String before = recordRows();
		save(activity);
		assertTrue(alert(), alert().contains("detail row refused"));
		assertFalse(activity.isFinishing());
		assertEquals(before, recordRows());
		// A passing save with the stock check on leaves rows with a null ReplID; after the
		// rollback there are none.
		assertEquals("", rows("SELECT VehicleStockID FROM tblVehicleStock WHERE ReplID IS NULL"));
	}
}
