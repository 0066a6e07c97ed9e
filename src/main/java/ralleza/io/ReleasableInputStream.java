/*
 * Base for streams that always report mark support and whose resources, such as open or temporary
 * files, are freed by release.
 */
package ralleza.io;

import java.io.InputStream;

/**
 * An input stream that supports mark/reset and whose holder frees it by {@link #release()}.
 */
public abstract class ReleasableInputStream extends InputStream {

    /**
     * Frees what the stream holds: open files, and temp files made for it.
     */
    public abstract void release();

    @Override
    public boolean markSupported() {
        return true;
    }
}
