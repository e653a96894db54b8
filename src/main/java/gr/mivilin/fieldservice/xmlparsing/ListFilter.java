/*
 * Holds the settings of one list filter in plain fields behind getters and setters. The field type
 * is an int coded by the four public constants, and the include flag is an int that reads back as
 * a boolean. The static helper rewrites query text character by character and uses no instance
 * state.
 */
package gr.mivilin.fieldservice.xmlparsing;

public class ListFilter {
	
	private String caption;
	private String replaceToken;
	private String fieldName;
	/**
	 * Only the value 1 makes getIncludeFieldName return true; 0 and any other value read as false.
	 */
	private int includeFieldName; //0- don't include, 1- include
	/**
	 * Expected to hold one of the *_FIELD_TYPE codes below, though the setter accepts any int
	 * without checking.
	 */
	private int fieldType;// 1
							// -
							// nvarchar,2
							// -
							// int,
							// 3
							// -
							// float,
	// 4
	// -
	// SQL
	private String SQL;
	private String displayValue;
	private String storeValue;
	private String[][] selectionValues;
	private int alphabetReplace;
	
	public static int NVARCHAR_FIELD_TYPE=1;
	public static int INT_FIELD_TYPE=2;
	public static int FLOAT_FIELD_TYPE=3;
	public static int SQL_FIELD_TYPE=4;
	
	public void setCaption(String caption) {
		this.caption=caption;
	}
	public String getCaption() {
		return this.caption;
	}
	
	public void setReplaceToken(String replaceToken) {
		this.replaceToken=replaceToken;
	}
	public String getReplaceToken() {
		return this.replaceToken;
	}
	public void setFieldName(String fieldName) {
		this.fieldName=fieldName;
	}
	public String getFieldName() {
		return this.fieldName;
	}
	public void setIncludeFieldName(int include) {
		this.includeFieldName=include;
	}
	public boolean getIncludeFieldName() {
		return this.includeFieldName==1;
	}
	public void setFieldType(int fieldType) {
		this.fieldType=fieldType;
	}
	public int getFieldType() {
		return this.fieldType;
	}
	public void setSQL(String sql) {
		this.SQL=sql;
	}
	public String getSQL() {
		return this.SQL;
	}
	public void setDisplayValue(String displayValue) {
		this.displayValue=displayValue;
	}
	public String getDisplayValue() {
		return this.displayValue;
	}
	public void setStoreValue(String storeValue) {
		this.storeValue=storeValue;
	}
	public String getStoreValue() {
		return this.storeValue;
	}
	
	public void setSelectionValues(String[][] selecValues) {
		this.selectionValues=selecValues;
	}
	public String[][] getSelectionValues() {
		return this.selectionValues;
	}
	public int getAlphabetReplace() {
		return this.alphabetReplace;
	}
	public void setAlphabetReplace(int alphaReplace) {
		this.alphabetReplace = alphaReplace;
	}
	
	/**
	 * Builds a new string from queryText. Each character found in some entry of valuesToReplace is
	 * replaced by that whole entry wrapped in square brackets, and every other character is copied
	 * as is. For example, entries {"ab", "xy"} and text "box" give "[ab]o[xy]". A null array
	 * returns queryText unchanged, and an empty array copies it unchanged; an empty entry never
	 * matches.
	 */
	public static String findAndReplaceValues(String[] valuesToReplace,
			String queryText) {

		String fullStringToFindReplaceValues="";

		if (valuesToReplace == null)
			return queryText;

		for (int i = 0; i < queryText.length(); i++) {
			boolean foundCharacter = false;
			for (int j = 0; j < valuesToReplace.length; j++) {
				if (valuesToReplace[j]
						.contains("" + queryText.charAt(i))) {
					fullStringToFindReplaceValues = fullStringToFindReplaceValues + "["
							+ valuesToReplace[j] + "]";

					foundCharacter = true;
					// Stops at the first entry containing the character, so a character listed in
					// two entries takes only the earlier one.
					break;
				}
			}
			if (foundCharacter == false) {
				fullStringToFindReplaceValues = fullStringToFindReplaceValues + queryText.charAt(i);
			}

		}
		return fullStringToFindReplaceValues;

	}
	
	
}
