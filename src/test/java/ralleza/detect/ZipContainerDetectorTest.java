/*
 * Exercises zip recognition through Detectors on archives made by Samples.zip and on plain files:
 * the signature test, the split between OFD, XPS and source packages, the short OOXML formats from
 * isOffice, and agreement between stream and file detection, including a file that starts with a
 * zip signature but holds no archive.
 */
package ralleza.detect;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZipContainerDetectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, String... entries) throws Exception {
        return Samples.zip(new File(tmp.getRoot(), name), entries);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // ISO-8859-1 maps each character to one byte, so PK\3\4 is written as exactly those four
        // bytes.
        FileUtils.writeStringToFile(file, text, "ISO-8859-1");
        return file;
    }

    @Test
    public void isZipGoesBySignature() throws Exception {
        assertTrue(Detectors.isZip(zip("a.zip", "src/Main.java")));
        assertTrue(Detectors.isZip(zip("a.docx", "[Content_Types].xml", "word/document.xml")));
        assertFalse(Detectors.isZip(write("a.pdf", "%PDF-1.4\n%%EOF\n")));
        // Two bytes are fewer than the four a zip signature needs.
        assertFalse(Detectors.isZip(write("pk", "PK")));
    }

    @Test
    public void ofdXpsAndSourcePackagesAreToldApart() throws Exception {
        File ofd = zip("a.ofd", "OFD.xml", "Doc_0/Document.xml");
        // This XPS sample also has [Content_Types].xml, but the .fdseq entry is checked before the
        // Office Open XML rule, so it is not taken for Office.
        File xps = zip("a.xps", "[Content_Types].xml", "FixedDocumentSequence.fdseq", "Documents/1/Pages/1.fpage");
        // No OFD.xml, .fdseq or [Content_Types].xml entry, so it falls through to the
        // source-package answer.
        File src = zip("src.zip", "pom.xml", "src/Main.java");
        assertTrue(Detectors.isOFD(ofd) && Detectors.isXPS(xps) && Detectors.isSourcePackage(src));
        for (File other : new File[]{xps, src}) {
            assertFalse(Detectors.isOFD(other));
        }
        for (File other : new File[]{ofd, src}) {
            assertFalse(Detectors.isXPS(other));
        }
        for (File other : new File[]{ofd, xps, zip("a.docx", "[Content_Types].xml", "word/document.xml")}) {
            assertFalse(Detectors.isSourcePackage(other));
        }
    }

    @Test
    public void ooxmlGivesShortOfficeFormats() throws Exception {
        assertEquals("Office{isEncrypted=false, application=microsoft, format='docx'}",
                Detectors.isOffice(zip("a.docx", "[Content_Types].xml", "_rels/.rels", "word/document.xml"), null).toString());
        assertEquals("xlsx", Detectors.isOffice(zip("a.xlsx", "[Content_Types].xml", "xl/workbook.xml"), null).curtFormat());
        assertEquals("pptx", Detectors.isOffice(zip("a.pptx", "[Content_Types].xml", "ppt/presentation.xml"), null).curtFormat());
    }

    @Test
    public void streamAnswersAsTheFileAndDamagedArchivesStaySourcePackages() throws Exception {
        File[] files = {zip("a.docx", "[Content_Types].xml", "word/document.xml"), zip("b.zip", "readme.txt"),
                write("broken", "PK\3\4 not an archive at all")};
        for (File file : files) {
            InputStream in = new FileInputStream(file);
            try {
                assertEquals(Detectors.detect(file), Detectors.detect(in));
            } finally {
                in.close();
            }
        }
        assertEquals("application/docx", Detectors.detect(files[0]));
        // With no entry names the damaged file falls through to x-source-pkg rather than
        // octet-stream.
        assertEquals("application/x-source-pkg", Detectors.detect(files[2]));
    }
}
