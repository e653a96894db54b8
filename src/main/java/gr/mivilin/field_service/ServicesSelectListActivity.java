/*
 * Hosts the service selection fragment and hands the back press to that fragment's goBack instead
 * of the default finish, so leaving by back still returns the picked services as the activity
 * result.
 */
package gr.mivilin.field_service;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import gr.mivilin.customactionbar.CustomFragmentActivity;

public class ServicesSelectListActivity extends CustomFragmentActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_select_list);
		// standard navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		ServicesSelectListFragment servicesFragment = (ServicesSelectListFragment) fragmentManager.findFragmentById(R.id.services_select_list_fragment);
		servicesFragment.goBack();
	}
}
