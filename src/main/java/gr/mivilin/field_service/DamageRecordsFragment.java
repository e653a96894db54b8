/*
 * Loads the damage record entries for the damage record ID held by the application, then lists
 * them grouped by category. The fetch runs in getDamageRecordsAsyncTask only while drma is still
 * null, and because the instance is retained, a recreated view keeps the built adapter. The task's
 * result passes success and data checks before initListView turns the rows into a merge adapter of
 * per-category adapters, with a gray header per category when there is more than one. Tapping a
 * row opens a dialog with that record's title and value.
 */
package gr.mivilin.field_service;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.field_serviceAdapters.DamageRecordsAdapter;
import gr.mivilin.field_serviceAdapters.DamageRecordsMergeAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.DamageRecord;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import java.util.ArrayList;

import org.json.JSONException;

public class DamageRecordsFragment extends ListFragmentCommunicatingWithDatabase  {
	/**
	 * Null until the first load completes. onViewCreated relies on that to decide whether to
	 * fetch, and onListItemClick reads items from it.
	 */
	private DamageRecordsMergeAdapter drma;
	
	public DamageRecordsFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		showView(R.layout.damage_records, inflater, container);
		setRetainInstance(true);
		return layoutView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(drma == null)
			new getDamageRecordsAsyncTask().execute();
				
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Replaces the list adapter with one built from data; it is called from the task's
	 * onPostExecute.
	 */
	public void initListView(JSONArray data){
		drma = getDamageRecord(data);
		setListAdapter(drma);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The merge adapter resolves the overall position across its sections, and the cast
		// expects a DamageRecord at that position.
		DamageRecord dr = (DamageRecord) drma.getItem(position);
		showPickedItemDialog(dr.getTitle(), dr.getValue());
	}
	
	/**
	 * This method shows the dialog when user clicks on a list item
	 * @param title Is the title of the item
	 * @param value Is the value of the item
	 */
	private void showPickedItemDialog(String title, String value) {
		final Dialog dialog = new Dialog(activityContext);
		dialog.setContentView(R.layout.damage_records_dialog);
		dialog.setTitle(title);
		
		TextView message = (TextView) dialog.findViewById(R.id.DamageRecordsMessage);
		message.setText(value);
		
		Button OKButton = (Button) dialog.findViewById(R.id.DamageRecordsOKButton);
		OKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Each row becomes a DamageRecord created with three empty strings. A field is set only when
	 * its key holds something other than JSON null or the text null in any case. Records without a
	 * category therefore share one group under the empty name, and a row that raises JSONException
	 * is skipped.
	 */
	private DamageRecordsMergeAdapter getDamageRecord(JSONArray data) {
		ArrayList<ArrayList<DamageRecord>> dataToGet = new ArrayList<ArrayList<DamageRecord>>();
		JSONObject row;
		for(int i=0;i<data.length();i++){
			row = new JSONObject();
			try {
				row = data.getJSONObject(i);
				DamageRecord temp = new DamageRecord("", "", "");

				if(!row.isNull("title") && !row.getString("title").equalsIgnoreCase("null"))
					temp.setTitle(row.getString("title"));
				
				if(!row.isNull("value") && !row.getString("value").equalsIgnoreCase("null"))
					temp.setValue(row.getString("value"));
				
				if(!row.isNull("category") && !row.getString("category").equalsIgnoreCase("null"))
					temp.setCategory(row.getString("category"));
				
				
				// New records go to the front of their group and new groups to the front of the
				// list, so both come out in reverse input order. For example, rows A(cat X), B(cat
				// Y), C(cat X) give [[B], [C, A]], shown as Y then X.
				boolean found = false;
				for(int j=0;j<dataToGet.size();j++){
					// get(0) cannot be empty, because a group is created holding one record and
					// only grows.
					if(temp.getCategory().equalsIgnoreCase(dataToGet.get(j).get(0).getCategory())){
						dataToGet.get(j).add(0, temp);
						found = true;
						break;
					}
				}
				
				if(!found){
					ArrayList<DamageRecord> newCategoryList = new ArrayList<DamageRecord>();
					newCategoryList.add(temp);
					dataToGet.add(0, newCategoryList);
				}
			} 
			catch(JSONException e) {		
				e.printStackTrace();
			}
		}
		
		DamageRecordsMergeAdapter drma = new DamageRecordsMergeAdapter();
		// Category headers appear only with two or more groups. A single group is shown without a
		// header, and no rows give an empty merge adapter.
		if(dataToGet.size() > 1){
			for(int i=0;i<dataToGet.size();i++){
				drma.addView(addTextView(dataToGet.get(i).get(0).getCategory()));
				drma.addAdapter(addListAdapter(dataToGet.get(i), drma));
			}
		}
		else if(!dataToGet.isEmpty())
			drma.addAdapter(addListAdapter(dataToGet.get(0), drma));
		
		return drma;
	}
	
	/**
	 * Each section adapter receives the merge adapter as well as its own records.
	 */
	private ListAdapter addListAdapter(ArrayList<DamageRecord> data, DamageRecordsMergeAdapter drma){
		DamageRecordsAdapter dra= new DamageRecordsAdapter(activityContext, drma);
		dra.setData(data);
		dra.notifyDataSetChanged();	
		return dra;
	}
	
	/**
	 * This method returns a TextView already set with the values its gets as parameters
	 * @param data The text to be placed in the TextView
	 * @return And instance of type TextView
	 */
	private TextView addTextView(String data){
		// Header styling: text size 16, black text on a mid-gray background.
		TextView tv = new TextView(activityContext);
		tv.setText(data);
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(Color.rgb(150, 150, 150));
		return tv;
	}
		

	/**
	 * Async task for the retrieval of damage records data from the database
	 */
	private class getDamageRecordsAsyncTask extends AsyncTask<String, Void, JSONArray>{
		@Override
		protected void onPreExecute(){
			// The dialog is stored in the inherited progressDialog, so doInBackground can pass it
			// to the database call and onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.DamageRecordsInfoDialogMessage));
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// Runs off the UI thread and reads the damage record ID from the application object.
			String drID = ((FieldServiceApp) activityContext.getApplication()).getDamageRecordId();		
			return DatabaseFunctions.getdamageRecordsInfo(activityContext, progressDialog, drID);
		}
		
		@Override
		protected void onPostExecute(JSONArray result){
			// The dialog is dismissed before any result check, so it closes on every outcome.
			dismissActivitysProgressDialog();
			
			if(result == null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));	
				return;
			}
			try {
				// The response must carry success in its first object, with description when it
				// fails and the rows under data. Any exception while reading them is shown by the
				// catch below.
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
								
				initListView(data);
			} 
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}
}
