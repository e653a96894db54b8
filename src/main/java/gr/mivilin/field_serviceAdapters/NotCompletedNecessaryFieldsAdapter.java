/*
 * Lists the mandatory fields still left empty inside a dialog, and makes each row jump to where
 * that field can be filled. Each row shows the field name, and its title names the tab that holds
 * the field, chosen by the kind of the field's object: no object means the services tab, a
 * DamageRecordsDetail means the damage record details tab, and a SparePart means the spare parts
 * tab. Tapping a row has the hosting FieldServiceActivity highlight the item where there is one,
 * switch to that tab, and then dismiss the dialog. The Activity passed in must be a
 * FieldServiceActivity, or the cast fails on tap.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gr.mivilin.field_service.FieldServiceActivity;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceClasses.DamageRecordsDetail;
import gr.mivilin.field_serviceClasses.NecessaryField;
import gr.mivilin.field_serviceClasses.SparePart;

import java.util.ArrayList;

public class NotCompletedNecessaryFieldsAdapter extends BaseAdapter{
	
	private Activity adaptersContext;
	private ArrayList<NecessaryField> data;
	/**
	 * The dialog that holds this list; each row's tap dismisses it after navigating.
	 */
	private Dialog dialog;
	
	public NotCompletedNecessaryFieldsAdapter(Activity adaptersContext, 
			ArrayList<NecessaryField> data,
			Dialog dialog) {
		this.adaptersContext = adaptersContext;
		this.data = data;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) adaptersContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.not_completed_mandatory_fields_listview_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.NotCompletedMandatoryFieldsListItemTitle);
			holder.text = (TextView) view.findViewById(R.id.NotCompletedMandatoryFieldsListItemText);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.text.setText(data.get(pos).getName());
		holder.text.setTextColor(Color.WHITE);
		
		// A new listener is made on each bind and replaces the one a recycled row carried, so a
		// tap acts on the field the row shows now.
		if(data.get(pos).getObject()==null){
			holder.title.setText(adaptersContext.getString(R.string.DamageRecordsDetailNoMandatoryFieldsCompletedTab, adaptersContext.getString(R.string.ServicesFragmentTitle)));
			holder.title.setTextColor(Color.WHITE);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {			
					((FieldServiceActivity) adaptersContext).goToServicesFragment();
					dialog.dismiss();
				}
			});
		} else if(data.get(pos).getObject() instanceof DamageRecordsDetail){
			holder.title.setText(adaptersContext.getString(R.string.DamageRecordsDetailNoMandatoryFieldsCompletedTab, adaptersContext.getString(R.string.DamageRecordsDetailFragmentTitle)));
			holder.title.setTextColor(Color.WHITE);
			// The matching detail is highlighted in its fragment before the tab is shown, then the
			// dialog closes.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((FieldServiceActivity) adaptersContext).getDamageRecordsDetailFragment().highlightItem((DamageRecordsDetail) data.get(pos).getObject());
					((FieldServiceActivity) adaptersContext).goToDamageRecordsDetailFragment();
					dialog.dismiss();
				}
			});
		} else if(data.get(pos).getObject() instanceof SparePart){
			holder.title.setText(adaptersContext.getString(R.string.DamageRecordsDetailNoMandatoryFieldsCompletedTab, adaptersContext.getString(R.string.SparePartsFragmentTitle)));
			holder.title.setTextColor(Color.WHITE);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Highlight the correct item
					((FieldServiceActivity) adaptersContext).getSparePartsFragment().highlightItem((SparePart) data.get(pos).getObject());
					//Select the correct view
					((FieldServiceActivity) adaptersContext).goToSparePartsFragment();
					dialog.dismiss();
				}
			});
		}
		
		// Even positions are black and odd ones dark grey, set on every bind because recycled rows
		// keep their old colour.
		if (pos%2 == 0) {
			view.setBackgroundColor(Color.rgb(0, 0, 0)); 
		} else {
			view.setBackgroundColor(Color.rgb(64, 64, 64));
		}
		
		return view;
	}
	static class ViewHolder {
		protected TextView title;
		protected TextView text;
	}
}
