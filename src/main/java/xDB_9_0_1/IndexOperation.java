package xDB_9_0_1;

/**
 * The operations on an external index that a remote session sends with request 97. The code of
 * each operation travels as one byte.
 */
public enum IndexOperation
{
    NUMBER_OF_KEYS(1),
    NUMBER_OF_VALUES(2),
    STORAGE_SIZE(3),
    DELETE_INDEX(4),
    REMOVE_ALL_KEYS(5),
    SET_READONLY(6),
    SET_READWRITE(7),
    SET_DETACHED(8);

    /** The code sent for the operation. */
    public final byte value;

    IndexOperation(int value)
    {
        this.value = (byte) value;
    }
}
