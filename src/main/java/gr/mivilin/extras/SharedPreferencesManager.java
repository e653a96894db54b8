/*
 * Reads typed app settings from one private SharedPreferences file named by PREFERENCES_NAME, with
 * each public getter pairing a key constant with its default. Three private getPreference
 * overloads, for int, String and boolean, do the lookup. Each overload reopens the file through
 * the stored Context, assigns it to prefs, and returns the caller's default when the key is
 * absent. The class only reads; it has no method that writes a value.
 */
package gr.mivilin.extras;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
	
	public static final String PREFERENCES_NAME = "PREFERENCES";
		
	public static final String PREFERENCES_APPLICATION_MODE="applicationmode";
	public static final String PREFERENCES_DATABASE_PATH="databasepath";
	public static final String PREFERENCES_DATEFORMAT="dateformat";
	public static final String PREFERENCES_WSURL="webserviceurl";
	public static final String PREFERENCES_DEBUG_FILE="debugenabled";
	public static final String PREFERENCES_DROP_SURVEY_DB="dropsurveydb";
	public static final String PREFERENCES_SCANNER="scanner";
	public static final String PREFERENCES_ERROR_LOG_FILE_SIZE="errorlogfilesize";
	public static final String PREFERENCES_SAVE_DATABASE_IN_SD_CARD="dbinsdcard";
	public static final String PREFERENCES_MESSAGE_UV="messageUv";
	public static final String PREFERENCES_ENABLE_SAVE_DATABASE_IN_SD_CARD="locksdcardcheckbox";
	public static final String PREFERENCES_SURVEY_SEARCH_THREASHOLD="surveysearchthreashold";
	public static final String PREFERENCES_LOCK_SCREEN="lockorientation";
	public static final String DATABASE_NAME="databaseName";
	
	//Synchronization preferences
	public static final String PREFERENCES_SYNC_COMPANYID="synccompanyid";
	public static final String PREFERENCES_SYNC_USERNAME="syncusername";
	public static final String PREFERENCES_SYNC_PASSWORD="syncpassword";
	
	public static final int PREFERENCES_MESSAGE_UV_DEFAULT=0;
	
	//0:No scanner, 1:Camera, 2:Baracoda
	public static final int PREFERENCES_SCANNER_NONE=0;
	public static final int PREFERENCES_SCANNER_CAMERA=1;
	public static final int PREFERENCES_SCANNER_BARACODA=2;
	
	/**
	 * These are the literal key strings of the company ID, username, password, web-service URL and
	 * date-format constants above, repeated rather than referenced, so renaming one of those keys
	 * means editing this array too.
	 */
	public static final String[] NECESSARY_SETTINGS ={"synccompanyid","syncusername","syncpassword","webserviceurl","dateformat"};
		
	/**
	 * These are the values stored under PREFERENCES_APPLICATION_MODE; getApplicationMode falls
	 * back to MODE_ONLINE when nothing is stored.
	 */
	public static final int MODE_ONLINE=1;
	public static final int MODE_OFFLINE=2;
	
	/**
	 * Every getPreference call reassigns this field, so it holds the instance opened last and
	 * stays null until some getter has run.
	 */
	protected SharedPreferences prefs;
	private Context context;
	
	public SharedPreferencesManager(Context contextInit){
		context=contextInit;
	}
	
	public String getURL(){
		return getPreference(PREFERENCES_WSURL,"http://www.sync.example/syncservice/sync.asmx/");
	}
	
	public int getApplicationMode(){
		return getPreference(PREFERENCES_APPLICATION_MODE, MODE_ONLINE);
	}
	
	public int getSearchThreashold(){
		return getPreference(PREFERENCES_SURVEY_SEARCH_THREASHOLD, 11);
	}
	
	public String getDateTimeFormat(){
		return getPreference(PREFERENCES_DATEFORMAT,"dd/MM/yyyy");
	}
	
	public int getScannerMode(){
		return getPreference(PREFERENCES_SCANNER,PREFERENCES_SCANNER_NONE);
	}
	
	public int getSyncCompanyID(){
		// Returns -1 when no company ID is stored; UtilitiesFieldService passes this value
		// straight into the media URL.
		return getPreference(PREFERENCES_SYNC_COMPANYID,-1);
	}
	
	public String getSyncUsername(){			
		return getPreference(PREFERENCES_SYNC_USERNAME,"");
	}

	public String getSyncPassword(){		
		return getPreference(PREFERENCES_SYNC_PASSWORD,"");
	}
	
	public int getErrorLogSize(){
		return getPreference(PREFERENCES_ERROR_LOG_FILE_SIZE, 3);
	}
	
	public boolean getDebugFileEnabled(){
		return getPreference(PREFERENCES_DEBUG_FILE, false);
	}
	
	public int getMessagesUv(){
		return getPreference(PREFERENCES_MESSAGE_UV, PREFERENCES_MESSAGE_UV_DEFAULT);
	}
	
	public boolean getSaveDatabaseInSdCard(){
		return getPreference(PREFERENCES_SAVE_DATABASE_IN_SD_CARD, false);
	}
	
	public boolean getEnableSaveDatabaseInSdCardCheckbox(){
		// This checkbox setting defaults to true, while the SD-card setting it relates to defaults
		// to false.
		return getPreference(PREFERENCES_ENABLE_SAVE_DATABASE_IN_SD_CARD, true);
	}
	
	public String getFullDatabasePath(){
		return getPreference(PREFERENCES_DATABASE_PATH, "");
	}
	
    public boolean getLockScreenOrientation(){
    	return getPreference(PREFERENCES_LOCK_SCREEN, false);
    }
	    
	/**
	 * For a missing key both branches yield defaultVal. If the key holds a value of another type,
	 * getInt throws ClassCastException rather than falling back to the default.
	 */
	private int getPreference(String id,int defaultVal){
		prefs = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		
		if(prefs.contains(id)){
			return prefs.getInt(id, defaultVal);
		}else{
			return defaultVal;
		}
	}
	
	/**
	 * Works like the int overload; a stored value that is not a String makes getString throw
	 * ClassCastException.
	 */
	private String getPreference(String id,String defaultVal){
		prefs = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		
		if(prefs.contains(id)){
			return prefs.getString(id, defaultVal);
		}else{
			return defaultVal;
		}
	}

	/**
	 * Works like the int overload; a stored value that is not a boolean makes getBoolean throw
	 * ClassCastException.
	 */
	private boolean getPreference(String id,boolean defaultVal){
		prefs = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		
		if(prefs.contains(id)){
			return prefs.getBoolean(id, defaultVal);
		}else{
			return defaultVal;
		}
	}

	public String getDatabaseName() {
		return getPreference(DATABASE_NAME,"");
	}
}
