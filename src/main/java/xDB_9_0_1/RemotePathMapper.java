/*
 * Answers path-mapping requests by sending them over a federation connection and reading back a
 * string reply. Each getPath call serializes its three arguments as one MapperData object and
 * closes the output. It then blocks in readReply for a framed reply on the same connection. The
 * constructor first consumes one reply, which must carry null.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class RemotePathMapper implements MinetraFederationFactoryIf.PathMapper
{

	private final FederationSetServerThread connection;

	public RemotePathMapper(FederationSetServerThread connection) throws IOException
	{
		this.connection= connection;
		String reply= readReply();
		assert reply == null : reply;
	}

	private String readReply() throws IOException
	{
		try
		{
			ObjectInputStream in= connection.openInput();
			// A reply is framed as an int that must be 2, a byte that must be 10, an int count,
			// and then that many objects. Only the first object is returned, cast to String.
			int version= in.readInt();
			if (version != 2)
				throw new IllegalArgumentException("Incorrect protocol version");
			int type= in.readByte();
			if (type != 10)
				throw new IllegalArgumentException("Unexpected request type " + type);
			int nargs= in.readInt();
			Object[] args= new Object[nargs];
			for (int i= 0; i < nargs; ++i)
				args[i]= in.readObject();
			return (String) args[0];
		}
		catch (ClassNotFoundException cnfe)
		{
			// A ClassNotFoundException is rewrapped as an InvalidClassException, which is an
			// IOException, so callers only handle IOException; the original stays attached as the
			// cause.
			InvalidClassException ioe= new InvalidClassException("Returned unknown class");
			ioe.initCause(cnfe);
			throw ioe;
		}
	}

	public String getPath(String originalPath, String databaseName, String segmentId) throws IOException
	{
		MapperData data= new MapperData(originalPath, databaseName, segmentId);
		ObjectOutputStream out= connection.openOutput();
		out.writeObject(data);
		// The output is closed before readReply opens the input, so the whole request is written
		// before the reply is read.
		out.close();
		return readReply();
	}

	static final class MapperData implements Serializable
	{

		private String originalPath;
		private String databaseName;
		private String segmentId;

		public MapperData(String originalPath, String databaseName, String segmentId)
		{
			this.originalPath= originalPath;
			this.databaseName= databaseName;
			this.segmentId= segmentId;
		}

		/**
		 * Replays the stored request against whichever mapper is given, through that mapper's
		 * getPath.
		 */
		public String resolve(MinetraFederationFactoryIf.PathMapper mapper) throws IOException
		{
			return mapper.getPath(originalPath, databaseName, segmentId);
		}

	}

}
