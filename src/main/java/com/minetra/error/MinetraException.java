package com.minetra.error;

import java.util.ResourceBundle;

/**
 * Runtime exception carrying a numeric error code. The codes are defined as
 * public int constants in this class; the message text for a code is looked up
 * in {@link MinetraExceptionResources}.
 * 
 * <p>
 * A wrapped exception can be passed as the cause; its message is appended by
 * {@link MinetraExceptionBase#getMessage()}, which returns something like<br/>
 * <tt>&nbsp;&nbsp;PARSE_ERROR: message, Original message: wrapped message</tt>
 * </p>
 */
public class MinetraException extends MinetraExceptionBase {
    // General
    public static final int INTERNAL_ERROR = 2;

    // Input/Validation parameters
    public static final int INVALID_PARAMETER = 100;
    /**
     * Each code must stay unique among the public static final int fields. getMessageConstant
     * returns the first field it finds with the code's value, and getFields gives no fixed order.
     * The decimal value is also the message key, so renumbering a constant separates it from its
     * text in MinetraExceptionResources. MinetraLockNotGrantedException raises LOCK_NOT_GRANTED with
     * the lock id in hex as its only parameter.
     */
    public static final int LOCK_NOT_GRANTED = 101;

    public static final int ACCESS_DENIED = 102;
    public static final int OBJECT_DEAD = 104;
    public static final int INVALID_USE = 105;
    public static final int NAME_ALREADY_EXISTS = 106;
    public static final int ILLEGAL_NAME = 108;

    // accessing closed objects
    public static final int OBJECT_CLOSED = 111;

    // Serialized/External representation parsing/ producing
    public static final int SERIALIZED_FORMAT_ERROR = 200;

    // Connecting to/in federations etc.
    public static final int FEDERATION_ALREADY_OPEN = 300;
    public static final int INVALID_LICENSE = 301;
    public static final int NOT_CONNECTED = 302;
    public static final int AUTHENTICATION_ERROR = 304;
    public static final int ALREADY_CONNECTED = 312;
    public static final int SUPERUSER_CANT_CONNECT_TO_DATABASE = 313;

    // Transaction handling errors
    public static final int NO_TRANSACTION_ACTIVE = 400;
    public static final int CURRENT_THREAD_NOT_JOINED = 407;
    public static final int TRANSACTION_STILL_ACTIVE = 408;
    public static final int SESSION_ALREADY_JOINED = 409;

    // Database exists related errors
    public static final int DATABASE_EXISTS = 450;
    public static final int DATABASE_NOT_FOUND = 451;
    public static final int FEDERATION_NOT_FOUND = 452;
    public static final int INCORRECT_FEDERATION_SCHEMA = 453;

    public static final int GROUP_ALREADY_EXISTS = 501;
    public static final int AUTHORITY_MODIFICATION_NOT_ALLOWED = 503;

    // XML/ XPath / XPointer/ XQuery parsing
    public static final int PARSE_ERROR = 900;
    /**
     * FILE_NOT_FOUND (902) and FILE_NOT_FOUND_ERROR (2007) are separate codes. Only 902 has a text
     * in MinetraExceptionResources, so an exception with 2007 shows its first parameter instead.
     */
    public static final int FILE_NOT_FOUND = 902;

    public static final int QUERY_PARSE_ERROR = 1001;
    public static final int INVALID_CONTEXT = 1003;
    public static final int QUERY_EXECUTE_ERROR = 1007;
    public static final int INVALID_ROOT_ERROR = 1010;
    public static final int SUB_RESOURCE_ERROR = 1012;
    public static final int PREFIX_ERROR = 1013;
    public static final int INVALID_PATH = 1015;

    public static final int PASSWORD_ERROR = 1100;
    public static final int PASSWORD_DOESNT_MATCH = 1101;
    public static final int ADMINISTRATOR_DELETION_ERROR = 1103;

    public static final int USER_CLASS_NOT_FOUND = 1201;
    public static final int USER_CLASS_INSTANTIATION_FAILED = 1202;
    public static final int USER_CLASS_ILLEGAL_ACCESS = 1203;

    public static final int INDEX_ALREADY_EXISTS = 1808;
    public static final int INDEX_NOT_ALLOWED = 1809;
    public static final int INDEX_LIST_NOT_SUPPORTED = 1810;
    public static final int ELEMENT_CHILD_NUMBER_ERROR = 1811;
    public static final int ELEMENT_CHILD_TYPE_ERROR = 1812;
    public static final int INDEX_DEFINITION_ERROR = 1813;
    public static final int ELEMENT_NAMES_ERROR = 1814;
    public static final int INDEX_VALUE_FORMAT_ERROR = 1815;
    public static final int INDEX_KEY_TOO_LARGE = 1820;
    public static final int DUPLICATE_KEY = 1822;

