package gr.mivilin.databasecommunication;

import android.database.sqlite.SQLiteDatabase;

/**
 * Deletes the rows that match a where clause.
 */
public class DeleteCommand extends Command {
	private final String where;

	public DeleteCommand(String table, String where) {
		super(table, new String[0][]);
		this.where = where;
	}

	@Override
	void execute(SQLiteDatabase db) {
		db.delete(table, where, null);
	}
}
