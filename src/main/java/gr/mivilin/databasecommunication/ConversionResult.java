package gr.mivilin.databasecommunication;

/**
 * Outcome of a conversion (XML parsing, configuration reading).
 */
public class ConversionResult extends DbResult<Object> {
}
