/*
 * Base activity that shows the action bar as tabs backed by a ViewPager and, on builds flagged for
 * it, an overlay watermark with the build details. onCreate adds the watermark and styles the
 * action bar. Subclasses then call setCustomAdapter with their pager and pass tabs with their
 * fragments to setTabs, which registers each pair with the adapter. onDestroy disposes the
 * watermark.
 */
package gr.mivilin.customactionbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import gr.mivilin.extras.OverlayMessage;
import gr.mivilin.field_service.BuildConfig;

/**
 *
 * CustomFragmentActivity is a class resembling a Tab activity with ViewPager.
 * It is used as a prototype for creating Activities containing Tabs (via ActionBar)
 * and each of them is supported by a fragment.
 * 
 * The programmer is capable of creating a viewpager adapter in order to enable
 * the fragments to be scrolled.
 * 
 */

public class CustomFragmentActivity extends AppCompatActivity {
	protected Activity myActivityContext;
	protected ProgressDialog progressDialog;
	protected CustomTabWithViewPagerAdapter tabAdapter;
	protected ViewPager pager;
	private OverlayMessage Watermark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        String flavorName = BuildConfig.BUILD_TYPE;
        int versionCode = BuildConfig.VERSION_CODE;
        String deployTime = BuildConfig.VERSION_NAME;
        addWatermarkIfNeeded(BuildConfig.DEV_WATERMARK, flavorName, versionCode, deployTime);
		myActivityContext = this;
		// Without a support action bar the tab setup is skipped, and setActionBarTitle,
		// createNewTab and setCustomAdapter all need that action bar.
		if (getSupportActionBar() == null)
			return;
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Color.rgb(60, 60, 60) is a dark grey.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(60, 60, 60)));
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	protected void setActionBarTitle(String title){
		getSupportActionBar().setTitle(title);
	}
	
	protected ActionBar.Tab createNewTab(String tabTitle){
		return getSupportActionBar().newTab().setText(tabTitle);
	}
	
	protected void setCustomAdapter(ViewPager pager){
		this.pager = pager;
		tabAdapter = new CustomTabWithViewPagerAdapter(getSupportFragmentManager(), getSupportActionBar(), this.pager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the menu displayed even though nothing is added to it here.
		return true;
	}
	
	/**
	 * Requires setCustomAdapter to have run first, and fragments must be at least as long as tabs,
	 * since tabs[i] is paired with fragments[i].
	 */
	protected void setTabs(ActionBar.Tab[] tabs, Fragment[] fragments){
		for (int i = 0; i < tabs.length; i++) {
			tabAdapter.addTab(tabs[i], fragments[i]);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(Watermark!=null) {
			Watermark.dispose();
		}
	}
	
	protected void addWatermarkIfNeeded(boolean isTestBuild, String flavorName, int versionCode, String deployTime) {
		if(isTestBuild) {
			// With build type debug, code 12 and version name N, the text reads debug (12) N.
			String watermarkText = flavorName + " (" + versionCode + ") " + deployTime;
			Watermark = new OverlayMessage(this).display(watermarkText);
		}
	}
}
