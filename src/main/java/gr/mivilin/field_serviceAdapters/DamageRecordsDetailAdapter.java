/*
 * Shows the detail fields of a damage record as list rows and lets the user fill SCAN fields
 * either by typing in a dialog or by asking an external barcode scanning app. getView marks
 * mandatory fields with " (*)", shows SQL fields by their display value and other fields by their
 * value, and paints highlighted rows orange. Both SCAN actions find their record through the tag
 * set on the tapped image. Scanning stores that record in the merge adapter before launching, so
 * it can be looked up when the result returns under the barcode request code. The typing dialog
 * writes the value directly and then notifies the merge adapter.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.mivilin.field_service.FieldServiceActivity;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceClasses.DamageRecordsDetail;

import java.util.ArrayList;
import java.util.List;

public class DamageRecordsDetailAdapter extends BaseAdapter{

	private Activity adaptersContext;
	private ArrayList<DamageRecordsDetail> data;
	private DamageRecordsDetailMergeAdapter damageRecordsDetailMergeAdapter;
	/**
	 * Listener for the scan image. It stores the record, then starts the scanner if some activity
	 * answers the scan action; otherwise it shows a message and opens the scanner's store page,
	 * with a further message if no app can open that page.
	 */
	private OnClickListener scan = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set before anything is launched, so whoever handles the scan result can fetch the
			// record through getSelectedRecordDetailToScan.
			damageRecordsDetailMergeAdapter.setSelectedRecordDetailToScan((DamageRecordsDetail) v.getTag());
			Intent intent = isIntentAvailable(adaptersContext.getBaseContext(),"com.google.zxing.client.android.SCAN");
			if(intent == null)
			{
				Toast.makeText(adaptersContext.getBaseContext(), R.string.BarcodeScanningAppNotFound, Toast.LENGTH_LONG).show();
				Intent startGoogleMarketIntent = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
				try {
					adaptersContext.startActivity(startGoogleMarketIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(adaptersContext, R.string.MarketAppNotFound, Toast.LENGTH_LONG).show();
				}
			} else {
				// Even after the action resolves, the launch limited to this package can still
				// throw ActivityNotFoundException, so the catch below repeats the same store
				// fallback.
				intent.setPackage("com.google.zxing.client.android");
				intent.putExtra("SCAN_MODE", "ALL_CODE_TYPES");
				
				try {
					adaptersContext.startActivityForResult(intent,FieldServiceActivity.REQUEST_CODE_BARCODE_SCANNING_FROM_DAMAGE_RECORDS_DETAILS);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(adaptersContext, R.string.BarcodeScanningAppNotFound, Toast.LENGTH_LONG).show();
					Intent startGoogleMarketIntent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
					try {
						adaptersContext.startActivity(startGoogleMarketIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(adaptersContext, R.string.MarketAppNotFound, Toast.LENGTH_LONG).show();
					}					
				}
			}
		}
		
		// Returns a new intent for the action when at least one activity matches it with
		// MATCH_DEFAULT_ONLY, or null when none does; onClick treats null as the scanner app being
		// absent.
		public Intent isIntentAvailable(Context context, String action) {
		    final PackageManager packageManager = context.getPackageManager();
		    final Intent intent = new Intent(action);
		    List<ResolveInfo> list =
		            packageManager.queryIntentActivities(intent,
		                    PackageManager.MATCH_DEFAULT_ONLY);
		    if (list.size() > 0) {
		        return intent;
		    }
		    return null;
		}
	};
	
	/**
	 * Listener for the type image; it opens the manual entry dialog for the record tagged on the
	 * tapped image.
	 */
	private OnClickListener type = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			formatDialogForFieldTypeSCAN(v);
		}
	};
	
	public DamageRecordsDetailAdapter(Activity adaptersContext, 
			DamageRecordsDetailMergeAdapter damageRecordMergeAdapter) {
		this.adaptersContext = adaptersContext;
		this.damageRecordsDetailMergeAdapter = damageRecordMergeAdapter;
		data = new ArrayList<DamageRecordsDetail>();
	}
	
	public void setData(ArrayList<DamageRecordsDetail> data) {
		this.data = data;
	}

	public void addItem(DamageRecordsDetail damageRecordDetail){
		data.add(damageRecordDetail);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	public DamageRecordsDetailMergeAdapter getDamageRecordsDetailMergeAdapter() {
		return damageRecordsDetailMergeAdapter;
	}

	public void setDamageRecordsDetailMergeAdapter(
			DamageRecordsDetailMergeAdapter damageRecordsDetailMergeAdapter) {
		this.damageRecordsDetailMergeAdapter = damageRecordsDetailMergeAdapter;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) adaptersContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.damage_records_detail_list_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.DamageRecordsDetailListItemTitle);
			holder.text = (TextView) view.findViewById(R.id.DamageRecordsDetailListItemText);
			holder.type = (ImageView) view.findViewById(R.id.DamageRecordsDetailListItemInputImage);
			holder.scan = (ImageView) view.findViewById(R.id.DamageRecordsDetailListItemScanImage);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}	
		// Only SCAN fields show both images. Listeners and tags are set on every bind, so a
		// recycled row points at its current record. Because of equalsIgnoreCase, "scan" also
		// matches, and getFieldType must not return null.
		if(data.get(position).getFieldType().equalsIgnoreCase("SCAN")) {
			holder.type.setVisibility(View.VISIBLE);
			holder.scan.setVisibility(View.VISIBLE);
			holder.type.setOnClickListener(type);
			holder.scan.setOnClickListener(scan);
			holder.type.setTag(data.get(position));
			holder.scan.setTag(data.get(position));
		} else {
			holder.type.setVisibility(View.GONE);
			holder.scan.setVisibility(View.GONE);
		}
		if(data.get(position).isMandatory()){
			holder.title.setText(data.get(position).getTitle()+ " (*)");
		} else {
			holder.title.setText(data.get(position).getTitle());
		}
		holder.title.setTextColor(Color.rgb(120, 120, 120));
	
		// SQL fields show getDisplayValue and all other types show getValue; a null or empty value
		// shows a single space. For an SQL field, having a display value also clears its highlight
		// during this very bind.
		if(!data.get(position).getFieldType().equalsIgnoreCase("SQL")){
			if(data.get(position).getValue()!=null && !data.get(position).getValue().equalsIgnoreCase("")) {
				holder.text.setText(data.get(position).getValue());
			} else {
				holder.text.setText(" ");
			}
		} else {
			if(data.get(position).getDisplayValue()!=null && !data.get(position).getDisplayValue().equalsIgnoreCase("")){
				holder.text.setText(data.get(position).getDisplayValue());
				data.get(position).setIsHightlighted(false);
			} else {
				holder.text.setText(" ");
			}
		}
		
		holder.title.setTextColor(Color.WHITE);
		holder.text.setTextColor(Color.WHITE);

		// Highlight wins over striping: a highlighted row is orange rgb(238, 154, 0) at any
		// position; otherwise even rows are black and odd rows dark grey.
		if(data.get(position).getIsHighlighted())
			view.setBackgroundColor(Color.rgb(238,154,0));
		else if (position%2 == 0) {
			view.setBackgroundColor(Color.rgb(0, 0, 0)); 
		} else {
			view.setBackgroundColor(Color.rgb(64, 64, 64));
		}

		return view;
	}
	
	/**
	 * Builds a dialog titled with the tagged record's title and prefilled with its current value;
	 * OK saves the edit.
	 */
	private void formatDialogForFieldTypeSCAN(View v){
		
		final DamageRecordsDetail selected_item = (DamageRecordsDetail) v.getTag();
		final Dialog dialog = new Dialog(adaptersContext);
		dialog.setContentView(R.layout.damage_records_detail_dialog_field_type_scan);
		dialog.setTitle(selected_item.getTitle());
		
		final EditText editText = (EditText) dialog.findViewById(R.id.DamageRecordsDetailValue);
		editText.setText(selected_item.getValue());
		
		Button ok = (Button) dialog.findViewById(R.id.DamageRecordsDetailOKButton);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The value is stored even when empty, but only text that is non-blank after trim
				// clears the highlight; e.g. "  " is saved and the row stays orange.
				selected_item.setValue(editText.getText().toString());				
				//Remove highlight color
				if(selected_item.getValue()!=null && !selected_item.getValue().trim().equalsIgnoreCase("")) {	
					selected_item.setIsHightlighted(false);
				}
				// Notifies through the merge adapter so the list it feeds redraws the edited row
				// with its new value and colour.
				damageRecordsDetailMergeAdapter.notifyDataSetChanged();
				dialog.dismiss();

			}
		});		
		dialog.show();
	}

	static class ViewHolder {
		protected TextView title;
		protected TextView text;
		protected ImageView type;
		protected ImageView scan;
	}
}
