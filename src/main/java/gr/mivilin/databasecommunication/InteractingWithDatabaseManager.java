package gr.mivilin.databasecommunication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

/**
 * Runs queries and commands on the local database and answers them as a JSONArray whose element
 * 0 is {"success": bool, "description": message on failure, "data": one object per row}.
 */
public class InteractingWithDatabaseManager {

	/**
	 * Runs a query; the progress dialog belongs to the caller and is not touched.
	 */
	public static JSONArray executeQuery(Activity activity, String sql, ProgressDialog progressDialog,
			DatabaseCommunicationProperties properties) {
		return executeQueryWithoutProgressDialog(activity, sql, properties);
	}

	public static JSONArray executeQueryWithoutProgressDialog(Activity activity, String sql,
			DatabaseCommunicationProperties properties) {
		SQLiteDatabase db = null;
		try {
			db = LocalDbManager.open(properties, SQLiteDatabase.OPEN_READWRITE);
			return response(null, rows(db.rawQuery(sql, null)));
		} catch (SQLException | JSONException e) {
			return response(LocalDbManager.errorMessage(properties, e), null);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Runs one command in its own transaction; answers like DatabaseTransaction.executeTransaction.
	 */
	public static JSONArray executeGeneralSingleUpdateCommandOffline(Activity activity, UpdateCommand command,
			DatabaseCommunicationProperties properties) {
		DatabaseTransaction transaction = new DatabaseTransaction(activity, null, properties);
		transaction.beginTransaction(properties);
		transaction.addCommandForTransaction(command);
		return transaction.executeTransaction();
	}

	/**
	 * The answer array: success when error is null, else the error as description (a null
	 * description or data is left out).
	 */
	static JSONArray response(String error, JSONArray data) {
		JSONObject root = new JSONObject();
		try {
			root.put("success", error == null);
			root.put("description", error);
			root.put("data", data);
		} catch (JSONException e) {
			// Not reached: the keys are not null.
			throw new IllegalStateException(e);
		}
		JSONArray response = new JSONArray();
		response.put(root);
		return response;
	}

	/** Reads and closes the cursor: column name -> integer, real, text or JSONObject.NULL. */
	private static JSONArray rows(Cursor cursor) throws JSONException {
		JSONArray rows = new JSONArray();
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					row.put(cursor.getColumnName(i), value(cursor, i));
				rows.put(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private static Object value(Cursor cursor, int column) {
		switch (cursor.getType(column)) {
		case Cursor.FIELD_TYPE_NULL:
			return JSONObject.NULL;
		case Cursor.FIELD_TYPE_INTEGER:
			return cursor.getLong(column);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(column);
		default:
			return cursor.getString(column);
		}
	}
}
