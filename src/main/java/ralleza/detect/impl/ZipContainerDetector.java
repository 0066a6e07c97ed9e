/*
 * Names the kind of a zip-based document from the names of its entries: OFD, XPS, one of the
 * Office Open XML kinds, or else a generic source package, while input without a zip signature is
 * octet-stream. detect marks the stream, checks the first four bytes with isZipArchive, resets,
 * lists every entry name, and resets again in every case, so a stream that already supported mark
 * is left at its start. The name checks then run in a fixed order, and the first one that matches
 * decides.
 */
package ralleza.detect.impl;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import ralleza.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tells zip containers apart by their entry names: OFD, XPS, Office Open XML, else a source package.
 */
public class ZipContainerDetector implements Detector {
    private static final long serialVersionUID = 2891526330480474375L;
    /**
     * Prefix and subtype pairs are tried in table order, so an archive holding both word/ and xl/
     * entries counts as docx.
     */
    private static final String[][] OOXML = {
            {"word/", "docx"}, {"xl/", "xlsx"}, {"ppt/", "pptx"}, {"visio/", "vsdx"}};

    /**
     * @return true when the bytes start with a zip signature: PK\3\4, PK\5\6 (empty) or PK\7\8 (spanned)
     */
    public static boolean isZipArchive(byte[] signature) {
        if (signature == null || signature.length < 4 || signature[0] != 'P' || signature[1] != 'K') {
            return false;
        }
        return (signature[2] == 3 && signature[3] == 4) || (signature[2] == 5 && signature[3] == 6)
                || (signature[2] == 7 && signature[3] == 8);
    }

    @Override
    public MediaType detect(InputStream input, Metadata metadata) throws IOException {
        if (input == null) {
            return MediaType.OCTET_STREAM;
        }
        if (!input.markSupported()) {
            input = new BufferedInputStream(input);
        }
        // An unbounded read limit lets the whole archive be listed and still be reset; a
        // BufferedInputStream grows its buffer to keep everything read since the mark.
        input.mark(Integer.MAX_VALUE);
        List<String> names = new ArrayList<String>();
        try {
            if (!isZipArchive(StreamUtils.read(input, 4))) {
                return MediaType.OCTET_STREAM;
            }
            input.reset();
            // The close shield lets closing the zip reader leave the input open for the final
            // reset.
            ZipInputStream zip = new ZipInputStream(CloseShieldInputStream.wrap(input));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    names.add(entry.getName());
                }
            } catch (IOException damaged) {
                // a damaged archive is judged by the entries read before the damage
            } finally {
                zip.close();
            }
        } finally {
            input.reset();
        }

        if (names.contains("OFD.xml")) {
            return MediaType.application("ofd");
        }
        for (String name : names) {
            if (name.endsWith(".fdseq")) {
                return MediaType.application("xps");
            }
        }
        if (names.contains("[Content_Types].xml")) {
            for (String[] part : OOXML) {
                for (String name : names) {
                    if (name.startsWith(part[0])) {
                        return MediaType.application(part[1]);
                    }
                }
            }
        }
        // Reached by any zip that matches none of the checks above, including an archive damaged
        // before its first entry.
        return MediaType.application("x-source-pkg");
    }
}
