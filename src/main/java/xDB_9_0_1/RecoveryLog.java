package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;

/**
 * A segment of version 0, which kept its free space in allocation pages. This version neither
 * creates such segments nor reads their allocation pages: opening one fails, and so does the redo
 * of its allocation log records.
 */
public final class RecoveryLog extends LogSegment {

    public RecoveryLog(ServerDatabase database, String segId, boolean temp, int segmentVersion,
            SegmentState segmentState, SegmentUsage usage) {
        super(database, segId, temp, segmentVersion, segmentState, usage);
        throw new MinetraException(8000, "Unsupported segment version " + segmentVersion + " of segment " + segId);
    }

    private static MinetraException unsupported(long lsn) {
        return new MinetraException(2, "Log record at lsn " + Long.toHexString(lsn)
                + " belongs to a segment of version 0, which this version does not support");
    }

    public static void redoAllocation(ServerSession session, long lsn, long pageId, long allocId, int allocOffset) {
        throw unsupported(lsn);
    }

    public static void redoAllocation(ServerSession session, long lsn, long aiLeafPageId, int pageNo) {
        throw unsupported(lsn);
    }

    public static void redoAllocChange(ServerSession session, long lsn, long pageId, long superId, long oldAlloc) {
        throw unsupported(lsn);
    }
}
