package xDB_9_0_1;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A segment of a database on a server, named by the database and the segment id. On the wire it
 * is written as kind 1 (or kind 2 when the default segment stands in for an unknown id), the
 * database page id and the segment id, which RemoteRequestReceiver.readSegment reads back.
 */
public final class RemoteSegment extends RemoteSegmentBase
{
    private final Database database;
    private final String id;
    private final boolean useDefault;

    public RemoteSegment(RemoteSession session, Database database, String id, boolean useDefault)
    {
        super(session);
        this.database = database;
        this.id = id;
        this.useDefault = useDefault;
    }

    public String getId()
    {
        return id;
    }

    public Database getDatabase()
    {
        return database;
    }

    public Database resolveNode()
    {
        return database;
    }

    public void write(DataOutput output) throws IOException
    {
        output.writeByte(useDefault ? 2 : 1);
        output.writeLong(database.getPageId());
        output.writeUTF(id);
    }

    @Override
    public int hashCode()
    {
        return (int) database.getPageId() * 31 + id.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof PersistentRef) {
            o = ((PersistentRef) o).toHandle();
        }
        if (!(o instanceof RemoteSegment)) {
            return false;
        }
        RemoteSegment other = (RemoteSegment) o;
        return other.getSessionImpl() == getSessionImpl()
                && other.database.getPageId() == database.getPageId()
                && other.id.equals(id);
    }

    @Override
    public String toString()
    {
        return "RemoteSegment(" + id + ")";
    }
}
