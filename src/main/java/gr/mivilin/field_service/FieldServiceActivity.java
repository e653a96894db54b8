/*
 * Sets up the tabbed field-service screen for one damage record. It checks the intent extras and
 * stores them on the FieldServiceApp object, then runs a chain of AsyncTasks in which each task
 * starts the next one from its onPostExecute. The chain fetches the LEEID, then the FAID and
 * category/model if needed, then the configuration, then optionally parses XML, and finally checks
 * which screens are allowed. That last step reads the DRAllowServices and DRAllowSpareparts flags
 * and builds 2, 3 or 4 tabs. Every accessor and result handler below turns those two application
 * flags into an index in `fragments`. onSaveInstanceState stores the attached fragments so
 * onCreate can rebuild the tabs without running the chain again.
 */
package gr.mivilin.field_service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import gr.mivilin.customactionbar.ActivityCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.extras.Utils;
import gr.mivilin.field_serviceApplication.ConfigurationObject;
import gr.mivilin.field_serviceApplication.ConfigurationObjectSetting;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.field_serviceClasses.SpinnerItem;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;
import gr.mivilin.fieldservice.xmlparsing.ListViewXMLParsing;

import java.util.ArrayList;
import java.util.Date;

public class FieldServiceActivity extends ActivityCommunicatingWithDatabase {
	/**
	 * Spinner items for the services screen; null until a services list result arrives, and only
	 * onActivityResult assigns it.
	 */
	private ArrayList<SpinnerItem> services_types = null;
	/**
	 * Stays -1 until a services list result supplies the value; it is written to the saved state
	 * together with the spare-parts flag.
	 */
	private int has_propiertary_services = -1;
	private ArrayList<SpinnerItem> spare_parts_types = null;
	private int spare_parts_is_leeid_in_list = -1;
	/**
	 * Extras keys and request codes; each request code has its own branch in onActivityResult, so
	 * the five values must stay distinct.
	 */
	public static String EXTRAS_ALREADY_SELECTED_SERVICES = "alreadyselectedservices";
	public static String EXTRAS_ALREADY_SELECTED_SPARE_PARTS = "alreadyselectedspareparts";
	public static int REQUEST_CODE_SERVICES_TO_SERVICES_LIST = 1;
	public static int REQUEST_CODE_SPARE_PARTS_TO_SPARE_PARTS_LIST = 2;
	public static int REQUEST_CODE_BARCODE_SCANNING_FROM_DAMAGE_RECORDS_DETAILS = 3;
	public static int REQUEST_CODE_BARCODE_SCANNING_FROM_SPARE_PARTS = 4;
	public static int REQUEST_CODE_BARCODE_SCANNING_FOR_ADD_SPAREPARTS = 5;
	/**
	 * Built in code rather than from a layout; it gets a fixed view id because Android saves and
	 * restores view state only for views that have ids.
	 */
	private ViewPager pager;
	/**
	 * Parallel to `fragments`: tabs[i] titles fragments[i]. Both stay null until the chain's last
	 * task or a state restore fills them.
	 */
	private ActionBar.Tab[] tabs;
	private Fragment[] fragments;

