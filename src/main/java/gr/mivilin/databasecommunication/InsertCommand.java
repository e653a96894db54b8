/*
 * Inserts one row from the command's values; insertOrThrow throws on failure, so
 * DatabaseTransaction rolls the whole transaction back.
 */
package gr.mivilin.databasecommunication;

import android.database.sqlite.SQLiteDatabase;

/**
 * Inserts one row.
 */
public class InsertCommand extends Command {

	public InsertCommand(String table, String[][] fieldValues) {
		super(table, fieldValues);
	}

	@Override
	void execute(SQLiteDatabase db) {
		db.insertOrThrow(table, null, values);
	}
}
