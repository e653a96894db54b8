package gr.mivilin.databasecommunication;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Runs SQL on the local SQLite database named by DatabaseCommunicationProperties.getDatabasePath().
 * Open it first, close it when done (after closing the cursors it gave).
 */
public class LocalDbManager {
	private final DatabaseCommunicationProperties properties;
	private SQLiteDatabase db;

	/**
	 * The database is the file the properties name; dbContext and slmid are not needed for it.
	 */
	public LocalDbManager(Context dbContext, String slmid, DatabaseCommunicationProperties properties) {
		this.properties = properties;
	}

	static SQLiteDatabase open(DatabaseCommunicationProperties properties, int flags) {
		return SQLiteDatabase.openDatabase(properties.getDatabasePath(), null, flags);
	}

	/** The message of a failed database operation. */
	static String errorMessage(DatabaseCommunicationProperties properties, Exception e) {
		return properties.getErrorMessageFromLocalDatabase() + "\n" + e.getMessage();
	}

	public void openDBWritable() {
		db = open(properties, SQLiteDatabase.OPEN_READWRITE);
	}

	public void openDBReadable() {
		db = open(properties, SQLiteDatabase.OPEN_READONLY);
	}

	public void closeDB() {
		if (db != null)
			db.close();
	}

	/** The rows of a query as a cursor, which the caller closes. */
	public DbResult<Cursor> executeQueryInLocalDB(String sql) {
		DbResult<Cursor> result = new DbResult<Cursor>();
		try {
			Cursor cursor = db.rawQuery(sql, null);
			// Fills the cursor now, so that an SQL error is reported here.
			cursor.getCount();
			result.setResult(cursor);
		} catch (SQLException e) {
			result.setErrorOccured(true);
			result.setErrorMessage(errorMessage(properties, e));
		}
		return result;
	}

	/**
	 * Runs a statement that returns no rows.
	 *
	 * @param mode kept for the library's callers; running the statement locally does not need it
	 */
	public DbResult<Object> executeCommand(String sql, int mode) {
		DbResult<Object> result = new DbResult<Object>();
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			result.setErrorOccured(true);
			result.setErrorMessage(errorMessage(properties, e));
		}
		return result;
	}
}
