package gr.mivilin.databasecommunication;

/**
 * Outcome of a request whose result is a response such as a JSONArray.
 */
public class HttpResponseResult extends DbResult<Object> {
}