    public static final int PLUGIN_FACTORY_UNREGISTERED = 1900;
    public static final int INVALID_PLUGIN_FACTORY_CLASS = 1901;
    public static final int EXTERNAL_FAILED_TO_RETURN_INDEX = 1902;

    // XML importing errors
    public static final int JDBC_CONNECT_ERROR = 2000;
    /**
     * None of the codes in this group has a text in MinetraExceptionResources except UNKNOWN_HOST
     * and CONNECTION_FAILED. The others get their message from the first constructor parameter.
     */
    public static final int LOAD_ERROR = 2004;
    public static final int INVALID_INPUT_ERROR = 2005;
    public static final int IO_ERROR = 2006;
    public static final int FILE_NOT_FOUND_ERROR = 2007;
    public static final int UNKNOWN_HOST = 2008;
    public static final int CONNECTION_FAILED = 2009;

    // XML/ XSLT processing errors
    public static final int TRANSFORM_EXCEPTION = 2100;

    public static final int CATALOG_INCORRECT_VARIABLE = 2204;
    public static final int CATALOG_CANNOT_REMOVE = 2205;
    public static final int CATALOG_NOT_PRESENT = 2206;
    public static final int CATALOG_ALREADY_PRESENT = 2207;
    public static final int CATALOG_UNREACHABLE_FROM_DOCUMENT = 2209;

    public static final int NO_BOOTSTRAP_DEFINED = 2300;
    public static final int EXCEPTION_READING_PROPERTIES = 2301;
    public static final int MISSING_PROPERTY_VALUE = 2302;
    public static final int ILLEGAL_PROPERTY_VALUE = 2306;

    /**
     * These two are out of numeric order in the group. Only the values matter for lookup, so they
     * must stay distinct from 2300 to 2306.
     */
    public static final int NO_INTEGER_PROPERTY_VALUE = 2303;
    public static final int NO_FLOAT_PROPERTY_VALUE = 2304;

    // XLink related errors
    public static final int LOCATION_ERROR = 2900;
    public static final int XLINK_WRONG_NODE_TYPE = 2901;
    public static final int XLINK_ROUNDTRIP_ERROR = 2902;
    public static final int XLINK_DOCUMENT_NOT_FOUND = 2903;

    // Abstract Schema
    public static final int AS_UNSUPPORTED_METHOD = 3002;
    public static final int AS_ACTIVATE_INTERNAL_SUBSET = 3003;
    public static final int AS_ACTIVATE_NOTYETADDED_MODEL = 3004;
    public static final int AS_DEFAULT_MODEL_ERROR = 3008;

    // DOM Level 3 Save and Load
    public static final int LS_WRITE_ERROR = 3010;
    public static final int LS_ERROR = 3011;

    // DOM Level 3 Core
    public static final int NORMALIZE_DOCUMENT_ERROR = 3020;

    public static final int SCHEMA_NOT_FOUND = 3021;
    public static final int SCHEMA_LOCATION_ERROR = 3022;

    public static final int FORMAT_EXCEPTION = 3200;

    public static final int NO_GROUP_OF_USER = 3600;

    public static final int INVALID_RESULT_TYPE = 3800;
    public static final int INVALID_AUTHORITYVALUE = 3801;

    // XQuery errors
    public static final int XQUERY_INTERNAL_ERROR = 3900;
    public static final int XQUERY_PARSE_ERROR = 3901;
    public static final int XQUERY_ERROR_VALUE = 3902;
    public static final int XQUERY_UNKNOWN_FUNCTION = 3903;
    public static final int XQUERY_UNSUPPORTED = 3904;
    public static final int XQUERY_OPERATION_NOT_ALLOWED = 3905;

    // Full-text search query errors
    public static final int FTS_QUERY_PARSE_ERROR = 4001;

    // Version space errors
    public static final int VERSION_CHECKED_OUT = 5000;
    public static final int VERSION_NOT_CHECKED_OUT = 5001;
    public static final int VERSION_ACCESS_DENIED = 5002;
    public static final int VERSION_LABEL_ALREADY_EXISTS = 5003;
    public static final int VERSION_CHECKED_OUT_BY_OTHER_USER = 5004;
    public static final int WRONG_DOMIMPLEMENTATION_CHECKIN = 5005;

