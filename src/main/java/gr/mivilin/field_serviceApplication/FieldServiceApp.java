/*
 * Application subclass that holds in-memory state shared across screens for the life of the
 * process. This state covers the ids of the current work item, the loaded ConfigurationObject,
 * permission ints, a visit start time, a field cache and a list of vehicle stock update commands.
 * onCreate reads the installed version name and passes the build's folder name to Utils. Unset
 * values are marked by -1, an empty string or null, and the getters return them unchanged.
 */
package gr.mivilin.field_serviceApplication;

import android.app.Application;
import android.content.pm.PackageManager;

import gr.mivilin.databasecommunication.DBFieldsLRUCache;
import gr.mivilin.databasecommunication.UpdateCommand;
import gr.mivilin.extras.Utils;
import gr.mivilin.field_service.BuildConfig;
import gr.mivilin.field_serviceClasses.SpecialMode;

import java.util.ArrayList;
import java.util.Date;

public class FieldServiceApp extends Application {

	/**
	 * Null before onCreate runs, and "-1" if the package lookup in onCreate fails.
	 */
	private String applicationVersion;
	private String slmid = "";
	private int slm_type = -1;
	private int leeid = -1;
	private String scid = "";
	private String damage_record_id = "";
	/**
	 * Null until setConfigurationObject is called, so readers must handle null before
	 * configuration has been loaded.
	 */
	private ConfigurationObject configuration_object = null;
	private int fa_category_id = -1;
	private int fa_model_id = -1;
	private String soid = "";
	private String serviceCallTypeID = null;
	private int allowSpareparts = 1;
	private int allowServices = 1;
	/**
	 * Created eagerly with 100, the same argument the getter uses when it rebuilds the cache after
	 * clearDBFieldsLRUCache.
	 */
	private DBFieldsLRUCache db_fields_lru_cache = new DBFieldsLRUCache(100);
	/**
	 * Epoch milliseconds as passed to setStartVisitDate; -1 means no visit has started.
	 */
	private long start_visit_date = -1;
	private boolean checkServiceMinTime = false;
	private SpecialMode specialMode = null;
	private ArrayList<UpdateCommand> vehicleStockUpdateCommands;
	
	public String getApplicationVersion() {
		return applicationVersion;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the lookup so that a NameNotFoundException still leaves a defined value.
		applicationVersion = "-1";
		try {
			applicationVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Done in onCreate, which runs before any activity of the process is created, so Utils has
		// the folder set early.
		Utils.setFlavoredFolder(BuildConfig.FLAVORED_FOLDER_NAME);
	}
	
	public void setCheckServiceMinTime(final boolean checkServiceMinTime) {
		this.checkServiceMinTime = checkServiceMinTime;
	}
	
	public boolean getCheckServiceMinTime() {
		return this.checkServiceMinTime;
	}
	
	public void setStartVisitDate(final long date) {
		start_visit_date = date;
	}
	
	/**
	 * Returns null while start_visit_date is -1. After setStartVisitDate(0) it returns the epoch
	 * start, and it builds a new Date on each call.
	 */
	public Date getStartVistDate() {
		if (start_visit_date == -1) {
			return null;
		} else
			return new Date(start_visit_date);

	}
	
	/**
	 * Rebuilds the cache lazily after clearDBFieldsLRUCache, so callers always get a non-null
	 * cache, but entries stored before the clear are gone.
	 */
	public DBFieldsLRUCache getDBFieldsLRUCache() {
		if (db_fields_lru_cache == null) {
			db_fields_lru_cache = new DBFieldsLRUCache(100);
		}
		return db_fields_lru_cache;
	}
	
	/**
	 * Dropping the reference empties the cache for later getter calls. Code still holding the old
	 * instance keeps seeing its entries.
	 */
	public void clearDBFieldsLRUCache() {
		db_fields_lru_cache = null;
	}
	
	public void setDRAllowSpareparts(int allowSpareparts) {
		this.allowSpareparts = allowSpareparts;
	}
	
	public int getDRAllowSpareparts() {
		return allowSpareparts;
	}
	
	public void setDRAllowServices(int allowServices) {
		this.allowServices = allowServices;
	}
	
	public int getDRAllowServices() {
		return allowServices;
	}
	
	public void setServiceCallTypeID(String serviceCallTypeID) {
		this.serviceCallTypeID = serviceCallTypeID;
	}
	
	public String getServiceCallTypeID() {
		return serviceCallTypeID;
	}
	
	public void setSOID(String soid) {
		this.soid = soid;
	}
	
	public String getSOID() {
		return soid;
	}
	
	public void setSlmType(int slm_type) {
		this.slm_type = slm_type;
	}
	
	public int getSlmType() {
		return slm_type;
	}
	
	public void setSlmId(String slmid) {
		this.slmid = slmid;
	}
	
	public String getSlmId() {
		return slmid;
	}
	
	public void setLEEID(final int leeid) {
		this.leeid = leeid;
	}
	
	public int getLEEID() {
		return this.leeid;
	}
	
	public void setConfigurationObject(final ConfigurationObject configuration_object) {
		this.configuration_object = configuration_object;
	}
	
	public ConfigurationObject getConfigurationObject() {
		return this.configuration_object;
	}
	
	public void setScid(final String scid) {
		this.scid = scid;
	}
	
	public String getScid() {
		return this.scid;
	}
	
	public void setDamageRecordId(final String damage_record_id) {
		this.damage_record_id = damage_record_id;
	}
	
	public String getDamageRecordId() {
		return this.damage_record_id;
	}
	
	public void setFaCategoryId(final int fa_category_id) {
		this.fa_category_id = fa_category_id;
	}
	
	public int getFaCategoryId() {
		return this.fa_category_id;
	}
	
	public void setFaModelId(final int fa_model_id) {
		this.fa_model_id = fa_model_id;
	}
	
	public int getFaModelId() {
		return this.fa_model_id;
	}

	public SpecialMode getSpecialMode() {
		return specialMode;
	}

	public void setSpecialMode(SpecialMode specialMode) {
		this.specialMode = specialMode;
	}

	/**
	 * Creates the list on first access, so callers can add commands without a null check. The same
	 * instance is returned until the setter replaces it.
	 */
	public ArrayList<UpdateCommand> getVehicleStockUpdateCommands() {
		if(vehicleStockUpdateCommands == null) {
			vehicleStockUpdateCommands = new ArrayList<>();
		}
		return vehicleStockUpdateCommands;
	}

	/**
	 * Passing null makes the next getter call start a new empty list.
	 */
	public void setVehicleStockUpdateCommands(ArrayList<UpdateCommand> vehicleStockUpdateCommands) {
		this.vehicleStockUpdateCommands = vehicleStockUpdateCommands;
	}
}
