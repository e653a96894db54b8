/*
 * Merges several list adapters into one and adds helpers that pick the DamageRecordsDetail items
 * out of the combined items, skipping items of any other type. It also holds the record chosen for
 * scanning between the tap and the handling of the scan result.
 */
package gr.mivilin.field_serviceAdapters;

import com.commonsware.cwac.merge.MergeAdapter;

import gr.mivilin.field_serviceClasses.DamageRecordsDetail;

import java.util.ArrayList;

public class DamageRecordsDetailMergeAdapter extends MergeAdapter{

	private DamageRecordsDetail selected_damage_record_detail_to_scan;
	
	protected void setSelectedRecordDetailToScan(
			DamageRecordsDetail damage_record_detail_to_scan) {
		this.selected_damage_record_detail_to_scan = damage_record_detail_to_scan;
	}

	public DamageRecordsDetail getSelectedRecordDetailToScan() {
		return selected_damage_record_detail_to_scan;
	}

	public ArrayList<DamageRecordsDetail> getAllDamageRecordsDetails() {
		ArrayList<DamageRecordsDetail> our_data = new ArrayList<DamageRecordsDetail>();
		for (int i=0; i<this.getCount(); i++){
			if(this.getItem(i) instanceof DamageRecordsDetail){
				our_data.add( (DamageRecordsDetail) this.getItem(i));
			} 
		}
		return our_data;
	}
	
	/**
	 * Highlights the first detail whose id matches ignoring case, redraws, and returns its
	 * position in the merged list, or -1 when nothing matches; ids must be non-null.
	 */
	public int highlightItem(DamageRecordsDetail damageRecordsDetail){
		for (int i=0; i<this.getCount(); i++){
			if(this.getItem(i) instanceof DamageRecordsDetail){
				if(((DamageRecordsDetail) this.getItem(i)).getId().equalsIgnoreCase(damageRecordsDetail.getId())) {
					((DamageRecordsDetail) this.getItem(i)).setIsHightlighted(true);
					notifyDataSetChanged();
					return i;
				}
			}
		}	
		return -1;
	}
	
	/**
	 * Keeps only details whose value is non-null and non-empty; a value made only of spaces counts
	 * as filled here.
	 */
	public ArrayList<DamageRecordsDetail> getAllDamageRecordsDetailsToSave() {
		ArrayList<DamageRecordsDetail> our_data = new ArrayList<DamageRecordsDetail>();
		for (int i=0; i<this.getCount(); i++){
			if(this.getItem(i) instanceof DamageRecordsDetail){
				DamageRecordsDetail current_damage_record_detail = ((DamageRecordsDetail) this.getItem(i)); 
				if(current_damage_record_detail.getValue()!=null && 
						!current_damage_record_detail.getValue().equalsIgnoreCase("")) {
					our_data.add( current_damage_record_detail);
				}
			} 
		}
		return our_data;
	}

}
