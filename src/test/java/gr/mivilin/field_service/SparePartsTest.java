/*
 * Drives the Spare parts tab of FieldServiceActivity under Robolectric, from quantity editing to
 * picking, scanning and special values. Each test builds the demo database with
 * MerchandizeApp.install, may edit rows, then calls start, which closes the database, switches on
 * configuration codes and opens the tab. The helpers tap rows, press dialog buttons or click menu
 * items, then call MerchandizeApp.settle so queued AsyncTasks and the main looper finish before
 * rows are read as their joined TextView texts. The activity and the last selection request live
 * in static fields, so start must run before the other helpers and openList before back.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import gr.mivilin.databasecommunication.DatabaseTransaction;
import gr.mivilin.databasecommunication.UpdateCommand;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;
import gr.mivilin.merchandize.MerchandizeApp;
import gr.mivilin.merchandize.ScannerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Spare parts tab, adding parts from the list and by scanning, special modes. */
@RunWith(RobolectricTestRunner.class)
public class SparePartsTest {
	/**
	 * Ids of the quantity dialog's buttons and field, passed to press and type.
	 */
	static final int PLUS = R.id.SparePartsPopUpAddBtn, MINUS = R.id.SparePartsPopUpMinusBtn, OK = R.id.SparePartsPopUpOKBtn,
			QUANTITY = R.id.SparePartsPopUpQuantityEditText;
	/**
	 * The two rows the demo record starts with, as row flattens them; tests derive changed rows
	 * from these with replace.
	 */
	static final String LED = "LED-500 - LED lamp | Quantity: 2.0 Max quantity: 1000.0";
	static final String THERMOSTAT = "THR-200 - Thermostat (*) | Quantity: 1.0 Max quantity: 1000.0 | Contacts burnt";
	/**
	 * Set by start and read by every helper; a later start in the same test replaces it.
	 */
	static FieldServiceActivity activity;
	/**
	 * The request caught by openList, kept so back can deliver the selection screen's result
	 * against the same intent.
	 */
	static ShadowActivity.IntentForResult request;

	/** Closes the set-up database, turns these settings on, starts, shows Spare parts. */
	static ListView start(SQLiteDatabase db, String... settings) {
		// Each named configuration code is set to "1" on the still-open handle, before it is
		// closed and the app starts.
		for (String setting : settings)
			db.execSQL("UPDATE Configuration SET configvalue = ? WHERE configcode = ?", new Object[] {"1", setting});
		db.close();
		activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		// Index 2 is Spare parts when all four tabs are shown; settle lets the page and its list
		// load.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		MerchandizeApp.settle();
		return activity.getSparePartsFragment().getListView();
	}

	/** The Spare parts tab's menu item, as the action bar runs it. */
	static void menu(int id) {
		// A fresh RoboMenu filled by the fragment's own onCreateOptionsMenu, so the clicked item
		// is the one the fragment inflates.
		RoboMenu menu = new RoboMenu(activity);
		activity.getSparePartsFragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
		((RoboMenuItem) menu.findItem(id)).click();
		MerchandizeApp.settle();
	}

	/**
	 * Builds a new view for the position and flattens its texts; newlines become spaces so a row
	 * compares as one line.
	 */
	static String row(ListView list, int position) {
		return MerchandizeApp.texts(list.getAdapter().getView(position, null, list)).replace('\n', ' ');
	}

