/*
 * Writes the sample files the detection tests read: OLE2 compound files built with POI, each
 * holding one zero-filled stream of a chosen name and size plus an optional SummaryInformation,
 * and zip archives with a short XML body per entry. Both public ole builders go through the
 * private ole, which adds the content and writes the file.
 */
package ralleza.detect;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        // A new empty POIFSFileSystem, which uses 512-byte sectors.
        return ole(new POIFSFileSystem(), file, stream, app, size);
    }

    /**
     * As {@link #ole(File, String, String, int)}, but with 4096-byte sectors (version 4).
     */
    static File ole4(File file, String stream, String app, int size) throws Exception {
        // Three 4096-byte blocks, little-endian as the compound file format stores its fields; the
        // first block is the header, and the sector shift of 12 set at 0x1E gives 1 << 12 =
        // 4096-byte sectors.
        ByteBuffer b = ByteBuffer.allocate(3 * 4096).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(0, 0xE11AB1A1E011CFD0L).putShort(0x18, (short) 0x3E).putShort(0x1A, (short) 4)
                .putShort(0x1C, (short) 0xFFFE).putShort(0x1E, (short) 12).putShort(0x20, (short) 6);
        b.putInt(0x2C, 1).putInt(0x30, 1).putInt(0x38, 4096).putInt(0x3C, -2).putInt(0x44, -2);
        for (int i = 0x50; i < 8192; i += 4) {
            b.putInt(i, i < 0x200 || i >= 4096 ? -1 : 0);
        }
        b.putInt(4096, -3).putInt(4100, -2);
        b.putChar(8192, 'R').putShort(8192 + 0x40, (short) 4).put(8192 + 0x42, (byte) 5);
        b.putInt(8192 + 0x44, -1).putInt(8192 + 0x48, -1).putInt(8192 + 0x4c, -1).putInt(8192 + 0x74, -2);
        // POI parses this skeleton, and the shared builder then adds the stream and summary to it.
        return ole(new POIFSFileSystem(new ByteArrayInputStream(b.array())), file, stream, app, size);
    }

    private static File ole(POIFSFileSystem fs, File file, String stream, String app, int size) throws Exception {
        try {
            // The stream holds size zero bytes, so size sets how large the file grows.
            fs.createDocument(new ByteArrayInputStream(new byte[size]), stream);
            // With app null no summary stream is written, which leaves a file that only its stream
            // name can identify.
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
            // Closed even when writing fails.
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
