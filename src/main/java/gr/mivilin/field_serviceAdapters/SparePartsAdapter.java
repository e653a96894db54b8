/*
 * Backs the list of spare parts attached to a task, keeping at most one entry per `stiid`. Rows
 * change with the part's special mode. Mode 1 shows a typing icon and a scan icon, mode 2 shows
 * only the typing icon, and mode 3 shows an arrow that loads choices from the database in the
 * background and offers them in a single-choice dialog. Scanning starts a barcode scanner app for
 * a result and remembers the tapped part in `selected_spare_part_to_scan`, so the activity can
 * read it back through the getter when the result arrives. When stock checking is on, removing a
 * part that was saved in an earlier task queues a vehicle stock update in the application object
 * to be run later.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.mivilin.databasecommunication.DateFormatter;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.databasecommunication.UpdateCommand;
import gr.mivilin.field_service.FieldServiceActivity;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.SparePart;
import gr.mivilin.field_serviceClasses.SpecialMode;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SparePartsAdapter extends BaseAdapter {
	private ArrayList<SparePart> data;
	private Activity adaptersContext;
	/**
	 * Set by the scan listener just before the scanner starts. The activity reads it when handling
	 * the `REQUEST_CODE_BARCODE_SCANNING_FROM_SPARE_PARTS` result, so it holds only the most
	 * recently tapped part.
	 */
	private SparePart selected_spare_part_to_scan;

	public SparePart getSelectedSparePartToScan() {
		return selected_spare_part_to_scan;
	}

	/**
	 * One listener instance is shared by every row; it learns which part was tapped from the view
	 * tag that `getView` sets.
	 */
	private OnClickListener scan = new OnClickListener() {

		@Override
		public void onClick(View v) {

			selected_spare_part_to_scan = (SparePart) v.getTag();

			// A null intent means no activity handles the scan action. In that case a toast is
			// shown and the market page for the scanner app is opened; if that also fails, a
			// second toast is shown.
			Intent intent = isIntentAvailable(adaptersContext.getBaseContext(),
					"com.google.zxing.client.android.SCAN");
			if (intent == null) {
				Toast.makeText(adaptersContext.getBaseContext(),
						R.string.BarcodeScanningAppNotFound, Toast.LENGTH_LONG)
						.show();

				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.google.zxing.client.android"));
				try {
					adaptersContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(adaptersContext,
							R.string.MarketAppNotFound, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// Limits the intent to the scanner app's package and asks it to accept every code
				// type.
				intent.setPackage("com.google.zxing.client.android");
				intent.putExtra("SCAN_MODE", "ALL_CODE_TYPES");

				try {

					adaptersContext
							.startActivityForResult(
									intent,
									FieldServiceActivity.REQUEST_CODE_BARCODE_SCANNING_FROM_SPARE_PARTS);

				} catch (ActivityNotFoundException e) {
					// Even after the intent resolved, starting it can still fail, so the same
					// fallback to the market page is used here.
					Toast.makeText(adaptersContext,
							R.string.BarcodeScanningAppNotFound,
							Toast.LENGTH_LONG).show();

					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=com.google.zxing.client.android"));
					try {
						adaptersContext.startActivity(intent);
					} catch (ActivityNotFoundException o) {
						Toast.makeText(adaptersContext,
								R.string.MarketAppNotFound, Toast.LENGTH_LONG)
								.show();
					}
				}

			}

		}

		// Returns a new intent for the action only if at least one activity matches it under
		// `MATCH_DEFAULT_ONLY`; otherwise it returns null, which the caller takes to mean the app
		// is missing.
		public Intent isIntentAvailable(Context context, String action) {
			final PackageManager packageManager = context.getPackageManager();
			final Intent intent = new Intent(action);
			List<ResolveInfo> list = packageManager.queryIntentActivities(
					intent, PackageManager.MATCH_DEFAULT_ONLY);
			Intent returningIntent = null;
			if (list.size() > 0) {
				returningIntent = intent;
			}
			return returningIntent;
		}
	};

	/**
	 * Opens the manual entry dialog for the part stored in the tapped icon's tag.
	 */
	private OnClickListener type = new OnClickListener() {

		@Override
		public void onClick(View v) {

			formatDialogForInputSCAN(v);
		}
	};

	public SparePartsAdapter(Activity context) {
		adaptersContext = context;
		data = new ArrayList<SparePart>();
	}

	/**
	 * Scans the list linearly and compares `stiid` values with `==`. It returns true at the first
	 * match, so two parts count as the same only by `stiid`.
	 */
	private boolean checkIfAlreadyExists(SparePart item) {

		boolean spare_part_already_exists = false;

		for (SparePart stock : data) {
			if (item.getStiid()== stock.getStiid()) {
				spare_part_already_exists = true;
				break;
			}
		}

		return spare_part_already_exists;
	}

	/**
	 * Ignores a part whose `stiid` is already in the list.
	 */
	public void addItem(SparePart item) {

		if (!checkIfAlreadyExists(item))
			data.add(item);

	}

	/**
	 * Each item is checked against the list as it grows, so duplicates within `items` are dropped
	 * too, and only the first of them is kept.
	 */
	public void addAllItems(ArrayList<SparePart> items) {
		for (SparePart item : items) {
			if (checkIfAlreadyExists(item)) {
				continue;
			}

			data.add(item);
		}
	}

	/**
	 * Flags the first part whose `stiid` matches, refreshes the list and returns that part's
	 * index, or -1 when none matches. For example, a match on the third entry returns 2.
	 */
	public int highlightItem(SparePart item) {

		int positionToReturn = -1;

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getStiid() == item.getStiid()) {
				positionToReturn = i;
				data.get(i).setIsHightlighted(true);
				notifyDataSetChanged();
				break;
			}
		}

		return positionToReturn;

	}

	public ArrayList<SparePart> getData() {
		return data;
	}

	public void remove(int position) {

		// If stock check is turned on for field service,
		// and if vehicle stock command should be created:
		// 1) Create vehicle stock command
		// 2) Don't execute it now
		// 3) Store command in Application object to be executed
		// in the future
		if (stockCheckNeeded()) {
			// Only parts saved by an earlier task get a stock command. The command is built before
			// the removal because it reads the part at this position.
			if (data.get(position).isAlreadySavedInPreviousTask()) {
				createVehicleStockUpdateCommandForSparePart(position);
			}
		}

		data.remove(position);
	}

	/**
	 * Builds an update on `tblVehicleStock` for the part's `VehicleStockID` row. It sets
	 * `SalesQty` to the part's sales quantity minus its `qtya` (for example 5 and 2 give "3"),
	 * clears `ReplID` and stamps `LastUpdatedOn` with the current time. The command is not run
	 * here; it is appended to the application's list, and the list is stored back.
	 */
	private void createVehicleStockUpdateCommandForSparePart(int position) {

		SparePart sparePart = data.get(position);

		DateFormatter formatter = new DateFormatter();

		String columns_to_be_updated[][];
		columns_to_be_updated = new String[3][2];

		columns_to_be_updated[0][0] = "SalesQty";
		columns_to_be_updated[0][1] = String.valueOf(sparePart.getSalesQty()-sparePart.getQtya());
		columns_to_be_updated[1][0] = "ReplID";
		columns_to_be_updated[1][1] = null;
		columns_to_be_updated[2][0] = "LastUpdatedOn";
		columns_to_be_updated[2][1] = formatter.formatCurrentDateTimeToDefaultTimeZone();

		// The id is put into the condition as a quoted string literal.
		String where_condition = "VehicleStockID ='"
				+ sparePart.getVehicleStockID() + "'";

		UpdateCommand vehicle_stock_update_command = new UpdateCommand(
				"tblVehicleStock", columns_to_be_updated, where_condition);

		FieldServiceApp application = (FieldServiceApp) adaptersContext
				.getApplication();
		ArrayList<UpdateCommand> vehicle_stock_update_commands = application
				.getVehicleStockUpdateCommands();

		vehicle_stock_update_commands.add(vehicle_stock_update_command);

		application
				.setVehicleStockUpdateCommands(vehicle_stock_update_commands);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public String getText(int position) {
		return data.get(position).getCodCode() + " - "
				+ data.get(position).getStiName();
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) adaptersContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spare_parts_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.SparePartsListItemTitle);
			holder.quantity = (TextView) convertView
					.findViewById(R.id.SparePartsListItemQuantity);
			holder.special_mode = (TextView) convertView
					.findViewById(R.id.SparePartsListItemSpecialMode);
			holder.type = (ImageView) convertView
					.findViewById(R.id.SparePartsListItemInputImage);
			holder.scan = (ImageView) convertView
					.findViewById(R.id.SparePartsListItemScanImage);
			holder.arrow_down = (ImageView) convertView
					.findViewById(R.id.SparePartsListItemArrowImage);

			convertView.setTag(holder);
		} else {
			// get holder back...much faster than inflate
			holder = (ViewHolder) convertView.getTag();
		}

		// Modes 1 and 2 add " (*)" to the title; other modes leave it unchanged.
		String special_mode="";

		int specialMode = data.get(position).getSpecialMode();

		// Each branch sets the visibility of all three icons, because a recycled row may still
		// show the controls of another mode.
		if (specialMode == 1) {
			special_mode = " (*)";
			holder.type.setVisibility(View.VISIBLE);
			holder.scan.setVisibility(View.VISIBLE);
			holder.arrow_down.setVisibility(View.GONE);

			holder.type.setOnClickListener(type);
			holder.scan.setOnClickListener(scan);

			// Tags and listeners are set on every bind because a recycled icon may still carry a
			// different part.
			holder.type.setTag(data.get(position));
			holder.scan.setTag(data.get(position));
		} else if (data.get(position).getSpecialMode() == 2) {
			special_mode = " (*)";
			holder.type.setVisibility(View.VISIBLE);
			holder.scan.setVisibility(View.GONE);
			holder.arrow_down.setVisibility(View.GONE);

			holder.type.setOnClickListener(type);

			holder.type.setTag(data.get(position));
		} else if (data.get(position).getSpecialMode() == 3) {
			holder.type.setVisibility(View.GONE);
			holder.scan.setVisibility(View.GONE);
			holder.arrow_down.setVisibility(View.VISIBLE);

			// A new listener is made on each bind and captures this row's position for the later
			// choice dialog.
			holder.arrow_down
					.setOnClickListener(new arrowDownListener(position));
		}else {
			holder.type.setVisibility(View.GONE);
			holder.scan.setVisibility(View.GONE);
			holder.arrow_down.setVisibility(View.GONE);
		}

		holder.title.setText(getText(position) + special_mode);
		holder.quantity.setText(adaptersContext
				.getString(R.string.SparePartsFragmentQuantity)
				+ ": "
				+ data.get(position).getQtya()
				+ "\n"
				+ adaptersContext
						.getString(R.string.SparePartsFragmentMaxQuantity)
				+ ": " + data.get(position).getMaxQty());

		// Mode 3 shows the display text of the chosen option; other modes show the typed or
		// scanned value.
		if(data.get(position).getSpecialMode()==3)
				holder.special_mode.setText(data.get(position).getSpecialModeDisplayValue());
		else
				holder.special_mode.setText(data.get(position).getSpecialModeValue());

		holder.title.setTextColor(Color.WHITE);
		holder.quantity.setTextColor(Color.WHITE);
		holder.special_mode.setTextColor(Color.WHITE);

		// A highlighted part is shown in orange, which overrides the alternating row colors.
		if (data.get(position).getIsHighlighted()) {
			convertView.setBackgroundColor(Color.rgb(238, 154, 0)); // for
																		// attention
		} else if (position % 2 == 0)
			convertView.setBackgroundColor(Color.rgb(0, 0, 0));
		else
			convertView.setBackgroundColor(Color.rgb(0x40, 0x40, 0x40));

		return convertView;
	}

	/**
	 * Shows a title-less dialog prefilled with the part's current value. OK stores the text,
	 * clears the highlight only when the text is not blank, refreshes the list and closes the
	 * dialog.
	 */
	private void formatDialogForInputSCAN(View view) {
		final SparePart selected_item = (SparePart) view.getTag();

		final Dialog dialog = new Dialog(adaptersContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.spare_parts_input_scan_dialog);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.SparePartsTitleTextView);
		titleTextView.setText(selected_item.getCodCode()+" - "+ selected_item.getStiName());

		final EditText editText = (EditText) dialog
				.findViewById(R.id.SparePartsDetailValue);

		editText.setText(selected_item.getSpecialModeValue());

		Button okButton = (Button) dialog
				.findViewById(R.id.SparePartsDetailOKButton);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				selected_item
						.setSpecialModeValue(editText.getText().toString());

				// Text that trims to empty, for example "  ", is still stored, but the part stays
				// highlighted.
				if (selected_item.getSpecialModeValue() != null
						&& !selected_item.getSpecialModeValue().trim()
								.equalsIgnoreCase("")) {
					selected_item.setIsHightlighted(false);
				}

				notifyDataSetChanged();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	static class ViewHolder {
		protected TextView title;
		protected TextView quantity;
		protected TextView special_mode;
		protected ImageView type;
		protected ImageView scan;
		protected ImageView arrow_down;
	}

	/**
	 * Fetches the choices for a special mode off the UI thread, then parses them in
	 * `onPostExecute` and shows the choice dialog for the row at `position`.
	 */
	private class RetrieveSpecialModeInfoAsyncTask extends
			AsyncTask<Void, Void, JSONArray> {

		SpecialMode itemSpecialMode;
		private ViewHolder viewHolder;
		private int position;

		public RetrieveSpecialModeInfoAsyncTask(SpecialMode itemSpecialMode,
				int position) {
			this.itemSpecialMode = itemSpecialMode;
			this.position = position;
			this.viewHolder = viewHolder;
		}


		@Override
		protected JSONArray doInBackground(Void... arg0) {

			return DatabaseFunctions.retrieveItemSpecialModeInfo(adaptersContext,
					itemSpecialMode);
		}

		@Override
		protected void onPostExecute(JSONArray jsonarray) {

			// The response is expected to be an array whose first object holds a boolean
			// "success". When it is true, "data" holds the entries; otherwise "description" is
			// shown. A null array, null data or any exception also ends in a fatal message.
			if (jsonarray == null) {
				((FieldServiceActivity) adaptersContext)
						.showFatalMessage(adaptersContext
								.getString(R.string.ErrorRetrievingDataFromDatabase));
			} else {

				try {
					JSONObject success = jsonarray.getJSONObject(0);

					if (success.getBoolean("success")) {

						jsonarray = success.getJSONArray("data");

						if (jsonarray == null) {

							((FieldServiceActivity) adaptersContext)
									.showFatalMessage(adaptersContext
											.getString(R.string.ErrorRetrievingDataFromDatabase));

						} else {

							parseSpecialModeInfo(jsonarray);
						}

					} else {

						((FieldServiceActivity) adaptersContext)
								.showFatalMessage(success
										.getString("description"));
					}

				} catch (Exception e) {

					((FieldServiceActivity) adaptersContext)
							.showFatalMessage(e.getMessage());
				}

			}

		}

		/**
		 * An entry without a display value is left out of both lists, and one without a store value
		 * stores null, so display and store values share an index.
		 */
		private void parseSpecialModeInfo(JSONArray jsonarray) {

			ArrayList<String> sparePartsSpecialModeDisplayValues = new ArrayList<String>(
					jsonarray.length());
			ArrayList<String> sparePartsSpecialModeStoreValues = new ArrayList<String>(
					jsonarray.length());

			
			// An entry that throws while parsing is printed and skipped, and the loop goes on with
			// the next one.
			for (int i = 0; i < jsonarray.length(); i++) {
				try {
					JSONObject entry = jsonarray.getJSONObject(i);

					if(!entry.isNull("displayvalue")) {
						sparePartsSpecialModeDisplayValues.add(entry.getString("displayvalue"));
						sparePartsSpecialModeStoreValues.add(entry.isNull("storevalue") ? null : entry.getString("storevalue"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			showSpecialModeDialog(sparePartsSpecialModeDisplayValues,
					sparePartsSpecialModeStoreValues, position, viewHolder);

		}

		private void showSpecialModeDialog(
				final ArrayList<String> sparePartsSpecialModeDisplayValues,
				final ArrayList<String> sparePartsSpecialModeStoreValues,
				final int position, final ViewHolder holder) {

			// Display values are listed with single-choice rows; the tapped index also picks the
			// store value at the same index.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					adaptersContext, android.R.layout.simple_list_item_single_choice,
					sparePartsSpecialModeDisplayValues);
			Builder builder = new AlertDialog.Builder(adaptersContext);
			// The title comes from the `app_name` string in the `gr.mivilin.databasecom`
			// resources.
			builder.setTitle(adaptersContext.getString(gr.mivilin.databasecom.R.string.app_name));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int selected_item) {
					
					// Writes both values into the part at the position captured when the arrow was
					// bound, then refreshes the list.
					data.get(position).setSpecialModeStoreValue(sparePartsSpecialModeStoreValues.get(selected_item));
					data.get(position).setSpecialModeDisplayValue(sparePartsSpecialModeDisplayValues.get(selected_item));
					
					notifyDataSetChanged();
					dialog.dismiss();
					
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}

	}
	
	/**
	 * Click handler for the mode-3 arrow. It reads the `SpecialMode` held by the application and
	 * starts a fetch only when that is not null; otherwise the click does nothing.
	 */
	private class arrowDownListener implements OnClickListener{

		private ViewHolder viewHolder;
		private int position;

		public arrowDownListener(int position) {

			this.position=position;
			this.viewHolder = viewHolder;
		}
		
		@Override
		public void onClick(View v) {

			SpecialMode chosenSpecialMode = ((FieldServiceApp) adaptersContext
					.getApplication()).getSpecialMode();

			if(chosenSpecialMode!=null){
			new RetrieveSpecialModeInfoAsyncTask(chosenSpecialMode,position).execute();
			}
		}
		
	}

	/**
	 * True only when the configuration's stock-check value is exactly 1.
	 */
	private boolean stockCheckNeeded() {

		if (((FieldServiceApp) adaptersContext.getApplication())
				.getConfigurationObject().getCheckStockInFieldService() == 1)
			return true;
		else
			return false;
	}


}
