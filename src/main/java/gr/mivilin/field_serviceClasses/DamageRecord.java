package gr.mivilin.field_serviceClasses;

/**
 * One row of the damage records tab: a title and its value, grouped under a category.
 */
public class DamageRecord {

	private String title; // The record's title.
	private String value; // The record's value.
	private String field_type; // The record's field type.
	private String category = ""; // The category the record is listed under.

	/**
	 * @param f_title The record's title.
	 * @param f_value The record's value.
	 * @param f_field_type The record's field type.
	 */
	public DamageRecord(String f_title, String f_value, String f_field_type) {
		title = f_title;
		value = f_value;
		field_type = f_field_type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String f_title) {
		title = f_title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String f_value) {
		value = f_value;
	}

	/**
	 * Empty until setCategory is called.
	 */
	public String getCategory() {
		return category;
	}

	public void setCategory(String f_category) {
		category = f_category;
	}
}
