/*
 * Lets the user pick spare parts from a server-backed list, narrowed by a category spinner, and
 * hands the picks back to the calling activity as its result. When no flag arrives in the extras,
 * the first view creation runs CheckSelectedLeeIdAyncTask, which sets is_leeid_in_list and chains
 * to GetSparePartsTypesAyncTask, which fills the spinner. If the caller supplied the flag, the
 * spinner is instead rebuilt from the passed category list. Each spinner selection starts
 * GetSparePartsListAyncTask, which excludes parts already chosen, and tapping a row moves that
 * part into spare_parts_to_add. The tasks share the fields is_leeid_in_list, spare_parts_types,
 * adapter and progressDialog.
 */
package gr.mivilin.field_service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.field_serviceAdapters.SparePartsSelectListAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.field_serviceClasses.SpinnerItem;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import java.util.ArrayList;

import org.json.JSONException;

public class SparePartsSelectListFragment extends ListFragmentCommunicatingWithDatabase{
	/**
	 * These keys name the extras read in onCreate and written by goBack;
	 * EXTRAS_SELECTED_SPARE_PARTS is only written, carrying the parts picked in this session.
	 */
	public static String EXTRAS_SELECTED_SPARE_PARTS = "selectedspareparts";
	public static String EXTRAS_SPARE_PARTS_TYPES = "sparepartstypes";
	public static String EXTRAS_IS_LEEID_IN_LIST = "isleeidinlist";
	
	/**
	 * Guards onCreateView so the loading chain starts only on its first call; later calls just
	 * reinflate the layout.
	 */
	private boolean init = false;
	private ArrayList<SparePart> already_selected_spare_parts;
	private ArrayList<SparePart> spare_parts_to_add;
	private ArrayList<SpinnerItem> spare_parts_types;
	private SparePartsSelectListAdapter adapter;
	private String selected_spare_part_type;
	/**
	 * -1 means not yet known and triggers the server check; 1 means the app's LEEID appears in the
	 * server's list and 0 means it does not. These two values choose the query variants in both
	 * list tasks.
	 */
	private int is_leeid_in_list = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		// Holds the parts tapped during this session; goBack returns only these, not
		// already_selected_spare_parts.
		spare_parts_to_add = new ArrayList<SparePart>();
		
		Bundle extras = activityContext.getIntent().getExtras();
		if(extras != null){
			// If the extras lack a key, getSerializable yields null, and the check below replaces
			// a missing selected-parts list.
			already_selected_spare_parts = (ArrayList<SparePart>) extras.getSerializable(FieldServiceActivity.EXTRAS_ALREADY_SELECTED_SPARE_PARTS);
			spare_parts_types = (ArrayList<SpinnerItem>) extras.getSerializable(EXTRAS_SPARE_PARTS_TYPES);
			is_leeid_in_list = extras.getInt(EXTRAS_IS_LEEID_IN_LIST, -1);
		}
		
		// A non-null list lets getAlreadySelectedSTIID call addAll without a null check.
		if(already_selected_spare_parts == null )
			already_selected_spare_parts = new ArrayList<SparePart>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
				
		super.showView(R.layout.spare_parts_select_list_fragment, inflater, container);
		
		if(init == false){
			// A passed flag of 0 or 1 skips both server round trips, but then spare_parts_types
			// must also have been passed, because populateSparePartsTypesSpinner() iterates it.
			if(is_leeid_in_list == -1){				
				new CheckSelectedLeeIdAyncTask().execute();
			}else{
				populateSparePartsTypesSpinner();
			}
			
			init = true;
		}
			
