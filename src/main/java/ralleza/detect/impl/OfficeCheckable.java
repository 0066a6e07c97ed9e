/*
 * Contract for turning a compound-file stream into an office format string, or null when
 * undecided.
 */
package ralleza.detect.impl;

import java.io.IOException;
import java.io.InputStream;

public interface OfficeCheckable {
    /**
     * @param input data stream
     * @return office format such as doc, xls, ppt, vsd, or null for undefined
     * @throws IOException if a reading error occurs
     */
    String check(InputStream input) throws IOException;
}
