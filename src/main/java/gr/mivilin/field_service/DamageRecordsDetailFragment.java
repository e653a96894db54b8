/*
 * Loads the form fields of the current damage record in the background, groups them by category
 * into a merge adapter with grey header rows, and lets the user edit each one in a dialog chosen
 * by its field type. The save menu item runs the before-save script, which ends in save(). save()
 * checks mandatory fields, spare parts and services, then SaveAyncTask may check a minimum service
 * time and writes everything in one database transaction. The fields adapter, necessaryFields,
 * selected_radio_buttons and the inherited progressDialog are shared by these steps. The adapter
 * must be loaded before saving, highlighting or validating.
 */
package gr.mivilin.field_service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.Command;
import gr.mivilin.databasecommunication.DatabaseTransaction;
import gr.mivilin.databasecommunication.DateFormatter;
import gr.mivilin.databasecommunication.DbResult;
import gr.mivilin.databasecommunication.DeleteCommand;
import gr.mivilin.databasecommunication.HttpResponseResult;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.databasecommunication.InsertCommand;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.databasecommunication.LocalDbManager;
import gr.mivilin.databasecommunication.SqlUtilities;
import gr.mivilin.databasecommunication.UpdateCommand;
import gr.mivilin.field_scripting.FieldServiceScripting;
import gr.mivilin.field_serviceAdapters.DamageRecordsDetailAdapter;
import gr.mivilin.field_serviceAdapters.DamageRecordsDetailMergeAdapter;
import gr.mivilin.field_serviceAdapters.NotCompletedNecessaryFieldsAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.DamageRecordsDetail;
import gr.mivilin.field_serviceClasses.NecessaryField;
import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.field_serviceClasses.SpecialMode;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;

/**
 * Deprecated Date constructors and ProgressDialog are used below. activityContext, progressDialog,
 * layoutView, showView and the message and dismiss helpers are not declared here, so they come
 * from ListFragmentCommunicatingWithDatabase.
 */
@SuppressWarnings("deprecation")
public class DamageRecordsDetailFragment extends ListFragmentCommunicatingWithDatabase{
	
	
	/**
	 * Equals the name of the public save() method. If save() is renamed, this string has to change
	 * with it or the two no longer match.
	 */
	public static final String BEFORE_SAVED_METHOD="save";	
	
	/**
	 * Stays null until GetDamageRecordsDetailListAyncTask delivers data. onViewCreated relies on
	 * that null to decide whether to load. Because the instance is retained, the adapter survives
	 * view recreation and is not fetched again.
	 */
	private DamageRecordsDetailMergeAdapter adapter;
	
	/**
	 * Rebuilt from scratch on every checkForMandatoryFields call. It then feeds the dialog listing
	 * the missing entries, so it only means anything right after a check.
	 */
	private ArrayList<NecessaryField> necessaryFields=null;
	
	
	/**
	 * Holds one concatenated key for each picklist choice confirmed in an SQL-type dialog. It is
	 * used to pre-check that choice the next time the dialog opens.
	 */
	private ArrayList<String> selected_radio_buttons;
	
