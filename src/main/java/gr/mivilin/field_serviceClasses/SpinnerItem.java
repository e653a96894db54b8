package gr.mivilin.field_serviceClasses;

/**
 * One entry of a type spinner: the description shown (key) and the id it stands for (value). It
 * is passed between activities inside an ArrayList extra, so it is Serializable.
 */
public class SpinnerItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String key; // The description shown in the spinner.
	private String value; // The id of the entry.

	public SpinnerItem(String f_key, String f_value) {
		key = f_key;
		value = f_value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
