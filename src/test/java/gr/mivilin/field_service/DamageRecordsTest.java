/*
 * Checks the first tab's list of damage record data. list() starts the activity through
 * MerchandizeApp and finds the tab's fragment by the tag the pager gives its page 0. rows()
 * renders every adapter row to text, one per line. The first test reads the rows grouped under
 * their category headings, checks that a heading is not enabled, and taps a value row to open its
 * dialog. The second test rewrites the stored configuration so that every row falls in one
 * category, and expects the list to show no headings.
 */
package gr.mivilin.field_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import gr.mivilin.merchandize.MerchandizeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Damage records tab, its grouping by category and the dialog of a tapped row. */
@RunWith(RobolectricTestRunner.class)
public class DamageRecordsTest {

	/** The Damage records tab's list, after the start chain has filled it. */
	private static ListView list() {
		FieldServiceActivity activity = MerchandizeApp.start(MerchandizeApp.extras()).get();
		// "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
		// position 0, so the lookup only works once the pager has added that page.
		return ((DamageRecordsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpagerid + ":0")).getListView();
	}

	/** The rows as the list shows them, one a line. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Each row is built afresh with getView(i, null, list), so rows count even when they are
		// not laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(MerchandizeApp.texts(list.getAdapter().getView(i, null, list))).append('\n');
		return sb.toString();
	}

	@Test
	public void theRecordsRowsShowUnderTheirCategoriesAndATapShowsItsValue() throws Exception {
		MerchandizeApp.install().close();
		ListView list = list();
		assertEquals("Damage record\nDescription | Compressor noise, warm shelves\nFixed asset\nSerial number | FR-61-000123\n"
				+ "Service call\nTechnician | 1\nProblem | Fridge not cooling\nCustomer | Corner Cafe\n", rows(list));
		// Position 4 is the heading "Service call" in the text above; headings are disabled, so
		// the list does not treat them as clickable items.
		assertFalse(list.getAdapter().isEnabled(4));

		// Position 7 is the last row, Customer | Corner Cafe; its dialog should take the row's
		// title as its title and the row's value as its text.
		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
		MerchandizeApp.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Customer", DetailsAndSaveTest.title(dialog));
		assertEquals("Corner Cafe | OK", MerchandizeApp.texts(dialog.findViewById(android.R.id.content)));
		dialog.findViewById(R.id.DamageRecordsOKButton).performClick();
		MerchandizeApp.settle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void oneCategoryIsOneListWithoutHeadings() throws Exception {
		// Both replace pairs map the other two quoted category names onto 'Service call', so every
		// row lands in a single category.
		SQLiteDatabase db = MerchandizeApp.install();
		// The XML's query overwrites the Configuration row when it is parsed: both change.
		db.execSQL("UPDATE Configuration SET configvalue = replace(replace(configvalue, ?, ?), ?, ?) "
				+ "WHERE configcode IN ('sqlOffGetDamageRecordsInfo', 'fieldServiceSqlParametersXML')",
				new Object[] {"'Fixed asset'", "'Service call'", "'Damage record'", "'Service call'"});
		db.close();
		// With one category the rows keep their order, and all three headings drop out.
		assertEquals("Description | Compressor noise, warm shelves\nSerial number | FR-61-000123\nTechnician | 1\n"
				+ "Problem | Fridge not cooling\nCustomer | Corner Cafe\n", rows(list()));
	}
}
