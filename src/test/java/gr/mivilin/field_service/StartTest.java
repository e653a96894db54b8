/*
 * Starts FieldServiceActivity through MerchandizeApp with the demo extras, or with extras and rows
 * altered, and checks which tabs appear. Failures show as an AlertDialog with no tabs; after a
 * missing extra, the neutral button finishes the activity, while a bad parameters XML leaves it
 * open. Each test installs and closes the database, or edits it first, before the start.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.merchandize.MerchandizeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start chain, its tabs and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Tab texts in order, joined by ", ", so a missing tab shows as a shorter string.
	 */
	private static String tabs(FieldServiceActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++)
			sb.append(i > 0 ? ", " : "").append(activity.getSupportActionBar().getTabAt(i).getText());
		return sb.toString();
	}

	/**
	 * Null when there is no alert or the latest one is no longer showing, so callers can tell that
	 * no error was shown.
	 */
	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()) : null;
	}

	@Test
	public void startShowsTheFourTabsOfTheRecord() throws Exception {
		MerchandizeApp.install().close();
		FieldServiceActivity activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		assertEquals("Damage records, Services, Spare parts, Details", tabs(activity));
		assertEquals("Field Service", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void startWithoutExtrasUsesItsDemoRecord() throws Exception {
		MerchandizeApp.install().close();
		// Started without extras, the app falls back to a demo record with slmid "1" and builds
		// all four tabs.
		FieldServiceActivity activity = MerchandizeApp.start(null).get();
		assertEquals("Damage records, Services, Spare parts, Details", tabs(activity));
		assertEquals("1", ((FieldServiceApp) activity.getApplication()).getSlmId());
	}

	@Test
	public void withoutTheFACategoryTheFixedAssetGivesIt() throws Exception {
		MerchandizeApp.install().close();
		Bundle extras = MerchandizeApp.extras();
		// Without the category and model extras, the app takes 15 and 61 from the fixed asset, the
		// same values extras() passes.
		extras.remove("FACategoryID");
		extras.remove("FAModelID");
		FieldServiceActivity activity = MerchandizeApp.start(extras).get();
		assertEquals(15, ((FieldServiceApp) activity.getApplication()).getFaCategoryId());
		assertEquals(61, ((FieldServiceApp) activity.getApplication()).getFaModelId());
		assertEquals(4, activity.getSupportActionBar().getTabCount());
	}

	@Test
	public void theFirstMissingExtraIsReportedAndOkLeaves() throws Exception {
		MerchandizeApp.install().close();
		Bundle extras = MerchandizeApp.extras();
		// Only the first missing extra is reported: without SOID the service order message shows
		// and no tabs are built.
		extras.remove("SOID");
		FieldServiceActivity activity = MerchandizeApp.start(extras).get();
		assertEquals(activity.getString(R.string.FieldServiceNoValidServiceOrderIDMessage), alert());
		assertEquals(0, activity.getSupportActionBar().getTabCount());
		// The neutral button finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		MerchandizeApp.settle();
		assertTrue(activity.isFinishing());

		// With slmid also gone, the salesman message is shown instead of the service order one.
		extras.remove("slmid");
		extras.remove("damageRecordId");
		activity = MerchandizeApp.start(extras).get();
		assertEquals(activity.getString(R.string.FieldServiceNoValidSLMMessage), alert());
	}

	@Test
	public void aRecordAlreadyPerformedIsRefused() throws Exception {
		MerchandizeApp.install().close();
		Bundle extras = MerchandizeApp.extras();
		// This record id is refused as already performed, and no tabs are built.
		extras.putString("damageRecordId", "5C0D2F4E-6A8B-4C1D-9E2F-0A1B2C3D4E5F");
		FieldServiceActivity activity = MerchandizeApp.start(extras).get();
		assertEquals(activity.getString(R.string.FieldServiceAlreadyPerformedOperationMessage), alert());
		assertEquals(0, activity.getSupportActionBar().getTabCount());
	}

	@Test
	public void aDatabaseErrorIsFatal() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// Dropping tblServiceCalls fails the start with an alert carrying the SQLite error text.
		db.execSQL("DROP TABLE tblServiceCalls");
		db.close();
		FieldServiceActivity activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		assertTrue(alert(), alert().contains("no such table: tblServiceCalls"));
		assertEquals(0, activity.getSupportActionBar().getTabCount());
	}

	@Test
	public void aBadParametersXmlStopsTheChainWithItsMessage() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// Unclosed XML in the parameters setting stops the chain with an alert, but the activity
		// stays open.
		db.execSQL("UPDATE Configuration SET configvalue = ? WHERE configcode = 'fieldServiceSqlParametersXML'",
				new Object[] {"<androidlayout><damagerecordsinfo>"});
		db.close();
		FieldServiceActivity activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		assertTrue(alert() != null && !alert().isEmpty());
		assertEquals(0, activity.getSupportActionBar().getTabCount());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void aRecordThatAllowsNoServicesHasThreeTabs() throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// DRAllowServices 0 drops the Services tab and keeps the other three.
		db.execSQL("UPDATE tblDamageRecords SET DRAllowServices = 0");
		db.close();
		FieldServiceActivity activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		assertEquals("Damage records, Spare parts, Details", tabs(activity));
	}
}
