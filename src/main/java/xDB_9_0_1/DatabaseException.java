package xDB_9_0_1;

/**
 * Query error that names the database object it concerns, such as the variable that an
 * expression refers to but that is not bound.
 */
public class DatabaseException extends QueryException {

    private static final long serialVersionUID = 1L;

    private final String objectName;

    public DatabaseException(int code, String message, String objectName) {
        super(code, objectName == null ? message : message + ": " + objectName);
        this.objectName = objectName;
    }

    /** Returns the name of the object the error concerns, or null. */
    public String getObjectName() {
        return objectName;
    }
}
