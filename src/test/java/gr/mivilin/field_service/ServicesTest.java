/*
 * Covers the Services tab and ServicesSelectListActivity, which it starts for a result. add()
 * selects the Services tab, clicks add in the activity's options menu and builds the select list
 * from the recorded intent. show() and pick() choose a type in its spinner and tap a service, and
 * returnFrom() hands the finished list's result back through receiveResult. The fields activity
 * and request carry the current activity and the last request between these helpers, so a start
 * must come first, and returnFrom() must follow the add() it answers. tab() and popup() then read
 * and change the tab's rows.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import gr.mivilin.merchandize.MerchandizeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Services tab with its row popup, and adding services from the select list. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private FieldServiceActivity activity;
	/**
	 * Overwritten by each add(), so returnFrom() always answers the latest request.
	 */
	private ShadowActivity.IntentForResult request;

	private void start() throws Exception {
		MerchandizeApp.install().close();
		activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
	}

	private ServicesFragment servicesTab() {
		// Searches the fragment manager's fragments by type; the answer is null when no
		// ServicesFragment has been added.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof ServicesFragment)
				return (ServicesFragment) f;
		return null;
	}

	/** The Services tab's rows as shown: "*" marks the primary one, "!" a unique one. */
	private String tab() {
		ListView list = servicesTab().getListView();
		StringBuilder sb = new StringBuilder();
		// Reads laid-out child rows, not the adapter, so only rows on screen count; popup() taps
		// these same children.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			sb.append(i > 0 ? ", " : "").append(row.findViewById(R.id.ServicesListItemImage).getVisibility() == View.VISIBLE ? "*" : "")
					.append(MerchandizeApp.texts(row))
					.append(row.findViewById(R.id.ServicesListItemUniqueImage).getVisibility() == View.VISIBLE ? " !" : "");
		}
		return sb.toString();
	}

	/**
	 * Taps the Services tab and its menu "add" (the activity's options menu, which takes the
	 * shown tab's items); answers the select list started for a result, its first list loaded.
	 */
	private ServicesSelectListActivity add() {
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		MerchandizeApp.settle();
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((RoboMenuItem) menu.findItem(R.id.add)).click();
		// The recorded request is kept for returnFrom(); its intent also builds the select list.
		request = shadowOf(activity).getNextStartedActivityForResult();
		ServicesSelectListActivity select = Robolectric.buildActivity(ServicesSelectListActivity.class, request.intent).setup().get();
		MerchandizeApp.settle();
		return select;
	}

	private static ServicesSelectListFragment list(ServicesSelectListActivity select) {
		return (ServicesSelectListFragment) select.getSupportFragmentManager().findFragmentById(R.id.services_select_list_fragment);
	}

	/** Chooses this type in the spinner and answers the rows of its list. */
	@SuppressWarnings("unchecked")
	private static String show(ServicesSelectListActivity select, String type) {
		// ArrayAdapter.getPosition finds the entry by its text and gives -1 for a type the spinner
		// does not hold.
		Spinner spinner = select.findViewById(R.id.ServicesSelectListSpinner);
		// The two-argument form takes the framework's path (the shadow of setSelection(int) fires
		// the listener once more on its own).
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(type), false);
		MerchandizeApp.settle();
		ListView list = list(select).getListView();
		StringBuilder sb = new StringBuilder();
		// Builds every adapter row with getView, so the answer does not depend on layout.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? ", " : "").append(MerchandizeApp.texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/** Taps the service with this description under this type. */
	private static void pick(ServicesSelectListActivity select, String type, String service) {
		show(select, type);
		ListView list = list(select).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// endsWith matches the description after "CODE - ". The first match is tapped and the
			// method returns; fail() is reached only when no row matches.
			if (MerchandizeApp.texts(row).endsWith(service)) {
				list.performItemClick(row, i, 0);
				MerchandizeApp.settle();
				return;
			}
		}
		fail(service + " is not in the list");
	}

	/** The select list's menu "back". */
	private static void menuBack(ServicesSelectListActivity select) {
		Menu menu = new RoboMenu(select);
		// The select list's own options menu, built through onCreatePanelMenu, supplies the back
		// item.
		select.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((RoboMenuItem) menu.findItem(R.id.back)).click();
		MerchandizeApp.settle();
	}

	/** Hands the finished select list's result to FieldServiceActivity. */
	private void returnFrom(ServicesSelectListActivity select) {
		// The select list must already be finishing, through menu back, the back key or a unique
		// pick, before its result is handed over.
		assertTrue(select.isFinishing());
		shadowOf(activity).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		MerchandizeApp.settle();
	}

	/** Taps a row of the Services tab and a button of the popup it opens. */
	private void popup(int row, int button) {
		ListView list = servicesTab().getListView();
		list.performItemClick(list.getChildAt(row), row, 0);
		MerchandizeApp.settle();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		assertEquals("Remove | Make primary", MerchandizeApp.texts(window.getContentView()));
		window.getContentView().findViewById(button).performClick();
		MerchandizeApp.settle();
		assertFalse(window.isShowing());
	}

	@Test
	public void servicesOfTwoTypesArePickedAndTheFirstIsPrimary() throws Exception {
		start();
		ServicesSelectListActivity select = add();
		assertEquals("MNT-01 - Clean condenser, MNT-02 - Full overhaul", show(select, "Maintenance"));
		pick(select, "Maintenance", "Clean condenser");
		// A picked service leaves its type's list: after Clean condenser only Full overhaul
		// remains, and a Repair pick leaves Maintenance unchanged.
		assertEquals("MNT-02 - Full overhaul", show(select, "Maintenance"));
		pick(select, "Repair", "Replace thermostat");
		assertEquals("MNT-02 - Full overhaul", show(select, "Maintenance"));
		menuBack(select);
		returnFrom(select);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		// Returning lands on the Services tab, and the first service picked carries the primary
		// mark.
		assertEquals("*MNT-01 - Clean condenser, REP-02 - Replace thermostat", tab());
	}

	@Test
	public void thePopupMakesARowPrimaryAndRemovesRows() throws Exception {
		start();
		ServicesSelectListActivity select = add();
		pick(select, "Repair", "Replace compressor");
		pick(select, "Repair", "Replace thermostat");
		pick(select, "Maintenance", "Clean condenser");
		menuBack(select);
		returnFrom(select);
		assertEquals("*REP-01 - Replace compressor, REP-02 - Replace thermostat, MNT-01 - Clean condenser", tab());
		popup(2, R.id.ServicesPopUpMakePrimaryBtn);
		// Make primary moves the mark from row 0 to row 2.
		assertEquals("REP-01 - Replace compressor, REP-02 - Replace thermostat, *MNT-01 - Clean condenser", tab());
		popup(0, R.id.ServicesPopUpRemoveBtn);
		assertEquals("REP-02 - Replace thermostat, *MNT-01 - Clean condenser", tab());
		// Row 1 is now the primary MNT-01; removing it passes the mark to the one row left, and
		// the list used for saving agrees.
		popup(1, R.id.ServicesPopUpRemoveBtn);
		assertEquals("*REP-02 - Replace thermostat", tab());
		assertTrue(servicesTab().getAllServicesToSave().get(0).getIsPrimary());
	}

	@Test
	public void servicesAlreadyChosenAreLeftOutAndStayPrimary() throws Exception {
		start();
		ServicesSelectListActivity select = add();
		pick(select, "Maintenance", "Clean condenser");
		pick(select, "Repair", "Replace compressor");
		menuBack(select);
		returnFrom(select);
		select = add();
		// Services already on the tab are left out of the second select list.
		assertEquals("MNT-02 - Full overhaul", show(select, "Maintenance"));
		assertEquals("REP-02 - Replace thermostat", show(select, "Repair"));
		pick(select, "Repair", "Replace thermostat");
		// A hardware back key, down then up, also finishes the select list, just as the menu back
		// does.
		select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		MerchandizeApp.settle();
		returnFrom(select);
		// The earlier primary keeps its mark, and the new pick is appended after the existing
		// rows.
		assertEquals("*MNT-01 - Clean condenser, REP-01 - Replace compressor, REP-02 - Replace thermostat", tab());
	}

	@Test
	public void aLeeWithProprietaryServicesGetsOnlyThose() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// With haspropietaryservices set for leeid 1, both types list only the PRP services.
		db.execSQL("UPDATE lee SET haspropietaryservices = ? WHERE leeid = ?", new Object[] {1, 1});
		db.close();
		activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		ServicesSelectListActivity select = add();
		assertEquals("PRP-03 - Branded sticker renewal, PRP-02 - Branded unit swap", show(select, "Maintenance"));
		assertEquals("PRP-01 - Branded light box repair", show(select, "Repair"));
	}

	@Test
	public void aUniqueServiceReplacesTheOthersAndIsReplacedOnlyWhenConfirmed() throws Exception {
		start();
		ServicesSelectListActivity select = add();
		pick(select, "Maintenance", "Clean condenser");
		menuBack(select);
		returnFrom(select);
		select = add();
		pick(select, "Repair", "Replace compressor");
		pick(select, "Maintenance", "Full overhaul");
		// Full overhaul is unique: picking it finishes the select list without menuBack, and it
		// replaces both Clean condenser and Replace compressor without asking.
		returnFrom(select);
		assertEquals("*MNT-02 - Full overhaul !", tab());

		select = add();
		pick(select, "Maintenance", "Clean condenser");
		menuBack(select);
		returnFrom(select);
		// Adding a service while a unique one is on the tab asks first; the negative button keeps
		// the unique service alone.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.FieldServiceDeleteUniqueServiceDialogTitle), shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MerchandizeApp.settle();
		assertEquals("*MNT-02 - Full overhaul !", tab());

		select = add();
		pick(select, "Maintenance", "Clean condenser");
		menuBack(select);
		returnFrom(select);
		// The positive button replaces the unique service with the new pick, which becomes
		// primary.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MerchandizeApp.settle();
		assertEquals("*MNT-01 - Clean condenser", tab());
	}
}
