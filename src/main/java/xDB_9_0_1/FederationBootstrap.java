/*
 * Creates, describes, deletes and restores a database federation on disk, centred on an XML
 * bootstrap file that records page size, license key, encrypted superuser password, log location,
 * replicators, databases and index plugins. createFederation validates its input, reserves the
 * bootstrap file, writes it through writeBootstrap and creates the log files; deleteFederation
 * parses the file back to find and remove what it lists. Relative paths in the file are resolved
 * against the bootstrap file's directory by resolvePath, and restores delegate to BackupWriter.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.IndexPluginType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public final class FederationBootstrap {

	private FederationBootstrap() {
		// Not instantiable
	}

	private static XmlOptions prettyOptions() {
		XmlOptions options=new XmlOptions();
		options.setSavePrettyPrint();
		return options;
	}

	/**
	 * Builds the document from the arguments: only replicator ids are recorded, each database adds
	 * its own entries through describeIn, and each plugin contributes its factory class and name.
	 */
	public static void writeBootstrap(File outputfile, String version, int pageSize, String licenseKey, String encryptedSuperUserPassword, String logDirectory, long logId, boolean keepLogFiles, Map<String,ReplicationMaster> replicators, Collection<ServerDatabase> databases, Set<PluginHandle> configuredIndexPlugins) throws IOException {
		ServerDocument document=ServerDocument.Factory.newInstance();
		ServerType server=document.addNewServer();
		server.setVersion(version);
		server.setPagesize(pageSize);
		server.setLicense(licenseKey);
		server.setPasswd(encryptedSuperUserPassword);

		LogType log=server.addNewLog();
		log.setPath(logDirectory);
		log.setId(logId);
		log.setKeepLogFiles(keepLogFiles);

		for(String id:replicators.keySet()) {
			ReplicatorType replicator=server.addNewReplicator();
			replicator.setId(id);
		}

		for(ServerDatabase database:databases)
			database.describeIn(server);

		for(PluginHandle configuredIndexPlugin:configuredIndexPlugins) {
			MinetraIndexPluginConfigurationIf configuredPlugin=configuredIndexPlugin.getConfiguration();
			IndexPluginType indexPlugin=server.addNewIndexPlugin();
			indexPlugin.setFactoryClass(configuredPlugin.getFactoryClassname());
			indexPlugin.setName(configuredPlugin.getName());
		}
		FileOutputStream output=new FileOutputStream(outputfile);
		try {
			document.save(output,prettyOptions());
			// force(true) pushes the saved bytes and file metadata to storage; the finally block
			// closes the stream even if saving fails.
			output.getChannel().force(true);
		} finally {
			output.close();
		}
	}

	public static void createFederation(String bootstrapFilename, String logDirectory, int pageSize, String superUserPassword) {
		// pageSize&(pageSize-1) is zero only for powers of two: 4096&4095 is 0 and passes, while
		// 3000&2999 is nonzero and is rejected.
		if((pageSize<512) || (pageSize>65536) || ((pageSize&(pageSize-1))!=0))
			throw new MinetraException(100,"page size must be power of 2 between 512 and 65536 inclusive");

		// Encrypt password
		String encryptedPassword=PasswordHasher.encryptPassword(superUserPassword);
		// The current time in milliseconds becomes the log id, written into the bootstrap file and
		// passed to LogFiles.create.
		long logId=System.currentTimeMillis();

		File bootstrapFile=new File(bootstrapFilename);
		File dir=bootstrapFile.getParentFile();
		if(dir!=null)
			dir.mkdirs();
		try {
			// createNewFile returns false when the file exists, so an existing bootstrap file is
			// never overwritten.
			if(!bootstrapFile.createNewFile())
				throw new MinetraException(100,"The file " + bootstrapFile.getAbsolutePath() + " already exists");
		} catch(IOException e) {
			throw new MinetraException(2006, e);
		}
		try {
			try {
				// A new federation has no license info, replicators, databases or index plugins yet
				writeBootstrap(bootstrapFile,"xDB 9.0",pageSize,"",encryptedPassword,logDirectory,logId,false,Collections.<String,ReplicationMaster> emptyMap(),Collections.<ServerDatabase> emptySet(),Collections.<PluginHandle> emptySet());
			} catch(IOException e) {
				throw new MinetraException(2006, e);
			}
			LogFiles.create(resolvePath(bootstrapFilename,logDirectory),pageSize,logId);
		} catch(RuntimeException t) {
			bootstrapFile.delete();
			throw t;
		} catch(Error t) {
			bootstrapFile.delete();
			throw t;
		}
	}

	private static void delete(File file) throws IOException {
		if(!file.delete())
			throw new IOException("Could not delete file " + file.getAbsolutePath());

	}

	/**
	 * Removal runs in a fixed order: index plugin data, matching log files, the log directory,
	 * every data file of every segment, and the bootstrap file last, so an earlier failure leaves
	 * the bootstrap file in place. delete throws when a file cannot be removed, while the log
	 * directory's removal result is ignored.
	 */
	public static void deleteFederation(String bootstrapFilename) throws IOException, XmlException {
		File bootstrapFile=new File(bootstrapFilename);
		ServerDocument document=ServerDocument.Factory.parse(bootstrapFile);
		ServerType server=document.getServer();

		deleteIndexPlugins(server);

		LogType log=server.getLog();
		File logdir=resolvePath(bootstrapFilename,log.getPath());
		File[] logfiles=logdir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				// Only files named minetra_*.log are removed from the log directory.
				return name.startsWith("minetra_") && name.endsWith(".log");
			}
		});
		for(File logfile:logfiles)
			delete(logfile);
		logdir.delete();
		for(DatabaseType database:server.getDatabaseList()) {
			for(SegmentType segment:database.getSegmentList()) {
				for(FileType datafile:segment.getFileList()) {
					File file=resolvePath(bootstrapFilename,datafile.getPath());
					delete(file);
				}
			}
		}
		delete(bootstrapFile);
	}

	private static void deleteIndexPlugins(ServerType server) {
		List<IndexPluginType> indexPluginList=server.getIndexPluginList();
		for(IndexPluginType pluginType:indexPluginList) {
			String factoryClass=pluginType.getFactoryClass();
			String name=pluginType.getName();
			// Each plugin is loaded by factory class and name with the default class loader so
			// that its deleteAll can remove its data.
			MinetraIndexPluginIf plugin=PluginHandle.loadPlugin(factoryClass,name,AbstractSession.findDefaultClassLoader());
			plugin.deleteAll();
		}
	}

	public static void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
		try {
			BackupWriter.restoreBackup(in,bootstrapFilename,mapper);
		} catch(FileNotFoundException e) {
			throw new MinetraException(2007, e);
		} catch(IOException ioe) {
			throw new MinetraException(2006, ioe);
		}
	}

	public static void restoreLibrary(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
		try {
			BackupWriter.restoreLibrary(in,bootstrapFilename,mapper);
		} catch(FileNotFoundException e) {
			throw new MinetraException(2007, e);
		} catch(IOException ioe) {
			throw new MinetraException(2006, ioe);
		}
	}

	/**
	 * Example with bootstrap file /data/fed/bootstrap.xml: a null or empty path gives /data/fed,
	 * logs gives /data/fed/logs, and /var/logs is returned unchanged. A bootstrap name with no
	 * directory part makes getParentFile return null, so a relative path is then taken as given.
	 */
	public static File resolvePath(String bootstrapFilename, String path) {
		if(path==null || path.equals(""))
			return new File(bootstrapFilename).getParentFile();
		File pathfile=new File(path);
		if(pathfile.isAbsolute())
			return pathfile;
		File bsdir=new File(bootstrapFilename).getParentFile();
		return new File(bsdir,path);
	}
}
