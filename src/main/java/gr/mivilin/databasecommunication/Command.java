package gr.mivilin.databasecommunication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * A change to one table, run inside a DatabaseTransaction.
 */
public abstract class Command {
	protected final String table;
	protected final ContentValues values = new ContentValues();

	/**
	 * @param fieldValues pairs {field, value}; a null value is stored as SQL NULL
	 */
	protected Command(String table, String[][] fieldValues) {
		this.table = table;
		for (String[] fieldValue : fieldValues)
			values.put(fieldValue[0], fieldValue[1]);
	}

	/** Runs the change; an SQL error throws android.database.SQLException. */
	abstract void execute(SQLiteDatabase db);
}
