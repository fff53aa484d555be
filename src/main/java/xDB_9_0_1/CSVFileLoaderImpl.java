package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;

import java.io.InputStream;

/**
 * Loader of comma-separated data, reading from the stream it was created for.
 */
public final class CSVFileLoaderImpl implements MinetraCSVFileLoaderIf {
    private final InputStream input;

    public CSVFileLoaderImpl(InputStream input) {
        this.input = input;
    }

    /** The stream the data is read from. */
    public InputStream getInput() {
        return input;
    }
}