	/**
	 * putFragment only accepts a fragment that the FragmentManager currently holds, so fragments
	 * that were never attached are left out. On restore, getFragment then yields null for their
	 * keys.
	 */
	private void addFragmentToSaveInstancState(Bundle outState, String fragment_key, Fragment fragment) {
		if (fragment.getActivity() != null) {
			FragmentManager fManager = getSupportFragmentManager();
			fManager.putFragment(outState, fragment_key, fragment);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until the start chain has built the tabs there is nothing to save; without these keys a
        // recreated activity runs the chain again.
        if (fragments == null)
        	return;
        // The "has_propiertary_services" key also serves as the marker that onCreate checks to
        // choose restore over a fresh start.
        outState.putInt("has_propiertary_services", has_propiertary_services);
        outState.putInt("spare_parts_is_leeid_in_list", spare_parts_is_leeid_in_list);
        addFragmentToSaveInstancState(outState, "DamageRecordsFragment", fragments[0]);
		// Four entries means both services and spare parts are allowed, in the order list,
		// services, spare parts, detail.
		if (fragments.length == 4){
			addFragmentToSaveInstancState(outState, "ServicesFragment", fragments[1]);
			addFragmentToSaveInstancState(outState, "SparePartsFragment", fragments[2]);
			addFragmentToSaveInstancState(outState, "DamageRecordsDetailFragment", fragments[3]);
		}
		else if (fragments.length == 3){
			// Three entries hold exactly one optional screen in the middle, so its type decides
			// which key it is saved under.
			if (fragments[1] instanceof ServicesFragment)
				addFragmentToSaveInstancState(outState, "ServicesFragment", fragments[1]);
			else
				addFragmentToSaveInstancState(outState, "SparePartsFragment", fragments[1]);
			addFragmentToSaveInstancState(outState, "DamageRecordsDetailFragment", fragments[2]);
		}
		else{
			// Two entries: only the records list and the detail screen.
			addFragmentToSaveInstancState(outState, "DamageRecordsDetailFragment", fragments[1]);
		}
	}
	
    /**
     * Builds a layout containing only the pager, then either rebuilds the tabs from saved state
     * and returns, or validates the extras and starts the database chain.
     */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	LinearLayout layout = new LinearLayout(this);
		pager = new ViewPager(this);
		pager.setId(R.id.viewpagerid);
		layout.addView(pager);
		// Keeps two pages on each side of the current one alive. With four tabs, the detail page
		// at index 3 is only released while the first tab is shown.
		pager.setOffscreenPageLimit(2);
		setContentView(layout);
    	
    	Bundle extras = getIntent().getExtras();
    	// When the activity is started with no extras, a fixed set of ids and settings is put on
    	// the intent. The start visit date is the current time. The checks below then see
    	// non-empty values.
    	if(extras == null){
			Bundle e = new Bundle();
			e.putString("slmid","1");
			e.putString("scid","77D1773E-9798-435C-AB50-0BC0F92FBB6D");
			e.putString("SOID","c25c93c3-3588-41c9-95b1-d54518eff09d");
			e.putString("damageRecordId","BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F");
			e.putInt("slmtype",1);
			e.putInt("FACategoryID",15);
			e.putInt("FAModelID",61);
			e.putLong("startVisitDate", (new Date()).getTime()); //DateMillis
			e.putInt("CheckServiceMinTime", 1);
			getIntent().putExtras(e);
    	}
    	// The marker key exists only if `fragments` was already built when the state was saved, so
    	// an activity recreated before the chain finished starts over.
    	if((savedInstanceState != null) && savedInstanceState.containsKey("has_propiertary_services")){
    		// getFragment returns null for any key that was not saved, which happens for screens
    		// that were not allowed or not attached.
    		DamageRecordsFragment damageRecordsFragment = (DamageRecordsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "DamageRecordsFragment");
            ServicesFragment servicesFragment = (ServicesFragment)getSupportFragmentManager().getFragment(savedInstanceState,"ServicesFragment");
            SparePartsFragment sparePartsFragment = (SparePartsFragment)getSupportFragmentManager().getFragment(savedInstanceState,"SparePartsFragment");
            DamageRecordsDetailFragment damageRecordsDetailFragment = (DamageRecordsDetailFragment)getSupportFragmentManager().getFragment(savedInstanceState,"DamageRecordsDetailFragment");
			// Both optional fragments were restored, so all four tabs are used; a missing list or
			// detail fragment is replaced with a new instance.
			if ((servicesFragment != null) && (sparePartsFragment != null)){
				if (damageRecordsFragment == null)
					damageRecordsFragment = new DamageRecordsFragment();
				if (damageRecordsDetailFragment == null)
					damageRecordsDetailFragment = new DamageRecordsDetailFragment();
				
				tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
    	    			createNewTab(getString(R.string.ServicesFragmentTitle)),
    	    			createNewTab(getString(R.string.SparePartsFragmentTitle)),
    	    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
	    		
	    		fragments = new Fragment[]{damageRecordsFragment, servicesFragment, 
	    				sparePartsFragment, damageRecordsDetailFragment};
			}
			else if ((servicesFragment != null) && (sparePartsFragment == null)){
				if (damageRecordsFragment == null)
					damageRecordsFragment = new DamageRecordsFragment();
				if (servicesFragment == null)
					servicesFragment = new ServicesFragment();
				if (sparePartsFragment == null)
					sparePartsFragment = new SparePartsFragment();
				if (damageRecordsDetailFragment == null)
					damageRecordsDetailFragment = new DamageRecordsDetailFragment();

				tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
        	    			createNewTab(getString(R.string.ServicesFragmentTitle)),
        	    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
        		
        		fragments = new Fragment[]{damageRecordsFragment, servicesFragment, damageRecordsDetailFragment};
			}
			else if ((servicesFragment == null) && (sparePartsFragment != null)){
				if (damageRecordsFragment == null)
					damageRecordsFragment = new DamageRecordsFragment();
				if (servicesFragment == null)
					servicesFragment = new ServicesFragment();
				if (sparePartsFragment == null)
					sparePartsFragment = new SparePartsFragment();
				if (damageRecordsDetailFragment == null)
					damageRecordsDetailFragment = new DamageRecordsDetailFragment();

				tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
        	    			createNewTab(getString(R.string.SparePartsFragmentTitle)),
        	    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
        		
        		fragments = new Fragment[]{damageRecordsFragment, sparePartsFragment, damageRecordsDetailFragment};
			}
			else{
				if (damageRecordsFragment == null)
					damageRecordsFragment = new DamageRecordsFragment();
				if (servicesFragment == null)
					servicesFragment = new ServicesFragment();
				if (sparePartsFragment == null)
					sparePartsFragment = new SparePartsFragment();
				if (damageRecordsDetailFragment == null)
					damageRecordsDetailFragment = new DamageRecordsDetailFragment();

				tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
        	    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
        		
        		fragments = new Fragment[]{damageRecordsFragment, damageRecordsDetailFragment};

			}
			// The same adapter setup as the fresh-start path below, so both paths leave the pager
			// configured alike.
			setActionBarTitle(getString(R.string.FieldServiceTitle));
			setCustomAdapter(pager);
			tabAdapter.doDeleteFragment(false);
			setTabs(tabs, fragments);
            // Instantiates each page right away instead of waiting for the pager to ask for it.
            for (int i = 0; i < pager.getAdapter().getCount(); i++)
            	tabAdapter.instantiateItem(pager, i);
            // Skips the extras checks and the database chain entirely.
            return;
    	}
    	/*
    	 * Cases:
    	 * - No slmId passed {ERROR: Show error message and exit}
    	 */
    	String slmId = Utils.returnDefaultValueToNullString(getIntent().getExtras().getString("slmid"),"");
    	// Missing ints default to -1. A faCategoryId of -1 later makes GetLEEIDAsyncTask look up
    	// the FAID before loading the configuration.
    	int slmType = getIntent().getExtras().getInt("slmtype",-1);
    	String scid = getIntent().getExtras().getString("scid");
    	String damageRecordId = getIntent().getExtras().getString("damageRecordId");
    	int faCategoryId = getIntent().getExtras().getInt("FACategoryID",-1);
    	int faModelId = getIntent().getExtras().getInt("FAModelID",-1);
    	String soid = getIntent().getExtras().getString("SOID");
    	long startVisitDate = getIntent().getExtras().getLong("startVisitDate",-1); //DateMillis
    	// Only the value 1 turns the minimum-time check on; a missing extra gives 0, which turns
    	// it off.
    	int checkServiceMinTime = getIntent().getExtras().getInt("CheckServiceMinTime",0);

    	// Checks run in order, and only the first failing id produces a message. Example: an empty
    	// scid with a valid slmId shows only the SCID message.
    	if(slmId.equalsIgnoreCase(""))
    		showFatalMessage(getString(R.string.FieldServiceNoValidSLMMessage));
    	else if((scid == null) || scid.equals(""))
    		showFatalMessage(getString(R.string.FieldServiceNoValidSCIDMessage));
    	else if((damageRecordId == null) || damageRecordId.equals(""))
    		showFatalMessage(getString(R.string.FieldServiceNoValidDamageRecordIDMessage));
    	else if((soid == null) || soid.equals(""))
    		showFatalMessage(getString(R.string.FieldServiceNoValidServiceOrderIDMessage));
    	else{
    		((FieldServiceApp)this.getApplication()).setSlmId(slmId);
    		((FieldServiceApp)this.getApplication()).setSlmType(slmType);
    		((FieldServiceApp)this.getApplication()).setScid(scid);
    		((FieldServiceApp)this.getApplication()).setDamageRecordId(damageRecordId);
    		((FieldServiceApp)this.getApplication()).setFaCategoryId(faCategoryId);
    		((FieldServiceApp)this.getApplication()).setFaModelId(faModelId);
    		((FieldServiceApp)this.getApplication()).setSOID(soid);
    		((FieldServiceApp)this.getApplication()).setStartVisitDate(startVisitDate);
    		((FieldServiceApp)this.getApplication()).setCheckServiceMinTime(checkServiceMinTime == 1);
    		
			setActionBarTitle(getString(R.string.FieldServiceTitle));
			setCustomAdapter(pager);
			tabAdapter.doDeleteFragment(false);
			// Chain: LEEID -> (FAID -> FACategoryID/FAModelID) -> configuration -> XML parsing -> allowed screens
			if (!IsEditMode(damageRecordId, soid))
				new GetLEEIDAsyncTask().execute();
    	}
	}