	/**
	 * Rows joined by ", "; an empty list gives "", which the filter test compares against.
	 */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? ", " : "").append(row(list, i));
		return sb.toString();
	}

	/**
	 * Answers the latest dialog Robolectric has seen, which is this tap's dialog only if the tap
	 * opened one.
	 */
	static Dialog tap(ListView list, int position) {
		list.performItemClick(null, position, 0);
		MerchandizeApp.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of a row; answers the dialog shown last. */
	static Dialog click(ListView list, int position, int view) {
		// The row view is built anew from the adapter rather than taken from the laid-out list,
		// then the given child is clicked.
		list.getAdapter().getView(position, null, list).findViewById(view).performClick();
		MerchandizeApp.settle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Buttons are clicked in order before one settle: PLUS, PLUS, MINUS on 2.0 leaves 3.0.
	 */
	static void press(Dialog dialog, int... buttons) {
		for (int button : buttons)
			dialog.findViewById(button).performClick();
		MerchandizeApp.settle();
	}

	/**
	 * No settle follows, because the tests always press a button such as OK next.
	 */
	static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/**
	 * String.valueOf gives the text of the latest AlertDialog's message, which tests compare with
	 * resource strings.
	 */
	static String alert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Menu "add": the selection screen, started. */
	static SparePartsSelectListActivity openList() {
		// Robolectric records the started activity without launching it, so the selection screen
		// is built by hand from the recorded intent.
		menu(R.id.add);
		request = shadowOf(activity).getNextStartedActivityForResult();
		SparePartsSelectListActivity screen = Robolectric.buildActivity(SparePartsSelectListActivity.class, request.intent).setup().get();
		MerchandizeApp.settle();
		return screen;
	}

	static ListView listOf(SparePartsSelectListActivity screen) {
		// The list lives in the screen's fragment, found by its layout id.
		return ((SparePartsSelectListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.spare_parts_select_list_fragment)).getListView();
	}

	/** Picks a category as its drop-down does (one selection event). */
	static ListView category(SparePartsSelectListActivity screen, int position) {
		((Spinner) screen.findViewById(R.id.SparePartsSelectListSpinner)).setSelection(position, false);
		// settle lets the selection reload the list before it is read.
		MerchandizeApp.settle();
		return listOf(screen);
	}

	static ListView filter(SparePartsSelectListActivity screen, String text) {
		((EditText) screen.findViewById(R.id.SparePartsListFilterTxt)).setText(text);
		// settle lets the filter apply before the list is read.
		MerchandizeApp.settle();
		return listOf(screen);
	}

	static void back(SparePartsSelectListActivity screen) {
		// Robolectric does not carry results between activities, so the screen's result code and
		// intent are handed to the tab's activity for the caught request.
		screen.onBackPressed();
		shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		MerchandizeApp.settle();
	}

	static void scan(String code) {
		// The scan menu item launches the scanner; ScannerApp.scan reports whether it could answer
		// that request, and the test fails if not.
		menu(R.id.scan);
		assertTrue(ScannerApp.scan(activity, code));
	}

	@Test
	public void tappingAPartEditsItsQuantityAndRemoveTakesItOff() throws Exception {
		// The lamp goes from 2.0 to 3.0 through the buttons and the thermostat from 1.0 to the
		// typed 7.5; removing row 0 then leaves the thermostat alone.
		ListView list = start(MerchandizeApp.install());
		assertEquals(LED + ", " + THERMOSTAT, rows(list));
		Dialog dialog = tap(list, 0);
		press(dialog, PLUS, PLUS, MINUS);
		assertEquals("LED-500 - LED lamp | - | 3.0 | + | Remove | OK", MerchandizeApp.texts(dialog.getWindow().getDecorView()));
		press(dialog, OK);
		// OK writes the dialog's quantity back into the row.
		assertEquals(LED.replace("2.0", "3.0"), row(list, 0));
		dialog = tap(list, 1);
		type(dialog, QUANTITY, "7.5");
		press(dialog, OK);
		press(tap(list, 0), R.id.SparePartsPopUpRemoveBtn);
		assertEquals(THERMOSTAT.replace("1.0 Max", "7.5 Max"), rows(list));
	}

	@Test
	public void theQuantityLimitsRefuseAndKeepTheOldQuantity() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// With a cap of 3, PLUS from 2 reaches 3 and the second PLUS is refused with a toast;
		// three MINUS then stop at 1.0 rather than reaching 0.
		db.execSQL("UPDATE tblDamageRecordsDetail SET maxqty = ? WHERE stiid = ?", new Object[] {3, 105});
		ListView list = start(db);
		Dialog dialog = tap(list, 0);
		press(dialog, PLUS, PLUS);
		assertEquals(activity.getString(R.string.SparePartsFragmentMaxQuantityReached), getTextOfLatestToast());
		press(dialog, MINUS, MINUS, MINUS);
		assertEquals("LED-500 - LED lamp | - | 1.0 | + | Remove | OK", MerchandizeApp.texts(dialog.getWindow().getDecorView()));
		// A typed 4 above the cap and a typed 0 are each refused by OK with their toast.
		type(dialog, QUANTITY, "4");
		press(dialog, OK);
		assertEquals(activity.getString(R.string.SparePartsFragmentMaxQuantityReached), getTextOfLatestToast());
		dialog = tap(list, 0);
		type(dialog, QUANTITY, "0");
		press(dialog, OK);
		assertEquals(activity.getString(R.string.SparePartsFragmentZeroQuantityReached), getTextOfLatestToast());
		// Neither refused OK changed the saved 2.0, and the new cap shows as Max quantity: 3.0.
		assertEquals("LED-500 - LED lamp | Quantity: 2.0 Max quantity: 3.0", row(list, 0));
	}

	@Test
	public void withStockCheckTheStockLimitsAndRemovingASavedPartQueuesItsStockUpdate() throws Exception {
		ScannerApp.install();
		// With CheckStockInFieldService on, PLUS twice on the thermostat hits the stock limit, and
		// a typed 3 is refused, so its row keeps 1.0.
		ListView list = start(MerchandizeApp.install(), "CheckStockInFieldService");
		Dialog dialog = tap(list, 1);
		press(dialog, PLUS, PLUS);
		assertEquals(activity.getString(R.string.SparePartsFragmentStockQuantityReached), getTextOfLatestToast());
		type(dialog, QUANTITY, "3");
		press(dialog, OK);
		assertEquals(THERMOSTAT, row(list, 1));

		// Removes the lamp, scans a part in and removes that too; only the thermostat is left, and
		// the selection screen then offers the lamp among its choices.
		press(tap(list, 0), R.id.SparePartsPopUpRemoveBtn);
		scan("5200000000103");
		press(tap(list, 1), R.id.SparePartsPopUpRemoveBtn);
		assertEquals(THERMOSTAT, rows(list));
		assertEquals("CMP-100 - Compressor, FAN-300 - Fan motor, LED-500 - LED lamp", rows(listOf(openList())));

		// The queued commands, run as Save runs them: the 2 saved lamps go back to the stock.
		FieldServiceDBCommunicationProperties db = new FieldServiceDBCommunicationProperties(activity);
		// The stock commands the app queued on FieldServiceApp run here in one DatabaseTransaction
		// against the host database.
		DatabaseTransaction save = new DatabaseTransaction(activity, null, db);
		for (UpdateCommand command : ((FieldServiceApp) activity.getApplication()).getVehicleStockUpdateCommands())
			save.addCommandForTransaction(command);
		save.executeTransaction();
		// Opened read-only to read the result after the transaction has run.
		SQLiteDatabase host = SQLiteDatabase.openDatabase(db.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
		String stock = DatabaseUtils.stringForQuery(host, "SELECT group_concat(VehicleStockID || ' ' || SalesQty) FROM tblVehicleStock WHERE ReplID IS NULL", null);
		host.close();
		assertEquals("5 0.0", stock);

		// A saved quantity above the stock now opens as the stock, which plus keeps and OK takes.
		SQLiteDatabase lessStock = MerchandizeApp.install();
		// SalesQty 9 on this stock row makes the saved 2.0 open as 1.0; PLUS is held there and OK
		// saves 1.0.
		lessStock.execSQL("UPDATE tblVehicleStock SET SalesQty = ? WHERE stiid = ?", new Object[] {9, 105});
		list = start(lessStock, "CheckStockInFieldService");
		press(tap(list, 0), PLUS, OK);
		assertEquals(LED.replace("2.0", "1.0"), row(list, 0));
	}

	@Test
	public void addPicksPartsUnderAllAndACategoryAndTheTabShowsThem() throws Exception {
		// Under All the list shows three parts; tapping one picks it and removes it from the list.
		ListView tab = start(MerchandizeApp.install());
		SparePartsSelectListActivity screen = openList();
		assertEquals("CMP-100 - Compressor, GSK-400 - Door gasket, FAN-300 - Fan motor", rows(listOf(screen)));
		tap(listOf(screen), 0);
		// Category 2 lists the two remaining parts; the filter then narrows them to the fan motor,
		// which is picked.
		assertEquals("GSK-400 - Door gasket, FAN-300 - Fan motor", rows(category(screen, 2)));
		tap(filter(screen, "fan"), 0);
		// back returns both picks to the tab, each with quantity 1.0 and its own maximum.
		back(screen);
		assertEquals(LED + ", " + THERMOSTAT + ", CMP-100 - Compressor (*) | Quantity: 1.0 Max quantity: 1.0"
				+ ", FAN-300 - Fan motor | Quantity: 1.0 Max quantity: 4.0", rows(tab));
		screen = openList();
		// Reopened, the spinner still has three entries, and only the unpicked gasket is listed.
		assertEquals(3, ((Spinner) screen.findViewById(R.id.SparePartsSelectListSpinner)).getCount());
		assertEquals("GSK-400 - Door gasket", rows(listOf(screen)));
	}

	@Test
	public void theListFollowsTheLeeAndTheModelSetting() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// With every customer on leeid 3 the fuse is added to the list, and category 1 holds it
		// alone.
		db.execSQL("UPDATE CUS SET leeid = ?", new Object[] {3});
		start(db);
		SparePartsSelectListActivity screen = openList();
		assertEquals("CMP-100 - Compressor, GSK-400 - Door gasket, FAN-300 - Fan motor, FUS-700 - Fuse", rows(listOf(screen)));
		assertEquals("FUS-700 - Fuse", rows(category(screen, 1)));

		// IgnoreSparePartsPerModel adds the power cable instead, and scanning puts it on the tab
		// as the third row.
		ListView tab = start(MerchandizeApp.install(), "IgnoreSparePartsPerModel");
		screen = openList();
		assertEquals("CMP-100 - Compressor, GSK-400 - Door gasket, FAN-300 - Fan motor, CBL-600 - Power cable", rows(listOf(screen)));
		assertEquals("CBL-600 - Power cable", rows(category(screen, 1)));
		ScannerApp.install();
		scan("5200000000106");
		assertEquals("CBL-600 - Power cable | Quantity: 1.0 Max quantity: 3.0", row(tab, 2));
	}

	@Test
	public void anOlderTableWithoutTheQuantityColumnsStillListsTheParts() throws Exception {
		for (int leeid : new int[] {1, 3}) {
			SQLiteDatabase db = MerchandizeApp.install();
			// Copying three columns, dropping the table and renaming the copy leaves it without
			// its quantity columns.
			db.execSQL("CREATE TABLE older AS SELECT stiid, leeid, FAModelID FROM tblSparepartsPerModelPerLeeNEW");
			db.execSQL("DROP TABLE tblSparepartsPerModelPerLeeNEW");
			db.execSQL("ALTER TABLE older RENAME TO tblSparepartsPerModelPerLeeNEW");
			db.execSQL("UPDATE CUS SET leeid = ?", new Object[] {leeid});
			start(db);
			SparePartsSelectListActivity screen = openList();
			String all = "CMP-100 - Compressor, GSK-400 - Door gasket, FAN-300 - Fan motor";
			// Both leeid values must still list their parts: leeid 3 adds the fuse.
			assertEquals(leeid == 3 ? all + ", FUS-700 - Fuse" : all, rows(listOf(screen)));
			// For leeid 3 category 1 holds only the fuse; for leeid 1 category 2 lists all three.
			assertEquals(leeid == 3 ? "FUS-700 - Fuse" : all, rows(category(screen, leeid == 3 ? 1 : 2)));
		}
	}

	@Test
	public void theFilterMatchesWordStartsAndAPickLeavesTheOthersListed() throws Exception {
		start(MerchandizeApp.install());
		SparePartsSelectListActivity screen = openList();
		// Matching ignores case and works at word starts: MOT finds motor, otor finds nothing, and
		// gsk matches a part code.
		assertEquals("FAN-300 - Fan motor", rows(filter(screen, "MOT")));
		assertEquals("", rows(filter(screen, "otor")));
		assertEquals("GSK-400 - Door gasket", rows(filter(screen, "gsk")));
		tap(filter(screen, "fan"), 0);
		// After the fan motor is picked, an empty filter lists the other two.
		assertEquals("CMP-100 - Compressor, GSK-400 - Door gasket", rows(filter(screen, "")));
	}

	@Test
	public void scanAddsThePartWithThatFactoryCode() throws Exception {
		ScannerApp.install();
		ListView list = start(MerchandizeApp.install());
		// The part with the scanned code is appended to the tab with quantity 1.0.
		scan("5200000000103");
		assertEquals(LED + ", " + THERMOSTAT + ", FAN-300 - Fan motor | Quantity: 1.0 Max quantity: 4.0", rows(list));
	}

	@Test
	public void noScannerADuplicateOrAnUnknownCodeGiveTheirMessages() throws Exception {
		ListView list = start(MerchandizeApp.install());
		// Without a scanner the menu item toasts and opens the scanner's store page.
		menu(R.id.scan);
		assertEquals(activity.getString(R.string.BarcodeScanningAppNotFound), getTextOfLatestToast());
		assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(activity).getNextStartedActivity().getDataString());
		ScannerApp.install();
		// A code already on the tab and an unknown code each get an alert, and the rows stay as
		// they were.
		scan("5200000000105");
		assertEquals(activity.getString(R.string.SparePartsFragmentAllreadyAdded), alert());
		scan("5200000000999");
		assertEquals(activity.getString(R.string.SparePartsFragmentSparePartNotFound, "5200000000999"), alert());
		assertEquals(LED + ", " + THERMOSTAT, rows(list));
	}

	@Test
	public void specialModesTakeATypedOrScannedValueACommentOrAPick() throws Exception {
		ScannerApp.install();
		SQLiteDatabase db = MerchandizeApp.install();
		// Clears the pick-list code NEW, so no pick-list value has that code.
		db.execSQL("UPDATE tblPickListValues SET Code = NULL WHERE Code = 'NEW'");
		ListView list = start(db);
		scan("5200000000101");
		scan("5200000000103");
		// Row 2 takes a value typed in the input dialog, then a scanned value replaces it.
		Dialog dialog = click(list, 2, R.id.SparePartsListItemInputImage);
		type(dialog, R.id.SparePartsDetailValue, "SN-1");
		press(dialog, R.id.SparePartsDetailOKButton);
		assertTrue(row(list, 2).endsWith("| SN-1"));
		click(list, 2, R.id.SparePartsListItemScanImage);
		ScannerApp.scan(activity, "SN-2");
		assertTrue(row(list, 2).endsWith("| SN-2"));

		// The thermostat row's input dialog takes a comment, shown at the end of the row.
		dialog = click(list, 1, R.id.SparePartsListItemInputImage);
		type(dialog, R.id.SparePartsDetailValue, "Contacts replaced");
		press(dialog, R.id.SparePartsDetailOKButton);
		assertTrue(row(list, 1).endsWith("| Contacts replaced"));

		// The arrow opens a pick list; the chosen entry shows its label on the row, while the part
		// to save keeps the code REFURB.
		click(list, 3, R.id.SparePartsListItemArrowImage);
		ListView values = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Refurbished part", values.getAdapter().getItem(1));
		shadowOf(values).performItemClick(1);
		MerchandizeApp.settle();
		assertEquals("FAN-300 - Fan motor | Quantity: 1.0 Max quantity: 4.0 | Refurbished part", row(list, 3));
		assertEquals("REFURB", activity.getSparePartsFragment().getAllSparePartsToSave().get(3).getSpecialModeStoreValue());
	}
}