    // Full-text
    // Lucene
    public static final int LUCENE_ERROR = 6000;
    public static final int LUCENE_MISSING_INDEX_DIRECTORY = 6001;
    public static final int LUCENE_QUERY_SYNTAX_ERROR = 6002;
    public static final int LUCENE_INDEX_DIRECTORY_LOCKED = 6003;
    public static final int LUCENE_INDEX_DIR_READONLY = 6004;

    // Storage to file errors
    public static final int MAX_FILESIZE_REACHED = 7002;
    public static final int SEGMENT_ID_EXISTS = 7006;
    public static final int SEGMENT_ID_UNKNOWN = 7007;
    public static final int SEGMENT_NOT_EMPTY = 7008;
    public static final int SEGMENT_TEMPORARY = 7009;

    // Server and client settings
    public static final int BOOTSTRAP_FILE_ERROR = 8000;
    public static final int SERVER_TERMINATED = 8001;
    public static final int DRIVER_ALREADY_INITIALIZED = 8002;
    public static final int DRIVER_NOT_INITIALIZED = 8003;
    public static final int DATABASE_IN_USE = 8004;
    public static final int TRANSACTION_READONLY = 8005;
    public static final int BACKUP_IN_PROGRESS = 8006;
    public static final int SESSION_TERMINATED = 8007;
    public static final int TRANSACTION_ROLLBACK_ONLY = 8008;
    public static final int FEDERATION_READONLY = 8009;
    public static final int MAX_NUMBER_OF_FILES_REACHED = 8010;

    // Java runtime and environment
    public static final int INTERRUPTED = 8011;
    public static final int CANNOT_FIND_LIBRARY = 9000;

    // Backup Errors
    public static final int BACKUP_NON_DETACHABLE = 9001;
    public static final int BACKUP_NON_READONLY = 9002;
    public static final int BACKUP_DATABASE_NOT_EXIST = 9003;
    public static final int BACKUP_SEGMENT_NUM_MISMATCH = 9004;
    public static final int BACKUP_SEGMENT_NOT_FOUND = 9005;

    // SegmentedStorage errors
    public static final int SEGMENT_INVALID_USE = 9101;
    public static final int INVALID_FOR_DETACHABLE_LIBRARY = 9102;
    public static final int CONCURRENT_DETACH_TRANSACTIONS = 9103;
    public static final int LIBRARY_HAS_COVERING_INDEX = 9104;
    public static final int LIBRARY_NOT_APPENDED = 9105;
    public static final int LIBRARY_NON_DETACHABLE = 9106;
    public static final int LIBRARY_NOT_READONLY = 9107;
    public static final int LIBRARY_INVALID_STATE = 9108;
    public static final int SEGMENT_DETACHED = 9109;
    public static final int SEGMENT_NOT_DETACHED = 9110;
    public static final int SEGMENT_NOT_DETACH_POINT = 9111;
    public static final int SEGMENT_READONLY = 9112;

    public static final int NOT_SUPPORTED = 9113;
    public static final int EXTERNAL_NODE = 9114;

    /** Default resource bundle for MinetraException */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle(MinetraExceptionResources.class.getName());

    /**
     * The bundle is loaded once, when the class is initialised, for the default locale at that
     * moment. If getBundle cannot find it, class initialisation fails and no MinetraException can be
     * created.
     */
    @Override
    public ResourceBundle getResourceBundle() {
        return messageBundle;
    }

    /**
     * A new MinetraException, which can be thrown
     * 
     * @param code the code used (defined in {@link MinetraException})
     * @param parameters the parameters to fill in some of the message format
     *            entries in the message.
     */
    public MinetraException(int code, Object... parameters) {
        // With varargs, parameters is an empty array rather than null unless a caller passes null
        // explicitly. A code without a bundle text uses parameters[0] as its text, e.g. new
        // MinetraException(INTERNAL_ERROR, "bad state") gives "INTERNAL_ERROR: bad state". A
        // placeholder without a matching argument stays in the text as "{0}".
        super(code, parameters);
    }

    /**
     * A new MinetraException with a wrapped exception, which can be thrown
     * 
     * @param code the code used (defined in {@link MinetraException})
     * @param wrappedException the exception to wrap
     * @param parameters the parameters to fill in some of the message format
     *            entries in the message.
     */
    public MinetraException(int code, Throwable wrappedException,
            Object... parameters) {
        // A null wrappedException leaves the cause null, and getMessage then adds no "Original
        // message" part.
        super(code, wrappedException, parameters);
    }

}
