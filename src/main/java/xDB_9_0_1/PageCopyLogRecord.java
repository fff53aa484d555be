package xDB_9_0_1;

/**
 * Log record type 14. No code of this version writes records of this type; the type stays
 * registered so that it keeps its number, and the redo of such a record fails as an unexpected
 * log type.
 */
public final class PageCopyLogRecord extends LogRecord {

    @Override
    public int getType() {
        return 14;
    }
}
