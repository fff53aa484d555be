/*
 * Refers to a remote segment by numeric object id; hashing and equality go through a RemoteSegment
 * handle built anew on each call.
 */
package xDB_9_0_1;

import java.io.DataOutput;
import java.io.IOException;

public final class PersistentRef extends RemoteSegmentBase {
	private final long objectId;

	public PersistentRef(RemoteSession session, long id) {
		super(session);
		this.objectId = id;
	}

	@Override
	public Database resolveNode() {
		return this.getSessionImpl().getDatabaseOfPage(this.objectId);
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// Serialized as a zero tag byte followed by the eight-byte id.
		output.writeByte(0);
		output.writeLong(this.objectId);
	}

	public RemoteSegment toHandle() {
		RemoteSession session = this.getSessionImpl();
		Database db = this.resolveNode();
		String name = this.getId();
		return new RemoteSegment(session, db, name, false);
	}

	@Override
	public int hashCode() {
		return this.toHandle().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return this.toHandle().equals(o);
	}

	public String getId() {
		return this.getSessionImpl().getSegmentName(this);
	}
}
