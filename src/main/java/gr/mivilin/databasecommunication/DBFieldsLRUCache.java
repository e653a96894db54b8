package gr.mivilin.databasecommunication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers whether a table has a field (key: table.field in lower case), keeping the most
 * recently used answers up to a capacity.
 */
public class DBFieldsLRUCache extends LinkedHashMap<String, Boolean> {
	private final int capacity;

	public DBFieldsLRUCache(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
		return size() > capacity;
	}
}
