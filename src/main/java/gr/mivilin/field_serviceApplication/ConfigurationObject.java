/*
 * Holds configuration values loaded from the database so other code can read them later. Every
 * field starts at an empty string, 0 or false, and a setting missing from the loaded data keeps
 * that default.
 */
package gr.mivilin.field_serviceApplication;

public class ConfigurationObject {
	
	private boolean	ignoreSparePartsModel = false;
	/**
	 * Filled by appending the extraconfigvalue column to the configvalue column of the matching
	 * row. A null column adds nothing.
	 */
	private String sqlOffGetDamageRecordsInfo = "";
	private String sqlOffGetDamageRecordsEditableInfo = "";
	/**
	 * Kept as a raw int; the loader stores 0 when the stored value cannot be read as an integer.
	 */
	private int mandatory_on_service = 0;
	private String fieldServiceSqlParametersXML = "";
	/**
	 * Same int handling as mandatory_on_service.
	 */
	private int checkStockInFieldService = 0;
	
	public int getCheckStockInFieldService() {
		return checkStockInFieldService;
	}
	
	public void setCheckStockInFieldService(final int checkStockInFieldService) {
		this.checkStockInFieldService = checkStockInFieldService;
	}
	
	public void setMandatoryOnService(final int mandatory_on_service) {
		this.mandatory_on_service = mandatory_on_service;
	}
	
	public int getMandatoryOnService() {
		return this.mandatory_on_service;
	}
	
	public void setSqlOffGetDamageRecordsInfo(final String sqlOffGetDamageRecordsInfo) {
		this.sqlOffGetDamageRecordsInfo = sqlOffGetDamageRecordsInfo;
	}
	
	public String getSqlOffGetDamageRecordsInfo() {
		return this.sqlOffGetDamageRecordsInfo;
	}
	
	public void setSqlOffGetDamageRecordsEditableInfo(final String sqlOffGetDamageRecordsEditableInfo) {
		this.sqlOffGetDamageRecordsEditableInfo = sqlOffGetDamageRecordsEditableInfo;
	}
	
	public String getSqlOffGetDamageRecordsEditableInfo() {
		return this.sqlOffGetDamageRecordsEditableInfo;
	}
	
	public String getFieldServiceSqlParametersXML() {
		return fieldServiceSqlParametersXML;
	}
	
	public void setFieldServiceSqlParametersXML(final String fieldServiceSqlParametersXML) {
		this.fieldServiceSqlParametersXML = fieldServiceSqlParametersXML;
	}
	
	public boolean getIgnoreSparePartsModel() {
		return ignoreSparePartsModel;
	}
	
	public void setIgnoreSparePartsModel(boolean ignoreSparePartsModel) {
		this.ignoreSparePartsModel = ignoreSparePartsModel;
	}
}
