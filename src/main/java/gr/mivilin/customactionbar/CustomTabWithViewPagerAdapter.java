package gr.mivilin.customactionbar;

import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pages a ViewPager through one fragment per action bar tab and keeps the two in step: selecting
 * a tab shows its page, and swiping to a page selects its tab.
 *
 * Pages are tagged by the pager's id and their position (FragmentPagerAdapter), so after the
 * activity is recreated the fragment manager's restored fragments are found again by tag.
 */
public class CustomTabWithViewPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private ActionBar actionBar;
	private ViewPager pager;
	private ArrayList<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
	private ArrayList<Fragment> pages = new ArrayList<Fragment>();
	private boolean deleteFragment = true;

	/**
	 * Becomes the pager's adapter and listens to its page changes.
	 */
	public CustomTabWithViewPagerAdapter(FragmentManager fm, ActionBar actionBar, ViewPager pager) {
		super(fm);
		this.actionBar = actionBar;
		this.pager = pager;
		pager.setAdapter(this);
		pager.addOnPageChangeListener(this);
	}

	/**
	 * Adds a page with its fragment and puts its tab on the action bar.
	 */
	public void addTab(ActionBar.Tab tab, Fragment fragment) {
		tab.setTabListener(this);
		tabs.add(tab);
		pages.add(fragment);
		// The pager must know the new count before the action bar selects the first tab.
		notifyDataSetChanged();
		actionBar.addTab(tab);
	}

	/**
	 * Whether a page that leaves the pager's offscreen range has its fragment detached (true, the
	 * default) or kept with its view and state (false).
	 */
	public void doDeleteFragment(boolean deleteFragment) {
		this.deleteFragment = deleteFragment;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	/**
	 * Commits at once, so a page can also be instantiated outside the pager's own updates (the
	 * activity instantiates every page up front) and is found by its tag on the next call.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		finishUpdate(container);
		// A page added ahead of the pager is measured only by a layout after the pager takes it in.
		container.requestLayout();
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (deleteFragment)
			super.destroyItem(container, position, object);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tabs.indexOf(tab));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
