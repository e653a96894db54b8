package gr.mivilin.field_serviceClasses;

/**
 * A mandatory entry still missing before saving: its name, and the object it belongs to (a
 * {@link DamageRecordsDetail}, a {@link SparePart}, or null for a missing service).
 */
public class NecessaryField {

	private String name; // The name shown in the missing fields list.
	private Object object; // The detail or spare part to complete; null for a missing service.

	public NecessaryField(String f_name, Object f_object) {
		name = f_name;
		object = f_object;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return object;
	}
}
