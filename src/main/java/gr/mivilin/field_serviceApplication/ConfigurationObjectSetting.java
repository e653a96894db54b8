/*
 * Loads configuration rows through DatabaseFunctions.getConfiguration and maps them onto a new
 * ConfigurationObject, returned inside a ConversionResult. The response's first element carries
 * success, description and data, and each data row holds configcode, configvalue and
 * extraconfigvalue. Each row's configcode is compared case-insensitively with the public parameter
 * names. Codes that match none are skipped, and a later row with the same code overwrites an
 * earlier one. On any failure the returned ConversionResult has the error flag and a message set,
 * and no configuration result.
 */
package gr.mivilin.field_serviceApplication;

import android.app.Activity;
import android.app.ProgressDialog;

import gr.mivilin.databasecommunication.ConversionResult;
import gr.mivilin.databasecommunication.IResult;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceDBCommunication.DatabaseFunctions;

import org.json.JSONException;

public class ConfigurationObjectSetting {

	/**
	 * Columns by position: 0 is the key, 1 the main value, and 2 an extension that is appended
	 * only to text settings.
	 */
	private static final String[] STANDAR_CONFIGURATION_COLUMNS = { "configcode", "configvalue", "extraconfigvalue" };
	public static final String SQLOFFGETDAMAGERECORDSINFO_PARAMETER = "sqlOffGetDamageRecordsInfo";
	public static final String SQLOFFGETDAMAGERECORDSEDITABLEINFO_PARAMETER = "sqlOffGetDamageRecordsEditableInfo";
	public static final String MANDATORYONESERVICE_PARAMETER = "MANDATORYONESERVICE";
	public static final String FIELDSERVICESQLPARAMETERSXML = "fieldServiceSqlParametersXML";
	public static final String CHECKSTOCKINFIELDSERVICE = "CheckStockInFieldService";
	public static final String IGNORESPAREPARSPERMODEL = "IgnoreSparePartsPerModel";

	/**
	 * Runs on the calling thread and hands pd to the database call. Callers should read the
	 * ConfigurationObject from the result only when the error flag is false.
	 */
	public static IResult getDefaultConfigurationObject(final Activity activity, final ProgressDialog pd,
			final String configXmlParameters, final int databaseConnectionType) {
		ConfigurationObject configurationObject = new ConfigurationObject();
		JSONArray jsonArray = DatabaseFunctions.getConfiguration(activity, configXmlParameters, databaseConnectionType,
				pd);
		ConversionResult conversionResult = new ConversionResult();
		// A null array means the database call returned nothing. The message then comes from the
		// app's string resources.
		if (jsonArray == null) {
			conversionResult.setErrorOccured(true);
			conversionResult.setErrorMessage(activity.getString(R.string.ErrorRetrievingDataFromDatabase));
			return conversionResult;
		}

		JSONObject jsonObjectRoot;
		try {
			jsonObjectRoot = jsonArray.getJSONObject(0);
			// The server reports a failure in the first element, and its description text becomes
			// the error message.
			if (!jsonObjectRoot.getBoolean("success")) {
				conversionResult.setErrorOccured(true);
				conversionResult.setErrorMessage(jsonObjectRoot.getString("description"));

				return conversionResult;
			}
			JSONArray data = jsonObjectRoot.getJSONArray("data");
			if (data == null) {
				conversionResult.setErrorOccured(true);
				conversionResult.setErrorMessage(activity.getString(R.string.ErrorRetrievingDataFromDatabase));
				return conversionResult;
			}
			int size = data.length();
			JSONObject jsonObject;
			for (int i = 0; i < size; i++) {
				jsonObject = new JSONObject();
				jsonObject = data.getJSONObject(i);
				// A row with a null configcode cannot be matched, so it is skipped and the rest of
				// the load continues.
				if (jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[0])) {
					continue;
				}
				if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						SQLOFFGETDAMAGERECORDSINFO_PARAMETER)) {
					// Text settings join both value columns. For example, configvalue "ab" and
					// extraconfigvalue "cd" give "abcd". If both are null, the setting becomes the
					// empty string and replaces any earlier value.
					StringBuilder buffer = new StringBuilder();
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[1]));
					}
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[2])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[2]));
					}
					configurationObject.setSqlOffGetDamageRecordsInfo(buffer.toString());
				} else if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						SQLOFFGETDAMAGERECORDSEDITABLEINFO_PARAMETER)) {
					StringBuilder buffer = new StringBuilder();
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[1]));
					}
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[2])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[2]));
					}
					configurationObject.setSqlOffGetDamageRecordsEditableInfo(buffer.toString());
				} else if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						MANDATORYONESERVICE_PARAMETER)) {
					// A null value leaves the current value. A value that getInt cannot read
					// stores 0 explicitly, and the load continues.
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						try {
							configurationObject.setMandatoryOnService(jsonObject
									.getInt(STANDAR_CONFIGURATION_COLUMNS[1]));
						} catch (Exception e) {
							configurationObject.setMandatoryOnService(0);
						}
					}
				} else if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						FIELDSERVICESQLPARAMETERSXML)) {
					StringBuilder buffer = new StringBuilder();
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[1]));
					}
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[2])) {
						buffer.append(jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[2]));
					}
					configurationObject.setFieldServiceSqlParametersXML(buffer.toString());
				} else if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						CHECKSTOCKINFIELDSERVICE)) {
					// Same handling as MANDATORYONESERVICE: a null value keeps the current value,
					// and an unreadable number stores 0.
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						try {
							configurationObject.setCheckStockInFieldService(jsonObject
									.getInt(STANDAR_CONFIGURATION_COLUMNS[1]));
						} catch (Exception e) {
							configurationObject.setCheckStockInFieldService(0);
						}
					}
				} else if (jsonObject.getString(STANDAR_CONFIGURATION_COLUMNS[0]).equalsIgnoreCase(
						IGNORESPAREPARSPERMODEL)) {
					if (!jsonObject.isNull(STANDAR_CONFIGURATION_COLUMNS[1])) {
						// Only the integer 1 turns the flag on, so 0 or 2 both store false. A
						// JSONException from getInt here is not caught locally and ends the whole
						// load through the outer catch.
						configurationObject.setIgnoreSparePartsModel(jsonObject.getInt(STANDAR_CONFIGURATION_COLUMNS[1]) == 1 ? true:false);
					}
				}
			}
		} catch (JSONException e) {
			// A JSON access failure discards the rows already mapped, and the exception message
			// becomes the error text.
			e.printStackTrace();
			conversionResult.setErrorOccured(true);
			conversionResult.setErrorMessage(e.getMessage());
			return conversionResult;
		}
		// Success carries the object even when no row matched, in which case every setting keeps
		// its default.
		conversionResult.setErrorOccured(false);
		conversionResult.setResult(configurationObject);
		return conversionResult;
	}
}
