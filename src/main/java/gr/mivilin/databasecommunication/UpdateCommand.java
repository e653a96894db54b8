package gr.mivilin.databasecommunication;

import android.database.sqlite.SQLiteDatabase;

/**
 * Updates the rows that match a where clause.
 */
public class UpdateCommand extends Command {
	private final String where;

	public UpdateCommand(String table, String[][] fieldValues, String where) {
		super(table, fieldValues);
		this.where = where;
	}

	@Override
	void execute(SQLiteDatabase db) {
		db.update(table, values, where, null);
	}
}
