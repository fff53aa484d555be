/*
 * Identifies a file as a RemoteSession plus a file number. Name, size-limit and current-size
 * queries are forwarded to that session, keyed by the number.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Equality needs the same session instance and file number. hashCode adds the session's hash to
 * AbstractFederation.getFileNumber(fileNumber), so equal objects hash alike.
 */
public final class SessionFile extends FileBase {

    private final RemoteSession session;
    /**
     * Passed unchanged to every session lookup and also returned by getLength.
     */
    private final long fileNumber;

    public SessionFile(final RemoteSession ses, final long id) {
        session = ses;
        fileNumber = id;
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    @Override
    public long getLength() {
        return fileNumber;
    }

    @Override
    public int hashCode() {
        return session.hashCode() + AbstractFederation.getFileNumber(fileNumber);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof SessionFile) {
            final SessionFile other = (SessionFile) o;
            return other.fileNumber == fileNumber && other.session == session;
        }
        return false;
    }

    /**
     * getFileName and getPathName differ only in the boolean passed to getPageName: false here,
     * true for the path.
     */
    public String getFileName() {
        return session.getPageName(fileNumber, false);
    }

    public String getPathName() {
        return session.getPageName(fileNumber, true);
    }

    public MinetraSegmentIf getSegment() {
        // A new PersistentRef over the same session and number is created on each call.
        return new PersistentRef(session, fileNumber);
    }

    public long getMaxFileSize() {
        return session.getPageMaxSize(fileNumber);
    }

    public void setMaxFileSize(final long maxFileSize) {
        session.setPageMaxSize(fileNumber, maxFileSize);
    }

    public long getCurrentFileSize() {
        return session.getCurrentPageSize(fileNumber);
    }

}