	/**
	 * Counts detail rows for this damage record and order that already have a ServiceID. It
	 * returns true, after showing a fatal message, when the count is at least 1, when the database
	 * call returns null, when success is false, when data is missing, or when any exception is
	 * thrown. Example: a count of 0 returns false, and onCreate starts GetLEEIDAsyncTask.
	 */
	private boolean IsEditMode(String DamageRecordID, String SOID){
		String query = "SELECT COUNT(DamageRecordDetailID) As IsEditMode " +
						"FROM tblDamageRecordsDetail " +
						"WHERE tblDamageRecordsDetail.DamageRecordID = '" + DamageRecordID.replace("'", "''") + "' " +
							"AND tblDamageRecordsDetail.SOID = '" + SOID.replace("'", "''") + "' " +
							"AND tblDamageRecordsDetail.ServiceID IS NOT NULL";
		// The reply has the same shape as the other database calls here: an array whose first
		// object carries success, description and a data array.
		JSONArray jsonArray = DatabaseFunctions.checkForEditMode(this.myActivityContext, query);
		if (jsonArray == null) {
			showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
			return true;
		}
		try {
			// Get return object from result success, description, data.
			final JSONObject jsonObj = jsonArray.getJSONObject(0);
			if (!jsonObj.getBoolean("success")) {
				showFatalMessage(jsonObj.getString("description"));
				return true;
			}
			JSONArray data = jsonObj.getJSONArray("data");
			if (data == null) {
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return true;
			}
			JSONObject retrievedObject = data.getJSONObject(0);
			int isEditMode = retrievedObject.getInt("IsEditMode");
			// Any matching row counts as already performed; the first row of data is expected to
			// hold the IsEditMode count.
			if (isEditMode >= 1) {
				showFatalMessage(getString(R.string.FieldServiceAlreadyPerformedOperationMessage));
				return true;
			}
		}
		catch (Exception e) {
			showFatalMessage(e.getMessage());
			return true;
		}
		return false;
	}
	
