package ralleza.detect;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the sample files that the tests detect.
 */
final class Samples {

    private Samples() {
    }

    /**
     * An OLE2 compound file holding one stream of the given name, and a SummaryInformation
     * naming the application unless app is null.
     */
    static File ole(File file, String stream, String app, int size) throws Exception {
        POIFSFileSystem fs = new POIFSFileSystem();
        try {
            fs.createDocument(new ByteArrayInputStream(new byte[size]), stream);
            if (app != null) {
                SummaryInformation info = PropertySetFactory.newSummaryInformation();
                info.setApplicationName(app);
                info.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                fs.writeFilesystem(out);
            } finally {
                out.close();
            }
        } finally {
            fs.close();
        }
        return file;
    }

    /**
     * A zip archive holding the given entries, each with a little text.
     */
    static File zip(File file, String... names) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("<x/>".getBytes("UTF-8"));
            }
        } finally {
            zip.close();
        }
        return file;
    }
}
