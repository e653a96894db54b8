package gr.mivilin.extras;

/**
 * Small static helpers shared by the app.
 */
public class Utils {

	/**
	 * Name of the app's own folder (per product flavor) for the files it keeps; set once when the
	 * application starts.
	 */
	private static String flavoredFolder;

	public static void setFlavoredFolder(String folderName) {
		flavoredFolder = folderName;
	}

	/**
	 * Returns value, or defaultValue when value is null.
	 */
	public static String returnDefaultValueToNullString(String value, String defaultValue) {
		if (value == null)
			return defaultValue;
		return value;
	}
}
