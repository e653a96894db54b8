package gr.mivilin.customactionbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

/**
 * CustomListFragment είναι η κλάση των Fragments που περιέχουν Lists.
 * 
 * Όμοιο με αυτήν της κλάσης CustomFragment, διαφέρει όμως μόνο όσον αφορά
 * τα parent elements.
 * 
 * Επίσης, ενεργοποιεί τα option menus των Fragments.
 *
 */


public class CustomListFragment extends ListFragment {
	private boolean hasOptions;
	protected Activity activityContext;
	protected ProgressDialog progressDialog;
	protected View layoutView;

	/**
	 * A retained fragment is attached again to each recreated activity, so it takes the new one here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activityContext = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is on by default; setOptionsMenu keeps hasOptions in step with the
		// fragment.
		hasOptions = true;
		setHasOptionsMenu(true);
		activityContext = getActivity();
		// Needs the activity captured on the line above, so the progress dialog belongs to the
		// host activity.
		progressDialog = new ProgressDialog(activityContext);
	}

	protected void setOptionsMenu(boolean hasOptionsMenu) {
		hasOptions = hasOptionsMenu;
		setHasOptionsMenu(hasOptionsMenu);
	}

	protected void showView(int resourceID, LayoutInflater inflater, ViewGroup container) {
		// Inflated without attaching to container; the view is only kept in layoutView.
		layoutView = inflater.inflate(resourceID, container, false);
	}

}
