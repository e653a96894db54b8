package gr.mivilin.field_service;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "gr.mivilin.field_service";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 210723124;
    public static final String VERSION_NAME = "9.0.0.210723(1248)-02c54c1";
    public static final boolean DEBUG_D_LOGS = false;
    public static final boolean DEBUG_E_LOGS = true;
    public static final boolean DEBUG_E_MSGS = false;
    public static final boolean DEBUG_I_LOGS = true;
    public static final boolean DEBUG_V_LOGS = false;
    public static final boolean DEBUG_W_LOGS = true;
    public static final boolean DEV_WATERMARK = false;
    public static final boolean DEVELOPMENT_URLS = false;
    public static final String FLAVORED_FOLDER_NAME = "PocketBizEnterprise";
    public static final boolean LOG_HTTP_REQUESTS = false;
    public static final boolean REPORT_CRASHES = true;
}
