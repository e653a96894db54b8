/*
 * Backs a selectable list of services. Each row shows the service's code and description in white,
 * an icon that is visible only for unique services, and a black or dark grey background that
 * alternates by position. A selection counter makes `select` flag the service as primary only
 * while the count is zero, and `setNumberOfSelectedItems` lets the caller reset or restore that
 * count. Inflated rows are reused through a `ViewHolder` stored as the view's tag.
 */
package gr.mivilin.field_serviceAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceClasses.Service;

import java.util.ArrayList;

public class ServicesSelectListAdapter extends BaseAdapter {
	private ArrayList<Service> data;
	private Activity adaptersContext;
	/**
	 * Count of `select` calls since the last reset; the next `select` flags its service as primary
	 * only while this is 0.
	 */
	private int number_of_selected_items;
	
	public ServicesSelectListAdapter(Activity context)
	{
		adaptersContext=context;
		data=new ArrayList<Service>();
		number_of_selected_items=0;
	}
	
	/**
	 * Returns the service at position and adds one to the counter on each call. For example,
	 * starting from 0, the first call flags its service as primary and a second call does not.
	 */
	public Service select(int position){
		
		if(number_of_selected_items==0)
			data.get(position).setIsPrimary(true);
		else
			data.get(position);
			
		number_of_selected_items=number_of_selected_items+1;
		return data.get(position);
		
	}
	
	public void remove(int position)
	{
		data.remove(position);
	}
	
	public void addItem(Service item)
	{
		data.add(item);
	}
	
	public ArrayList<Service> getData()
	{
		return data;
	}
	
	/**
	 * Lets the caller set the counter directly. For example, setting it to 0 makes the next
	 * `select` flag a primary service again.
	 */
	public void setNumberOfSelectedItems(int number_of_items)
	{
		number_of_selected_items = number_of_items;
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
		return data.get(position).getCode()+" - "+data.get(position).getDescription();
	}
	
	public long getItemId(int position) 
	{
	      // Every row reports id 0, so ids cannot tell rows apart.
	      return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) adaptersContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.services_select_list_item, null);
	        holder = new ViewHolder();
	        holder.text = (TextView) convertView.findViewById(R.id.ServicesSelectListItemText);
	        holder.unique = (ImageView) convertView.findViewById(R.id.ServicesSelectListItemUniqueImage);
	        
	        convertView.setTag(holder);
	    } else {
	        // get holder back...much faster than inflate
	        holder = (ViewHolder) convertView.getTag();
	    }
		
		holder.text.setText(getText(position));
		holder.text.setTextColor(Color.WHITE);
		
		// `INVISIBLE` hides the icon but keeps its space in the row's layout.
		if(data.get(position).getIsUnique())
			holder.unique.setVisibility(View.VISIBLE);
		else
			holder.unique.setVisibility(View.INVISIBLE);
		
		// Even positions are black and odd ones are dark grey (64 in each channel), so rows
		// alternate.
		if (position % 2 == 0)
			convertView.setBackgroundColor(Color.rgb(0, 0, 0));
		else
			convertView.setBackgroundColor(Color.rgb(0x40, 0x40, 0x40));

		return convertView; 
	}
	
	static class ViewHolder {
		protected TextView text;
		protected ImageView unique;
	}

}
