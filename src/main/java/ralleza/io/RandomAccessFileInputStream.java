/*
 * Streams a file through a RandomAccessFile, so mark records the file position and reset seeks
 * back to it, with no buffering and no read limit. release closes the file and, when that was
 * chosen at construction, deletes it.
 */
package ralleza.io;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * A stream over a file, marked and reset by file position.
 */
public class RandomAccessFileInputStream extends ReleasableInputStream {
    private final File file;
    private final boolean deleteOnRelease;
    private final RandomAccessFile raf;
    /**
     * Zero until mark is called, so a reset before any mark seeks to the start of the file.
     */
    private long mark;

    /**
     * @param file the file to read
     * @param deleteOnRelease whether {@link #release()} deletes the file
     */
    public RandomAccessFileInputStream(File file, boolean deleteOnRelease) throws IOException {
        this.file = file;
        this.deleteOnRelease = deleteOnRelease;
        this.raf = new RandomAccessFile(file, "r");
    }

    public File getFile() {
        return file;
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return raf.read(b, off, len);
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            mark = raf.getFilePointer();
        } catch (IOException e) {
            // mark cannot throw a checked exception, so a failure to read the position is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        raf.seek(mark);
    }

    @Override
    public void release() {
        IOUtils.closeQuietly(raf);
        if (deleteOnRelease) {
            FileUtils.deleteQuietly(file);
        }
    }
}
