/*
 * Tika Detector that tells legacy office documents apart. It reads up to 512 bytes and first looks
 * for XML-based office flavours by text markers in the head. Otherwise it requires the eight-byte
 * compound-file signature, rewinds, and asks an OfficeCheckable for a subtype such as "ks+doc".
 * The checker is chosen once per instance: an optional class is loaded by name, and
 * SimpleOfficeCheck is used when that class cannot be loaded or cast. Returns octet-stream for
 * anything unrecognised and always resets the stream before returning.
 */
package ralleza.detect.impl;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MSOffice2007Detector implements Detector {
    private static final long serialVersionUID = -5647996050623162115L;
    /**
     * The same eight-byte compound-file signature that SimpleOfficeCheck.Header checks.
     */
    private static final int[] OFFICE_MAGIC = {0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1};
    private OfficeCheckable office;

    public MSOffice2007Detector() {
        try {
            Class<?> c = Class.forName("com.suwell.ofd.office.OfficeCheck");
            Object o = c.newInstance();
            this.office = OfficeCheckable.class.cast(o);
        }catch (Exception ignored){}
        // Fallback used when the class loaded by name is absent or cannot be used as an
        // OfficeCheckable.
        if (this.office == null) {
            this.office = new SimpleOfficeCheck();
        }
    }

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        if (input == null) {
            return MediaType.OCTET_STREAM;
        }
        if (!input.markSupported()) {
            // Wrapping adds mark/reset support, which the head read and the delegate both need.
            input = new BufferedInputStream(input);
        }
        // The mark limit of 1024 covers the 512-byte head read, so the reset calls below stay
        // valid.
        input.mark(1024);
        try {
            byte[] buf = new byte[512];
            int len = input.read(buf);
            // A head shorter than the eight-byte signature, or an empty stream (read returns -1),
            // cannot match and gives octet-stream.
            if (len < OFFICE_MAGIC.length) {
                return MediaType.OCTET_STREAM;
            }

            String head = new String(buf,0, len, "UTF-8");
            // The head is decoded as UTF-8 only to search for markers. Each XML flavour is
            // reported with a plain subtype that has no application prefix.
            if (head.contains("<?xml")) {
                if (head.contains("http://schemas.microsoft.com/office/word/2003/wordml")) {
                    return MediaType.application("doc");
                }else if (head.contains("schemas-microsoft-com:office:spreadsheet")) {
                    return MediaType.application("xls");
                }else if (head.contains("<?mso-application progid=\"PowerPoint.Show\"?>")) {
                    return MediaType.application("ppt");
                }else if (head.contains("http://schemas.microsoft.com/visio/")) {
                    return MediaType.application("vsd");
                }
            }

            for (int i = 0; i < OFFICE_MAGIC.length; i++) {
                if (OFFICE_MAGIC[i] != (buf[i] & 0xff)) {
                    return MediaType.OCTET_STREAM;
                }
            }
            // Rewinds so the checker sees the stream from its first byte.
            input.reset();

            String ret = this.office.check(input);

            if (ret != null) {
                // The checker's string becomes the subtype as it is, for example "ks+doc" gives
                // "application/ks+doc".
                return MediaType.application(ret);
            }

            //default type
            return MediaType.parse("application/office-x");
        } finally {
            try {
                // Rewinds again so the caller's other detectors can read the same bytes. A reset
                // failure is ignored.
                input.reset();
            } catch (IOException e) {}
        }
    }
}
