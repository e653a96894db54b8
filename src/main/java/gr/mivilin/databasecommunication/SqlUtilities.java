package gr.mivilin.databasecommunication;

import android.app.Activity;
import android.app.ProgressDialog;

import org.json.JSONException;

import java.util.Locale;

/**
 * Helpers for the SQL the applications run.
 */
public class SqlUtilities {

	/**
	 * Whether the table has the field, asked once and then remembered in the cache. The four
	 * string parameters and the progress dialog serve the online path and are not used here.
	 * A database error answers false and is not remembered.
	 */
	public static boolean FieldExists(String table, String field, String online1, String online2,
			String online3, String online4, Activity activity, ProgressDialog progressDialog,
			DBFieldsLRUCache cache, DatabaseCommunicationProperties properties) {
		String key = (table + "." + field).toLowerCase(Locale.US);
		synchronized (cache) {
			Boolean known = cache.get(key);
			if (known != null)
				return known;
		}
		boolean exists = false;
		try {
			JSONArray columns = InteractingWithDatabaseManager.executeQueryWithoutProgressDialog(activity,
					"PRAGMA table_info(" + table + ")", properties).getJSONObject(0).getJSONArray("data");
			for (int i = 0; i < columns.length(); i++) {
				if (columns.getJSONObject(i).getString("name").equalsIgnoreCase(field))
					exists = true;
			}
		} catch (JSONException e) {
			return false;
		}
		synchronized (cache) {
			cache.put(key, exists);
		}
		return exists;
	}

	/**
	 * Replaces each placeholder (e.g. "$DAMAGERECORDID$") with its value, as plain text.
	 */
	public static String replaceParameters(Activity activity, String sql, String[][] parameters,
			DatabaseCommunicationProperties properties) {
		for (String[] parameter : parameters)
			sql = sql.replace(parameter[0], parameter[1]);
		return sql;
	}
}
