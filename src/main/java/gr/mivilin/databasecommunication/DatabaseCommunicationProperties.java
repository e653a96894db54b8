package gr.mivilin.databasecommunication;

import android.content.Context;

/**
 * What an application tells the library: where its database is, its messages and its settings.
 */
public abstract class DatabaseCommunicationProperties {

	public abstract String getApplicationName();

	/** The context whose database is used. */
	public abstract Context getDBContext();

	/** The absolute path of the SQLite database file. */
	public abstract String getDatabasePath();

	public abstract String getErrorMessageFromLocalDatabase();

	public abstract String getErrorMessageFromOnlineDatabase();

	public abstract String getErrorMessageFromWebService();

	public abstract String getGeneralErrorMessageInInteractingWithDatabase();

	public abstract String getMessageForConvertingJSONFromWebService();

	public abstract String getMessageForConvertingXMLFromWebService();

	/** The application mode; 2 is offline (local database). */
	public abstract int getOfflineOnlineMode();

	public abstract String getSLMID();

	public abstract int getSyncCompanyID();

	public abstract String getSyncPassword();

	public abstract String getSyncURL();

	public abstract String getSyncUsername();

	public abstract boolean getWriteDBCommunicationFile();

	public abstract boolean getLockScreenOrientation();

	public abstract String getApplicationVersion();

	public abstract String getAppFlavor();

	public abstract String getApplicationID();

	public abstract String getDatabaseName();

	public abstract void setDatabaseName(String databaseName);
}
