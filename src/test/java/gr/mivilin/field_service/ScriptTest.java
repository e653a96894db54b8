/*
 * Checks the script that runs before a save. withScript() writes JavaScript into the
 * andFieldService code unit. Then ready() starts the app with a service picked and the mandatory
 * field filled. Each test calls save() and reads the alert, the finishing state and the stored
 * rows through the DetailsAndSaveTest helpers. The script's string answer decides whether the save
 * goes on, and its SF calls query and change the database, read the tabs' data and show alerts.
 */
package gr.mivilin.field_service;

import static gr.mivilin.field_service.DetailsAndSaveTest.alert;
import static gr.mivilin.field_service.DetailsAndSaveTest.press;
import static gr.mivilin.field_service.DetailsAndSaveTest.ready;
import static gr.mivilin.field_service.DetailsAndSaveTest.recordRows;
import static gr.mivilin.field_service.DetailsAndSaveTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import gr.mivilin.merchandize.MerchandizeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The before-save script (OnBeforeSave of the andFieldService module) and its SF functions. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

	/** The app, ready to save, with this code in the script module. */
	private static FieldServiceActivity withScript(String code) throws Exception {
		SQLiteDatabase db = MerchandizeApp.install();
		// CUCode holds the script source; the update has to happen before ready() closes the
		// database and starts the app.
		db.execSQL("UPDATE tblCodeUnits SET CUCode = ? WHERE CUName = 'andFieldService'", new Object[] {code});
		return ready(db, MerchandizeApp.extras());
	}

	private static int alertsShown() {
		int count = 0;
		// Counts every dialog still showing among all those shown so far, not just the latest one.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			count += dialog.isShowing() ? 1 : 0;
		return count;
	}

	@Test
	public void theScriptAsksTheAppsDataAndTheSaveGoesOnAfterItsAlert() throws Exception {
		// With n = 7, the script inserts a pick list row with code joined. SF.query("SELECT 102")
		// makes the outer query return stiid 101 and 102, so rows.get(1).get(1) is Thermostat.
		// parts[0] gives 105 and 2, services[0] is 3, and details[1] is DRFailureDescr with its
		// typed value. Together these make the expected alert text.
		FieldServiceActivity activity = withScript("function OnBeforeSave(arg) {\n"
				+ "  var n = 7, note = 'joined';\n"
				+ "  SF.command(\"INSERT INTO tblPickListValues (PickListID, Code, Descr) VALUES (\" + n + \", '\" + note + \"', 'log')\");\n"
				+ "  var rows = SF.executequery(\"SELECT stiid, stiname FROM STI WHERE stiid IN (101, \" + SF.query(\"SELECT \" + (95 + n)) + \") ORDER BY stiid\");\n"
				+ "  var parts = SF.getSpareParts(), details = SF.getDamageRecordsDetails(), services = SF.getServices();\n"
				+ "  var text = SF.query(\"SELECT Code FROM tblPickListValues WHERE PickListID = \" + n) + \" \" + rows.get(1).get(1) + \" \" + parts[0][0] + \"x\" + parts[0][1]\n"
				+ "    + \" \" + services[0] + \" \" + details[1][0] + \"=\" + details[1][1];\n"
				+ "  SF.showAlert(text, \"Go on\", null);\n"
				+ "  return \"true\";\n}");
		save(activity);
		assertEquals("joined Thermostat 105x2 3 DRFailureDescr=Fan blade cracked", alert());
		assertFalse(activity.isFinishing());
		// The alert's single button, "Go on", is the neutral one; the save runs and finishes only
		// after it is pressed.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertTrue(recordRows().contains("Fan blade cracked"));
		// The row inserted by the script is still there after the save.
		assertEquals("joined log", DetailsAndSaveTest.rows("SELECT Code, Descr FROM tblPickListValues WHERE PickListID = 7"));
	}

	@Test
	public void aScriptThatAnswersFalseStopsTheSave() throws Exception {
		// Answering "false" stops the save without an alert of its own.
		FieldServiceActivity activity = withScript("function OnBeforeSave(arg) { return \"false\" }");
		String before = recordRows();
		save(activity);
		assertFalse(activity.isFinishing());
		assertEquals(0, alertsShown());
		assertEquals(before, recordRows());
	}

	/** The alert outlives a garbage collection and the back key while it shows; either button goes on to the script's answer. */
	@Test
	public void aTwoButtonAlertShowsOnceAndEitherButtonGoesOn() throws Exception {
		FieldServiceActivity activity = withScript("function OnBeforeSave(arg) { var n = 8;\n"
				+ "  SF.showAlert('More than ' + n + ' hours?', 'Split ' + n, null, 'Keep ' + n, null); return \"false\" }");
		String before = recordRows();
		// Runs once for each of the two buttons; each time, the alert must close and the script's
		// "false" must leave the record unchanged.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			save(activity);
			assertEquals("More than 8 hours?", alert());
			assertEquals(1, alertsShown());
			// Neither a garbage collection nor a back key on the alert may drop or dismiss it;
			// exactly one alert still shows afterwards.
			System.gc();
			ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
			assertEquals(1, alertsShown());
			press(button);
			assertFalse(activity.isFinishing());
			assertEquals(0, alertsShown());
			assertEquals(before, recordRows());
		}
	}

	@Test
	public void aBrokenScriptIsReportedAndDebuggerOpensTheEditor() throws Exception {
		// The missing closing brace fails to parse; the parser's message reaches the alert and the
		// save stops.
		FieldServiceActivity activity = withScript("function OnBeforeSave(arg) { return \"true\"");
		save(activity);
		assertTrue(alert(), alert().contains("missing } after function body"));
		assertFalse(activity.isFinishing());

		// A debugger statement opens an editor holding the source; its positive button goes on,
		// and with the script answering true the activity finishes.
		String code = "debugger;\nfunction OnBeforeSave(arg) { return \"true\" }";
		activity = withScript(code);
		save(activity);
		EditText editor = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.JavascriptSourceToDebugEditText);
		assertEquals(code, editor.getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
