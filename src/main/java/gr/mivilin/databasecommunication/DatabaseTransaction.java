package gr.mivilin.databasecommunication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Commands run together in one SQLite transaction: all of them, or none when one fails.
 */
public class DatabaseTransaction {
	private final ArrayList<Command> commands = new ArrayList<Command>();
	private DatabaseCommunicationProperties properties;

	/**
	 * The progress dialog belongs to the caller and is not touched.
	 */
	public DatabaseTransaction(Activity activity, ProgressDialog progressDialog,
			DatabaseCommunicationProperties properties) {
		this.properties = properties;
	}

	/** Starts a new list of commands. */
	public void beginTransaction(DatabaseCommunicationProperties properties) {
		this.properties = properties;
		commands.clear();
	}

	public void addCommandForTransaction(Command command) {
		commands.add(command);
	}

	/**
	 * Runs the commands; answers a JSONArray whose element 0 is {"success": true} or
	 * {"success": false, "description": the error} after rolling everything back.
	 */
	public JSONArray executeTransaction() {
		SQLiteDatabase db = null;
		try {
			db = LocalDbManager.open(properties, SQLiteDatabase.OPEN_READWRITE);
			db.beginTransaction();
			try {
				for (Command command : commands)
					command.execute(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return InteractingWithDatabaseManager.response(null, new JSONArray());
		} catch (SQLException e) {
			return InteractingWithDatabaseManager.response(LocalDbManager.errorMessage(properties, e), null);
		} finally {
			if (db != null)
				db.close();
		}
	}
}