		return layoutView;
	}
	
	@Override
	public void onListItemClick(ListView list, View v,int position, long id)
	{		
		// The part moves from the visible list into the pending picks, so it cannot be tapped
		// twice, and later category loads also exclude it through getAlreadySelectedSTIID.
		SparePart item = (SparePart)adapter.getItem(position);
		spare_parts_to_add.add(item);
		adapter.remove(position);
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.spare_parts_select_list_menu, menu);
	    
	    MenuItem back = menu.findItem(R.id.back);
	    back.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				goBack();
				return true;
			}
		});
	}
	
	/**
	 * Returns the picks together with the category list and the flag, so a caller that passes the
	 * latter two back on its next launch skips the LEEID check and the category query.
	 */
	public void goBack(){		
		Intent i = new Intent();
		i.putExtra(EXTRAS_SELECTED_SPARE_PARTS, spare_parts_to_add);
		i.putExtra(EXTRAS_SPARE_PARTS_TYPES, spare_parts_types);
		i.putExtra(EXTRAS_IS_LEEID_IN_LIST, is_leeid_in_list);
		
		activityContext.setResult(Activity.RESULT_OK, i);
		activityContext.finish();
	}
	
	/**
	 * Rebuilds spare_parts_types from the server rows, replacing any passed list, with an "All"
	 * entry of empty value first. Each row supplies ctgdescr as the label and ctgid as the value;
	 * a row missing either key throws before both adds, so the spinner labels and
	 * spare_parts_types stay index-aligned.
	 */
	private void populateSparePartsTypesSpinner(JSONArray data){
		ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spare_parts_types = new ArrayList<SpinnerItem>();
		spare_parts_types.add(new SpinnerItem("All", ""));
		spinner_adapter.add("All");
		
		for(int i = 0; i < data.length(); i++){
			String key = "";
			String value = "";
			try {
				JSONObject category = data.getJSONObject(i);
				key = category.getString("ctgdescr");
				value = category.getString("ctgid");
				spare_parts_types.add(new SpinnerItem(key, value));
				spinner_adapter.add(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		Spinner spare_parts_types_spinner = (Spinner) layoutView.findViewById(R.id.SparePartsSelectListSpinner);
		spare_parts_types_spinner.setAdapter(spinner_adapter);
		// Android reports the initial selection once an adapter is set, so "All" loads the first
		// list without user action.
		spare_parts_types_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The label is mapped back to its ctgid by text, so two categories sharing a
				// description both resolve to the first one's id.
				selected_spare_part_type = parent.getItemAtPosition(position).toString();				
				new GetSparePartsListAyncTask().execute(getSparePartTypeValueFromKey(selected_spare_part_type));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Same spinner setup as above, but the labels come from the list received in the extras.
	 */
	private void populateSparePartsTypesSpinner(){
		ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		for(int i = 0; i < spare_parts_types.size(); i++){			
			spinner_adapter.add(spare_parts_types.get(i).getKey());
		}
		
		Spinner spare_parts_types_spinner = (Spinner) layoutView.findViewById(R.id.SparePartsSelectListSpinner);
		spare_parts_types_spinner.setAdapter(spinner_adapter);
		spare_parts_types_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected_spare_part_type = parent.getItemAtPosition(position).toString();				
				new GetSparePartsListAyncTask().execute(getSparePartTypeValueFromKey(selected_spare_part_type));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
		
	/**
	 * Linear search by label; returns "" for "All" and null when no label matches.
	 */
	private String getSparePartTypeValueFromKey(String Key){
		for(int i = 0; i < spare_parts_types.size(); i++)
			if(spare_parts_types.get(i).getKey().equals(Key) == true)
				return spare_parts_types.get(i).getValue();
		
		return null;
	}
	
	/**
	 * Returns 1 as soon as any row's leeid equals the app's LEEID, otherwise 0; for example with
	 * LEEID 12 and rows 5, 12 the second row returns 1. Rows lacking leeid are logged and skipped.
	 */
	private int checkForSelectedLeeidInList(JSONArray data){
		int leeid_out = ((FieldServiceApp)activityContext.getApplication()).getLEEID();
		for(int i = 0; i < data.length(); i++){
			try {
				JSONObject leepid_object = data.getJSONObject(i);
				
				if(leeid_out == leepid_object.getInt("leeid"))
					return 1;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * A fresh adapter replaces the old one on every category load, so earlier filtering is dropped
	 * while picks stay in spare_parts_to_add.
	 */
	private void populateList(JSONArray data){
		adapter = new SparePartsSelectListAdapter(activityContext);
		
		for(int i = 0; i < data.length(); i++)
		{
			try {
				JSONObject json = data.getJSONObject(i);
				
				// stiid, stiname, codcode, finalminQty and maxQty are required, so a JSONException
				// skips the row; a non-numeric quantity throws NumberFormatException, which
				// escapes this catch and reaches onPostExecute's handler as a fatal message.
				SparePart sp = new SparePart(json.getInt("stiid"), json.getString("stiname"), json.getString("codcode"));
				sp.setQtya(Float.valueOf(json.getString("finalminQty")));
				sp.setMaxQty(Float.valueOf(json.getString("maxQty")));
				// Optional fields are read only when present and non-null, leaving the SparePart
				// defaults otherwise.
				if(json.isNull("SpecialMode") == false)
					sp.setSpecialMode(json.getInt("SpecialMode"));
				if(json.isNull("sparePartStock") == false)
					sp.setSparePartStock(Float.valueOf(json.getString("sparePartStock")));
				if(json.isNull("SalesQty") == false)
					sp.setSalesQty(Float.valueOf(json.getString("SalesQty")));
				if(json.isNull("VehicleStockID") == false)
					sp.setVehicleStockID(json.getString("VehicleStockID"));
				adapter.addItem(sp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setListAdapter(adapter);
	}
	
	/**
	 * Joins the stiids of both lists, e.g. 3, 7 and 9 give "( 3, 7, 9 )"; returns null when both
	 * lists are empty. Duplicates are kept.
	 */
	private String getAlreadySelectedSTIID(){		
		ArrayList<SparePart> temp = new ArrayList<SparePart>();
		temp.addAll(already_selected_spare_parts);
		temp.addAll(spare_parts_to_add);
		
		if(temp.isEmpty())
			return null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("( ");
		for(int i = 0; i < temp.size(); i++){
			SparePart item = temp.get(i);
			sb.append(item.getStiid());
			if(i != temp.size() - 1)
				sb.append(", ");
		}
		sb.append(" )");
		
		return sb.toString();
	}
			
	private class GetSparePartsListAyncTask extends AsyncTask<String, Void, JSONArray> {
			
		@Override
		protected void onPreExecute(){
			// The dialog goes into the shared progressDialog field, is handed to
			// DatabaseFunctions, and is closed in onPostExecute.
			progressDialog = ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.ServicesSparePartsListFragmentRetrievingSparePartsListProgressDialogText));
		}
		
		@Override
		protected JSONArray doInBackground(String... params) {
			
			FieldServiceApp app = ((FieldServiceApp)activityContext.getApplication());
			
			String model_id = String.valueOf(app.getFaModelId());
			String leeid = String.valueOf(app.getLEEID());
			String selected_sp_stiids = getAlreadySelectedSTIID();
			// params[0] is the ctgid found by getSparePartTypeValueFromKey; "" for "All".
			String selected_spt_ctgid = params[0];
			
			boolean ignorefamodel = app.getConfigurationObject().getIgnoreSparePartsModel();
			
			// With flag 1 the LEEID-specific queries run, choosing the model-free variant when the
			// configuration's getIgnoreSparePartsModel is set; with flag 0 that setting is not
			// consulted. "All" is detected by label, case-insensitively. Any other flag returns
			// null, which onPostExecute reports as an error.
			if(is_leeid_in_list == 1){				
				if(selected_spare_part_type.equalsIgnoreCase("All") == true){
					if(ignorefamodel == true){
						return DatabaseFunctions.getSparePartsWithSelectedLeeIdAndWithoutModel(activityContext, leeid, selected_sp_stiids, progressDialog);
					}else{						
						return DatabaseFunctions.getSparePartsWithSelectedLeeId(activityContext, leeid,  model_id,selected_sp_stiids, progressDialog);
					}						
				}else{						
					if(ignorefamodel == true){						
						return DatabaseFunctions.getSparePartsWithSelectedLeeIdAndSelectedCtgidAndWithoutModel(activityContext, leeid, model_id, selected_spt_ctgid, selected_sp_stiids, progressDialog);
					}else{					
						return DatabaseFunctions.getSparePartsWithSelectedLeeIdAndSelectedCtgid(activityContext, leeid, model_id, selected_spt_ctgid, selected_sp_stiids, progressDialog);
					}						
				}
			}else if(is_leeid_in_list == 0){				
				if(selected_spare_part_type.equalsIgnoreCase("All") == true){					
					return DatabaseFunctions.getSparePartsWithoutSelectedLeeId(activityContext, model_id, selected_sp_stiids, progressDialog);						
				}else{						
					return DatabaseFunctions.getSparePartsWithoutSelectedLeeIdAndSelectedCtgid(activityContext, model_id, selected_spt_ctgid, selected_sp_stiids, progressDialog);
				}
			}
					
			return null;
		}	
		
		@Override
		protected void onPostExecute(JSONArray result){
			dismissActivitysProgressDialog();
			
			// The server reply is expected to be an array whose first object carries success,
			// description on failure, and data on success.
			if(result == null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			} else{	
				try {
					JSONObject result_obj = result.getJSONObject(0);
					
					if(result_obj.getBoolean("success") == false)
						showFatalMessage(result_obj.getString("description"));
					else{		
						JSONArray data = result_obj.getJSONArray("data");
						if(data == null)
							showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						else{
							populateList(data);
							
							// The filter is attached only after a list has been built, and
							// searchWatch additionally ignores text while adapter is null.
							EditText list_filter = (EditText) layoutView.findViewById(R.id.SparePartsListFilterTxt);
							list_filter.addTextChangedListener(searchWatch);	
						}
					}
					
				}catch(Exception e){
					showFatalMessage(e.getMessage());
				}
			}
		}
		
	}
			
	/**
	 * First step of the loading chain when the flag is unknown; on success it starts the category
	 * query.
	 */
	private class CheckSelectedLeeIdAyncTask extends AsyncTask<Void, Void, JSONArray> {
	    @Override
	    protected void onPreExecute() {
	    	progressDialog = ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.SparePartsSelectListFragmentCheckingLeeidProgressDialogText));
	    }

	    @Override
	    protected JSONArray doInBackground(Void... voidParams) {
	    	return DatabaseFunctions.getAllLEEIDsFromTblSparePartsPerLee(activityContext, progressDialog);
	    }
	    	    
	    @Override
	    protected void onPostExecute(JSONArray result) {
	    	dismissActivitysProgressDialog();
	    	
	    	if(result == null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			} else{	
				try {			
					JSONObject result_obj = result.getJSONObject(0);
					
					if(result_obj.getBoolean("success") == false)
						showFatalMessage(result_obj.getString("description"));
					else{		
						JSONArray data = result_obj.getJSONArray("data");
						if(data == null)
							showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						else{
							// The flag must be set before GetSparePartsTypesAyncTask runs, since
							// its doInBackground branches on it.
							is_leeid_in_list = checkForSelectedLeeidInList(data);
							new GetSparePartsTypesAyncTask().execute();		
						}
					}
					
				}catch(Exception e){
					showFatalMessage(e.getMessage());
				}
			}
	    }
	}
	
	/**
	 * Fetches the categories for the app's model, restricted to the LEEID when the flag is 1; a
	 * flag other than 0 or 1 yields null and an error message.
	 */
	private class GetSparePartsTypesAyncTask extends AsyncTask<Void, Void, JSONArray> {
	    @Override
	    protected void onPreExecute() {
	    	progressDialog = ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.SparePartsSelectListFragmentRetrievingSparePartsTypesProgressDialogText));
	    }

	    @Override
	    protected JSONArray doInBackground(Void... voidParams) {
	    	
	    	int leeid_out = ((FieldServiceApp)activityContext.getApplication()).getLEEID();
	    	int app_faModelId = ((FieldServiceApp)activityContext.getApplication()).getFaModelId();
	    	
	    	if(is_leeid_in_list == 1){
	    		return DatabaseFunctions.getSparePartsTypesWithLEEID(	activityContext,
						String.valueOf(leeid_out),						 
						String.valueOf(app_faModelId),						 
						progressDialog);	    		
	    	}
	    	else if(is_leeid_in_list == 0){
	    		return DatabaseFunctions.getSparePartsTypes(	activityContext,
						String.valueOf(app_faModelId),
						progressDialog);
	    	}
	    	
	    	return null;
	    }
	    	    
	    @Override
	    protected void onPostExecute(JSONArray result) {
	    	dismissActivitysProgressDialog();
	    	
	    	if(result == null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			} else{	
				try{
					JSONObject result_obj = result.getJSONObject(0);
					
					if(result_obj.getBoolean("success") == false)
						showFatalMessage(result_obj.getString("description"));
					else{			
						JSONArray data = result_obj.getJSONArray("data");
						
						if(data == null)
							showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						else{
							populateSparePartsTypesSpinner(data);
						}
					}
				}catch(Exception e){
					 showFatalMessage(e.getMessage());
				}
			}
	    }
	}
	
	/**
	 * Forwards every text change to the adapter's filter; exceptions from filtering are only
	 * logged.
	 */
	private TextWatcher searchWatch = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				if(adapter == null)
					return;
				
				adapter.getFilter().filter(s);
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	
	};
}