	//kept while the before-save script runs: its message handler holds it only weakly
	private FieldServiceScripting scripting;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// showView inflates the layout into the inherited layoutView, which is what gets returned.
		showView(R.layout.damage_records,inflater, container);
		// Keeps this fragment object, and with it the loaded adapter, across configuration
		// changes.
		setRetainInstance(true);
		// Recreated with every view, so remembered picklist choices do not outlive a view
		// recreation, even though the adapter does.
		selected_radio_buttons=new ArrayList<String>();
		return layoutView;
	}
	

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		// Fetch only when nothing has been loaded yet; a retained instance re-attaching a view
		// reuses its adapter.
		if (adapter==null){
			new GetDamageRecordsDetailListAyncTask().execute();
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The listener below returns true so the click counts as handled once the before-save
		// script has been started.
		inflater.inflate(R.menu.damage_records_detail_menu, menu);
		//pros8hkh callback ston scripting
		menu.findItem(R.id.save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			 public boolean onMenuItemClick(MenuItem item) {
				 //scripting for before save
				 saveScriptingPoint();
				 return true;
			 }
		});
	}
	
	
	
	/**
	 * Precondition: checkForMandatoryFields has just filled necessaryFields. The list adapter
	 * receives both the entries and the dialog itself. The only button simply closes the dialog
	 * without saving.
	 */
	private void showNotCompletedMandatoryFieldsDialog(){
		AlertDialog.Builder notCompletedMandatoryFields=new AlertDialog.Builder(activityContext);
		notCompletedMandatoryFields.setTitle(R.string.DamageRecordsDetailNoMandatoryFieldsDialogTitle);
		View dialogView=LayoutInflater.from(activityContext).inflate(R.layout.not_completed_mandatory_fields_dialog, null);
		notCompletedMandatoryFields.setView(dialogView);
		notCompletedMandatoryFields.setNeutralButton(R.string.CancelAlertBtn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
			}
		});
		final AlertDialog dialog=notCompletedMandatoryFields.create();
		NotCompletedNecessaryFieldsAdapter notCompletedNecessaryFieldsAdapter=
				new NotCompletedNecessaryFieldsAdapter(getActivity(),necessaryFields,dialog);
		final ListView listView=(ListView)dialogView.findViewById(R.id.NotCompletedMandatoryFieldDialogListView);
		listView.setAdapter(notCompletedNecessaryFieldsAdapter);
		dialog.show();
	}
	
	
	
	/**
	 * Gathers every missing entry instead of stopping at the first, so the dialog can list them
	 * all. Three checks run: mandatory form fields whose value is null or "", spare parts in
	 * special mode 1 or 2 without a mode value, and an empty service list when the configuration
	 * demands a service. The method returns true only when all three pass. For example, one blank
	 * mandatory field plus one mode-2 spare part with an empty value gives two NecessaryField
	 * entries and false. A value of a single space counts as filled.
	 */
	private boolean checkForMandatoryFields(){
		boolean allTheWayThrough1=true,allTheWayThrough2=true,allTheWayThrough3=false;
		int i;
		necessaryFields=new ArrayList<NecessaryField>();
		// Needs the adapter to be loaded.
		ArrayList<DamageRecordsDetail> allList=adapter.getAllDamageRecordsDetails();
		for(i=0;i<allList.size();i++){
			DamageRecordsDetail damageRecordsDetail=allList.get(i);
			if(damageRecordsDetail.isMandatory()){
				if(damageRecordsDetail.getValue()==null||damageRecordsDetail.getValue().equalsIgnoreCase("")){
					NecessaryField necessaryField=new NecessaryField(damageRecordsDetail.getTitle(),damageRecordsDetail);
					necessaryFields.add(necessaryField);
					allTheWayThrough1=false;
				}
			}
		}
		ArrayList<SparePart> sparePartList=((FieldServiceActivity)getActivity()).getAllSparePartsToSave();
		int sparePartCount=0;
		if(sparePartList!=null){
			sparePartCount=sparePartList.size();
		}
		for(i=0;i<sparePartCount;i++){
			SparePart sparePart=sparePartList.get(i);
			// Only modes 1 and 2 need a value. saveData writes mode 1 into DRBarcode and mode 2
			// into DRTechnicianComments.
			if(sparePart.getSpecialMode()>0&&sparePart.getSpecialMode()<3){
				if(sparePart.getSpecialModeValue()==null||sparePart.getSpecialModeValue().equalsIgnoreCase("")){
					NecessaryField necessaryField=new NecessaryField(sparePart.getStiName(),sparePart);
					necessaryFields.add(necessaryField);
					allTheWayThrough2=false;
				}
			}
		}
		ArrayList<Service> serviceList=((FieldServiceActivity)getActivity()).getAllServicesToSave();
		// A null service list skips this check and counts as passing. Only a non-null, empty list
		// fails, and only when MandatoryOnService is 1. The entry has no linked object, so it
		// carries null.
		if (serviceList!=null&&serviceList.size()==0&&((FieldServiceApp)activityContext.getApplication()).getConfigurationObject().getMandatoryOnService()==1){
			NecessaryField necessaryField=new NecessaryField(getString(R.string.DamageRecordsDetailAddMandatoryService),null);
			necessaryFields.add(necessaryField);
			allTheWayThrough3=false;
		}
		else{
			allTheWayThrough3=true;
		}
		if(allTheWayThrough1==true&&allTheWayThrough2==true&&allTheWayThrough3==true){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	
	/**
	 * adapter.highlightItem returns the item's list position, or -1 when it is not found. In that
	 * case the list is not scrolled.
	 */
	public void highlightItem(DamageRecordsDetail damageRecordDetail){
		final int selectedPosition=adapter.highlightItem(damageRecordDetail);
		if(selectedPosition!=-1){
			getListView().setSelection(selectedPosition);
		}
	}
	
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position comes from the merge adapter, which also counts group header rows. The cast
		// assumes the clicked row is a field item.
		DamageRecordsDetail selected_item=(DamageRecordsDetail)adapter.getItem(position);
		showPickedItemDialog(selected_item);
	}

	/**
	 * Picks a dialog by comparing the field type case-insensitively, so "int" and "INT" behave
	 * alike. An unknown, non-empty type produces a toast naming it. An empty type gets the plain
	 * invalid-type message.
	 */
	private void showPickedItemDialog(DamageRecordsDetail selected_item){
		if(selected_item.getFieldType().equalsIgnoreCase("NVARCHAR")){
			formatDialogForFieldTypeNVARCHAR(selected_item);
		}
		else if(selected_item.getFieldType().equalsIgnoreCase("INT")){
			formatDialogForFieldTypeINT(selected_item);
		}
		else if(selected_item.getFieldType().equalsIgnoreCase("FLOAT")){
			formatDialogForFieldTypeFLOAT(selected_item);
		}
		//scanning functionality from bar and qr codes
		else if(selected_item.getFieldType().equalsIgnoreCase("SCAN")){
			
		}
		else if(selected_item.getFieldType().equalsIgnoreCase("SQL")){
			formatDialogForFieldTypeSQL(selected_item);
		}
		//dates and times here
		else if(selected_item.getFieldType().equalsIgnoreCase("DATE")){
			formatDialogForFieldTypeDATE(selected_item);
		}
		else if(selected_item.getFieldType().equalsIgnoreCase("TIME")){
			formatDialogForFieldTypeTIME(selected_item);
		}
		else{
			if(selected_item.getFieldType()!=null&&!selected_item.getFieldType().equalsIgnoreCase("")){
				Toast.makeText(activityContext, 
						activityContext.getString(R.string.DamageRecordsDetailInvalidFieldType, selected_item.getFieldType()), 
						Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(activityContext, 
						R.string.DamageRecordsDetailInvalidFieldType,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * The dialog opens with the current value. Only the OK button writes back. Closing the dialog
	 * any other way leaves the field unchanged. notifyDataSetChanged redraws the row with the new
	 * text.
	 */
	private void formatDialogForFieldTypeNVARCHAR(final DamageRecordsDetail selected_item){
		final Dialog dialog=new Dialog(activityContext);
		dialog.setContentView(R.layout.damage_records_detail_dialog_field_type_nvarchar);
		dialog.setTitle(selected_item.getTitle());
		final EditText editText=(EditText)dialog.findViewById(R.id.DamageRecordsDetailValue);
		editText.setText(selected_item.getValue());
		final Button okButton=(Button)dialog.findViewById(R.id.DamageRecordsDetailOKButton);
		okButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(final View arg0){
				selected_item.setValue(editText.getText().toString());
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	
	private void formatDialogForFieldTypeINT(final DamageRecordsDetail selected_item){
		final Dialog dialog=new Dialog(activityContext);
		dialog.setContentView(R.layout.damage_records_detail_dialog_field_type_int);
		dialog.setTitle(selected_item.getTitle());
		final EditText editText=(EditText)dialog.findViewById(R.id.DamageRecordsDetailValue);
		try{
			// Shows the stored value only if it parses as an integer. For example, "12" shows 12,
			// while "abc" or null throws and the box is cleared.
			final int value=Integer.valueOf(selected_item.getValue());
			editText.setText(String.valueOf(value));
		}
		catch(Exception ex){
			editText.setText("");
		}
		final Button okButton=(Button)dialog.findViewById(R.id.DamageRecordsDetailOKButton);
		okButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(final View arg0){
				// The typed text is stored as is; nothing here parses it on OK.
				selected_item.setValue(editText.getText().toString());
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	
	private void formatDialogForFieldTypeFLOAT(final DamageRecordsDetail selected_item){
		final Dialog dialog=new Dialog(activityContext);
		dialog.setContentView(R.layout.damage_records_detail_dialog_field_type_float);
		dialog.setTitle(selected_item.getTitle());
		final EditText editText=(EditText)dialog.findViewById(R.id.DamageRecordsDetailValue);
		try{
			// Parsing and printing the float normalises the shown text. For example, a stored "3"
			// appears as "3.0".
			final float value=Float.valueOf(selected_item.getValue());
			editText.setText(String.valueOf(value));
		}
		catch(Exception ex){
			editText.setText("");
		}
		final Button okButton=(Button)dialog.findViewById(R.id.DamageRecordsDetailOKButton);
		okButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(final View arg0){
				selected_item.setValue(editText.getText().toString());
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	
	/**
	 * The picklist has to be queried first, so the dialog is built later in that task's
	 * onPostExecute.
	 */
	private void formatDialogForFieldTypeSQL(final DamageRecordsDetail selected_item){
		final GetPicklistForFieldTypeSQLAyncTask getPicklistForFieldTypeSQLAyncTask=
				new GetPicklistForFieldTypeSQLAyncTask();
		getPicklistForFieldTypeSQLAyncTask.setDamageRecordsDetail(selected_item);
		getPicklistForFieldTypeSQLAyncTask.execute();
	}
	
	
	
	/**
	 * The picker always starts at today's date, not at the field's current value.
	 */
	private void formatDialogForFieldTypeDATE(final DamageRecordsDetail selected_item){
		Calendar calendar = Calendar.getInstance();
		final DatePickerDialog.OnDateSetListener datePickerDialogOnDateSetListener=new DatePickerDialog.OnDateSetListener(){
			public void onDateSet(DatePicker view, int year, int month, int day) {
				DateFormatter dateFormatter=new DateFormatter();
				// The deprecated Date constructor takes the year as an offset from 1900 and a
				// zero-based month, the same month numbering the picker delivers. For example, a
				// picked month of 2 becomes 03 in the dd-MM-yyyy text.
				Date date=new Date(year-1900,month,day);
				String formattedDate=dateFormatter.formatDateToCustomFormat(date,"dd-MM-yyyy");
				selected_item.setValue(formattedDate);
				adapter.notifyDataSetChanged();
			}
		};
		DatePickerDialog dialog = new DatePickerDialog(activityContext, datePickerDialogOnDateSetListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(selected_item.getTitle());
		dialog.show();
	}
	
	
	
	private void formatDialogForFieldTypeTIME(final DamageRecordsDetail selected_item){
		// Gives the picker its starting hour and minute; the listener also reads its date fields.
		final Calendar calendar=Calendar.getInstance();
		final TimePickerDialog.OnTimeSetListener timePickerDialogOnTimeSetListener=new TimePickerDialog.OnTimeSetListener(){
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				DateFormatter dateFormatter=new DateFormatter();
				// Only hour and minute reach the formatted text, so the date parts passed here do
				// not change the result. For example, 9 and 5 become "09:05".
				Date date=new Date(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),hourOfDay,minute);
				String formattedTime=dateFormatter.formatDateToCustomFormat(date,"HH:mm");
				selected_item.setValue(formattedTime);
				adapter.notifyDataSetChanged();
			}
		};
		// The final true selects a 24-hour picker, matching the HH:mm format stored.
		TimePickerDialog dialog=new TimePickerDialog(activityContext, timePickerDialogOnTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),true);
		dialog.setTitle(selected_item.getTitle());
		dialog.show();
	}

	
	/**
	 * Fetches the choices of one SQL-type field, then shows them as a radio group.
	 * setDamageRecordsDetail must be called before execute, because every stage reads
	 * selected_item.
	 */
	private class GetPicklistForFieldTypeSQLAyncTask extends AsyncTask<Void, Void, JSONArray>{
		
		private DamageRecordsDetail selected_item;
		
		public void setDamageRecordsDetail(DamageRecordsDetail selected_item){
			this.selected_item=selected_item;
		}
		
		@Override
		protected void onPreExecute() {
			// Stores the dialog in the shared progressDialog field, which doInBackground passes on
			// and onPostExecute dismisses.
			progressDialog=ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.DamageRecordsDetailRetrievingPicklist));
		}
		
		@Override
		protected JSONArray doInBackground(Void... params){
			// Runs the field's own SQL text to get the rows of choices.
			return DatabaseFunctions.getPickListForFieldTypeSQL(activityContext,
					selected_item.getSql(),progressDialog);
		}
		
		@Override
		protected void onPostExecute(JSONArray result){
			// The expected response is an array whose first object holds a success flag, a
			// description used on failure, and a data array of rows.
			dismissActivitysProgressDialog();
			if(result==null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			JSONObject row=null;
			try {
				row=result.getJSONObject(0);
				boolean success=row.getBoolean("success");
				if(!success){
					showFatalMessage(row.getString("description"));
					return;
				}
				JSONArray data=row.getJSONArray("data");
				if(data==null){
					showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				makeRadioGroup(data);
			} 
			catch (Exception ex) {
				showFatalMessage(ex.getMessage());
				return;
			}
		}

		/**
		 * Each data row needs displayvalue and storevalue. A row that throws while they are read
		 * is skipped silently. Each button's key joins title, group, field type, datamember, SQL,
		 * display value and store value. This is the same form of key the OK handler stores, so a
		 * confirmed choice is found again.
		 */
		private void makeRadioGroup(JSONArray data) {
			final Dialog dialog=new Dialog(activityContext);
			dialog.setContentView(R.layout.damage_records_detail_dialog_field_type_sql);
			dialog.setTitle(selected_item.getTitle());
			final RadioGroup radioGroup=(RadioGroup)dialog.findViewById(R.id.DamageRecordsDetailRadioGroup);
			for(int i=0;i<data.length();i++){
				try {
					// No id is set here. RadioGroup assigns one when the button is added, so
					// check() must come after addView.
					final RadioButton radioButton=new RadioButton(activityContext);
					String radioButtonDisplayValue=data.getJSONObject(i).getString("displayvalue");
					String radioButtonStoreValue=data.getJSONObject(i).getString("storevalue");
					String buttonName=selected_item.getTitle()+selected_item.getGroup()+selected_item.getFieldType()+selected_item.getDatamember()+
							selected_item.getSql()+radioButtonDisplayValue+radioButtonStoreValue;
					radioButton.setText(radioButtonDisplayValue);
					// The tag keeps both values, so the OK handler can read them back without
					// another lookup.
					radioButton.setTag(new String[]{radioButtonDisplayValue, radioButtonStoreValue});
					radioGroup.addView(radioButton);
					// isSelectedRadioButton removes the key when it finds it; the OK handler adds
					// the chosen key back.
					if(isSelectedRadioButton(buttonName)){
						radioGroup.check(radioButton.getId());
					}
				} 
				catch (JSONException e) {}
			}
			final Button okButton=(Button)dialog.findViewById(R.id.DamageRecordsDetailOKButton);
			okButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(final View arg0){
					// Nothing checked yields id -1. findViewById then returns null, and the dialog
					// simply closes.
					RadioButton selectedRadioButton=(RadioButton)dialog.findViewById(radioGroup.getCheckedRadioButtonId());
					if(selectedRadioButton==null){
						dialog.dismiss();
						return;
					}
					else{
						String[] buttonTag=(String[])selectedRadioButton.getTag();
						String selectedRadioButtonDisplayValue=buttonTag[0];
						String selectedRadioButtonStoreValue=buttonTag[1];
						String selectedRadioButtonUniqueID=selected_item.getTitle()+selected_item.getGroup()+selected_item.getFieldType()+selected_item.getDatamember()+
								selected_item.getSql()+selectedRadioButtonDisplayValue+selectedRadioButtonStoreValue;
						// Remembered before the field is updated, so the next opening pre-checks
						// this choice.
						addSelectedRadioButton(selectedRadioButtonUniqueID);
						// The list row shows the display value, while the store value is what
						// saveData writes for this field.
						selected_item.setDisplayValue(selectedRadioButtonDisplayValue);
						selected_item.setValue(selectedRadioButtonStoreValue);
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}
		
	}

	
	
	/**
	 * Returns null until the list has loaded.
	 */
	public DamageRecordsDetailMergeAdapter getDamageRecordsDetailMergeAdapter(){
		return adapter;
	}
	
	/**
	 * Replaces any earlier adapter with the freshly built one and shows it.
	 */
	private void populateList(JSONArray result){
		adapter=getDamageRecordsDetail(result);
		setListAdapter(adapter);
	}

	
	/**
	 * Builds one list per category and compares categories case-insensitively with each list's
	 * first item. New items go to the front of their category, and new categories go to the front
	 * of the outer list, so both come out in reverse of arrival order. For example, rows A(X),
	 * B(Y), C(X) give [Y:[B], X:[C,A]].
	 */
	private DamageRecordsDetailMergeAdapter getDamageRecordsDetail(JSONArray result){
		ArrayList<ArrayList<DamageRecordsDetail>> arrayOfDamageRecordsDetailLists=
				new ArrayList<ArrayList<DamageRecordsDetail>>();
		DamageRecordsDetail damageRecordsDetail;
		JSONObject row;
		for(int i=0;i<result.length();i++){
			row=new JSONObject();
			try {
				row=result.getJSONObject(i);
				damageRecordsDetail=new DamageRecordsDetail();
				damageRecordsDetail.setTitle(row.getString("title"));
				damageRecordsDetail.setValue(row.getString("value"));
				damageRecordsDetail.setGroup(row.getString("category"));
				damageRecordsDetail.setDatamember(row.getString("datamember"));
				damageRecordsDetail.setFieldType(row.getString("fieldtype"));
				damageRecordsDetail.setSql(row.getString("SQL"));
				// Row keys are case-sensitive here: "SQL" and "Mandatory" differ in case from the
				// other keys.
				int isMandatoryResult=row.getInt("Mandatory");
				damageRecordsDetail.setIsMandatory(isMandatoryResult);
				boolean isAdded=false;
				for(int j=0;j<arrayOfDamageRecordsDetailLists.size();j++){
					if(damageRecordsDetail.getGroup().equalsIgnoreCase(arrayOfDamageRecordsDetailLists.get(j).get(0).getGroup())){
						arrayOfDamageRecordsDetailLists.get(j).add(0,damageRecordsDetail);
						isAdded=true;
						break;
					}
				}
				if(isAdded==false){
					ArrayList<DamageRecordsDetail> damageRecordsDetailList=new ArrayList<DamageRecordsDetail>();
					damageRecordsDetailList.add(damageRecordsDetail);
					arrayOfDamageRecordsDetailLists.add(0,damageRecordsDetailList);
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		DamageRecordsDetailMergeAdapter tempMergeAdapter=new DamageRecordsDetailMergeAdapter();
		try{
			// Group headers are added only when there are at least two categories. A single
			// category shows its fields without a header. No rows give an empty merge adapter.
			if (arrayOfDamageRecordsDetailLists.size()>1){
				for(int i=0;i<arrayOfDamageRecordsDetailLists.size();i++){
					tempMergeAdapter.addView(addTextView(arrayOfDamageRecordsDetailLists.get(i).get(0).getGroup()));
					tempMergeAdapter.addAdapter(addListAdapter(arrayOfDamageRecordsDetailLists.get(i),tempMergeAdapter));
				}
			}
			else if(!arrayOfDamageRecordsDetailLists.isEmpty()){
				tempMergeAdapter.addAdapter(addListAdapter(arrayOfDamageRecordsDetailLists.get(0),tempMergeAdapter));
			}
		}
		catch(final Exception ex){
			ex.printStackTrace();
		}
		return tempMergeAdapter;
	}



	/**
	 * Each category gets its own DamageRecordsDetailAdapter, which is also handed the merge
	 * adapter that contains it.
	 */
	private ListAdapter addListAdapter(ArrayList<DamageRecordsDetail> listData,DamageRecordsDetailMergeAdapter damageRecordsDetailMergeAdapter){
		DamageRecordsDetailAdapter damageRecordsDetailAdapter=new DamageRecordsDetailAdapter(activityContext,damageRecordsDetailMergeAdapter);
		damageRecordsDetailAdapter.setData(listData);
		damageRecordsDetailAdapter.notifyDataSetChanged();
		return damageRecordsDetailAdapter;
	}



	private TextView addTextView(String title){
		TextView groupTitleTextView=new TextView(activityContext);
		groupTitleTextView.setText(title);
		// setTextSize with one argument uses scaled sp units, so the header follows the user's
		// font size.
		groupTitleTextView.setTextSize(16);
		groupTitleTextView.setTextColor(Color.BLACK);
		groupTitleTextView.setBackgroundColor(Color.rgb(150, 150,150));
		return groupTitleTextView;
	}
	
	
	/**
	 * Adds the key once: an exactly equal key already in the list is not added again.
	 */
	private void addSelectedRadioButton(final String selectedRadioButton){
		for(int i=0;i<selected_radio_buttons.size();i++){
			if(selected_radio_buttons.get(i).equals(selectedRadioButton)){
				return;
			}
		}
		selected_radio_buttons.add(selectedRadioButton);
	}
	
	//this list contains values in the form title+group+field_type+datamember+sql+display value+store value
	//for the selected option of the corresponding radiogroup
	//the function searches the list if the supplied string is present, if yes removes it and return true else returns false
	public boolean isSelectedRadioButton(final String buttonName){
		for(int i=0;i<selected_radio_buttons.size();i++){
			if(selected_radio_buttons.get(i).equalsIgnoreCase(buttonName)){
				selected_radio_buttons.remove(buttonName);
				return true;
			}
		}
		return false;
	}
	
	
	//runs the before save script, passing this fragment along
	private void saveScriptingPoint(){
		// These are the same three lists saveData later reads, handed to the script so it can
		// inspect them before anything is written.
		ArrayList<SparePart> allSparePartsToSave=((FieldServiceActivity)getActivity()).getAllSparePartsToSave();
		ArrayList<Service> allServicesToSave=((FieldServiceActivity)getActivity()).getAllServicesToSave();
		// Requires the adapter to be loaded.
		final ArrayList<DamageRecordsDetail> allDamageRecordsDetailsToSave=adapter.getAllDamageRecordsDetailsToSave();
		scripting=
				new FieldServiceScripting(getActivity(),allSparePartsToSave,allServicesToSave,allDamageRecordsDetailsToSave);
		scripting.executeScript(FieldServiceScripting.ScriptingEnum.BEFORE_SAVE,new Object[]{""},this);
	}
	
	//checks the mandatory fields and saves, otherwise lists the missing ones; its name matches BEFORE_SAVED_METHOD
	public void save(){
		// When the check fails, necessaryFields already lists what is missing, and the dialog
		// shows it instead of saving.
		if(checkForMandatoryFields()==true){	
			final SaveAyncTask saveAyncTask=new SaveAyncTask();
			saveAyncTask.execute();
		}
		else{
			showNotCompletedMandatoryFieldsDialog();
		}	
	}
	
	
	//this asynctask checks the required service time and saves the data into the database
	private class SaveAyncTask extends AsyncTask<Void, Void, IResult>{

		@Override
		protected void onPreExecute() {
			// Stored in the shared progressDialog so saveData can pass it to the database calls.
			progressDialog=ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.DamageRecordsDetailFragmentSavingProgressDialogText));
		}
		@Override
		protected IResult doInBackground(Void... params){
			// The minimum-time check runs only when DRAllowServices is 1. If the check returns an
			// error, nothing is saved.
			if(((FieldServiceApp)activityContext.getApplication()).getDRAllowServices()==1)
			{
				IResult errorResult=checkServicesRequiredTime();
				if(errorResult.getErrorOccured()==true){
					return errorResult;
				}
			}
			return saveData();
		}

		/**
		 * Passes without error when CheckServiceMinTime is off or no services are chosen.
		 * Otherwise it compares the largest estimated duration among the chosen services with the
		 * minutes since the visit started. For example, a required 30 against 20 elapsed gives an
		 * error message showing both numbers. Every exit closes the cursor and the local database.
		 */
		private IResult checkServicesRequiredTime(){
			DbResult<Object> result=new DbResult<Object>();
			if(((FieldServiceApp)activityContext.getApplication()).getCheckServiceMinTime()==false){
				result.setErrorOccured(false);
				return result;
			}
			final String slmid=((FieldServiceApp)activityContext.getApplication()).getSlmId();
			final LocalDbManager manager=new LocalDbManager(activityContext,slmid,new FieldServiceDBCommunicationProperties(activityContext));
			Cursor cursor=null;
			try {
				final ArrayList<Service> allServicesToSave=((FieldServiceActivity)getActivity()).getAllServicesToSave();
				String serviceids="";
				// Joins the service ids with commas for the IN list. For example, ids 7 and 9 give
				// "7,9".
				for(int i=0;i<allServicesToSave.size();i++){
					if(i==0){
						serviceids=serviceids+allServicesToSave.get(i).getId();
					}
					else{
						serviceids=serviceids+","+allServicesToSave.get(i).getId();
					}
				}
				if(serviceids.equalsIgnoreCase("")){
					result.setErrorOccured(false);
					result.setResult(true);
					return result;
				}
				// A service with no estimated duration counts as 1 minute in the maximum.
				final String sql="select max(ifnull(tblServices.ServiceEstimatedDurationMin,1)) as MaxTimeInMinutes from tblservices where " +
						"serviceid in ("
						+serviceids+")";
				manager.openDBReadable();
				DbResult<Cursor> queryResult=manager.executeQueryInLocalDB(sql);
				// A failed query returns its own result, with its error, after closing whatever
				// was opened.
				if(queryResult.getErrorOccured()==true){
					cursor=queryResult.getResult();
					if(cursor!=null){
						cursor.close();
					}
					manager.closeDB();
					return queryResult;
				}
				cursor=queryResult.getResult();
				if(cursor==null){
					manager.closeDB();
					result.setErrorOccured(true);
					result.setErrorMessage(getActivity().getString(R.string.DamageRecordsDetailErrorNoDataReturned));
					return result;
				}
				cursor.moveToFirst();
				int columnPosition=cursor.getColumnIndex("MaxTimeInMinutes");
				if(columnPosition==-1||cursor.isNull(columnPosition)==true){
					cursor.close();
					manager.closeDB();
					result.setErrorOccured(true);
					result.setErrorMessage(getActivity().getString(R.string.DamageRecordsDetailErrorNoDataReturned));
					return result;
				}
				final int requiredTime=cursor.getInt(columnPosition);
				final Date dateOfStartVist=((FieldServiceApp)getActivity().getApplication()).getStartVistDate();
				final Date currentDate=new Date();
				int differenceInMinutes;
				if(dateOfStartVist!=null){
					// Floors the fractional minutes between the two times. For example, 125
					// seconds give floor(2.08) = 2.
					differenceInMinutes=(int)Math.floor(currentDate.getTime()/60000.0-dateOfStartVist.getTime()/60000.0);
				}
				else{
					// Without a recorded start time the elapsed time equals the requirement, so
					// the check passes.
					differenceInMinutes=requiredTime;
				}
				cursor.close();
				manager.closeDB();
				// Strictly greater: elapsed minutes equal to the requirement pass.
				if(requiredTime>differenceInMinutes){
					result.setErrorOccured(true);
					result.setErrorMessage(getString(
							R.string.DamageRecordsDetailMinimumRequiredTimeNotSurpassed,requiredTime,differenceInMinutes));
					return result;
				}
				result.setErrorOccured(false);
				return result;
			}
			catch (OutOfMemoryError ex) {
				manager.closeDB();
				ex.printStackTrace();
				result.setErrorOccured(true);
				result.setErrorMessage(ex.getMessage());
				return result;
			}
			catch (Exception ex) {
				manager.closeDB();
				ex.printStackTrace();
				result.setErrorOccured(true);
				result.setErrorMessage(ex.getMessage());
				return result;
			}
		}
		
		@Override
		protected void onPostExecute(IResult result){
			dismissActivitysProgressDialog();
			if(result.getErrorOccured()==true){
				showInformativeMessage(result.getErrorMessage());
				return;
			}
			final JSONArray response=(JSONArray)result.getResult();
			if(response==null){
				showInformativeMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			JSONObject row;
			try{
				row=response.getJSONObject(0);
				final boolean success=row.getBoolean("success");
				if(success==false){
					showInformativeMessage(row.getString("description"));
					return;
				}
				Toast.makeText(activityContext, R.string.DamageRecordsDetailFragmentSaveSuccessfullDialogText, Toast.LENGTH_LONG).show();
				((FieldServiceApp)activityContext.getApplication()).clearDBFieldsLRUCache();
				// The result is set before finish() so the calling activity receives RESULT_OK.
				activityContext.setResult(Activity.RESULT_OK);
				activityContext.finish();
			}
			catch(final JSONException ex){
				showInformativeMessage(ex.getMessage());
				return;
			}
		}
		
		
		/**
		 * Collects the commands in a fixed order. First the delete, then the stored vehicle-stock
		 * updates, then one insert per service, then one insert per spare part with its optional
		 * stock update, then a single insert holding every form field as a column. All of them run
		 * in one transaction.
		 */
		private IResult saveData(){
			final ArrayList<Service> allServicesToSave=((FieldServiceActivity)getActivity()).getAllServicesToSave();
			final ArrayList<SparePart> allSparePartsToSave=((FieldServiceActivity)getActivity()).getAllSparePartsToSave();
			final ArrayList<DamageRecordsDetail> allDamageRecordsDetailsToSave=adapter.getAllDamageRecordsDetailsToSave();
			int numberOfFieldsInsertedInDamageRecordsDetail;
			String[][] fieldValues;
			String newDamageRecordDetailId,sql;
			final ArrayList<Command> commands=new ArrayList<Command>();
			final String damageRecordId=((FieldServiceApp)activityContext.getApplication()).getDamageRecordId();
			final String soid=((FieldServiceApp)activityContext.getApplication()).getSOID();
			// Clears this record's detail rows whose replid is NULL before the inserts below
			// recreate them. Rows with a replid are kept.
			sql="SOID='"+soid+"' and tblDamageRecordsDetail.replid is NULL " +
					"and tblDamageRecordsDetail.DamageRecordID='"+damageRecordId+"'";
			commands.add(new DeleteCommand("tblDamageRecordsDetail",sql));
			boolean checkStock;
			if(((FieldServiceApp)activityContext.getApplication()).getConfigurationObject().getCheckStockInFieldService()==1){
				checkStock=true;
			}
			else{
				checkStock=false;
			}
			// When stock checking is on, the application's pending stock updates are appended
			// right after the delete. They are then set to null so a later save does not apply
			// them again.
			if(checkStock==true){
				final ArrayList<UpdateCommand> vehicleStockUpdateCommands=((FieldServiceApp)activityContext.getApplication()).getVehicleStockUpdateCommands();
				for(int i=0;i<vehicleStockUpdateCommands.size();i++){
					commands.add(vehicleStockUpdateCommands.get(i));
				}
				((FieldServiceApp)activityContext.getApplication()).setVehicleStockUpdateCommands(null);
			}
			int serviceCount=0;
			if(allServicesToSave!=null){
				serviceCount=allServicesToSave.size();
			}
			// Each chosen service gets its own row with a fresh UUID, five columns, and its
			// primary flag as an int.
			for(int i=0;i<serviceCount;i++){
				newDamageRecordDetailId=UUID.randomUUID().toString();
				Service service=allServicesToSave.get(i);
				numberOfFieldsInsertedInDamageRecordsDetail=5;
				fieldValues=new String[numberOfFieldsInsertedInDamageRecordsDetail][2];
				fieldValues[0][0]="DamageRecordDetailID";
				fieldValues[0][1]=newDamageRecordDetailId;
				fieldValues[1][0]="DamageRecordID";
				fieldValues[1][1]=damageRecordId;
				fieldValues[2][0]="ServiceID";
				fieldValues[2][1]=service.getId();
				fieldValues[3][0]="ServiceIsPrimary";
				fieldValues[3][1]=String.valueOf(service.getIsPrimaryInt());
				fieldValues[4][0]="SOID";
				fieldValues[4][1]=soid;
				commands.add(new InsertCommand("tblDamageRecordsDetail",fieldValues));
			}
			int sparePartCount=0;
			if(allSparePartsToSave!=null){
				sparePartCount=allSparePartsToSave.size();
			}
			for(int i=0;i<sparePartCount;i++){
				newDamageRecordDetailId=UUID.randomUUID().toString();
				SparePart sparePart=allSparePartsToSave.get(i);
				SpecialMode specialMode=((FieldServiceApp)activityContext.getApplication()).getSpecialMode();
				// With a special mode configured, an eighth column is added, named by the mode's
				// store field and holding the part's store value.
				if(specialMode!=null){
					fieldValues=new String[8][2];
					fieldValues[7][0]=specialMode.getOfflineStoreField();
					fieldValues[7][1]=sparePart.getSpecialModeStoreValue();
				}
				else{
					fieldValues=new String[7][2];
				}
				fieldValues[0][0]="DamageRecordDetailID";
				fieldValues[0][1]=newDamageRecordDetailId;
				fieldValues[1][0]="DamageRecordID";
				fieldValues[1][1]=damageRecordId;
				fieldValues[2][0]="stiid";
				fieldValues[2][1]=String.valueOf(sparePart.getStiid());
				fieldValues[3][0]="qtya";
				fieldValues[3][1]=String.valueOf(sparePart.getQtya());
				fieldValues[4][0]="DRBarcode";
				// Mode 1 fills DRBarcode and mode 2 fills DRTechnicianComments; the other column
				// stays null.
				if(sparePart.getSpecialMode()==1){
					fieldValues[4][1]=sparePart.getSpecialModeValue();
				}
				else{
					fieldValues[4][1]=null;
				}
				fieldValues[5][0]="DRTechnicianComments";
				if(sparePart.getSpecialMode()==2){
					fieldValues[5][1]=sparePart.getSpecialModeValue();
				}
				else{
					fieldValues[5][1]=null;
				}
				fieldValues[6][0]="SOID";
				fieldValues[6][1]=soid;
				commands.add(new InsertCommand("tblDamageRecordsDetail",fieldValues));
				// FieldExists runs first for every part, even when checkStock is false, because it
				// is the left operand of the AND. The stock update adds the used quantity to
				// SalesQty; for example, 4 sold plus 2 used gives "6". ReplID is set to null, and
				// the row is matched by VehicleStockID.
				if(SqlUtilities.FieldExists("tblVehicleStock", "VehicleStockID", "0", "0", "0", "0", activityContext,
						progressDialog,((FieldServiceApp)activityContext.getApplication()).getDBFieldsLRUCache(),
						new FieldServiceDBCommunicationProperties(activityContext)) && checkStock==true){
					DateFormatter dateFormatter=new DateFormatter();
					String[][] fieldValuesForUpdate=new String[3][2];
					fieldValuesForUpdate[0][0]="SalesQty";
					fieldValuesForUpdate[0][1]=String.valueOf((sparePart.getSalesQty()+sparePart.getQtya()));
					fieldValuesForUpdate[1][0]="ReplID";
					fieldValuesForUpdate[1][1]=null;
					fieldValuesForUpdate[2][0]="LastUpdatedOn";
					fieldValuesForUpdate[2][1]=dateFormatter.formatCurrentDateTimeToDefaultTimeZone();
					sql="VehicleStockID ='"+sparePart.getVehicleStockID()+"'";
					commands.add(new UpdateCommand("tblVehicleStock",fieldValuesForUpdate,sql));
				}
			}
			newDamageRecordDetailId=UUID.randomUUID().toString();
			int numberOfFieldsInDamageRecordDetail=5;
			// Five fixed columns plus one column per form field. For example, three fields give an
			// array of eight, with the fields at indexes 5 to 7.
			fieldValues=new String[numberOfFieldsInDamageRecordDetail+allDamageRecordsDetailsToSave.size()][2];
			fieldValues[0][0]="DamageRecordDetailID";
			fieldValues[0][1]=newDamageRecordDetailId;
			fieldValues[1][0]="DamageRecordID";
			fieldValues[1][1]=damageRecordId;
			fieldValues[2][0]="ServiceID";
			fieldValues[2][1]=null;
			fieldValues[3][0]="Stiid";
			fieldValues[3][1]=null;
			fieldValues[4][0]="SOID";
			fieldValues[4][1]=soid;
			for(int i=0;i<allDamageRecordsDetailsToSave.size();i++){
				final DamageRecordsDetail damageRecordsDetail=allDamageRecordsDetailsToSave.get(i);
				// Each field's datamember is the column name and its value is the column value.
				fieldValues[i+numberOfFieldsInDamageRecordDetail][0]=damageRecordsDetail.getDatamember();
				fieldValues[i+numberOfFieldsInDamageRecordDetail][1]=damageRecordsDetail.getValue();
			}
			commands.add(new InsertCommand("tblDamageRecordsDetail",fieldValues));
			final DatabaseTransaction transaction=new DatabaseTransaction(activityContext,progressDialog,
					new FieldServiceDBCommunicationProperties(activityContext));
			// The transaction has to be begun before commands are added; executeTransaction then
			// sends them all together.
			transaction.beginTransaction(new FieldServiceDBCommunicationProperties(activityContext));
			for(int i=0;i<commands.size();i++){
				transaction.addCommandForTransaction(commands.get(i));
			}
			// Always reports no error here. A failure returned by the transaction shows up as
			// success false in the reply, which onPostExecute handles.
			final IResult result=new HttpResponseResult();
			result.setErrorOccured(false);
			result.setResult(transaction.executeTransaction());
			return result;
		}
		
	}
	
	
	
	/**
	 * Fetches the fields of the current damage record, whose id comes from the application. On
	 * success it builds the list; on any failure it shows a fatal message with the description or
	 * the exception's text.
	 */
	private class GetDamageRecordsDetailListAyncTask extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			progressDialog=ProgressDialog.show(activityContext, 
					getString(R.string.FieldServiceProgressDialogTitle), 
					getString(R.string.DamageRecordsDetailFragmentRetrievingDamageRecordsDetailListProgressDialogText));
		}
		
		
		@Override
		protected JSONArray doInBackground(String... params){
			String damageRecordID=((FieldServiceApp)activityContext.getApplication()).getDamageRecordId();
			return DatabaseFunctions.getDamageRecordsDetail(activityContext,damageRecordID,progressDialog);
		}
		
		
		@Override
		protected void onPostExecute(JSONArray result){
			dismissActivitysProgressDialog();
			if(result==null){
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			JSONObject row=null;
			try {
				// Only the first object of the response is read; its data array holds one row per
				// form field.
				row=result.getJSONObject(0);
				boolean success=row.getBoolean("success");
				if(!success){
					showFatalMessage(row.getString("description"));
					return;
				}
				JSONArray data=row.getJSONArray("data");
				if(data==null){
					showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				populateList(data);	
			} 
			catch (Exception ex) {
				showFatalMessage(ex.getMessage());
				return;
			}
		}
		
	}
	
	
}
