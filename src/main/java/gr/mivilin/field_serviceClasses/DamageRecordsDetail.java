package gr.mivilin.field_serviceClasses;

import java.util.UUID;

/**
 * Represents a single detail of a {@link DamageRecords} element. Holds the detail's information, as it is needed from
 * xml response and db queries.
 *
 */
public class DamageRecordsDetail {

    //region Constants
    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String NVARCHAR_FIELD_TYPE = "NVARCHAR";

    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String INT_FIELD_TYPE = "INT";

    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String FLOAT_FIELD_TYPE = "FLOAT";

    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String DATE_FIELD_TYPE = "DATE";

    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String TIME_FIELD_TYPE = "TIME";

    /**
     * Constant used as a type-checker for the field type of value.
     */
    public static final String SQL_FIELD_TYPE = "SQL";

    /**
     * Constant used to denote that the detail has additional displayed value values (text displayed instead of the stored value).
     */
    public static final String SCAN_FIELD_TYPE = "SCAN";

    //endregion

    //region Private Fields
    private String id;
    private String title; // The detail title.
    private String value; // The detail's stored value.
    private String display_value; // the detail display value in case it is different from the stored value.
    private String group; // The detail's group (as is set in the xml response).
    private String datamember; // The detail's datamember (as is set in the xml response).
    private String field_type; // The detail's field type (as is set in the xml response).
    private String sql; // The detail's sql query (as is set in the xml response).
    private int mandatory;  // A flag denoting whether the detail is mandatory or not (as is set in the xml response).
    private boolean selected; // A flag denoting whether the detail is selected or not by the user (i.e. user has changed its value).
    /**
     * Starts false in both constructors and changes only through setIsHightlighted.
     */
    private boolean is_highlighted;
    //endregion

    //region Constructor

    /**
     * The main constructor of the object. Used to create new instances of {@link DamageRecordsDetail}s.
     *
     * @param f_title      The detail's title.
     * @param f_value      The detail's value.
     * @param f_group      The detail's group.
     * @param f_datamember The detail's datamember.
     * @param f_field_type The detail's field type.
     * @param f_sql        The detail's sql query.
     * @param f_mandatory  The detail's mandatory flag.
     */
    public DamageRecordsDetail(String f_title, String f_value, String f_group,
                               String f_datamember, String f_field_type, String f_sql,
                               int f_mandatory) {
        title = f_title;
        value = f_value;
        group = f_group;
        datamember = f_datamember;
        field_type = f_field_type;
        sql = f_sql;
        this.mandatory = f_mandatory;
        selected = false;
        // This constructor sets an empty display value, but the no-argument constructor leaves it
        // null, so readers of getDisplayValue must handle both "" and null.
        display_value = "";
        this.is_highlighted = false;
        // The id is a fresh random UUID for each instance and is not taken from the xml or db. Two
        // details built from the same data therefore get different ids, and copying fields into a
        // new object gives a new id.
        id=UUID.randomUUID().toString() ;
    }

    /**
     * Leaves title, value, group, datamember, field type, sql and display value null. Mandatory
     * stays 0, so isMandatory returns false until setIsMandatory(1) is called.
     */
    public DamageRecordsDetail() {
        selected = false;
        this.is_highlighted = false;
        id=UUID.randomUUID().toString() ;
    }
    //endregion

    //region Public Methods
    public String getId() {
        // There is no setter, so the id stays fixed for the life of the object.
        return id;
    }

    public void setIsHightlighted(boolean is_highlighted){
        this.is_highlighted=is_highlighted;
    }

    public boolean getIsHighlighted(){
        return is_highlighted;
    }

    /**
     * Accepts null as given. No check is made against the stored value.
     */
    public void setDisplayValue(String f_display_value){
        display_value=f_display_value;
    }

    public String getDisplayValue(){
        return display_value;
    }
    /**
     * Sets whether user has changed the detail's value or not.
     *
     * @param f_selected A boolean flag denoting whether user has changed the detail's value or not.
     */
    public void setSelected(boolean f_selected) {
        selected = f_selected;
    }

    /**
     * Returns whether user has changed the detail's value or not.
     *
     * @return Returns A boolean flag denoting whether user has changed the detail's value or not.
     */
    public boolean getSelected() {
        return selected;
    }

    /**
     * Sets the detail's title.
     *
     * @param f_title The detail's title.
     */
    public void setTitle(String f_title) {
        title = f_title;
    }

    /**
     * Returns the detail's title.
     *
     * @return The detail's title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the detail's value.
     *
     * @param f_value The detail's value.
     */
    public void setValue(String f_value) {
        value = f_value;
    }

    /**
     * Returns the detail's value.
     *
     * @return The detail's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the detail's group.
     *
     * @param f_group The detail's group.
     */
    public void setGroup(String f_group) {
        group = f_group;
    }

    /**
     * Returns the detail's group.
     *
     * @return The detail's group.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Sets the detail's datamember.
     *
     * @param f_datamember The detail's datamember.
     */
    public void setDatamember(String f_datamember) {
        datamember = f_datamember;
    }

    /**
     * Returns the detail's datamember.
     *
     * @return The detail's datamember.
     */
    public String getDatamember() {
        return datamember;
    }

    /**
     * Sets the detail's field type.
     *
     * @param f_field_type The detail's field type.
     */
    public void setFieldType(String f_field_type) {
        field_type = f_field_type;
    }

    /**
     * Returns the detail's field type.
     *
     * @return The detail's field type.
     */
    public String getFieldType() {
        return field_type;
    }

    /**
     * Sets the detail's sql.
     *
     * @param f_sql The detail's sql.
     */
    public void setSql(String f_sql) {
        sql = f_sql;
    }

    /**
     * Returns the detail's sql.
     *
     * @return The detail's sql.
     */
    public String getSql() {
        return sql;
    }

    /**
     * Sets whether the detail's is mandatory or not.
     *
     * @param f_mandatory The detail's is mandatory flag.
     */
    public void setIsMandatory(int f_mandatory) {
        // Stores the raw integer, and isMandatory interprets it. Any value other than 1 makes the
        // detail non-mandatory.
        mandatory = f_mandatory;
    }

    /**
     * Returns whether the detail's is mandatory or not.
     *
     * @return The detail's is mandatory flag.
     */
    public boolean isMandatory() {
        // Only exactly 1 counts as mandatory. For example, 0, 2 and -1 all return false.
        return mandatory == 1;
    }
    //endregion
}
