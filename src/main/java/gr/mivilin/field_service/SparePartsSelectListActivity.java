/*
 * Activity that shows the spare parts selection list in the standard action bar navigation mode
 * and hands the back key to the list fragment.
 */
package gr.mivilin.field_service;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import gr.mivilin.customactionbar.CustomFragmentActivity;

public class SparePartsSelectListActivity extends CustomFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spare_parts_select_list);
		// standard navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
	public void onBackPressed() {
		((SparePartsSelectListFragment)getSupportFragmentManager().findFragmentById(R.id.spare_parts_select_list_fragment)).goBack();
	}
}
