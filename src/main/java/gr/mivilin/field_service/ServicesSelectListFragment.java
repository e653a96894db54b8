/*
 * Lets the user pick services from a server list filtered by service type and returns the picks to
 * the calling activity. On the first view creation, if the intent carried no proprietary flag,
 * CheckSelectedLeeIdAyncTask fetches it and then starts GetServiceTypesAyncTask to fill the type
 * spinner; otherwise the spinner is built from the types passed in. Each spinner selection starts
 * GetServicesListAyncTask, which leaves out ids already picked and rebuilds the list. Tapped rows
 * move into services_to_add, and goBack returns the picks with the types and flag, so a later
 * launch that passes these back skips the lookups.
 */
package gr.mivilin.field_service;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.field_serviceAdapters.ServicesSelectListAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.field_serviceClasses.SpinnerItem;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import java.util.ArrayList;

import org.json.JSONException;

public class ServicesSelectListFragment extends ListFragmentCommunicatingWithDatabase
{

	/**
	 * Intent extra keys; the types and flag keys are read on entry and written on return, while
	 * the selected services key is only written.
	 */
	public static String EXTRAS_SELECTED_SERVICES = "selectedservices";
	public static String EXTRAS_SERVICES_TYPES = "servicestypes";
	public static String EXTRAS_HAS_PROPIERTARY_SERVICES = "haspropiertaryservices";
	private ServicesSelectListAdapter adapter;
	private ArrayList<Service> already_selected_services;
	private ArrayList<Service> services_to_add;
	/**
	 * Guards the lookups so they run only on the first onCreateView of this fragment instance.
	 */
	private boolean init = false;
	private ArrayList<SpinnerItem> services_types = null;
	private String selected_service_type = null;
	/**
	 * -1 means the flag is still unknown and starts the server lookup; it stays -1 only when the
	 * intent carries no extras, because Bundle.getInt gives 0 for a missing key.
	 */
	private int hasPropiertaryServices = -1;
	private int selected_position = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		services_to_add = new ArrayList<Service>();
		Bundle extras = activityContext.getIntent().getExtras();
		if (extras != null)
		{
			// The already-selected key belongs to FieldServiceActivity; these lists come back from
			// the Bundle as Serializable and are cast unchecked.
			already_selected_services = (ArrayList<Service>) extras.getSerializable(FieldServiceActivity.EXTRAS_ALREADY_SELECTED_SERVICES);
			services_types = (ArrayList<SpinnerItem>) extras.getSerializable(EXTRAS_SERVICES_TYPES);
			hasPropiertaryServices = extras.getInt(EXTRAS_HAS_PROPIERTARY_SERVICES);
		}
		// Guarantees a non-null list, because getAlreadySelectedServicesID copies it on every
		// services fetch.
		if (already_selected_services == null)
		{
			already_selected_services = new ArrayList<Service>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		showView(R.layout.services_select_list_fragment, inflater, container);
		if (init == false)
		{
			if (hasPropiertaryServices == -1)
			{
				new CheckSelectedLeeIdAyncTask().execute();
			}
			else
			{
				populateServiceTypesSpinner();
			}
			init = true;
		}
		return layoutView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.services_select_list_menu, menu);
		MenuItem item = menu.findItem(R.id.back);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				goBack();
				return true;
			}
		});
	}

	/**
	 * Always reports RESULT_OK, even when services_to_add is empty, and sends the types and flag
	 * back with the picks.
	 */
	public void goBack()
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EXTRAS_SELECTED_SERVICES, services_to_add);
		returnIntent.putExtra(EXTRAS_SERVICES_TYPES, services_types);
		returnIntent.putExtra(EXTRAS_HAS_PROPIERTARY_SERVICES, hasPropiertaryServices);
		activityContext.setResult(Activity.RESULT_OK, returnIntent);
		activityContext.finish();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// A unique service replaces every earlier pick and closes the screen at once; for example
		// picks [A, B] and a tap on unique U return [U]. A non-unique service is appended, dropped
		// from the list, and the screen stays open for more picks.
		selected_position = position;
		Service service = adapter.select(position);
		if (service.getIsUnique())
		{
			if (services_to_add.isEmpty())
			{
				services_to_add.add(service);
				adapter.remove(selected_position);
				adapter.notifyDataSetChanged();
				goBack();
			}
			else
			{
				services_to_add.clear();
				services_to_add.add(service);
				adapter.remove(selected_position);
				adapter.notifyDataSetChanged();
				goBack();
			}
		}
		else
		{
			services_to_add.add(service);
			adapter.remove(selected_position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the spinner from the types passed in by the intent; it shows each key, and a
	 * selection is mapped back to its value to query services.
	 */
	private void populateServiceTypesSpinner()
	{
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int i = 0; i < services_types.size(); i++)
		{
			spinnerAdapter.add(services_types.get(i).getKey());
		}

		Spinner spinner = (Spinner) layoutView.findViewById(R.id.ServicesSelectListSpinner);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				selected_service_type = parent.getItemAtPosition(position).toString();
				// Setting the listener also gives a callback for the spinner's initial selection,
				// so the first type's services load without a tap; every later change refetches
				// the list.
				new GetServicesListAyncTask().execute(getServiceTypeValueFromKey(selected_service_type));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	/**
	 * Linear search; when two types share a description the first one wins, and an unknown key
	 * yields null, which is passed on to the services query.
	 */
	private String getServiceTypeValueFromKey(String key)
	{
		for (int i = 0; i < services_types.size(); i++)
			if (services_types.get(i).getKey().equals(key))
				return services_types.get(i).getValue();
		return null;
	}

	/**
	 * Replaces services_types with the server rows, using "ServiceTypeDescr" as key and
	 * "ServiceTypeId" as value. A row missing either field is logged and added to neither the list
	 * nor the spinner, which keeps the two in step.
	 */
	private void populateServiceTypesSpinner(JSONArray jarray)
	{
		String key, value;
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		services_types = new ArrayList<SpinnerItem>();

		for (int i = 0; i < jarray.length(); i++)
		{
			try
			{
				JSONObject jobj = jarray.getJSONObject(i);
				key = jobj.getString("ServiceTypeDescr");
				value = jobj.getString("ServiceTypeId");
				services_types.add(new SpinnerItem(key, value));
				spinnerAdapter.add(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		Spinner spinner = (Spinner) layoutView.findViewById(R.id.ServicesSelectListSpinner);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				selected_service_type = parent.getItemAtPosition(position).toString();
				new GetServicesListAyncTask().execute(getServiceTypeValueFromKey(selected_service_type));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	/**
	 * Returns 2 when the app's LEEID equals the "leeid" of any row and 1 otherwise; rows without
	 * an int "leeid" are logged and skipped.
	 */
	private int checkForSelectedLeeidInTblServicesPerSCType(JSONArray jarray)
	{
		int LEEID = ((FieldServiceApp) activityContext.getApplication()).getLEEID();

		for (int i = 0; i < jarray.length(); i++)
		{
			JSONObject jobj;
			try
			{
				jobj = jarray.getJSONObject(i);
				int tmpLEEID = jobj.getInt("leeid");
				if (LEEID == tmpLEEID)
					return 2;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return 1;
	}

	/**
	 * Same scan as above but returns 1 on a match and 0 otherwise, including for an empty array.
	 */
	private int checkForSelectedLeeidInList(JSONArray jarray)
	{
		int LEEID = ((FieldServiceApp) activityContext.getApplication()).getLEEID();

		for (int i = 0; i < jarray.length(); i++)
		{
			JSONObject jobj;
			try
			{
				jobj = jarray.getJSONObject(i);
				int tmpLEEID = jobj.getInt("leeid");
				if (LEEID == tmpLEEID)
					return 1;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Takes "hasProprietary" from the first row that has it as an int; failing rows are skipped,
	 * so [{}, {"hasProprietary":1}] gives 1, and an empty array gives 0.
	 */
	private int checkHasPropiertaryServices(JSONArray jarray)
	{
		int ret = 0;
		for (int i = 0; i < jarray.length(); i++)
		{
			JSONObject jobj;
			try
			{
				jobj = jarray.getJSONObject(i);
				ret = jobj.getInt("hasProprietary");
				break;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Formats the ids of the services selected before and of this screen's picks as a bracketed
	 * list: ids 12 and 15 give "( 12, 15 )", a single id 7 gives "( 7 )". Returns null when
	 * nothing was selected.
	 */
	private String getAlreadySelectedServicesID()
	{
		// Picks made on this screen are included, so services already moved into services_to_add
		// do not come back when another type is chosen.
		ArrayList<Service> selected = new ArrayList<Service>(already_selected_services);
		selected.addAll(services_to_add);
		if (selected.isEmpty())
			return null;
		StringBuilder ids = new StringBuilder();
		ids.append("( ");

		for (int i = 0; i < selected.size(); i++)
		{
			ids.append(selected.get(i).getId());
			if (i != (selected.size() - 1))
				ids.append(", ");
		}

		ids.append(" )");
		return ids.toString();
	}

	private void populateList(JSONArray jarray)
	{
		// A new adapter on each call replaces the previous type's rows instead of adding to them.
		adapter = new ServicesSelectListAdapter(activityContext);

		for (int i = 0; i < jarray.length(); i++)
		{
			try
			{
				JSONObject jobj = jarray.getJSONObject(i);
				Service service = new Service(jobj.getString("ServiceID"), jobj.getString("ServiceCode"), jobj.getString("ServiceDescription"));
				// A null or missing uniqueness value counts as 0, so such a service is treated as
				// non-unique in onListItemClick.
				if (!jobj.isNull("ServiceIsUnique"))
				{
					service.setIsUnique(jobj.getInt("ServiceIsUnique"));
				}
				else
				{
					service.setIsUnique(0);
				}
				adapter.addItem(service);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Passes the count of picks so far to the new adapter, because a type change rebuilds it
		// while earlier picks remain.
		adapter.setNumberOfSelectedItems(services_to_add.size());
		setListAdapter(adapter);
	}

	/**
	 * Takes the selected service type id as its only parameter and reads the app's category, LEEID
	 * and call type when the task runs.
	 */
	private class GetServicesListAyncTask extends AsyncTask<String, Void, JSONArray>
	{
		@Override
		protected void onPreExecute()
		{
			// Each task stores its dialog in the shared progressDialog field and dismisses it in
			// onPostExecute before any chained task opens the next one.
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.ServicesSelectListFragmentRetrievingServicesListProgressDialogText));
		}

		@Override
		protected JSONArray doInBackground(String... fillers)
		{
			String faCategoryID = String.valueOf(((FieldServiceApp) activityContext.getApplication()).getFaCategoryId());
			String LEEID = String.valueOf(((FieldServiceApp) activityContext.getApplication()).getLEEID());
			String serviceTypeID = fillers[0];
			// Null when nothing has been picked yet; otherwise a bracketed id list such as "( 12,
			// 15 )".
			String scID = getAlreadySelectedServicesID();
			String scType = ((FieldServiceApp) activityContext.getApplication()).getServiceCallTypeID();
			return DatabaseFunctions.getServicesWithHasproprietary(activityContext, faCategoryID, LEEID, serviceTypeID, scID, progressDialog, hasPropiertaryServices, scType);
		}

		@Override
		protected void onPostExecute(JSONArray jarray)
		{
			dismissActivitysProgressDialog();
			if (jarray == null)
			{
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try
			{
				// Every response is an array whose first object has "success"; on false its
				// "description" is shown, on true its "data" array holds the rows. Any parse error
				// is shown by its message instead.
				JSONObject jobject = jarray.getJSONObject(0);

				boolean success = jobject.getBoolean("success");
				if (success == false)
				{
					String description = jobject.getString("description");// show error.
					showFatalMessage(description);
				}
				else
				{
					jarray = jobject.getJSONArray("data");

					if (jarray == null)
					{
						showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						return;
					}

					populateList(jarray);
				}
			}
			catch (Exception e)
			{
				showFatalMessage(e.getMessage());
			}
		}
	}

	/**
	 * Sets the flag to 1 or 2 depending on whether the app's LEEID appears in the returned rows,
	 * then chains the type fetch the same way as CheckSelectedLeeIdAyncTask.
	 */
	private class CheckSelectedLeeIdInTblServicesPerSCTypeAyncTask extends AsyncTask<Void, Void, JSONArray>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.ServicesSelectListFragmentCheckingLeeidInTblServicesPerSCTypeProgressDialogText));
		}

		@Override
		protected JSONArray doInBackground(Void... nonefill)
		{
			return DatabaseFunctions.getAllLEEIDsFromTblServicesPerSCType(activityContext, progressDialog);
		}

		@Override
		protected void onPostExecute(JSONArray jarray)
		{
			dismissActivitysProgressDialog();
			if (jarray == null)
			{
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try
			{
				JSONObject jobject = jarray.getJSONObject(0);

				boolean success = jobject.getBoolean("success");
				if (success == false)
				{
					String description = jobject.getString("description");// show error.
					showFatalMessage(description);
				}
				else
				{
					jarray = jobject.getJSONArray("data");

					if (jarray == null)
					{
						showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						return;
					}

					hasPropiertaryServices = checkForSelectedLeeidInTblServicesPerSCType(jarray);
					new GetServiceTypesAyncTask().execute();
				}
			}
			catch (Exception e)
			{
				showFatalMessage(e.getMessage());
			}
		}
	}

	/**
	 * Fetches the proprietary flag for the app's LEEID when the intent did not supply one.
	 */
	private class CheckSelectedLeeIdAyncTask extends AsyncTask<Void, Void, JSONArray>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.ServicesSelectListFragmentCheckingLeeidProgressDialogText));
		}

		@Override
		protected JSONArray doInBackground(Void... nonefill)
		{
			FieldServiceApp app = (FieldServiceApp) activityContext.getApplication();
			String LeeID = String.valueOf(app.getLEEID());
			return DatabaseFunctions.getHaspropiertaryServicePerLee(activityContext, LeeID, progressDialog);
		}

		@Override
		protected void onPostExecute(JSONArray jarray)
		{
			dismissActivitysProgressDialog();
			if (jarray == null)
			{
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try
			{
				JSONObject jobject = jarray.getJSONObject(0);

				boolean success = jobject.getBoolean("success");
				if (success == false)
				{
					String description = jobject.getString("description");// show error.
					showFatalMessage(description);
				}
				else
				{
					jarray = jobject.getJSONArray("data");

					if (jarray == null)
					{
						showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						return;
					}

					// The flag is stored before the type fetch starts, so it is known by the time
					// a spinner selection sends it with the services query.
					hasPropiertaryServices = checkHasPropiertaryServices(jarray);

					new GetServiceTypesAyncTask().execute();
				}
			}
			catch (Exception e)
			{
				showFatalMessage(e.getMessage());
			}
		}
	}

	/**
	 * Loads the service types from the server and fills the spinner; it is the last step of the
	 * lookup chain started in onCreateView.
	 */
	private class GetServiceTypesAyncTask extends AsyncTask<Void, Void, JSONArray>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(activityContext, getString(R.string.FieldServiceProgressDialogTitle), getString(R.string.ServicesSelectListFragmentRetrievingServicesTypesProgressDialogText));
		}

		@Override
		protected JSONArray doInBackground(Void... nonefill)
		{
			return DatabaseFunctions.getServicesTypes(activityContext, progressDialog);
		}

		@Override
		protected void onPostExecute(JSONArray jarray)
		{
			dismissActivitysProgressDialog();
			if (jarray == null)
			{
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try
			{
				JSONObject jobject = jarray.getJSONObject(0);

				boolean success = jobject.getBoolean("success");
				if (success == false)
				{
					String description = jobject.getString("description");// show error.
					showFatalMessage(description);
				}
				else
				{
					jarray = jobject.getJSONArray("data");

					if (jarray == null)
					{
						showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
						return;
					}

					populateServiceTypesSpinner(jarray);
				}
			}
			catch (Exception e)
			{
				showFatalMessage(e.getMessage());
			}
		}
	}
}
