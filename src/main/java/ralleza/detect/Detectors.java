/*
 * Answers file-type questions for files, streams and URLs with a Tika instance built from a
 * bundled config.xml. The per-file path caches each result by absolute path, together with the
 * file's length and modification time. A stale entry is detected again and re-cached. The
 * convenience checks reduce the detected MIME type to its subtype with suffix(), and isOffice
 * parses that subtype into an Office record holding an application code, an encryption flag and a
 * format. Every detection ends in the private detect(ReleasableInputStream, String), which hands
 * the stream and an optional file name to Tika.
 */
package ralleza.detect;

import ralleza.detect.impl.ZipContainerDetector;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import ralleza.io.RandomAccessFileInputStream;
import ralleza.io.ReleasableInputStream;
import ralleza.util.CacheManager;
import org.apache.commons.io.IOUtils;
import ralleza.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Detectors {
    private static Tika tika;
    /**
     * Shared cache of detection results keyed by absolute path; entries are created through loader
     * and replaced when the file's length or modification time changes. The argument 200 is passed
     * to CacheManager.newMgr.
     */
    private static CacheManager<Info> cache;
    private static InfoLoader loader;
    /**
     * Tokens matched by substring, not by equality. "office" is there so the fallback subtype
     * "office-x" counts as an office format too.
     */
    private static final String [] OFFICE = new String [] { "doc", "xls", "ppt", "vsd", "office" };

    static {
        try {
            TikaConfig config = new TikaConfig(Detectors.class.getResource("config.xml"));
            tika = new Tika(config);
        } catch (Exception ignored) {}
        cache = CacheManager.newMgr(200);
        loader = new InfoLoader();
    }

    public static boolean isImage(File file) {
        try {
            String type = detect(file);
            if (type == null) {
                return false;
            }
            // Keeps the text before the first '/'. A type with no '/' makes substring throw, and
            // the catch turns that into false.
            String prefix = type.substring(0, type.indexOf("/"));
            return "image".equals(prefix);
        }catch (Exception ce){
            return false;
        }
    }

    public static boolean isZip(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // Only the first four bytes are read. A short, missing or unreadable file ends in the
            // catch and gives false.
            byte [] b = StreamUtils.read(is, 4);
            return ZipContainerDetector.isZipArchive(b);
        }catch (Exception e) {
            return false;
        }finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Like isXPS, isPDF and isSourcePackage, this compares the detected subtype exactly, so a null
     * suffix or any detection failure gives false.
     */
    public static boolean isOFD(File file) {
        try {
            return "ofd".equals(suffix(file));
        }catch (Exception ce){
            return false;
        }
    }

    public static boolean isXPS(File file) {
        try {
            return "xps".equals(suffix(file));
        }catch (Exception ce){
            return false;
        }
    }

    public static boolean isPDF(File file) {
        try {
            return "pdf".equals(suffix(file));
        }catch (Exception ce){
            return false;
        }
    }

    public static boolean isSourcePackage(File file) {
        try {
            return "x-source-pkg".equals(suffix(file));
        }catch (Exception ce){
            return false;
        }
    }

    /**
     * The format argument works as a pre-filter and the detected subtype decides. A format that
     * names none of the OFFICE tokens returns null without reading the file, while a null format
     * always triggers detection.
     */
    public static Office isOffice(File file, String format) throws Exception {
        boolean isOffice = false;
        if (format != null) {
            for (String s : OFFICE) {
                if (format.contains(s)) {
                    isOffice = true;
                    break;
                }
            }
        }
        String suffix = null;
        if (isOffice || format == null) {
            suffix = suffix(file);
        }
        if (suffix == null) {
            return null;
        }
        // The flag is cleared and checked again against the detected subtype, so a matching format
        // hint alone never yields an Office.
        isOffice = false;
        for (String s : OFFICE) {
            if (suffix.contains(s)) {
                isOffice = true;
                break;
            }
        }
        if (isOffice) {
            int appType = Office.APP_MicroSoft;
            // Only the text before the first '+' selects the application, and only "ks" changes it
            // from the default. For example "ks+xls" gives APP_KingSoft with format "ks+xls",
            // while "office-x" has no '+' and stays APP_MicroSoft.
            int index = suffix.indexOf("+");
            if (index != -1) {
                String app = suffix.substring(0, index);
                if ("ks".equals(app)) {
                    appType = Office.APP_KingSoft;
                }
            }
            // The encrypted flag is set only when the subtype contains "encrypt" anywhere in it.
            return new Office(suffix.contains("encrypt"), appType, suffix);
        }
        return null;
    }

    /**
     * Immutable result of isOffice. format keeps the whole detected subtype, including any
     * application prefix.
     */
    public static class Office {
        public static final int APP_MicroSoft = 1;
        public static final int APP_KingSoft = 2;
        public final boolean isEncrypted;
        public final int application;
        public final String format;

        private Office(boolean isEncrypted, int applicationType, String format) {
            this.isEncrypted = isEncrypted;
            this.application = applicationType;
            this.format = format;
        }

        public String appName() {
            switch (application) {
                case APP_KingSoft:
                    return "kingsoft";
                default:
                    return "microsoft";
            }
        }

        /**
         * Removes the prefix up to the first '+' and then everything from the first '-'. For
         * example "ms+doc-x" becomes "doc" and "office-x" becomes "office".
         */
        public String curtFormat() {
            int index = format.indexOf("+");
            String cf = format;
            if (index != -1) {
                cf = cf.substring(index + 1);
            }
            index = cf.indexOf("-");
            if (index != -1) {
                cf = cf.substring(0, index);
            }
            return cf;
        }

        @Override
        public String toString() {
            return "Office{" +
                    "isEncrypted=" + isEncrypted +
                    ", application=" + appName() +
                    ", format='" + curtFormat() + '\'' +
                    '}';
        }
    }

    /**
     *
     * @return null is unknown file.
     */
    public static String suffix(File file) throws Exception {
        // Returns the MIME subtype, for example "application/ks+doc" gives "ks+doc". A missing
        // file and the generic octet-stream type both give null, and plain text is given as "txt".
        String mime = detect(file);
        if (mime == null) {
            return null;
        }
        if (mime.equals(MediaType.OCTET_STREAM.toString())) {
            return null;
        }
        if (mime.equals("text/plain")) {
            return "txt";
        }
        return mime.substring(mime.indexOf("/") + 1);
    }

    public static String detect(InputStream is) throws IOException {
        // A releasable stream is passed through as it is. Any other stream is first wrapped with
        // StreamUtils.duplicate, using a 1 MiB argument.
        if (is instanceof ReleasableInputStream) {
            return detect((ReleasableInputStream) is, null);
        }
        ReleasableInputStream ris = StreamUtils.duplicate(is, 1024L * 1024L);
        try {
            return detect(ris, null);
        } finally {
            // The duplicate is released whether or not detection throws.
            ris.release();
        }
    }

    public static String detect(File file) throws Exception {
        // A null or missing file returns null before the cache is consulted, so nonexistent paths
        // are never cached.
        if (file == null || !file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        Info info = cache.get(path, loader);
        // The cached type is reused only while both the length and the modification time still
        // match the file on disk.
        if (info.same(file)) {
            return info.type;
        }
        // The entry is stale, so the file is detected again and the cache entry is replaced.
        info = loader.load(path);
        cache.cache(path, info);
        return info.type;
    }

    private static String _detect(File file) throws IOException {
        ReleasableInputStream ris = null;
        try {
            // The file is opened through RandomAccessFileInputStream, and its name is passed along
            // as a detection hint.
            ris = new RandomAccessFileInputStream(file, false);
            return detect(ris, file.getName());
        } finally {
            if (ris != null) {
                ris.release();
            }
        }
    }

    public static String detect(URL url) throws IOException {
        InputStream is = null;
        try {
            is = url.openStream();
            return detect(is);
        } finally {
            // The URL stream is closed here even though the inner detect(InputStream) only wraps
            // and releases its own duplicate.
            IOUtils.closeQuietly(is);
        }
    }

    private static String detect(ReleasableInputStream ris, String name) throws IOException {
        Metadata m = new Metadata();
        if (name != null) {
            // resourceName lets Tika weigh the file name alongside the content. Stream and URL
            // detection pass null, so they rely on content alone.
            m.add("resourceName", name);
        }
        return tika.detect(ris, m);
    }

    private static class InfoLoader implements CacheManager.ItemLoader<Info> {
        @Override
        public Info load(String key) throws Exception {
            File file = new File(key);
            // The length and modification time are captured before detection runs. If the file
            // changes during detection, the next lookup sees a mismatch and detects it again.
            Info info = Info.from(file);
            info.type = _detect(file);
            return info;
        }
    }

    /**
     * Snapshot of a file's length and modification time, together with the type detected for it.
     */
    private static class Info {
        private String type;
        private long length;
        private long modify;

        public static Info from(File file) {
            Info info = new Info();
            info.length = file.length();
            info.modify = file.lastModified();
            return info;
        }

        public boolean same(File file) {
            return (this.length == file.length() && this.modify == file.lastModified());
        }
    }
}
