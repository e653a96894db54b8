/*
 * Shows the services attached to the current damage record and SOID, loaded once in the background
 * into a ServicesAdapter. The add menu item opens ServicesSelectListActivity for a result, passing
 * the services already listed together with the host activity's service types and proprietary
 * flag. Tapping a row opens a quick-action popup for it. The public methods let the host activity
 * read, clear and refill the adapter and ask whether a unique or primary service is present. Each
 * of them uses adapter, which exists only once the load has finished.
 */
package gr.mivilin.field_service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.field_serviceAdapters.ServicesAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import java.util.ArrayList;

import org.json.JSONException;

public class ServicesFragment extends ListFragmentCommunicatingWithDatabase {
	/**
	 * Created by addDataToListView when the load finishes. A non-null value stops onCreateView
	 * from loading again after a retained recreation.
	 */
	private ServicesAdapter adapter = null;
	
	public ServicesFragment(){}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		showView(R.layout.services, inflater, container);
		setRetainInstance(true);
		
		if(adapter == null)
			new GetServicesAyncTask().execute();
		
		return layoutView;
	}

	@Override	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.services_menu, menu);
		// Only the add item gets a listener, and returning true consumes the click.
		MenuItem item = menu.findItem(R.id.add);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				goToServicesSelectList();
				return true;
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		new ServicesPopUpWindow(l, v, position, adapter).showLikeQuickAction();
	}
	
	/**
	 * This method has the responsibility to start the ServicesSelectListActivity for a result.
	 */
	private void goToServicesSelectList(){
		// The host must be a FieldServiceActivity, since the service types and proprietary flag
		// are read by casting activityContext to it. The result returns to that activity under
		// REQUEST_CODE_SERVICES_TO_SERVICES_LIST.
		Intent i = new Intent(activityContext, ServicesSelectListActivity.class);
		i.putExtra(FieldServiceActivity.EXTRAS_ALREADY_SELECTED_SERVICES, adapter.getData());
		i.putExtra(ServicesSelectListFragment.EXTRAS_SERVICES_TYPES, ((FieldServiceActivity)activityContext).getServicesTypes());
		i.putExtra(ServicesSelectListFragment.EXTRAS_HAS_PROPIERTARY_SERVICES, ((FieldServiceActivity)activityContext).getHasPropiertaryServices());
		activityContext.startActivityForResult(i, FieldServiceActivity.REQUEST_CODE_SERVICES_TO_SERVICES_LIST);
	}
	
	public boolean hasUniqueService(){
		return adapter.hasUniqueService();
	}
	
	public void clearAdapterData(){
		adapter.clear();
	}
	
	/**
	 * Appends the services to whatever the adapter already holds and refreshes the list. To
	 * replace the contents, call clearAdapterData first.
	 */
	public void setAdapterData(ArrayList<Service> services){
		adapter.addAllItems(services);
		adapter.notifyDataSetChanged();
	}
	
	public ArrayList<Service> getAllServicesToSave(){
		return adapter.getData();
	}
	
	/**
	 * Returns true as soon as one service is primary; an empty list gives false.
	 */
	public boolean hasPrimaryTask(){
		for(Service service : adapter.getData())
			if(service.getIsPrimary())
				return true;
		return false;
	}
	
	/***
	 * This method has the responsibility to add the data which was read from the database to the listView.
	 * @param data This is JSONArray which holds the services
	 */
	private void addDataToListView(JSONArray data) {
		// A new adapter is built on each load, so earlier items are dropped rather than merged.
		adapter = new ServicesAdapter(activityContext);
		Service service;
		JSONObject json;
		
		for(int i = 0; i < data.length(); i++){
			try{
				// The five fields read in the constructor call are required: a missing one throws
				// JSONException and that row is skipped. A service counts as primary only when
				// ServiceIsPrimary equals 1, so 2 gives false.
				json = data.getJSONObject(i);

				// ServiceID, ServiceCode, ServiceDescription, ServiceIsPrimary, DamageRecordDetailID
				service = new Service(json.getString("ServiceID"), json.getString("ServiceCode"), json.getString("ServiceDescription"), json.getInt("ServiceIsPrimary") == 1, json.getString("DamageRecordDetailID"));
				// An absent or null ServiceIsUnique counts as 0.
				if(!json.isNull("ServiceIsUnique"))
					service.setIsUnique(json.getInt("ServiceIsUnique"));
				else
					service.setIsUnique(0);
				adapter.addItem(service);
			}
			catch(JSONException e){
				e.printStackTrace();
			}	
		}
		
		// The adapter is set only after all rows are added, so the list shows the full set at
		// once.
		super.setListAdapter(adapter);
	}
	
	/**
	 * Async task for the retrieval of services data from the database
	 */
	private class GetServicesAyncTask extends AsyncTask<Void, Void, JSONArray>{
		@Override
		protected void onPreExecute(){
			// Kept in progressDialog so doInBackground can pass it to
			// DatabaseFunctions.getServices and onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.ServicesFragmentRetrievingServicesProgressdialog));
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Both IDs come from the application object; this runs off the UI thread.
			String drID = ((FieldServiceApp) activityContext.getApplication()).getDamageRecordId();
			String soid = ((FieldServiceApp) activityContext.getApplication()).getSOID();
			return DatabaseFunctions.getServices(activityContext, drID, soid, progressDialog);
		}
		
		@Override
		protected void onPostExecute(JSONArray result){
			// Dismissed before any check, so every outcome, including the failure messages below,
			// closes the progress dialog.
			dismissActivitysProgressDialog();
			
			if(result == null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));	
				return;
			}
			
			try {
				// The response must carry success in its first object and the rows under data. A
				// failed call shows description, and any exception while reading is shown through
				// the catch.
				JSONObject json = result.getJSONObject(0); 
				if(!json.getBoolean("success")){
					showFatalMessage(json.getString("description"));
					return;
				}
				
				JSONArray data = json.getJSONArray("data");
				if(data == null){
					showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
	
				addDataToListView(data);
			} 
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}
}
