package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.File;
import java.io.IOException;

/**
 * Maps the directories named in a boot file (or a backup of one) to paths relative to the
 * directory of the boot file, so that a restored or replicated federation keeps all its files
 * below its own boot directory. A relative directory already lies there and is kept; an
 * absolute one is replaced by its last name, as a subdirectory of the boot directory
 * ("/raid/minetra_logs" becomes "minetra_logs"). A missing directory stays missing, which
 * means the boot directory itself.
 */
public final class RelativePathMapper implements MinetraFederationFactoryIf.PathMapper
{

	public RelativePathMapper()
	{
	}

	public String getPath(String directoryName, String databaseName, String segmentId) throws IOException
	{
		if (directoryName == null || directoryName.length() == 0)
			return directoryName;
		File dir= new File(directoryName);
		if (!dir.isAbsolute())
			return directoryName;
		String name= dir.getName();
		// a root directory has no last name: its files go into the boot directory itself
		return name.length() == 0 ? null : name;
	}

}
