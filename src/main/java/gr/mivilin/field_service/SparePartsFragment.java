/*
 * Shows the spare parts recorded for the current damage record as a list and lets the technician
 * change them. On first creation a background task loads the saved parts and builds the adapter.
 * New parts come back to the host activity from a barcode scanner or a selection screen, and a
 * scanned barcode is checked against the database before it is appended. Tapping a row opens a
 * quantity dialog. The fields quantity, max_quantity, sparePartStock and position hold the state
 * of whichever dialog is open, and its buttons and text watcher all read and write that state.
 */
package gr.mivilin.field_service;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.mivilin.customactionbar.ListFragmentCommunicatingWithDatabase;
import gr.mivilin.databasecommunication.HttpResponseResult;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.databasecommunication.SqlUtilities;
import gr.mivilin.field_serviceAdapters.SparePartsAdapter;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SparePartsFragment extends ListFragmentCommunicatingWithDatabase {

	/**
	 * Working values for the open quantity dialog. max_quantity and sparePartStock are copied from
	 * the tapped part when the dialog opens, and quantity is what OK stores.
	 */
	private float quantity, max_quantity, sparePartStock;
	/**
	 * Adapter index of the part being edited in the dialog. The remove and OK buttons use it.
	 */
	private int position;
	/**
	 * Stays null until the first load finishes. onCreateView uses that null to decide whether to
	 * fetch.
	 */
	private SparePartsAdapter adapter;

	/**
	 * Keeps quantity in step with the dialog's edit field.
	 */
	private TextWatcher inputWatch = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Text that does not parse as a float, such as an empty field or a lone "-", leaves
			// quantity at its last value.
			try {
				quantity = Float.valueOf(s.toString());
			}
			catch (Exception e) {
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		showView(R.layout.spare_parts, inflater, container);
		// The retained instance keeps adapter across configuration changes, so the null check
		// below skips the database reload after a rotation.
		setRetainInstance(true);		
		if (adapter == null){
			new GetSparePartsAsyncTask().execute();
		}
		return layoutView;
	}

	/**
	 * Returns the adapter's own list, so this fails if called before the first load has created
	 * the adapter.
	 */
	public ArrayList<SparePart> getAllSparePartsToSave() {
		return adapter.getData();
	}

	public SparePartsAdapter getSparePartsAdapter() {
		return adapter;
	}

	public void setSelection(int selection) {
		getListView().setSelection(selection);
	}

	/**
	 * Both menu actions start other activities. Their results arrive at the host activity.
	 */
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.spare_parts_menu, menu);
		menu.findItem(R.id.scan).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						goToBarcodeScanning();
						return true;
					}
				});
		menu.findItem(R.id.add).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						goToSparePartsSelectList();
						return true;
					}
				});
	}

	/**
	 * Looks for an activity that handles the scanner's SCAN action. If none exists, it opens the
	 * scanner's store page instead. If no store app exists either, it only shows a toast.
	 */
	private void goToBarcodeScanning() {
		Intent scanIntent = isIntentAvailable(getActivity().getBaseContext(),
				"com.google.zxing.client.android.SCAN");
		if (scanIntent == null) {
			Toast.makeText(getActivity().getBaseContext(),
					R.string.BarcodeScanningAppNotFound, Toast.LENGTH_LONG)
					.show();
			Intent marketIntent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.google.zxing.client.android"));
			try {
				getActivity().startActivity(marketIntent);
			} catch (ActivityNotFoundException anf) {
				Toast.makeText(getActivity(), R.string.MarketAppNotFound,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Pins the intent to the scanner package so another app that answers the same action is
		// not picked.
		scanIntent.setPackage("com.google.zxing.client.android");
		scanIntent.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
		try {
			// Started through the activity, so the scanned code arrives in the activity's
			// onActivityResult under this request code, not in the fragment.
			getActivity().startActivityForResult(scanIntent,
					FieldServiceActivity.REQUEST_CODE_BARCODE_SCANNING_FOR_ADD_SPAREPARTS);
		} catch (ActivityNotFoundException anf) {
			Toast.makeText(getActivity(),
					R.string.BarcodeScanningAppNotFound, Toast.LENGTH_LONG)
					.show();
			Intent marketIntent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.google.zxing.client.android"));
			try {
				getActivity().startActivity(marketIntent);
			} catch (ActivityNotFoundException a) {
				Toast.makeText(getActivity(), R.string.MarketAppNotFound,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns a fresh intent for the action when at least one default-category activity can handle
	 * it, otherwise null. Callers use the null as "not installed".
	 */
	private Intent isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return intent;
		}
		return null;
	}

	/**
	 * Sends the parts already in the list, together with the type and LEEID settings the host
	 * activity holds, to the selection screen. The casts need the host to be a
	 * FieldServiceActivity.
	 */
	private void goToSparePartsSelectList() {
		final Intent extrasIntent = new Intent(activityContext,
				SparePartsSelectListActivity.class);
		extrasIntent.putExtra(
				FieldServiceActivity.EXTRAS_ALREADY_SELECTED_SPARE_PARTS,
				adapter.getData());
		extrasIntent
				.putExtra(
						SparePartsSelectListFragment.EXTRAS_SPARE_PARTS_TYPES,
						((FieldServiceActivity) activityContext)
								.getSparePartsTypes());
		extrasIntent
				.putExtra(
						SparePartsSelectListFragment.EXTRAS_IS_LEEID_IN_LIST,
						((FieldServiceActivity) activityContext)
								.getSparePartsIsLeeIDInList());
		activityContext
				.startActivityForResult(
						extrasIntent,
						FieldServiceActivity.REQUEST_CODE_SPARE_PARTS_TO_SPARE_PARTS_LIST);
	}

	/**
	 * Opens the dialog with the row's current quantity and its maximum.
	 */
	public void onListItemClick(ListView lv, View v, int position, long id) {
		showPickedItemDialog(adapter.getData().get(position).getQtya(),
				adapter.getData().get(position).getMaxQty(), position);
	}

	/**
	 * Hands the selection screen's results to the adapter's addAllItems and then redraws the list.
	 */
	public void setAdapterData(ArrayList<SparePart> result) {
		adapter.addAllItems(result);
		adapter.notifyDataSetChanged();
	}
	
	public void highlightItem(SparePart sparePartToHighlight){
		// The adapter returns -1 when the part is not in the list, and then the list is not
		// scrolled.
		int position = adapter.highlightItem(sparePartToHighlight);
		if(position != -1){
			getListView().setSelection(position);
		}		
	}

	/**
	 * Reads the reply format the database calls return: an array whose first object has "success",
	 * "description" and "data". The result is an error holding a message, or a success holding the
	 * "data" array. A null reply, success false, missing data or any exception while parsing all
	 * become error results, so callers only check getErrorOccured.
	 */
	private HttpResponseResult checkJSONArray(JSONArray jsonArray) {
		HttpResponseResult result = new HttpResponseResult();
		if (jsonArray == null) {
			result.setErrorOccured(true);
			result.setErrorMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
			return result;
		}
		try {
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			if (!jsonObj.getBoolean("success")) {
				result.setErrorOccured(true);
				result.setErrorMessage(jsonObj.getString("description"));
				return result;
			}
			JSONArray jsonData = jsonObj.getJSONArray("data");
			if (jsonData == null) {
				result.setErrorOccured(true);
				result.setErrorMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return result;
			}
			result.setErrorOccured(false);
			result.setResult(jsonData);
			return result;
		}
		catch (Exception e) {
			result.setErrorOccured(true);
			result.setErrorMessage(e.getMessage());
			return result;
		}
	}

	public void checkAndAddScannedSparePart(String barcode) {
		new CheckSparePartsBarcodesAsyncTask(barcode).execute();
	}

	/**
	 * Picks one of three queries. When the lookup found this LEEID, for example checkLEEIDResult 7
	 * and currentLEEID 7, it queries by LEEID, with or without the vehicle model depending on
	 * ignoreModel. When nothing was found (null) or the values differ, it queries by model only.
	 */
	private JSONArray getBarcodesFromDatabase(Integer checkLEEIDResult,
			int currentLEEID, String vehicleFAModelId, boolean ignoreModel) {
		boolean leeIDExistsInTblSparePartsPerLeetable = checkLEEIDResult != null
				&& currentLEEID == checkLEEIDResult;
		if (leeIDExistsInTblSparePartsPerLeetable) {
			if (ignoreModel) {
				return DatabaseFunctions
						.getSparePartsWithSelectedLeeIdAndWithoutModel(
								activityContext, String.valueOf(currentLEEID),
								null, progressDialog);
			}
			return DatabaseFunctions.getSparePartsWithSelectedLeeId(
					activityContext, String.valueOf(currentLEEID),
					vehicleFAModelId, null, progressDialog);
		}
		else {
			return DatabaseFunctions.getSparePartsWithoutSelectedLeeId(
					activityContext, vehicleFAModelId, null, progressDialog);
		}
	}

	/**
	 * Builds a new adapter from the loaded rows. A row that throws while parsing is skipped, and
	 * the rest still load.
	 */
	private void addDataToListView(JSONArray jsonData) {
		adapter = new SparePartsAdapter(activityContext);
		for (int i = 0; i < jsonData.length(); i++) {
			try {
				JSONObject jsonObj = jsonData.getJSONObject(i);
                SparePart sp = new SparePart(jsonObj.getInt("stiid"),
                        jsonObj.getString("stiname"),
                        jsonObj.getString("codcode"),
                        Float.valueOf(jsonObj.getString("qtya")),
                       jsonObj.getString("DamageRecordDetailID"));
                // A missing maxqty becomes 1000, which caps the dialog's plus button and OK check.
                if (!jsonObj.isNull("maxqty"))
                    sp.setMaxQty(Float.valueOf(jsonObj.getString("maxqty")));
                else
                    sp.setMaxQty(1000.0F);
                if (!jsonObj.isNull("SpecialMode"))
                    sp.setSpecialMode(jsonObj.getInt("SpecialMode"));
                if (!jsonObj.isNull("DRBarcode")
                        && !jsonObj.getString("DRBarcode").equalsIgnoreCase("null"))
                    sp.setSpecialModeValue(jsonObj.getString("DRBarcode"));
                // Both fields go through setSpecialModeValue. When both are present, the
                // technician comments are set last and are the value kept.
                if (!jsonObj.isNull("DRTechnicianComments")
                        && !jsonObj.getString("DRTechnicianComments").equalsIgnoreCase(
                        "null"))
                    sp.setSpecialModeValue(jsonObj
                            .getString("DRTechnicianComments"));
                if (!jsonObj.isNull("sparePartStock"))
                    sp.setSparePartStock(
                            Float.valueOf(jsonObj.getString("sparePartStock")));
                if (!jsonObj.isNull("SalesQty"))
                    sp.setSalesQty(Float.valueOf(jsonObj.getString("SalesQty")));
                if (!jsonObj.isNull("VehicleStockID"))
                    sp.setVehicleStockID(jsonObj.getString("VehicleStockID"));
                // Marks every part loaded here as saved in an earlier task. Parts added by
                // scanning do not get this flag.
                sp.setAlreadySavedInPreviousTask(true);
				adapter.addItem(sp);
			}
			catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setListAdapter(adapter);
	}

	/**
	 * First load of the list. The progress dialog is stored in the shared field so the database
	 * call can use it and onPostExecute can dismiss it.
	 */
	private class GetSparePartsAsyncTask extends
			AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					activityContext,
					getString(R.string.FieldServiceProgressDialogTitle),
					getString(R.string.SparePartsFragmentRetrievingSparePartsProgressdialog));
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// The damage record and SOID held by the application object select which saved parts
			// come back.
			String damageRecordId = ((FieldServiceApp) activityContext
					.getApplication()).getDamageRecordId();
			String soId = ((FieldServiceApp) activityContext.getApplication())
					.getSOID();
			return DatabaseFunctions.getSpareParts(activityContext,
					damageRecordId, soId, progressDialog);
		}

		/**
		 * Runs the same checks as checkJSONArray, but any failure here goes to showFatalMessage
		 * instead of a plain message, because without this data the list has nothing to show.
		 */
		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			dismissActivitysProgressDialog();
			if (jsonArray == null) {
				showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
				return;
			}
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(0);
				if (!jsonObj.getBoolean("success")) {
					showFatalMessage(jsonObj.getString("description"));
					return;
				}
				JSONArray jsonData = jsonObj.getJSONArray("data");
				if (jsonData == null) {
					showFatalMessage(getString(R.string.ErrorRetrievingDataFromDatabase));
					return;
				}
				addDataToListView(jsonData);
			}
			catch (Exception e) {
				showFatalMessage(e.getMessage());
			}
		}
	}

	/**
	 * Looks up a scanned barcode off the main thread and appends the matching part when one is
	 * found. All failures reach the user through an informative message.
	 */
	private class CheckSparePartsBarcodesAsyncTask extends
			AsyncTask<Void, Void, IResult> {
		private String barcode;

		public CheckSparePartsBarcodesAsyncTask(String barcode) {
			this.barcode = barcode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					activityContext,
					getString(R.string.FieldServiceProgressDialogTitle),
					getString(R.string.SparePartsFragmentCheckingBarcodeProgressdialog));
		}

		@Override
		protected IResult doInBackground(Void... params) {
			return checkBarcode();
		}

		/**
		 * Asks SqlUtilities whether field VehicleStockID exists in tblVehicleStock, using the
		 * field cache the application object returns. The stock columns of the barcode reply are
		 * read only when this is true.
		 */
		private boolean checkIfTblVehicleStockExists(Activity activity, ProgressDialog progressDialog) {
			return SqlUtilities.FieldExists("tblVehicleStock", "VehicleStockID", "0", "0", "0", "0", activity,
					progressDialog, ((FieldServiceApp) activity.getApplication()).getDBFieldsLRUCache(), new FieldServiceDBCommunicationProperties(activity));
		}
		
		/**
		 * Works in a fixed order: the stock-table check, then the LEEID lookup, then the barcode
		 * query that the LEEID result selects, then a scan for the code, and finally a duplicate
		 * check. An error at any step returns early with that step's message.
		 */
		private IResult checkBarcode() {
			HttpResponseResult result = new HttpResponseResult();
			FieldServiceApp fieldServiceApp = (FieldServiceApp) activityContext
					.getApplication();
			boolean existsTblVehicleStock = checkIfTblVehicleStockExists(getActivity(), progressDialog);
			try {
				// Check LEEID
				int currentLEEID = fieldServiceApp.getLEEID();
				JSONArray checkLEEIDResultArray = DatabaseFunctions
						.checkLEEIDsFromTblSparePartsPerLee(activityContext,
								String.valueOf(currentLEEID), progressDialog);
				HttpResponseResult jsonResult = checkJSONArray(checkLEEIDResultArray);
				if (jsonResult.getErrorOccured()) return jsonResult;
				JSONArray checkLEEIDResultJSON = (JSONArray) jsonResult.getResult();
				Integer checkLEEIDResult = null;
				// An empty reply or a null leeid leaves checkLEEIDResult null, which makes
				// getBarcodesFromDatabase use the model-only query.
				if (checkLEEIDResultJSON.length() != 0) {
					JSONObject resultObj = checkLEEIDResultJSON
							.getJSONObject(0);
					if (!resultObj.isNull("leeid"))
                        checkLEEIDResult = resultObj.getInt("leeid");
				}
				String vehicleFAModelId = String.valueOf(fieldServiceApp
						.getFaModelId());
				boolean ignoreSparePartsModel = ((FieldServiceApp) activityContext
						.getApplication()).getConfigurationObject()
						.getIgnoreSparePartsModel();
				// Check Barcode
				JSONArray barcodesJSONArray = getBarcodesFromDatabase(
						checkLEEIDResult, currentLEEID, vehicleFAModelId,
						ignoreSparePartsModel);
				jsonResult = checkJSONArray(barcodesJSONArray);
				if (jsonResult.getErrorOccured()) return jsonResult;
				JSONArray barcodesResultJSON = (JSONArray) jsonResult.getResult();
				SparePart sparePartEqualBarcode = null;
				// Compares factorycode case-sensitively and stops at the first matching row. Rows
				// with a null factorycode are skipped.
				for (int i = 0; i < barcodesResultJSON.length(); i++) {
					JSONObject parsedJSONObj = barcodesResultJSON
							.getJSONObject(i);
					if (!parsedJSONObj.isNull("factorycode")) {
                        String factoryCode = parsedJSONObj.getString("factorycode");
						if (barcode.equals(factoryCode)) {
						    sparePartEqualBarcode = new SparePart(parsedJSONObj
									.getInt("stiid"), parsedJSONObj
									.getString("stiname"), parsedJSONObj
									.getString("codcode"));
                            // A scanned part starts at finalminQty, and its limit comes from
                            // maxQty.
                            sparePartEqualBarcode.setQtya(Float
                                    .valueOf(parsedJSONObj.getString("finalminQty")));
                            sparePartEqualBarcode.setMaxQty(Float
                                    .valueOf(parsedJSONObj.getString("maxQty")));

                            // Stock values are read only when the table exists and the
                            // configuration asks for stock checks. Otherwise they keep whatever
                            // the SparePart constructor set.
                            if (existsTblVehicleStock && stockCheckNeeded())
                            {
                                sparePartEqualBarcode.setSparePartStock(
                                        Float.valueOf(parsedJSONObj.getString("sparepartstock")));
                                sparePartEqualBarcode.setVehicleStockID(parsedJSONObj.getString("vehiclestockid"));
                            }

						    sparePartEqualBarcode.setBarcode(factoryCode);
						    if (!parsedJSONObj.isNull("SpecialMode"))
						        sparePartEqualBarcode.setSpecialMode(parsedJSONObj.getInt("SpecialMode"));
							break;
						}
					}
				}
				// A part is a duplicate when its stiid matches one already in the list. It is then
				// reported as an error and not added.
				if (sparePartEqualBarcode != null) {
				    boolean sparepartAlreadyExistsInList = false;
					for (SparePart sp : adapter.getData()) {
					    if (sp.getStiid() == sparePartEqualBarcode.getStiid()) {
					        result.setErrorOccured(true);
		                    result.setErrorMessage(getString(R.string.SparePartsFragmentAllreadyAdded));
					        sparepartAlreadyExistsInList = true;
					        break;
					    }
					}
					if (!sparepartAlreadyExistsInList) {
						result.setErrorOccured(false);
						result.setResult(sparePartEqualBarcode);
					}
				} else {
					result.setErrorOccured(true);					
					result.setErrorMessage(getString(
									R.string.SparePartsFragmentSparePartNotFound,
									barcode));
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				result.setErrorOccured(true);
				result.setErrorMessage(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				result.setErrorOccured(true);
				result.setErrorMessage(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(IResult result) {
			dismissActivitysProgressDialog();
			// Duplicates and barcodes that were not found both end here as messages, and the list
			// stays unchanged.
			if (result.getErrorOccured()) {
				showInformativeMessage(result.getErrorMessage());
				return;
			}
			final SparePart sparePartEqualBarcode = (SparePart) result
					.getResult();
			// Add spare part
			adapter.addItem(sparePartEqualBarcode);
			adapter.notifyDataSetChanged();
		}	
	}

	/**
	 * Opens the quantity dialog for the row at pos. The starting quantity is clamped to the limits
	 * first. For example, with ctr 5 and max_ctr 3 the field shows 3.0. With max 10, stock
	 * checking on and stock 4, a ctr of 6 becomes 4.0. In both cases a toast is shown.
	 */
	private void showPickedItemDialog(float ctr, float max_ctr, final int pos) {

		quantity = ctr;
		max_quantity = max_ctr;
		position = pos;
		sparePartStock = adapter.getData().get(position).getSparePartStock();

		final Dialog dialog = new Dialog(activityContext,
				R.style.ThemeDialogCustom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.spare_parts_fragment_popup_window);

		TextView title = (TextView) dialog
				.findViewById(R.id.SparePartsPopUpTitle);
		title.setText(adapter.getText(position));

		EditText qtyTxt = (EditText) dialog
				.findViewById(R.id.SparePartsPopUpQuantityEditText);
		// The max limit is checked first. When it applies, the stock limit is not checked until
		// OK.
		if (quantity > max_quantity) {
			quantity = max_quantity;
			qtyTxt.setText(String.valueOf(max_quantity));
			Toast.makeText(activityContext, R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
		}
		else {
			if (stockCheckNeeded()) {
				if (quantity > sparePartStock)
				{
					quantity = sparePartStock;
					qtyTxt.setText(String.valueOf(sparePartStock));
					Toast.makeText(activityContext, R.string.SparePartsFragmentStockQuantityReached, Toast.LENGTH_SHORT).show();
				}
				else
				{
					qtyTxt.setText(String.valueOf(quantity));
				}
			}
			else {
				qtyTxt.setText(String.valueOf(quantity));
			}
		}
		// A quantity above the max or the stock takes the limit that the field shows. The watcher is
		// attached only after the initial text is set; later typing and button presses change
		// quantity.
		qtyTxt.addTextChangedListener(inputWatch);

		TextView addbtn = (TextView) dialog
				.findViewById(R.id.SparePartsPopUpAddBtn);
		addbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The plus button stops where one more would pass the limit. Values typed past the
				// limit are handled by OK.
				if (quantity + 1 > max_quantity) {
					Toast.makeText(activityContext,
							R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
				}
				else {
					// Reads the stock from the adapter again instead of from the sparePartStock
					// snapshot.
					if (stockCheckNeeded() && quantity + 1 > adapter.getData().get(position).getSparePartStock())
					{
						Toast.makeText(activityContext, R.string.SparePartsFragmentStockQuantityReached, Toast.LENGTH_SHORT).show();
					}
					else
					{
						quantity++;
						EditText qtyTxt = (EditText) dialog
								.findViewById(R.id.SparePartsPopUpQuantityEditText);
						qtyTxt.setText(String.valueOf(quantity));
					}
				}
			}
		});

		TextView minusbtn = (TextView) dialog
				.findViewById(R.id.SparePartsPopUpMinusBtn);
		minusbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does not go below 1. For example, 1.5 stays 1.5 because 0.5 is below 1, while
				// 2.5 drops to 1.5.
				if (quantity - 1 < 1) {
					return;
				}
				quantity--;
				EditText qtyTxt = (EditText) dialog
						.findViewById(R.id.SparePartsPopUpQuantityEditText);
				qtyTxt.setText(String.valueOf(quantity));
			}
		});

		TextView delbtn = (TextView) dialog
				.findViewById(R.id.SparePartsPopUpRemoveBtn);
		delbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the row right away, with no confirmation, then closes the dialog.
				adapter.remove(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}

		});

		TextView okbtn = (TextView) dialog
				.findViewById(R.id.SparePartsPopUpOKBtn);
		okbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A typed value above the max or the stock, or a value of 0 or less, shows a toast
				// and closes the dialog without saving. The part keeps its old quantity.
				if (quantity > max_quantity) {
					Toast.makeText(activityContext, R.string.SparePartsFragmentMaxQuantityReached, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}
				if (stockCheckNeeded() && quantity > sparePartStock)
				{
					Toast.makeText(activityContext, R.string.SparePartsFragmentStockQuantityReached, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}
				if (quantity <= 0)
				{
					Toast.makeText(activityContext, R.string.SparePartsFragmentZeroQuantityReached, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}
				// Only this path writes the edited quantity back to the part.
				adapter.getData().get(position).setQtya(quantity);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Stock limits apply only when the configuration's CheckStockInFieldService value is exactly
	 * 1.
	 */
	private boolean stockCheckNeeded() {
		return ((FieldServiceApp) activityContext
				.getApplication()).getConfigurationObject()
				.getCheckStockInFieldService() == 1;
	}
}
