package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;

import java.io.InputStream;

/**
 * Loader of comma-separated data. Its interface declares no operations, so nothing of the stream
 * it is created for is kept.
 */
public final class CSVFileLoaderImpl implements MinetraCSVFileLoaderIf {

    public CSVFileLoaderImpl(InputStream input) {
    }
}
