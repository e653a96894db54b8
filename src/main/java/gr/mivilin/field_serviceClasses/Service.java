package gr.mivilin.field_serviceClasses;

/**
 * 
 * Represents a service available in the application. Holds the service's information, both from the application xml file
 * and the task xml file.
 *
 */
public class Service implements java.io.Serializable{

	/**
	 * Changing this value makes previously serialized Service instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	//region Private Fields
	private String id; // The service's ID.
	private String description; // The service's description.
	private boolean service_is_primary; // A flag denoting whether the service is primary or not.
	private String damage_record_detail_id; // The details in which this service is connected, i.e. the earlier selection in a detail will alter the list's content.
	private String code; 
	/**
	 * Integer flag that starts at 0 in both constructors. getIsUnique reads it as a boolean.
	 */
	private int is_unique;
	//endregion
	
	//region Constructor

	/**
	 * The main constructor of the object. Used to create new instances of {@link Service}s from the application xml file.
	 * 
	 * @param f_id The service's id.
	 * @param f_code The service's code.
	 * @param f_description The service's description.
	 */
	public Service(String f_id,String f_code,String f_description){
		id=f_id;
		description=f_description;
		service_is_primary=false;
		// A service built from the application xml starts as not primary and with no connected
		// detail. Callers reading getDamageRecordDetailId must expect null here.
		damage_record_detail_id=null;
		code=f_code;
		is_unique=0;
	}
	
	/**
	 * Another constructor of the object. Used to create new instances of {@link Service}s from the task xml file.
	 * 
	 * @param f_id The service's id.
	 * @param f_code The service's code.
	 * @param f_description The service's description.
	 * @param f_service_is_primary The service's is_primary flag.
	 * @param f_damage_record_detail_id The details in which this service is connected, i.e. the earlier selection in a 
	 * detail will alter the list's content.
	 */
	public Service(String f_id,String f_code,String f_description,boolean f_service_is_primary,String f_damage_record_detail_id){
		id=f_id;
		description=f_description;
		service_is_primary=f_service_is_primary;
		damage_record_detail_id=f_damage_record_detail_id;
		code=f_code;
		// The task xml constructor also leaves the unique flag at 0, so uniqueness is always set
		// separately through setIsUnique.
		this.is_unique=0;
	}
	//endregion
	
	//region Public Methods
	public void setIsUnique(int is_unique){
		this.is_unique=is_unique;
	}
	
	public boolean getIsUnique(){
		// Only exactly 1 counts as unique. Values 0, 2 or -1 all return false.
		return is_unique==1;
	}
	/**
	 * Sets the service's id.
	 * @param f_id The service's id.
	 */
	public void setId(String f_id){
		id=f_id;
	}
	
	/**
	 * Returns the service's id.
	 * @return The service's id.
	 */
	public String getId(){
		return id;
	}

	/**
	 * Sets the service's code.
	 * @param f_code The service's code.
	 */
	public void setCode(String f_code){
		code=f_code;
	}
	
	/**
	 * Returns the service's code.
	 * @return The service's code.
	 */
	public String getCode(){
		return code;
	}
	
	/**
	 * Sets the service's description.
	 * @param f_description The service's description.
	 */
	public void setdescription(String f_description){
		description=f_description;
	}
	
	/**
	 * Returns the service's description.
	 * @return The service's description.
	 */
	public String getDescription(){
		return description;
	}
	
	/**
	 * Sets the service's is_primary flag.
	 * @param f_service_is_primary The service's is_primary flag.
	 */
	public void setIsPrimary(boolean f_service_is_primary){
		service_is_primary=f_service_is_primary;
	}
	
	/**
	 * Returns a boolean denoting whether the service is primary or not.
	 * @return Returns true if the service's is_primary flag is set and false otherwise.
	 */
	public boolean getIsPrimary(){
		return service_is_primary;
	}

	/**
	 * Returns an integer denoting whether the service is primary or not.
	 * @return Returns 1 if the service's is_primary flag is set and 0 otherwise.
	 */
	public int getIsPrimaryInt(){
		// Integer form of the same flag: true gives 1 and false gives 0. It is always in step with
		// getIsPrimary because both read one field.
		if(service_is_primary)
			return 1;
		return 0;
	}
	
	/**
	 * Sets the service's entry detail ID, i.e. the earlier selection in a 
	 * detail that will alter the list's content.	 
	 * @param f_damage_record_detail_id The service's entry detail ID.
	 */
	public void setDamageRecordDetailId(String f_damage_record_detail_id){
		damage_record_detail_id=f_damage_record_detail_id;
		}
	
	/**
	 * Returns the service's entry detail ID, i.e. the earlier selection in a 
	 * detail that will alter the list's content.
	 * @return The service's entry detail ID.
	 */
	public String getDamageRecordDetailId(){
		return damage_record_detail_id;
	}
	//endregion
}
