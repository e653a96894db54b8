/*
 * Backs a filterable list of spare parts to pick from, with each row showing "code - name". The
 * first filter run copies the current list into `buffered_data`. Every later run matches against
 * that copy and replaces `data` with the result, so `getCount` and `getView` follow the filtered
 * list. A part matches when any space-separated word of its lowercased text starts with the
 * lowercased prefix, and words equal to "null" are ignored. `remove` takes a part out of both the
 * shown list and the copy.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceClasses.SparePart;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SparePartsSelectListAdapter extends BaseAdapter implements Filterable {
	private ArrayList<SparePart> data;
	private Activity adaptersContext;
	private final Object _Lock = new Object();
	private ArrayList<SparePart> buffered_data;
	private Filter doFilter;

	public SparePartsSelectListAdapter(Activity context)
	{
		adaptersContext=context;
		data=new ArrayList<SparePart>();
	}
	
	/**
	 * position is in the shown (maybe filtered) list; the same part leaves the unfiltered copy too.
	 */
	public void remove(int position)
	{
		// The part is removed from the copy by object before the shown list drops it, because
		// finding it needs `data.get(position)`. A position at or past the shown size changes
		// nothing.
		if(buffered_data!=null && position<data.size())
			buffered_data.remove(data.get(position));
		
		if(data!=null && position<data.size())
			data.remove(position);
		
	}
	
	public void addItem(SparePart item)
	{
		// Adds only to the shown list. Once `buffered_data` exists, later filters rebuild from
		// that copy, which this method does not update.
		data.add(item);
	}
	
	public ArrayList<SparePart> getData()
	{
		return data;
	}
	
	public int getCount()
	{
		return data.size();
	}
	
	public Object getItem(int position)
	{
		return data.get(position);
	}
	
	private String getText(int position)
	{
		return data.get(position).getCodCode()+" - "+data.get(position).getStiName();
	}
	
	public long getItemId(int position) 
	{
	      return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) adaptersContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.spare_parts_select_list_item, null);
	        holder = new ViewHolder();
	        holder.text = (TextView) convertView.findViewById(R.id.SparePartsSelectListItemText);
	        convertView.setTag(holder);
	    } else {
	        // get holder back...much faster than inflate
	        holder = (ViewHolder) convertView.getTag();
	    }
		
		holder.text.setText(getText(position));
		holder.text.setTextColor(Color.WHITE);
		
		if (position % 2 == 0)
				convertView.setBackgroundColor(Color.rgb(0, 0, 0));
		else
				convertView.setBackgroundColor(Color.rgb(0x40, 0x40, 0x40));
		
		return convertView; 
	}
	
	static class ViewHolder {
		protected TextView text;
	}

	@Override
	public Filter getFilter() {

		// The filter is created on first request and the same instance is returned afterwards.
		if (doFilter == null)

			doFilter = new CustomerListFilter();

		return doFilter;

	}

	class CustomerListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			FilterResults results = new FilterResults();

			// The copy is taken from whatever `data` holds at the first filter run.
			if (buffered_data == null)
				synchronized (_Lock) {
					buffered_data = new ArrayList<SparePart>(data);
				}

			// A null or empty prefix restores a fresh copy of the whole buffer.
			if (prefix == null || prefix.length() == 0) {
				synchronized (_Lock) {
					ArrayList<SparePart> list = new ArrayList<SparePart>(
							buffered_data);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// For example, "ABC - Brake Pad" splits into "abc", "-", "brake" and "pad", so the
				// prefix "br" matches it through "brake", and the prefix "-" matches every part.
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<SparePart> unfiltered_buffered_data = buffered_data;

				int count = unfiltered_buffered_data.size();
				ArrayList<SparePart> results_values = new ArrayList<SparePart>();

				for (int i = 0; i < count; i++) {
					SparePart item = unfiltered_buffered_data.get(i);

					String item_text = (item.getCodCode() + " - " + item.getStiName())
							.toLowerCase();
					StringTokenizer token_item_text = new StringTokenizer(
							item_text, " ");

					while (token_item_text.hasMoreTokens()) {

						String word = token_item_text.nextToken();
						// A missing code or name is concatenated as the word "null", and skipping
						// that word keeps a prefix like "nu" from matching it.
						if (word != null && word.startsWith(prefixString)
								&& !word.equalsIgnoreCase("null")) {
							results_values.add(item);
							break;
						}
					}
				}
				results.values = results_values;
				results.count = results_values.size();
			}
			return results;
		}

		/**
		 * Replaces `data` with the result list itself, so `remove` and `getData` work on the
		 * filtered list until the next filter run.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// NOTE: this function is *always* called from the UI thread.
			data = (ArrayList<SparePart>) results.values;

			notifyDataSetChanged();
		}

	}

}
