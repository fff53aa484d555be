package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The open handles of the data files of a server. At most getMaxOpenDataFiles files are open at
 * a time; the file used longest ago is closed when another one must be opened. Pages are read and
 * written at byte offsets; reading past the end of a file gives zeros.
 */
public final class DataFileCache {

    private static final int DEFAULT_MAX_OPEN = 64;

    private int maxOpenDataFiles = DEFAULT_MAX_OPEN;

    /** The open files in access order, eldest first. */
    private final LinkedHashMap<DataFile, RandomAccessFile> open =
            new LinkedHashMap<DataFile, RandomAccessFile>(16, 0.75f, true);

    public DataFileCache() {
    }

    public synchronized int getMaxOpenDataFiles() {
        return maxOpenDataFiles;
    }

    public synchronized void setMaxOpenDataFiles(int max) {
        if (max < 1) {
            throw new MinetraException(100, "The number of open data files must be at least 1");
        }
        this.maxOpenDataFiles = max;
        closeExcess(0);
    }

    /** Closes the handle of a file that the server no longer holds and deletes the file. */
    public synchronized void open(DataFile file) {
        close(file);
        file.getFile().delete();
    }

    public synchronized void close(DataFile file) {
        RandomAccessFile raf = open.remove(file);
        if (raf != null) {
            closeQuietly(raf);
        }
    }

    public synchronized void closeAll() {
        for (RandomAccessFile raf : open.values()) {
            closeQuietly(raf);
        }
        open.clear();
    }

    public synchronized void readPage(DataFile file, long offset, byte[] data) {
        RandomAccessFile raf = handle(file);
        try {
            long length = raf.length();
            int n = 0;
            if (offset < length) {
                raf.seek(offset);
                int toRead = (int) Math.min(data.length, length - offset);
                raf.readFully(data, 0, toRead);
                n = toRead;
            }
            for (int i = n; i < data.length; i++) {
                data[i] = 0;
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    public synchronized void writePage(DataFile file, long offset, byte[] data) {
        RandomAccessFile raf = handle(file);
        try {
            raf.seek(offset);
            raf.write(data);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /** Forces the written pages of the file to disk, with its metadata when asked. */
    public synchronized void sync(DataFile file, boolean metadata) {
        RandomAccessFile raf = open.get(file);
        if (raf == null) {
            // nothing written through a handle that is still open
            return;
        }
        try {
            raf.getChannel().force(metadata);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    private RandomAccessFile handle(DataFile file) {
        RandomAccessFile raf = open.get(file);
        if (raf == null) {
            closeExcess(1);
            try {
                raf = new RandomAccessFile(file.getFile(), file.isReadOnly() ? "r" : "rw");
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            open.put(file, raf);
        }
        return raf;
    }

    /** Closes the eldest files until room is left for the given number of files. */
    private void closeExcess(int room) {
        Iterator<Map.Entry<DataFile, RandomAccessFile>> it = open.entrySet().iterator();
        while (open.size() + room > maxOpenDataFiles && it.hasNext()) {
            Map.Entry<DataFile, RandomAccessFile> eldest = it.next();
            RandomAccessFile raf = eldest.getValue();
            try {
                // written pages reach the disk before the handle goes
                raf.getChannel().force(false);
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            it.remove();
            closeQuietly(raf);
        }
    }

    private static void closeQuietly(RandomAccessFile raf) {
        try {
            raf.close();
        } catch (IOException e) {
            // the handle is gone either way
        }
    }
}
