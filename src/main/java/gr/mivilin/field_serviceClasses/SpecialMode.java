package gr.mivilin.field_serviceClasses;

/**
 * A class that represents a Special Mode. Holds the Special Mode's information, as it is needed from
 * xml response and db queries. It is used to indicate the {@link SparePart}s special_mode.
 */
public class SpecialMode {

    //region Private Fields
    private String offlineQuery; // The offline query that must be executed in case user is in offline mode.
    /**
     * Every field here, including the offline query, stays null until its setter is called,
     * because there is no constructor that fills them.
     */
    private String onlineQuery; // The online query that must be executed in case user is in online mode.
    /**
     * Each query and its store field are set independently. Nothing here checks that a query has a
     * matching store field.
     */
    private String offlineStoreField; // The db field that will be used to store the offline query result.
    private String onlineStoreField; // The db field that will be used to store the online query result.
    private String displayValue; // The value that will be displayed to the user, in case it does not correspond to the stored field's value. 
    private String storeValue; // The value that will be stored locally, in case it does not correspond to the input field's value.

    //endregion

    /**
     * Returns the offline query that must be executed in case user is in offline mode.
     *
     * @return The offline query that must be executed in case user is in offline mode.
     */
    public String getOfflineQuery() {
        // Returns null when no offline query was set. Callers choosing between offline and online
        // must handle that case.
        return offlineQuery;
    }

    /**
     * Sets the offline query that must be executed in case user is in offline mode.
     *
     * @param f_offlineQuery The offline query that must be executed in case user is in offline mode.
     */
    public void setOfflineQuery(String f_offlineQuery) {
        offlineQuery = f_offlineQuery;
    }

    /**
     * Returns the online query that must be executed in case user is in online mode.
     *
     * @return The online query that must be executed in case user is in online mode.
     */
    public String getOnlineQuery() {
        // Returns null when no online query was set. It is independent of the offline query, so
        // either one may be missing.
        return onlineQuery;
    }

    /**
     * Sets the online query that must be executed in case user is in online mode.
     *
     * @param f_onlineQuery The online query that must be executed in case user is in online mode.
     */
    public void setOnlineQuery(String f_onlineQuery) {
        onlineQuery = f_onlineQuery;
    }

    /**
     * Returns the offline field that will be used to store the offline query result.
     *
     * @return The offline field that will be used to store the offline query result.
     */
    public String getOfflineStoreField() {
        return offlineStoreField;
    }

    /**
     * Sets the offline field that will be used to store the offline query result.
     *
     * @param f_offlineStoreField The offline field that will be used to store the offline query result.
     */
    public void setOfflineStoreField(String f_offlineStoreField) {
        offlineStoreField = f_offlineStoreField;
    }

    /**
     * Returns the online field that will be used to store the online query result.
     *
     * @return The online field that will be used to store the online query result.
     */
    public String getOnlineStoreField() {
        return onlineStoreField;
    }

    /**
     * Sets the online field that will be used to store the online query result.
     *
     * @param f_onlineStoreField The online field that will be used to store the online query result.
     */
    public void setOnlineStoreField(String f_onlineStoreField) {
        onlineStoreField = f_onlineStoreField;
    }

    /**
     * Returns the value that will be displayed to the user. Only used in case it does not correspond to the stored 
     * field's value. 
     *
     * @return The value that will be displayed to the user.
     */
    public String getDisplayValue() {
        // May differ from the store value, and is null until set. Callers showing text should not
        // assume it equals the stored field.
        return displayValue;
    }

    /**
     * Sets the value that will be displayed to the user. Only used in case it does not correspond to the stored 
     * field's value. 
     *
     * @param f_displayValue The value that will be displayed to the user.
     */
    public void setDisplayValue(String f_displayValue) {
        displayValue = f_displayValue;
    }

    /**
     * Returns the value that will be stored in DB & ms, in case it does not correspond to the input field's value.
     *
     * @return The value that will be stored locally, in case it does not correspond to the input field's value.
     */
    public String getStoreValue() {
        // Null until set. It is held apart from the display value so the stored text can differ
        // from what the user sees.
        return storeValue;
    }

    /**
     * Sets the value that will be stored in DB & ms, in case it does not correspond to the input field's value.
     *
     * @param f_storeValue The value that will be stored locally, in case it does not correspond to the input field's value.
     */
    public void setStoreValue(String f_storeValue) {
        storeValue = f_storeValue;
    }
}
