package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.federationset.schema.FederationSetDocument;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collections;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlbeans.XmlOptions;

/**
 * Manages the federations and federation sets listed in a federation set file.
 * Relative paths are resolved against the directory of that file.
 *
 * @see FederationSetDocument
 */
public final class FederationManager extends AbstractFederationSet {
  /**
   * Path of the federation set file.
   */
  private final String filename;

  /**
   * filename names the federation set file, and its parent directory is the base for relative
   * paths.
   */
  public FederationManager(String filename, MinetraPageCacheIf pageCache) {
    super(pageCache);
    this.filename = filename;
  }

  /**
   * Utility method for saving Federation and FederationSet documents.
   * @return The <code>XmlOptions</code> used for saving federation set files.
   */
  public static XmlOptions createSaveOptions() {
    XmlOptions options = new XmlOptions();
    options.setSavePrettyPrint();
    // The prefix "fs" is suggested for the federation set schema namespace, so saved files use it
    // when possible.
    String ns = FederationSetDocument.type.getDocumentElementName().getNamespaceURI();
    Map<String, String> prefixes = Collections.singletonMap(ns, "fs");
    options.setSaveSuggestedPrefixes(prefixes);
    return options;
  }

  /**
   * Utility method for creating new Federation or FederationSet files.
   * Note that an empty FederationSet document will be written by this method.
   * @param file A <code>File</code> object, describing the new file.
   * @exception IOException If a file with that name exists, or
   * 			the file could not be created.
   */
  public static void createFile(File file) throws IOException {
    // An existing file is refused, so an existing federation set is never overwritten.
    if (file.exists()) {
      throw new IOException
	("File " + file.getAbsolutePath() + " already exists");
    }
    // createNewFile can still return false if the file appears after the exists check.
    if (!file.createNewFile()) {
      throw new IOException
	("Could not create file " + file.getAbsolutePath());
    }
    // The new file holds a single empty federation set element, saved with the shared options.
    FederationSetDocument doc = FederationSetDocument.Factory.newInstance();
    doc.addNewFederationSet();
    doc.save(file, createSaveOptions());
  }

  /**
   * Removes a Federation or FederationSet file.
   * @param file A <code>File</code> object, describing the file to be removed.
   *		The specified file must exist.
   * @exception IOException If a file with that name not exists,
   *		or the file could not be deleted.
   */
  public static void deleteFile(File file) throws IOException {
    // Directories are rejected as well as missing paths.
    if (!file.isFile()) {
      throw new IOException
	("File " + file.getAbsolutePath()
	 + " does not exist or is not a regular file");
    }
    if (!file.delete()) {
      throw new IOException
	("Could not delete file " + file.getAbsolutePath());
    }
  }

  /**
   * Constructs a File object from a given path.
   * If the given path is not absolute (as defined
   * by <code>java.io.File.isAbsolute</code>), it will
   * be resolved relative to the parent of the Federation Set.
   * If the path is null or empty, the directory of the
   * federation set file is returned.
   */
  private File resolveFile(String path) {
    // A null or empty path means the directory of the federation set file, which is null when
    // filename has no parent part.
    if (path == null || path.equals("")) {
      return new File(filename).getParentFile();
    }
    File pathfile = new File(path);
    if (pathfile.isAbsolute()) {
      return pathfile;
    }
    // A relative path is joined to that directory, so "db/boot" with filename "/x/fs.xml" gives
    // "/x/db/boot".
    File dir = new File(filename).getParentFile();
    return new File(dir, path);
  }
  /**
   * Path version of resolveFile.
   */
  private String resolvePath(String path) {
    return resolveFile(path).getPath();
  }

  public void deleteFederationSet(String oldFilename) throws IOException {
    File file = resolveFile(oldFilename);
    deleteFile(file);
  }

  public void createFederationSet(String newFilename) throws IOException {
    createFile(resolveFile(newFilename));
  }

  public void createFederation(String bootstrapFilename, String logDirectory,
			       int pagesize, String superUserPassword) {
    MinetraFederationFactoryIf federationFactory
      = MinetraDriverFactory.getFederationFactory();
    federationFactory.createFederation(resolvePath(bootstrapFilename),
				       logDirectory, pagesize, superUserPassword);
  }

  public void deleteFederation(String bootstrapFilename) throws IOException {
    MinetraFederationFactoryIf federationFactory
      = MinetraDriverFactory.getFederationFactory();
    federationFactory.deleteFederation(resolvePath(bootstrapFilename));
  }

  public void restoreFederation(ReadableByteChannel in,
				String bootstrapFilename,
				MinetraFederationFactoryIf.PathMapper mapper) {
    MinetraFederationFactoryIf federationFactory
      = MinetraDriverFactory.getFederationFactory();
    // A null bootstrap name is passed on as null rather than resolved to the set file's directory.
    String path = bootstrapFilename == null ? null : resolvePath(bootstrapFilename);
    federationFactory.restoreFederation(in, path, mapper);
  }

  public Map<String, String> getFederationMap() {
    // A new map over the file is built on every call.
    return new FederationMap(filename);
  }

  public MinetraDriverIf getFederation(String name) {
    Map<String, String> map = getFederationMap();
    String bootstrapFilename = map.get(name);
    // An unknown name returns null, not an exception.
    if (bootstrapFilename == null) {
      return null;
    }
    final String path;
    final SocketFactory socketFactory;
    // Remote URLs are used exactly as given; only local paths are resolved.
    if (isRemoteUrl(bootstrapFilename)) {
      path = bootstrapFilename;
      // A replicating driver can only be obtained for a local federation.
      if (getReplicatorMaster() != null) {
        throw new IllegalArgumentException("Cannot get replicating driver for remote federation");
      }
      socketFactory = getSocketFactory();
    } else {
      path = resolvePath(bootstrapFilename);
      if (getReplicatorMaster() == null) {
        socketFactory = null;
      } else {
        SocketFactory subFactory = getDefaultSocketFactory();
        int recordMask = 0x06;
        socketFactory = new ReplicatingSocketFactory(subFactory, (byte) recordMask, name, null, null, null);
      }
    }
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(path);
    // A driver for the same path may already be initialized; its existing settings are then kept,
    // and the ones here are not applied.
    if (!driver.isInitialized()) {
      driver.setPathMapper(getPathMapper());
      driver.configureReplicator(getReplicatorMaster(), getReplicatorId());
      driver.init(requirePageCache(), socketFactory);
    }
    return driver;
  }

  private SocketFactory getDefaultSocketFactory() {
    SocketFactory socketFactory = getSocketFactory();
    // With no configured socket factory, the choice between SSL and plain sockets follows the
    // replicator master URL.
    if (socketFactory == null) {
      if (isSslUrl(getReplicatorMaster())) {
        return SSLSocketFactory.getDefault();
      } else {
        return SocketFactory.getDefault();
      }
    }
    return socketFactory;
  }

  public Map<String, String> getFederationSetMap() {
    return new FederationSetMap(filename);
  }

  public MinetraFederationSetIf getFederationSet(String name) throws IOException {
    Map<String, String> map = getFederationSetMap();
    String federationSet = map.get(name);
    if (federationSet == null) {
      return null;
    }
    String path;
    if (isRemoteUrl(federationSet)) {
      path = federationSet;
    } else {
      path = resolvePath(federationSet);
    }
    // The socket factory, path mapper and replicator settings are applied to every set object
    // returned.
    MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(path, getPageCache());
    fs.setSocketFactory(getSocketFactory());
    fs.setPathMapper(getPathMapper());
    fs.configureReplicator(getReplicatorMaster(), getReplicatorId());
    return fs;
  }

}