	@Override
    public void onBackPressed() {
		showConfirmExitDialog(); 
    }
	
	/**
	 * In every layout the services screen, when allowed, is the second tab, index 1.
	 */
	public void goToServicesFragment(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
				return;
		pager.setCurrentItem(1);
	}

	/**
	 * The spare-parts screen sits at index 1 when services are hidden and at index 2 otherwise.
	 */
	public void goToSparePartsFragment(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() == 0)
			return;
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
			pager.setCurrentItem(1);
		else
			pager.setCurrentItem(2);
	}
	
	/**
	 * The detail screen is always the last tab. Its index is 1 when neither option is allowed, 3
	 * when both are, and 2 when exactly one is.
	 */
	public void goToDamageRecordsDetailFragment(){
		if ((((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() == 0) && (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0))
				pager.setCurrentItem(1);
			else if ((((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() != 0) && (((FieldServiceApp)this.getApplication()).getDRAllowServices() != 0))
				pager.setCurrentItem(3);
			else
				pager.setCurrentItem(2);
	}

	/**
	 * Returns null when services are hidden, so callers must check the result before using it.
	 */
	public ServicesFragment getServicesFragment(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
				return null;
		return ((ServicesFragment) fragments[1]);
	}

	/**
	 * Uses the same index rule as goToSparePartsFragment; returns null when spare parts are
	 * hidden.
	 */
	public SparePartsFragment getSparePartsFragment(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() == 0)
			return null;
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
			return ((SparePartsFragment) fragments[1]);
		else
			return ((SparePartsFragment) fragments[2]);
	}
	
	/**
	 * Uses the same last-tab index rule as goToDamageRecordsDetailFragment.
	 */
	public DamageRecordsDetailFragment getDamageRecordsDetailFragment(){
		if ((((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() == 0) && (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0))
			return ((DamageRecordsDetailFragment) fragments[1]);
		else if ((((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() != 0) && (((FieldServiceApp)this.getApplication()).getDRAllowServices() != 0))
			return ((DamageRecordsDetailFragment) fragments[3]);
		else 
			return ((DamageRecordsDetailFragment) fragments[2]);
	}
	
	/**
	 * Returns null rather than an empty list when services are not allowed.
	 */
	public ArrayList<Service> getAllServicesToSave(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
			return null;
		return ((ServicesFragment) fragments[1]).getAllServicesToSave();
	}
	
	/**
	 * Returns null rather than an empty list when spare parts are not allowed; otherwise it asks
	 * the fragment at index 1 or 2.
	 */
	public ArrayList<SparePart> getAllSparePartsToSave(){
		if (((FieldServiceApp)this.getApplication()).getDRAllowSpareparts() == 0)
			return null;
		if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
			return ((SparePartsFragment) fragments[1]).getAllSparePartsToSave();
		else
			return ((SparePartsFragment) fragments[2]).getAllSparePartsToSave();
	}
	
	/**
	 * For Services Fragment
	 */
	public ArrayList<SpinnerItem> getServicesTypes(){
		// Null until the services list activity has returned a result.
		return services_types;
	}
	
	public int getHasPropiertaryServices(){
		return has_propiertary_services;
	}

	/**
	 * For Spare Parts Fragment
	 */
	public ArrayList<SpinnerItem> getSparePartsTypes(){
		return spare_parts_types;
	}
	
	public int getSparePartsIsLeeIDInList(){
		// -1 until the spare-parts list activity has returned a result.
		return spare_parts_is_leeid_in_list;
	}

	/**
	 * OK clears the application's cache and finishes with RESULT_CANCELED. Save asks the detail
	 * fragment to save and leaves the activity open. Cancel only closes the dialog.
	 */
	private void showConfirmExitDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.FieldServiceExitDialogTitle);
		alertDialog.setMessage(R.string.FieldServiceExitDialogMessage);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(R.string.OKAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).clearDBFieldsLRUCache();
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alertDialog.setNeutralButton(R.string.SaveAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				int allowservices = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getDRAllowServices();
				int allowspareparts = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getDRAllowSpareparts();
				// The default 2 covers the case where exactly one option is allowed. Example:
				// services 0 and spare parts 1 gives tabs list, spare parts, detail, so the detail
				// fragment is at 2.
				int pos_save = 2;
				if ((allowservices == 0) && (allowspareparts == 0))
					pos_save = 1;
				else if ((allowservices != 0) && (allowspareparts != 0))
					pos_save = 3;
				((DamageRecordsDetailFragment)fragments[pos_save]).save();
			}
		});
		alertDialog.setNegativeButton(R.string.CancelAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				
			}
		});
		alertDialog.create().show();
	}
	
	/**
	 * Asked when the services tab currently holds a unique service and the list returned new
	 * services. OK replaces the tab's contents with the returned list; Cancel leaves the tab
	 * unchanged.
	 */
	private void showConfirmRemoveUniqueServiceDialog(ArrayList<Service> services_fragment_data){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.FieldServiceDeleteUniqueServiceDialogTitle);
		alertDialog.setMessage(R.string.FieldServiceDeleteUniqueServiceDialogMessage);
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton(R.string.OKAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				((ServicesFragment)fragments[1]).clearAdapterData();
    			boolean hasprimarytask = ((ServicesFragment)fragments[1]).hasPrimaryTask();
    			// When the fragment already has a primary task, every incoming service is marked
    			// non-primary so the existing primary stays the only one.
    			for(int i = 0; i < services_fragment_data.size(); i++){
					if(hasprimarytask == true)
						services_fragment_data.get(i).setIsPrimary(false);
				}
				((ServicesFragment)fragments[1]).setAdapterData(services_fragment_data);
				goToServicesFragment();
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(R.string.CancelAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == REQUEST_CODE_SERVICES_TO_SERVICES_LIST){
			if (resultCode == RESULT_OK){
				if ((data != null) && (data.getExtras() != null)){
					// Unchecked casts; the list activity must put ArrayLists of these types into
					// the extras.
					ArrayList<Service> services_fragment_data = (ArrayList<Service>) data.getSerializableExtra(ServicesSelectListFragment.EXTRAS_SELECTED_SERVICES);
					services_types = (ArrayList<SpinnerItem>) data.getSerializableExtra(ServicesSelectListFragment.EXTRAS_SERVICES_TYPES);
					has_propiertary_services = data.getIntExtra(ServicesSelectListFragment.EXTRAS_HAS_PROPIERTARY_SERVICES,-1);
					// A single unique service replaces everything in the services tab and becomes
					// the primary one.
					if((services_fragment_data.size() == 1) && (services_fragment_data.get(0).getIsUnique() == true)){
						services_fragment_data.get(0).setIsPrimary(true);
						((ServicesFragment)fragments[1]).clearAdapterData();
						((ServicesFragment)fragments[1]).setAdapterData(services_fragment_data);
						goToServicesFragment();
					}
					else{
						// If the tab already holds a unique service and the new list is not empty,
						// the user must confirm before the tab is replaced.
						if(((ServicesFragment)fragments[1]).hasUniqueService() == true && !services_fragment_data.isEmpty()){
							showConfirmRemoveUniqueServiceDialog(services_fragment_data);
						}
						else{
							// Otherwise the new services go to the fragment without clearing it
							// first, and they are demoted from primary whenever a primary already
							// exists.
							boolean hasprimarytask = ((ServicesFragment)fragments[1]).hasPrimaryTask();
							for(int i = 0; i < services_fragment_data.size(); i++){
								if(hasprimarytask == true)
									services_fragment_data.get(i).setIsPrimary(false);
							}
							((ServicesFragment)fragments[1]).setAdapterData(services_fragment_data);
							goToServicesFragment();
						}
					}
				}
		    }
		}
		else if(requestCode == REQUEST_CODE_SPARE_PARTS_TO_SPARE_PARTS_LIST){
			if (resultCode == RESULT_OK){
				if ((data != null) && (data.getExtras() != null)){
					ArrayList<SparePart> spare_parts_fragment_data = (ArrayList<SparePart>) data.getSerializableExtra(SparePartsSelectListFragment.EXTRAS_SELECTED_SPARE_PARTS);
					spare_parts_types = (ArrayList<SpinnerItem>) data.getSerializableExtra(SparePartsSelectListFragment.EXTRAS_SPARE_PARTS_TYPES);
					spare_parts_is_leeid_in_list = data.getIntExtra(SparePartsSelectListFragment.EXTRAS_IS_LEEID_IN_LIST,-1);
					// Same index rule as getSparePartsFragment: 1 when services are hidden,
					// otherwise 2.
					if (((FieldServiceApp)this.getApplication()).getDRAllowServices() == 0)
						((SparePartsFragment)fragments[1]).setAdapterData(spare_parts_fragment_data);
					else
						((SparePartsFragment)fragments[2]).setAdapterData(spare_parts_fragment_data);
					goToSparePartsFragment();
		        }
			}
		}
		else if(requestCode == REQUEST_CODE_BARCODE_SCANNING_FROM_DAMAGE_RECORDS_DETAILS){
			if (resultCode == RESULT_OK){
				// The scanned text goes into the detail row that the fragment marked for scanning
				// before it launched the scanner.
				String scanresult = data.getStringExtra("SCAN_RESULT");
				// Resolves the detail tab index. It starts at 1, becomes 2 if either option is
				// allowed, and 3 if both are. Example: services 1 and spare parts 1 give 3.
				int pos_btn = 1;
				int allowservices = ((FieldServiceApp)this.getApplication()).getDRAllowServices();
				int allowspareparts = ((FieldServiceApp)this.getApplication()).getDRAllowSpareparts();
				if ((allowservices != 0) || (allowspareparts != 0))
					pos_btn = 2;
				if ((allowservices != 0) && (allowspareparts != 0))
					pos_btn = 3;
				((DamageRecordsDetailFragment)fragments[pos_btn]).getDamageRecordsDetailMergeAdapter().getSelectedRecordDetailToScan().setValue(scanresult);
				// The highlight is cleared only for a non-blank result; a blank scan still
				// overwrites the value but keeps the row highlighted.
				if ((scanresult != null) && (!scanresult.trim().equalsIgnoreCase("")))
					((DamageRecordsDetailFragment)fragments[pos_btn]).getDamageRecordsDetailMergeAdapter().getSelectedRecordDetailToScan().setIsHightlighted(false);
				((DamageRecordsDetailFragment)fragments[pos_btn]).getDamageRecordsDetailMergeAdapter().notifyDataSetChanged();
			 }
		}
		else if(requestCode == REQUEST_CODE_BARCODE_SCANNING_FROM_SPARE_PARTS){
			if (resultCode == RESULT_OK){
				String scanresult = data.getStringExtra("SCAN_RESULT");
				// The spare-parts tab index is 1 when services are hidden, otherwise 2.
				int pos_btn = 1;
				if (((FieldServiceApp)this.getApplication()).getDRAllowServices() != 0)
					pos_btn = 2;
				((SparePartsFragment)fragments[pos_btn]).getSparePartsAdapter().getSelectedSparePartToScan().setSpecialModeValue(scanresult);
				if ((scanresult != null) && (!scanresult.trim().equalsIgnoreCase("")))
					((SparePartsFragment)fragments[pos_btn]).getSparePartsAdapter().getSelectedSparePartToScan().setIsHightlighted(false);
				((SparePartsFragment)fragments[pos_btn]).getSparePartsAdapter().notifyDataSetChanged();
			 }
		}
		else if(requestCode == REQUEST_CODE_BARCODE_SCANNING_FOR_ADD_SPAREPARTS){
			if (resultCode == RESULT_OK){
				// Here the scan does not fill an existing row; the fragment looks up the code and
				// may add a new spare part.
				String scanresult = data.getStringExtra("SCAN_RESULT");
				int pos_btn = 1;
				if (((FieldServiceApp)this.getApplication()).getDRAllowServices() != 0)
					pos_btn = 2;
				((SparePartsFragment)fragments[pos_btn]).checkAndAddScannedSparePart(scanresult);
			 }
		}
	}
	
	/**
	 * Last step of the chain. It reads both permission flags for the damage record, stores them on
	 * the application and builds the tabs and fragments.
	 */
	private class GetDRAllowServicesAndSShareParts extends AsyncTask<Void, Void, JSONArray>{

		@Override
		protected void onPreExecute() {
			// progressDialog is the activity's shared dialog field; each chain step replaces it,
			// and the database call receives it as well.
			progressDialog = ProgressDialog.show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceCheckingAllowSparePartsAndServicesProgressDialogText));
		}
		
		@Override
		protected JSONArray doInBackground(Void... voids) {
			String damageRecordId = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getDamageRecordId();
			return DatabaseFunctions.getCheckAllowSparePartsAndServicesScreens(myActivityContext, damageRecordId, progressDialog);
		}
		
		@Override 
        protected void onPostExecute(JSONArray jsonArray) {
			dismissActivitysProgressDialog();
			if (jsonArray == null){
				showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try {
				// Get return object from result success, description, data.
				final JSONObject jsonObj = jsonArray.getJSONObject(0);
				if (!jsonObj.getBoolean("success")) {
					showFatalMessage(jsonObj.getString("description"));
					return;
				}
				JSONArray data = jsonObj.getJSONArray("data");
				if (data == null){
					showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				// A missing first row is tolerated: retrievedObject stays null and both flags keep
				// their default of 1, so all four tabs appear.
				JSONObject retrievedObject = null;
				try{
					retrievedObject = data.getJSONObject(0);
				}catch (Exception e){}
				int allowspareparts = 1;
				// A null column also falls back to 1. Example: DRAllowServices 0 with a null
				// DRAllowSpareparts gives services 0 and spare parts 1, so the tabs are list,
				// spare parts, detail.
				if ((retrievedObject != null) && (!retrievedObject.isNull("DRAllowSpareparts")))
					allowspareparts = retrievedObject.getInt("DRAllowSpareparts");
				int allowservices = 1;
				if ((retrievedObject != null) && (!retrievedObject.isNull("DRAllowServices")))
					allowservices = retrievedObject.getInt("DRAllowServices");
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).setDRAllowServices(allowservices);
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).setDRAllowSpareparts(allowspareparts);

				if ((allowspareparts == 0) && (allowservices == 0)){
					tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
	    			    								createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
					
					fragments = new Fragment[]{new DamageRecordsFragment(),
	    				    						new DamageRecordsDetailFragment()};
				}
				else if (allowservices == 0){
					tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
		    			createNewTab(getString(R.string.SparePartsFragmentTitle)),
		    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
				
					fragments = new Fragment[]{new DamageRecordsFragment(),
						new SparePartsFragment(),
	    				new DamageRecordsDetailFragment()};
				}
				else if (allowspareparts == 0){
					tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
		    			createNewTab(getString(R.string.ServicesFragmentTitle)),
		    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
				
					fragments = new Fragment[]{new DamageRecordsFragment(),
						new ServicesFragment(),
						new DamageRecordsDetailFragment()};
				}
				else{
					tabs = new ActionBar.Tab[] {createNewTab(getString(R.string.DamageRecordsFragmentTitle)),
		    			createNewTab(getString(R.string.ServicesFragmentTitle)),
		    			createNewTab(getString(R.string.SparePartsFragmentTitle)),
		    			createNewTab(getString(R.string.DamageRecordsDetailFragmentTitle))};
					
					fragments = new Fragment[]{new DamageRecordsFragment(),
						new ServicesFragment(),
						new SparePartsFragment(),
	    				new DamageRecordsDetailFragment()};
				}
				// Pages are created up front, just as in the restore path, so the fragments exist
				// before any result or accessor reaches into `fragments`.
				setTabs(tabs, fragments);
		        for (int i = 0; i < pager.getAdapter().getCount(); i++)
		        	tabAdapter.instantiateItem(pager, i);
			}
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}
	
	/**
	 * First step of the chain. It looks up the LEEID for the stored scid and branches on whether a
	 * category id is already known.
	 */
	private class GetLEEIDAsyncTask extends AsyncTask<Void, Void, JSONArray>{

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceRetrievingLEEIDProgressDialogText));
		}
		
		@Override
		protected JSONArray doInBackground(Void... voids) {
			String scid = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getScid();
			return DatabaseFunctions.getLEEID(myActivityContext, scid, progressDialog);
		}
		
		@Override 
        protected void onPostExecute(JSONArray jsonArray) {
			dismissActivitysProgressDialog();
			if (jsonArray == null){
				showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try {
				// Get return object from result success, description, data.
				final JSONObject jsonObj = jsonArray.getJSONObject(0);
				if (!jsonObj.getBoolean("success")) {
					showFatalMessage(jsonObj.getString("description"));
					return;
				}
				JSONArray data = jsonObj.getJSONArray("data");
				if (data == null){
					showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				JSONObject retrievedObject = data.getJSONObject(0);
				int leeid = retrievedObject.getInt("leeid");
				String serviceCallTypeID = "";
				// ServiceCallTypeID is optional; the application value is set only when the key is
				// present.
				if (retrievedObject.has("ServiceCallTypeID")){
					serviceCallTypeID = retrievedObject.getString("ServiceCallTypeID");
					((FieldServiceApp)FieldServiceActivity.this.getApplication()).setServiceCallTypeID(serviceCallTypeID);
				}
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).setLEEID(leeid);
				// -1 is the default from onCreate when no FACategoryID extra was passed, so it is
				// resolved through the FAID first.
				if (((FieldServiceApp)FieldServiceActivity.this.getApplication()).getFaCategoryId() == -1)
					new GetFAIDAsyncTask().execute();
				else
					new GetConfigurationAsyncTask().execute();
			}
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}

	/**
	 * Fetches the FAID for the scid. A null or empty FAID is fatal, and the chain stops there.
	 */
	private class GetFAIDAsyncTask extends AsyncTask<Void, Void, JSONArray>{
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceRetrievingFAIDProgressDialogText));
		}
		
		@Override
		protected JSONArray doInBackground(Void... voids) {
			String scid = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getScid();
			return DatabaseFunctions.getFAID(myActivityContext, scid, progressDialog);
		}
		
		@Override 
        protected void onPostExecute(JSONArray jsonArray) {
			dismissActivitysProgressDialog();
			if (jsonArray == null){
				showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try {
				// Get return object from result success, description, data.
				final JSONObject jsonObj = jsonArray.getJSONObject(0);
				if (!jsonObj.getBoolean("success")) {
					showFatalMessage(jsonObj.getString("description"));
					return;
				}
				JSONArray data = jsonObj.getJSONArray("data");
				if (data == null){
					showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				JSONObject retrievedObject = data.getJSONObject(0);
				String FAID = retrievedObject.getString("FAID");
				if((FAID != null) && (!FAID.equalsIgnoreCase("")))
					new GetFACategoryIDAndFAModelIDAsyncTask().execute(FAID);
				else{
					showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
			}
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}
	
	/**
	 * Receives the FAID as params[0] and stores the category and model ids it returns before
	 * loading the configuration.
	 */
	private class GetFACategoryIDAndFAModelIDAsyncTask extends AsyncTask<String, Void, JSONArray>{
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceRetrievingFACategoryIDAndFAModelIDProgressDialogText));
		}
		
		@Override
		protected JSONArray doInBackground(String... params) {
			return DatabaseFunctions.getFACategoryIDAndFAModelID(myActivityContext, params[0], progressDialog);
		}
		
		@Override 
        protected void onPostExecute(JSONArray jsonArray) {
			dismissActivitysProgressDialog();
			if (jsonArray == null){
				showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try {
				// Get return object from result success, description, data.
				final JSONObject jsonObj = jsonArray.getJSONObject(0);
				if (!jsonObj.getBoolean("success")) {
					showFatalMessage(jsonObj.getString("description"));
					return;
				}
				JSONArray data = jsonObj.getJSONArray("data");
				if (data == null){
					showFatalMessage(myActivityContext.getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				// No rows is not an error: the configuration loads with category and model still
				// at -1.
				if (data.length() == 0){
					new GetConfigurationAsyncTask().execute();
					return;
				}
				JSONObject retrievedObject = data.getJSONObject(0);
				int FACategoryID = retrievedObject.getInt("FACategoryID");
				int FAModelID = retrievedObject.getInt("FAModelID");
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).setFaCategoryId(FACategoryID);
				((FieldServiceApp)FieldServiceActivity.this.getApplication()).setFaModelId(FAModelID);
				new GetConfigurationAsyncTask().execute();
			}
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}
	
	/**
	 * Loads the default configuration for the stored slm id and type. Parsing runs only when the
	 * configuration carries a non-empty SQL parameters XML; otherwise the chain goes straight to
	 * the screen check.
	 */
	private class GetConfigurationAsyncTask extends AsyncTask<Void, Void, IResult>{
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceRetrievingConfigurationProgressDialogText));
		}
		
		@Override
		protected IResult doInBackground(Void... voids) {
			String slmid = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getSlmId();
			int slmtype = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getSlmType();
			
			return ConfigurationObjectSetting.getDefaultConfigurationObject(myActivityContext, progressDialog, slmid, slmtype);
		}
		
		@Override 
        protected void onPostExecute(IResult iresult) {
			dismissActivitysProgressDialog();
			// The result object is expected to be non-null; only its error flag decides whether
			// the chain continues.
			if (iresult.getErrorOccured()){
				showFatalMessage(iresult.getErrorMessage());
				return;
			}
			// The configuration is stored on the application before parsing, because
			// ParseXMLAsyncTask reads it back from there.
			ConfigurationObject currentconfigurationobject = (ConfigurationObject) iresult.getResult();
			((FieldServiceApp) FieldServiceActivity.this.getApplication()).setConfigurationObject(currentconfigurationobject);
			if (!currentconfigurationobject.getFieldServiceSqlParametersXML().equalsIgnoreCase("")){
				new ParseXMLAsyncTask().execute();
			}
			else{
				new GetDRAllowServicesAndSShareParts().execute();
			}
		}
	}
	
	/**
	 * The fields are reset in onPreExecute, written in doInBackground and read in onPostExecute;
	 * AsyncTask makes the background writes visible to onPostExecute.
	 */
	private class ParseXMLAsyncTask extends AsyncTask<Void, Void, Void>{
		private boolean errorinxml;
		private String error_message;
		
		@Override
		protected void onPreExecute() {
			errorinxml = false;
			error_message = "";
			progressDialog = ProgressDialog .show(myActivityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.FieldServiceXMLParsingDialogMessage));
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			ConfigurationObject currentconfigurationobject = ((FieldServiceApp)FieldServiceActivity.this.getApplication()).getConfigurationObject();
			// The constructor does the parsing; only its error state is read here.
			ListViewXMLParsing lvObject = new ListViewXMLParsing(myActivityContext,currentconfigurationobject.getFieldServiceSqlParametersXML());
			if (lvObject.isErrorOccured() == true)	{
				errorinxml = true;
				error_message = lvObject.getErrorMessage();
			}
			return null;
		}
		
		@Override 
        protected void onPostExecute(Void none) {
			dismissActivitysProgressDialog();
			// A parse error is shown as an informative message, not a fatal one, but the chain
			// still stops and no tabs are built.
			if (errorinxml == true){
    			showInformativeMessage(error_message);
    			return;
    		}
			new GetDRAllowServicesAndSShareParts().execute();
		}
	}
}
