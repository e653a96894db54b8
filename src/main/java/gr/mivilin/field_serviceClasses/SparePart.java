package gr.mivilin.field_serviceClasses;

/**
 * 
 * Represents a single spare_part element for a future damage record. Holds the spare_part's information, as it is needed from
 * xml response and db queries.
 *
 */
public class SparePart implements java.io.Serializable{
	
	/**
	 * Changing this value makes previously serialized SparePart instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	//region Private Fields
	private int stiid; //The spare part's ID.
	private String stiname; //The spare part's description, i.e. the chosen by user spare part's name.
	private String codcode; //The spare part's code, i.e. an optional code that may or may not acompany the spare part's name.
	private String barcode;
	private float qtya; //The spare part's quantity, i.e. the number of pieces (items) of this spare part that was used during the service. 
	private float salesQty;
	private float sparePartStock;
	private float maxQty; //The spare part's maximum quantity, i.e. the maximum number of pieces (items) of this spare part that was used during the service. This is different
	//according to each spare part (e.g. a battery may be at most on 1 item, a sparkle plug to 2 items etc). 
	private String special_mode_value; //The special mode value, as shown by the user. I.e. a text near the spare part title, like the spare part's id.
	/**
	 * Both constructors start at -1, so a new part has no special mode until setSpecialMode is
	 * called.
	 */
	private int special_mode; //The special mode. -1 means that there is no special mode (i.e. show only title and quantity), 0 means
	//that the value will be input manually, 1 means that the value will be scanned, and 2 means that the user must select from a list with values specified in the application.xml file
	//(e.g. serial number, sim number, etc).
	private boolean is_highlighted; //A helper field used in Add Spare Parts Activity to determine whether the element is highlighted (ie. chosen) or not.
	private String VehicleStockID;
	/**
	 * False unless set through the setter. Neither constructor touches it.
	 */
	private boolean alreadySavedInPreviousTask = false;
	private String specialModeStoreValue;
	private String specialModeDisplayValue;
	private String damage_record_detail_id; //The details in which this spare part is connected, i.e. the earlier selection in a detail will alter the list.
	//endregion
	
	public String getVehicleStockID() {
		return VehicleStockID;
	}

	public void setVehicleStockID(String vehicleStockID) {
		VehicleStockID = vehicleStockID;
	}

	public float getSalesQty() {
		return salesQty;
	}

	public void setSalesQty(float salesQty) {
		this.salesQty = salesQty;
	}

	public float getSparePartStock() {
		return sparePartStock;
	}

	public void setSparePartStock(float sparePartStock) {
		this.sparePartStock = sparePartStock;
	}

	//region Constructor
	/**
	 * The main constructor of the object. Used to create new instances of {@link SparePart}s.
	 * @param f_stiid The spare part's ID.
	 * @param f_stiname The spare part's description.
	 * @param f_codcode The spare part's code.
	 */
	public SparePart(int f_stiid,String f_stiname,String f_codcode){
		// Both quantities start at -1, below any real count. setMaxQty compares against this, so a
		// part with no quantity keeps -1 after a positive max is set.
		qtya=-1;
		maxQty=-1;
		stiid=f_stiid;
		stiname=f_stiname;
		codcode=f_codcode;
		special_mode_value="";
		special_mode=-1;
		this.is_highlighted=false;
		this.barcode=null;
		this.specialModeStoreValue = null;
		// Only this constructor sets the special-mode display value to "". The other constructor
		// leaves it null, and leaves salesQty and sparePartStock at 0.
		this.specialModeDisplayValue = "";
	}
	
	/**
	 * Another constructor of the object, which also sets the quantity and the connected detail.
	 * @param f_stiid The spare part's ID.
	 * @param f_stiname The spare part's description.
	 * @param f_codcode The spare part's code.
	 * @param f_qty The spare part's quantity per item.
	 * @param f_damagerecord_detail_id The details in which this spare part is connected, i.e. the earlier selection in a detail will alter the list. 
	 */
	public SparePart(int f_stiid,String f_stiname,String f_codcode,float f_qty,String f_damagerecord_detail_id){
		// The quantity is taken as given, with no check against maxQty. maxQty is -1 at this
		// point.
		qtya=f_qty;
		maxQty=-1;
		stiid=f_stiid;
		stiname=f_stiname;
		codcode=f_codcode;
		damage_record_detail_id=f_damagerecord_detail_id;
		special_mode_value="";
		special_mode=-1;
		this.is_highlighted=false;
		this.barcode=null;
	}
	//endregion
	
	//region Public Methods
	/**
	 * Sets the barcode of the spare part
	 * @param f_barcode the barcode as it is scanned
	 */
	public void setBarcode(String f_barcode){
		this.barcode=f_barcode;
	}
	
	/**
	 * Returns the barcode of the spare part
	 * @return the barcode of the spare part
	 */
	public String getBarcode(){
		return barcode;
	}

	/**
	 *
	 * Sets whether the spare part is highlighted (ie. chosen) or not
	 * @param f_highlighted a boolean denoting whether the spare part is highlighted (ie. chosen) or not
	 */
	public void setIsHightlighted(boolean f_highlighted){
		this.is_highlighted=f_highlighted;
	}
	
