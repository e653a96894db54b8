/*
 * Supplies a list view with rows for a list of DamageRecord items, each showing a title and a
 * value in white text over alternating black and dark grey backgrounds. The list is either
 * replaced whole through setData or built one record at a time with addItem, and getView reads it
 * on every call, so changes appear once the list is redrawn. The merge adapter passed in is only
 * stored here and handed back through its getter and setter.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceClasses.DamageRecord;

import java.util.ArrayList;

public class DamageRecordsAdapter extends BaseAdapter{

	private Activity adaptersContext;
	private ArrayList<DamageRecord> data;
	private DamageRecordsMergeAdapter damageRecordsMergeAdapter;

	public DamageRecordsAdapter(Activity adaptersContext, 
			DamageRecordsMergeAdapter damageRecordMergeAdapter) {
		this.adaptersContext = adaptersContext;
		this.damageRecordsMergeAdapter = damageRecordMergeAdapter;
		data = new ArrayList<DamageRecord>();
	}
	
	public void setData(ArrayList<DamageRecord> data) {
		// Keeps a reference to the caller's list rather than a copy, so later changes the caller
		// makes show up here and addItem appends to that same list.
		this.data = data;
	}

	public void addItem(String title, String text, String fieldType){
		
		DamageRecord damageRecord = new DamageRecord(title, text, fieldType);
		data.add(damageRecord);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	public DamageRecordsMergeAdapter getDamageRecordsMergeAdapter() {
		return damageRecordsMergeAdapter;
	}

	public void setDamageRecordsMergeAdapter(
			DamageRecordsMergeAdapter damageRecordsMergeAdapter) {
		this.damageRecordsMergeAdapter = damageRecordsMergeAdapter;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot be used to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// A row is inflated only when the list has none to recycle; the ViewHolder stored as the
		// tag lets a recycled row skip the findViewById lookups.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) adaptersContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.damage_records_list_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.DamageRecordsListItemTitle);
			holder.text = (TextView) view.findViewById(R.id.DamageRecordsListItemText);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.title.setText(data.get(position).getTitle());
		holder.title.setTextColor(Color.WHITE);

		holder.text.setText(data.get(position).getValue());
		holder.text.setTextColor(Color.WHITE);

		// Even positions get black and odd ones dark grey, e.g. position 3 gets rgb(64, 64, 64);
		// the colour is set on every bind because a recycled row still carries its previous
		// colour.
		if (position%2 == 0) {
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
