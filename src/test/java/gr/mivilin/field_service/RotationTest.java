/*
 * Checks that recreating FieldServiceActivity keeps its tabs and what they show. screens() selects
 * each tab from last to first and prepends MerchandizeApp.describe() of the activity, so the text
 * reads in tab order and ends with the first tab selected again. Comparing that text before and
 * after controller.recreate() covers the tabs, their order and their rows. The first test adds a
 * service through the select list and a part through a scan before recreating; the second uses
 * records that allow no services.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import gr.mivilin.merchandize.MerchandizeApp;
import gr.mivilin.merchandize.ScannerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A recreated FieldServiceActivity keeps its tabs, in order, and their rows. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

	/** Every tab in turn as the screen shows it, then back on the first. */
	private static String screens(FieldServiceActivity activity) {
		ActionBar bar = activity.getSupportActionBar();
		StringBuilder sb = new StringBuilder();
		// Walking down from the last tab leaves tab 0 selected, so a later call starts from the
		// same state; insert(0, …) keeps the output in tab order.
		for (int i = bar.getTabCount() - 1; i >= 0; i--) {
			bar.selectTab(bar.getTabAt(i));
			MerchandizeApp.settle();
			sb.insert(0, MerchandizeApp.describe(activity));
		}
		return sb.toString();
	}

	private static Menu menu(FieldServiceActivity activity, Fragment fragment) {
		Menu menu = new RoboMenu(activity);
		// The fragment's own onCreateOptionsMenu fills a fake menu, so its items can be clicked
		// directly.
		fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
		return menu;
	}

	@Test
	public void aRecreatedActivityKeepsItsTabsAndTheirRows() throws Exception {
		MerchandizeApp.install().close();
		ScannerApp.install();
		ActivityController<FieldServiceActivity> controller = MerchandizeApp.start(MerchandizeApp.extras());
		FieldServiceActivity activity = controller.get();
		((RoboMenuItem) menu(activity, activity.getServicesFragment()).findItem(R.id.add)).click();
		MerchandizeApp.settle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The select list is built from the intent the activity asked to start for a result; its
		// result is handed back by hand with receiveResult below.
		ServicesSelectListActivity select = Robolectric.buildActivity(ServicesSelectListActivity.class, request.intent).setup().get();
		MerchandizeApp.settle();
		ListView services = ((ServicesSelectListFragment) select.getSupportFragmentManager().findFragmentById(R.id.services_select_list_fragment)).getListView();
		// Row 0 of the first list shown is picked; back then finishes the select list with its
		// result.
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
		MerchandizeApp.settle();
		select.onBackPressed();
		MerchandizeApp.settle();
		shadowOf(activity).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		MerchandizeApp.settle();
		((RoboMenuItem) menu(activity, activity.getSparePartsFragment()).findItem(R.id.scan)).click();
		MerchandizeApp.settle();
		// The scanned code adds a spare part; the text taken before recreating must show the
		// service, the part and the customer.
		ScannerApp.scan(activity, "5200000000103");
		String before = screens(activity);
		assertTrue(before, before.contains("Clean condenser") && before.contains("Fan motor") && before.contains("Corner Cafe"));

		controller.recreate();
		MerchandizeApp.settle();
		FieldServiceActivity recreated = controller.get();
		assertEquals(before, screens(recreated));
		// The retained tabs work on the new activity: a tapped record's dialog belongs to it.
		ListView records = ((DamageRecordsFragment) recreated.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagerid + ":0")).getListView();
		// A null view is enough for the list's listener; position 1 is a value row of the records
		// list, not a heading.
		records.performItemClick(null, 1, 1);
		MerchandizeApp.settle();
		// The dialog's context wraps an activity, and its base context must be the recreated one.
		assertSame(recreated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void aRecordWithoutServicesComesBackWithItsThreeTabs() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// With DRAllowServices at 0, the Services tab is left out, leaving three tabs.
		db.execSQL("UPDATE tblDamageRecords SET DRAllowServices = 0");
		db.close();
		ActivityController<FieldServiceActivity> controller = MerchandizeApp.start(MerchandizeApp.extras());
		String before = screens(controller.get());
		controller.recreate();
		MerchandizeApp.settle();
		assertEquals(before, screens(controller.get()));
		assertTrue(before, before.startsWith("title: Field Service\ntab*: Damage records\ntab: Spare parts\ntab: Details\n"));
		// Recreated while its start chain still waits to run, it comes back the same.
		controller = Robolectric.buildActivity(FieldServiceActivity.class, controller.getIntent()).setup().recreate();
		MerchandizeApp.settle();
		assertEquals(before, screens(controller.get()));
	}
}