	/**
	 * Returns whether the spare part is highlighted (ie. chosen) or not
	 * @return a boolean denoting whether the spare part is highlighted (ie. chosen) or not
	 */
	public boolean getIsHighlighted(){
		return is_highlighted;
	}
	
	/**
	 * Sets the special mode of the spare part (i.e. whether the part is simple text or scanned)
	 * @param f_special_mode An integer number denoting the special mode of the spare part. -1 means that
	 * no special mode exists, 0 means that the value will be input manually, 1 means that the value will
	 * be scanned, and 2 means that it must be chosen from a list of values.
	 */
	public void setSpecialMode(int f_special_mode){
		special_mode=f_special_mode;
	}
	
	/**
	 * Returns the special mode of the spare part.
	 * @return An integer number denoting the special mode, as it was described in <i>setSpecialMode</i>.
	 */
	public int getSpecialMode(){
		return special_mode;
	}
	
	/**
	 * Sets the special mode text of the spare part. It is the text near the spare part title, like the spare part's id.
	 * Only used when no special mode exists.
	 * @param f_special_mode_value The special mode as a text.
	 */
	public void setSpecialModeValue(String f_special_mode_value){
		special_mode_value=f_special_mode_value;
	}
	
	/**
	 * Returns the special mode text of the spare part. Only used when no special mode exists.
	 * @return The special mode as a text.
	 */
	public String getSpecialModeValue(){
		return special_mode_value;
	}
	
	/**
	 * Sets the spare part quantity (number of items).
	 * @param f_qtya the spare part quantity (number of items).
	 */
	public void setQtya(float f_qtya){
		// No clamping happens here, so a quantity set after setMaxQty can exceed the max. Only
		// setMaxQty enforces the limit.
		qtya=f_qtya;
	}
	
	/**
	 * Returns the spare part quantity (number of items).
	 * @return Returns the spare part quantity (number of items).
	 */
	public float getQtya(){
		return qtya;
	}
	
	/**
	 * Sets the max number of items of the spare part for each item of the service 
	 * @param f_maxQty The max number of items of the spare part for each item of the service 
	 */
	public void setMaxQty(float f_maxQty){
		maxQty=f_maxQty;
		// Clamps the current quantity down to the new max and never raises it. For example, qtya 5
		// with setMaxQty(2) gives 2, and qtya 1 with setMaxQty(2) stays 1. Calling setMaxQty(-1)
		// pulls any quantity above -1 down to -1.
		if(qtya>maxQty)
			qtya=maxQty;
	}
	
	/**
	 * Returns the max number of items of the spare part for each item of the service 
	 * @return the max number of items of the spare part for each item of the service 
	 */
	public float getMaxQty(){
		return maxQty;
	}
	
	/**
	 * Sets the spare part's id.
	 * @param f_stiid the spare part's id.
	 */
	public void setStiid(int f_stiid){
		stiid=f_stiid;
	}
	
	/**
	 * Returns the spare part's id.
	 * @return Returns the spare part's id.
	 */
	public int getStiid(){
		return stiid;
	}
	
	/**
	 * Sets the spare part's title.
	 * @param f_stiname the spare part's title.
	 */
	public void setStiName(String f_stiname){
		stiname=f_stiname;
	}
	
	/**
	 * Returns the spare part's title.
	 * @return the spare part's title.
	 */
	public String getStiName(){
		return stiname;
	}
	
	/**
	 * Sets the spare part's code.
	 * @param f_codcode the spare part's code.
	 */
	public void setCodCode(String f_codcode){
		codcode=f_codcode;
	}
	
	/**
	 * Returns the spare part's code.
	 * @return the spare part's code.
	 */
	public String getCodCode(){
		return codcode;
	}
	
	/**
	 * Sets the interconnected details' code in which the spare part belongs.
	 * @param f_damagerecord_detail_id the interconnected details' code in which the spare part belongs.
	 */
	public void setDamagerecordDetailID(String f_damagerecord_detail_id){
		damage_record_detail_id=f_damagerecord_detail_id;
	}
	
	/**
	 * Returns the interconnected details' code in which the spare part belongs.
	 * @return the interconnected details' code in which the spare part belongs.
	 */
	public String getDamageRecordDetailID(){
		return damage_record_detail_id;
	}

	public String getSpecialModeStoreValue() {
		return specialModeStoreValue;
	}

	public void setSpecialModeStoreValue(String specialModeStoreValue) {
		this.specialModeStoreValue = specialModeStoreValue;
	}

	public String getSpecialModeDisplayValue() {
		return specialModeDisplayValue;
	}

	public void setSpecialModeDisplayValue(String specialModeDisplayValue) {
		this.specialModeDisplayValue = specialModeDisplayValue;
	}

	/**
	 * Returns whether this spare part has already been saved in a previous task.
	 * @return true when this spare part is already saved.
     */
	public boolean isAlreadySavedInPreviousTask() {
		return alreadySavedInPreviousTask;
	}

	public void setAlreadySavedInPreviousTask(boolean alreadySavedInPreviousTask) {
		this.alreadySavedInPreviousTask = alreadySavedInPreviousTask;
	}
	//endregion
}
