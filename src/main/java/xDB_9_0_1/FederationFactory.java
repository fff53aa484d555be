/*
 * Implements MinetraFederationFactoryIf by handing each call to PageCacheImpl, FederationBootstrap
 * or RelativePathMapper, and holds no state of its own. Instances come from newInstance because
 * the constructor is private.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.apache.xmlbeans.XmlException;

public final class FederationFactory implements MinetraFederationFactoryIf
{
    private FederationFactory(){}

    @Override
    public MinetraPageCacheIf createPageCache(int size)
    {
        // The size is passed unchanged to PageCacheImpl.create.
        return PageCacheImpl.create(size);
    }

    @Override
    public void createFederation(String authorityURI, String logDirURI, int blocksize, String password)
    {
        // Unlike deleteFederation, this call wraps nothing, so any exception from
        // FederationBootstrap propagates as is.
        FederationBootstrap.createFederation(authorityURI, logDirURI, blocksize, password);
    }

    @Override
    public void deleteFederation(String authorityURI)
    {
        try
        {
            FederationBootstrap.deleteFederation(authorityURI);
        }
        catch (IOException e)
        {
            // Checked failures are wrapped as MinetraException: IOException as code 2006,
            // XmlException as code 8000.
            throw new MinetraException(2006,e);
        }
        catch (XmlException e)
        {
            throw new MinetraException(8000,e);
        }
    }

    @Override
    public void restoreFederation(ReadableByteChannel backupSource,
                                  String authorityURI, PathMapper expander)
    {
        FederationBootstrap.restoreFederation(backupSource, authorityURI, expander);
    }

    @Override
    public void restoreLibrary(ReadableByteChannel datasource, String newAuthorityUri, PathMapper libraryPath)
    {
        FederationBootstrap.restoreLibrary(datasource, newAuthorityUri, libraryPath);
    }

    public static MinetraFederationFactoryIf newInstance()
    {
        return new FederationFactory();
    }

	@Override
	public PathMapper getRelativePathMapper() {
		// A new mapper is created on every call.
		return new RelativePathMapper();
	}
}
