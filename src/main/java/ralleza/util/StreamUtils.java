/*
 * Stream helpers: reading a short head, saving a stream to a file, and copying any stream into a
 * ReleasableInputStream that supports mark and reset over its whole length. duplicate keeps small
 * content in memory and spills larger content to a temp file that release deletes, so callers must
 * release what it returns.
 */
package ralleza.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import ralleza.io.RandomAccessFileInputStream;
import ralleza.io.ReleasableInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class StreamUtils {

    private StreamUtils() {
    }

    /**
     * @return the first n bytes of the stream, fewer when it is shorter
     */
    public static byte[] read(InputStream input, int n) throws IOException {
        byte[] b = new byte[n];
        // IOUtils.read keeps reading until the buffer is full or the stream ends, so the result is
        // shorter only at end of stream; an empty stream gives an empty array.
        return Arrays.copyOf(b, IOUtils.read(input, b));
    }

    /**
     * Writes the rest of the stream into the file; the stream stays open.
     */
    public static void store(InputStream input, File file) throws IOException {
        Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the whole stream into a stream that supports mark/reset: in memory when it has
     * at most limit bytes, else in a temp file that {@link ReleasableInputStream#release()} deletes.
     */
    public static ReleasableInputStream duplicate(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Copying up to limit + 1 bytes tells a stream of exactly limit bytes, which stays in
        // memory, from a longer one: with limit 10, eleven copied bytes mean a spill to a file.
        if (IOUtils.copyLarge(input, head, 0L, limit + 1L) <= limit) {
            return new MemoryInputStream(head.toByteArray());
        }
        File file = File.createTempFile("SU-", ".dat");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Bytes already consumed into head go first, then the rest of the input.
                head.writeTo(out);
                IOUtils.copyLarge(input, out);
            } finally {
                out.close();
            }
            return new RandomAccessFileInputStream(file, true);
        } catch (IOException e) {
            // No temp file outlives a failed copy or open.
            FileUtils.deleteQuietly(file);
            throw e;
        }
    }

    private static class MemoryInputStream extends ReleasableInputStream {
        private final ByteArrayInputStream in;

        private MemoryInputStream(byte[] data) {
            this.in = new ByteArrayInputStream(data);
        }

        @Override
        public int read() {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return in.read(b, off, len);
        }

        @Override
        public synchronized void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public synchronized void reset() {
            in.reset();
        }

        @Override
        public void release() {
        }
    }
}
