/*
 * Checks the Detectors entry points on small samples written into a per-test temporary folder:
 * answers by file, stream and URL, the suffix, image, PDF and Office queries, and the Office
 * checkers called directly. Tests that may make temp copies take a snapshot of the names starting
 * with SU- or SOC- in the system temp directory before and after, so any copy left behind fails
 * the test.
 */
package ralleza.detect;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ralleza.detect.impl.MSOffice2007Detector;
import ralleza.detect.impl.SimpleOfficeCheck;
import ralleza.io.RandomAccessFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DetectorsTest {
    /**
     * The eight-byte PNG signature followed by the length and type of an IHDR chunk, enough for
     * detection by content.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0x0d, 'I', 'H', 'D', 'R'};
    /**
     * JPEG start-of-image and the beginning of a JFIF APP0 segment.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 0x10, 'J', 'F', 'I', 'F', 0};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeByteArrayToFile(file, data);
        return file;
    }

    private static String[] tempFiles() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, n) -> n.startsWith("SU-") || n.startsWith("SOC-"));
        // Sorted because File.list returns names in no set order, so two snapshots can be compared
        // with assertArrayEquals.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void detectFileIsCachedByPathAndRenewedWhenTheFileChanges() throws Exception {
        File file = write("sample", "plain words\n".getBytes("UTF-8"));
        assertEquals("text/plain", Detectors.detect(file));
        // Same path, new content: the answer must follow the bytes, not a result cached for the
        // text version.
        write("sample", PNG);
        assertEquals("image/png", Detectors.detect(file));
        // A file that does not exist gives null rather than an exception.
        assertNull(Detectors.detect(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void detectStreamAndUrlGiveTheFileAnswersAndLeaveNoTempFile() throws Exception {
        String[] before = tempFiles();
        File png = write("p", PNG);
        // 1536 * 1024 = 1,572,864 bytes of stream data, so a large input goes through the stream
        // and URL paths alongside the small PNG.
        File big = Samples.ole(tmp.newFile("big"), "WordDocument", "Microsoft Office Word", 1536 * 1024);
        for (File file : new File[]{png, big}) {
            InputStream in = new FileInputStream(file);
            try {
                assertEquals(Detectors.detect(file), Detectors.detect(in));
            } finally {
                in.close();
            }
            assertEquals(Detectors.detect(file), Detectors.detect(file.toURI().toURL()));
        }
        assertEquals("application/ms+doc", Detectors.detect(big));
        assertArrayEquals(before, tempFiles());
    }

    @Test
    public void suffixIsTxtForTextTheSubtypeOtherwiseAndNullForUnknown() throws Exception {
        assertEquals("txt", Detectors.suffix(write("a.txt", "text".getBytes("UTF-8"))));
        assertEquals("png", Detectors.suffix(write("a.png", PNG)));
        assertEquals("application/octet-stream", Detectors.detect(write("empty", new byte[0])));
        assertNull(Detectors.suffix(new File(tmp.getRoot(), "empty")));
    }

    @Test
    public void imagesAndPdfAreToldByContent() throws Exception {
        File pdf = write("doc", "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        assertTrue(Detectors.isImage(write("a.png", PNG)));
        // The file named photo has no extension, so only the JPEG bytes can make it an image.
        assertTrue(Detectors.isImage(write("photo", JPEG)));
        assertFalse(Detectors.isImage(pdf));
        assertTrue(Detectors.isPDF(pdf));
        assertFalse(Detectors.isPDF(write("b.png", PNG)));
    }

    @Test
    public void isOfficeTellsFormatApplicationAndSkipsOtherHints() throws Exception {
        File doc = Samples.ole(tmp.newFile("w.doc"), "WordDocument", "Microsoft Office Word", 5000);
        assertEquals("Office{isEncrypted=false, application=microsoft, format='doc'}", Detectors.isOffice(doc, null).toString());
        // A Workbook stream whose summary names WPS Office reports kingsoft, and the matching xls
        // hint is kept.
        assertEquals("Office{isEncrypted=false, application=kingsoft, format='xls'}",
                Detectors.isOffice(Samples.ole(tmp.newFile("k.xls"), "Workbook", "WPS Office", 5000), "xls").toString());
        // No SummaryInformation at all; the stream name alone gives ppt.
        assertEquals("ppt", Detectors.isOffice(Samples.ole(tmp.newFile("p"), "PowerPoint Document", null, 100), null).curtFormat());
        assertEquals("vsd", Detectors.isOffice(Samples.ole(tmp.newFile("v"), "VisioDocument", "Microsoft Visio", 100), null).curtFormat());
        // An unrecognised stream name gives the generic office format, with or without a Microsoft
        // application name.
        assertEquals("office", Detectors.isOffice(Samples.ole(tmp.newFile("o"), "Other", null, 100), null).curtFormat());
        assertEquals("office", Detectors.isOffice(Samples.ole(tmp.newFile("om"), "Other", "Microsoft Office", 100), null).curtFormat());
        // A hint naming another format gives null for a file that is a Word document.
        assertNull(Detectors.isOffice(doc, "pdf"));
        // 4096-byte sectors, the summary past the first FAT sector; more FAT sectors than the header lists
        assertEquals("application/ms+doc", Detectors.detect(Samples.ole4(tmp.newFile("w4"), "WordDocument", "Microsoft Office Word", 600 * 1024)));
        // 7500 * 1024 bytes fill 15,000 sectors of 512 bytes, needing about 118 FAT sectors at 128
        // entries each, more than the 109 that fit in the header.
        assertEquals("application/ms+doc", Detectors.detect(Samples.ole(tmp.newFile("w7"), "WordDocument", "Microsoft Office Word", 7500 * 1024)));
    }

    @Test
    public void officeXml2003IsDocOrXls() throws Exception {
        File word = write("w.xml", ("<?xml version=\"1.0\"?>\n<w:wordDocument"
                + " xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"/>").getBytes("UTF-8"));
        File excel = write("x.xml", ("<?xml version=\"1.0\"?>\n<Workbook"
                + " xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"/>").getBytes("UTF-8"));
        // Word 2003 XML, known by its wordml namespace, and SpreadsheetML, known by its
        // spreadsheet namespace, report doc and xls.
        assertEquals("doc", Detectors.isOffice(word, null).curtFormat());
        assertEquals("xls", Detectors.isOffice(excel, null).curtFormat());
    }

    @Test
    public void officeCheckReadsTheFileInPlaceOrATempCopy() throws Exception {
        File doc = Samples.ole(tmp.newFile("w.doc"), "WordDocument", "Microsoft Office Word", 5000);
        String[] before = tempFiles();
        RandomAccessFileInputStream ris = new RandomAccessFileInputStream(doc, false);
        try {
            // Reading the first 512 bytes leaves the stream mid-file, so the checker must cope
            // with a stream that is not at its start.
            assertEquals(512, ris.read(new byte[512]));
            assertEquals("ms+doc", new SimpleOfficeCheck().check(ris));
        } finally {
            // The stream was made with deleteOnRelease false, so release only closes it and the
            // file must still exist.
            ris.release();
        }
        assertTrue(doc.exists());
        InputStream in = new FileInputStream(doc);
        try {
            // A plain FileInputStream rather than a RandomAccessFileInputStream; the temp-file
            // snapshot below must still match.
            assertEquals("application/ms+doc", new MSOffice2007Detector().detect(in, new Metadata()).toString());
        } finally {
            in.close();
        }
        assertArrayEquals(before, tempFiles());
    }
}
