/*
 * Keeps a list of services without duplicate ids and shows each as "code - description", with one
 * image marking the primary service and another marking unique ones. At most one service is meant
 * to be primary: setSelectedService clears every flag and then sets one, and remove passes the
 * flag to the first remaining service when the primary one is removed. getData hands out the live
 * list, so changes made through it skip the duplicate check.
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

public class ServicesAdapter extends BaseAdapter{

	private Activity adaptersContext;
	private ArrayList<Service> data;
	/**
	 * Position last passed to setSelectedService, or -1 until then; remove does not adjust it.
	 */
	private int selected_item = -1;

	public ServicesAdapter(Activity adaptersContext) {
		this.adaptersContext = adaptersContext;
		data = new ArrayList<Service>();
		selected_item = -1;
	}
	
	/**
	 * A linear scan comparing ids with equals; the id of the service passed in must be non-null.
	 */
	private boolean checkIfAlreadyExists(Service service){
		for (Service s: data) {
			if(service.getId().equals(s.getId())){
				return true;
			}
		}
		return false;
	}

	public void addItem(Service item){
		if(!checkIfAlreadyExists(item)) {
			data.add(item);
		}
	}
	
	public void clear() {
		data.clear();
	}
	
	/**
	 * Looks only at the first service; an empty list gives false.
	 */
	public boolean hasUniqueService(){
		if(!data.isEmpty()) {
			return data.get(0).getIsUnique();
		}
		return false;
	}
	
	/**
	 * Each new service joins data straight away, so duplicates within items are dropped too; e.g.
	 * [A, B, A] adds only A and B.
	 */
	public void addAllItems(ArrayList<Service> items){
		for (Service service : items) {
			if(!checkIfAlreadyExists(service)) {
				data.add(service);
			}
		}
	}
	
	public ArrayList<Service> getData(){
		return data;
	}
	
	/**
	 * The service is read before removal so its primary flag can be checked afterwards; e.g.
	 * removing the primary A from [A, B] leaves [B] with B made primary.
	 */
	public void remove(int pos){
		Service service = data.get(pos);
		data.remove(pos);
		if(!data.isEmpty() && service.getIsPrimary()) {
			data.get(0).setIsPrimary(true);
		}
	}

	/**
	 * pos must be a valid index, or get throws after every flag has already been cleared.
	 */
	public void setSelectedService(int pos) {
		for (int i=0; i<data.size(); i++){
			data.get(i).setIsPrimary(false);
		}
		selected_item = pos;		
		data.get(selected_item).setIsPrimary(true);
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

	private String getText(int position) {
		return data.get(position).getCode()+" - "+data.get(position).getDescription();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) adaptersContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.services_list_item, null);

			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.ServicesListItemText);
			holder.image = (ImageView) view.findViewById(R.id.ServicesListItemImage);
			holder.unique = (ImageView) view.findViewById(R.id.ServicesListItemUniqueImage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Text, icons and colours are all set on every bind, because a recycled row still holds
		// the previous row's state.
		holder.text.setText(getText(position));
		
		if(data.get(position).getIsUnique()){
			holder.unique.setVisibility(View.VISIBLE);
		} else {
			holder.unique.setVisibility(View.INVISIBLE);
		}
		if(data.get(position).getIsPrimary()){
			holder.image.setVisibility(View.VISIBLE);
		}
		else {
			holder.image.setVisibility(View.INVISIBLE);
		}
		
		holder.text.setTextColor(Color.WHITE);
		
		if (position%2 == 0) {
			view.setBackgroundColor(Color.rgb(0, 0, 0)); 
		} else {
			view.setBackgroundColor(Color.rgb(64, 64, 64));
		}
		
		return view;
	}
	
	static class ViewHolder {
		protected ImageView image;
		protected ImageView unique;
		protected TextView text;
	}
}
