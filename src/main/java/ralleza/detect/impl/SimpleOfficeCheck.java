/*
 * Works out an office format by parsing the compound-file structure directly. check() needs a real
 * file: it uses the one behind a RandomAccessFileInputStream or copies the stream into a temporary
 * file. Header validates the signature and sector sizes and gathers the sector-allocation sector
 * ids from the header and the DIF chain. Office.read walks the directory chain to collect entries,
 * records the root, and then calls Header.ready to build the mini-stream tables. Stream names
 * decide the type, and the summary stream supplies an application name. check() turns that name
 * into a "ks+" or "ms+" prefix. Every chain walk is bounded by Header.checkChain.
 */
package ralleza.detect.impl;

import ralleza.io.RandomAccessFileInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.codec.binary.Hex;
import ralleza.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * only check special office stream
 */
public class SimpleOfficeCheck implements OfficeCheckable {

    /**
     * Owns the RandomAccessFile for one parse. read() fills type and appName, and close() must be
     * called afterwards.
     */
    private static class Office {
        private RandomAccessFile raf;
        private String type;
        private String appName;
        private boolean encrypted;

        private Office(File file) throws IOException {
            this.raf = new RandomAccessFile(file, "r");
        }

        private void read() throws IOException {
            Header header = new Header(raf);
            List<Entry> entries = new ArrayList<Entry>();
            // The directory is itself a sector chain that starts at entryStartSid and is followed
            // through the allocation table until END_OF_CHAIN.
            long sid = header.entryStartSid;
            long steps = 0L;
            do {
                header.checkChain(++steps, true);
                entries.addAll(entries(header, sid));
                sid = header.nextNormalSid(sid);
            } while (sid != Header.END_OF_CHAIN);

            // The root must be recorded before header.ready(), because the mini stream starts at
            // the root's startSid.
            for (Entry entry : entries) {
                if (entry.type == Entry.TYPE_ROOT) {
                    header.root = entry;
                    break;
                }
            }
            header.ready();
            for (Entry entry : entries) {
                // The name starts with the character code 5. Its sectors are concatenated in chain
                // order, so the buffer can carry padding past the stream size up to the end of the
                // last sector.
                if ("\5SummaryInformation".equals(entry.name)) {
                    entry.load(header);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (Site site : entry.sites) {
                        raf.seek(site.offset);
                        byte[] b = new byte[(int) site.count];
                        readFully(raf, b);
                        baos.write(b);
                    }
                    Summary info;
                    try {
                        info = new Summary(baos.toByteArray());
                    } catch (IndexOutOfBoundsException e) {
                        throw new IOException("Summary data error", e);
                    }
                    appName = info.appName();
                } else if ("WordDocument".equals(entry.name)) {
                    // When several known streams exist, the last one in directory order sets the
                    // type. With none, type stays null.
                    type = "doc";
                } else if ("Workbook".equals(entry.name)) {
                    type = "xls";
                } else if ("PowerPoint Document".equals(entry.name)) {
                    type = "ppt";
                } else if ("VisioDocument".equals(entry.name)) {
                    type = "vsd";
                }
            }
        }

        private List<Entry> entries(Header header, long sid) throws IOException {
            raf.seek(header.sectorOffset(sid));
            byte[] data = new byte[header.sectorSize];
            readFully(raf, data);
            // Each directory entry is 128 bytes, so a 512-byte sector holds 4 and a 4096-byte
            // sector holds 32. Slots with an unknown type byte are dropped.
            int count = data.length / Entry.LENGTH;
            List<Entry> list = new ArrayList<Entry>();
            for (int i = 0; i < count; i++) {
                Entry e = new Entry(data, i * Entry.LENGTH);
                if (Entry.isValid(e.type)) {
                    list.add(e);
                }
            }
            return list;
        }

        private void close() {
            if (raf != null) {
                try {
                    raf.close();
                }catch (IOException ignored){}
            }
        }
    }

    private static void readFully(RandomAccessFile input, byte[] data) throws IOException {
        // A single read must fill the buffer. Any short read, including one at end of file, throws
        // instead of retrying.
        int len = input.read(data, 0, data.length);
        if (len != data.length) {
            throw new IOException("Read data length error");
        }
    }

    @Override
    public String check(InputStream input) throws IOException {
        File file = null;
        boolean del = false;

        // A file-backed stream is parsed in place and never deleted. Any other stream is copied to
        // a temporary file, which is removed in the finally block and also when the copy fails.
        if (input instanceof RandomAccessFileInputStream) {
            RandomAccessFileInputStream fis = (RandomAccessFileInputStream) input;
            file = fis.getFile();
        }else {
            file = File.createTempFile("SOC-", ".dat");
            del = true;
            try {
                StreamUtils.store(input, file);
            } catch (IOException e) {
                FileUtils.deleteQuietly(file);
                throw e;
            }
        }
        Office office = new Office(file);
        try {
            office.read();
            String ret = office.type;
            // The prefix is added only when both a type and an application name were found. The
            // lowercased name is checked against the "ks" tokens before the "microsoft" token, and
            // a name matching neither leaves the bare type, for example "doc".
            if (ret != null && office.appName != null) {
                String appName = office.appName.toLowerCase();
                if (appName.contains("wps") || appName.contains("kso")) {
                    ret = "ks+" + ret;
                } else if (appName.contains("microsoft")) {
                    ret = "ms+" + ret;
                }
            }
            return ret;
        }finally {
            office.close();
            if (del) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Compound file header.
     */
    private static class Header {
        private static final int[] OFFICE_MAGIC = {0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1};
        /**
         * The header block is always 512 bytes, even when sectors are 4096 bytes.
         */
        private static final int LENGTH = 512;
        private static final int DifSector = -4;
        private static final int FatSector = -3;
        /**
         * Sector ids are read as unsigned 32-bit values into longs, so the markers are written as
         * their unsigned forms.
         */
        private static final long END_OF_CHAIN = 0xFFFFFFFEL; //-2;
        private static final long FREE_SECTOR = 0xFFFFFFFFL; //-1

        private RandomAccessFile raf;
        private int sectorSize;
        private int miniSectorSize;
        private long miniStreamCutoff;
        private long entryStartSid;
        private final long miniStartSid;
        private final long miniFatCount;
        private final long difStartSid;
        private final long difCount;
        private final long maxSectors;
        /*header contains 'fatSectorCount'*/
        private List<Long> fatSids;
        /*root entry will point to the sectors*/
        private List<Long> miniSids;
        private List<Long> miniFatSids;
        private Entry root;

        private Header(RandomAccessFile raf) throws IOException {
            this.raf = raf;
            this.raf.seek(0L);
            byte[] data = new byte[LENGTH];
            readFully(raf, data);
            for (int i = 0; i < OFFICE_MAGIC.length; i++) {
                if (OFFICE_MAGIC[i] != (data[i] & 0xff)) {
                    throw new IOException("MagicNumber match failed");
                }
            }

            int sectorShift = LittleEndian.getUShort(data, 0x1e);
            int miniSectorShift = LittleEndian.getUShort(data, 0x20);
            // Only a shift of 9 or 12 is accepted, giving 512- or 4096-byte sectors, and only a
            // mini shift of 6, giving 64-byte mini sectors.
            if ((sectorShift != 9 && sectorShift != 12) || miniSectorShift != 6) {
                throw new IOException("Sector size error");
            }
            sectorSize = 1 << sectorShift;
            miniSectorSize = 1 << miniSectorShift;
            // This is an upper bound on how many sectors a chain can visit. For example a
            // 10240-byte file with 512-byte sectors gives 21, and a longer walk means the chain
            // loops.
            maxSectors = raf.length() / sectorSize + 1L;
            long fatCount = LittleEndian.getUInt(data, 0x2c);
            entryStartSid = LittleEndian.getUInt(data, 0x30);
            miniStreamCutoff = LittleEndian.getUInt(data, 0x38);
            miniStartSid = LittleEndian.getUInt(data, 0x3c);
            miniFatCount = LittleEndian.getUInt(data, 0x40);
            difStartSid = LittleEndian.getUInt(data, 0x44);
            difCount = LittleEndian.getUInt(data, 0x48);
            if (fatCount > 0L) {
                fatSids = new ArrayList<Long>();
                // The header holds up to 109 allocation-sector ids starting at byte 76, which
                // fills it exactly: 76 + 109 * 4 = 512. The list stops at the first FREE_SECTOR.
                for (int i = 0; i < 109; i++) {
                    long ui = LittleEndian.getUInt(data, 76 + i * 4);
                    if (ui == FREE_SECTOR) {
                        break;
                    }
                    fatSids.add(ui);
                }
            }
            if (difCount > 0L) {
                long difSid = difStartSid;
                long steps = 0L;
                if (fatSids == null) {
                    fatSids = new ArrayList<Long>();
                }
                do {
                    checkChain(++steps, true);
                    long entryStart = sectorOffset(difSid);
                    raf.seek(entryStart);
                    byte[] b = new byte[sectorSize];
                    readFully(raf, b);
                    // Each DIF sector holds sectorSize / 4 - 1 ids, which is 127 for 512-byte
                    // sectors. Its last four bytes link to the next DIF sector.
                    for (int i = 0; i < sectorSize / 4 - 1; i++) {
                        long fatSid = LittleEndian.getUInt(b, i * 4);
                        if (fatSid == FREE_SECTOR) {
                            // A FREE_SECTOR id ends the whole constructor. All final fields are
                            // already assigned at this point.
                            return;
                        }
                        fatSids.add(fatSid);
                    }
                    difSid = LittleEndian.getUInt(b, sectorSize - 4);
                }while (difSid != END_OF_CHAIN);
            }
        }

        private void ready() throws IOException {
            // The mini allocation table is an ordinary sector chain starting at miniStartSid. The
            // mini stream that follows is the root entry's chain, which is why a missing root
            // fails only when mini sectors exist.
            if (miniFatCount > 0L) {
                miniFatSids = new ArrayList<Long>();
                long sid = miniStartSid;
                long steps = 0L;
                do {
                    checkChain(++steps, true);
                    miniFatSids.add(sid);
                    sid = nextNormalSid(sid);
                } while (sid != END_OF_CHAIN);
            }

            if (miniFatSids != null && !miniFatSids.isEmpty()) {
                if (this.root == null) {
                    throw new IOException("Root entry not found");
                }
                miniSids = new ArrayList<Long>();
                long sid = this.root.startSid;
                long steps = 0L;
                do {
                    checkChain(++steps, true);
                    miniSids.add(sid);
                    sid = nextNormalSid(sid);
                } while (sid != END_OF_CHAIN);
            }
        }

        private void checkChain(long steps, boolean normal) throws IOException {
            // Mini chains get a limit scaled by the number of mini sectors per sector, which is 8
            // for 512/64.
            long limit = normal ? maxSectors : maxSectors * (sectorSize / miniSectorSize);
            if (steps > limit) {
                throw new IOException("Sector chain error");
            }
        }

        private long sectorOffset(long sid) {
            // Sector 0 starts right after one sector-sized header slot. For example sid 3 with
            // 512-byte sectors is at 512 + 1536 = 2048.
            return sectorSize + sectorSize * sid;
        }

        private long miniSectorOffset(long sid) throws IOException {
            // Mini sectors are slices of the mini stream. For example mini sid 10 is byte 640 of
            // that stream, which lies in its second sector (index 1) at offset 128, so the result
            // is sectorOffset(miniSids[1]) + 128.
            long index = (sid * miniSectorSize) / sectorSize;
            if (miniSids == null || index >= miniSids.size()) {
                throw new IOException("Mini sector id error");
            }
            long id = miniSids.get((int) index);
            long offset = (sid * miniSectorSize) % sectorSize;
            return sectorSize + sectorSize * id + offset;
        }

        private long offset(long sid, boolean normal) throws IOException {
            return normal ? sectorOffset(sid) : miniSectorOffset(sid);
        }

        private long nextNormalSid(long currentSid) throws IOException {
            // Each allocation sector holds sectorSize / 4 four-byte entries. For example sid 300
            // with 512-byte sectors reads entry 44 of the third listed allocation sector, at its
            // offset plus 176.
            long index = currentSid / (sectorSize / 4);
            if (fatSids == null || index >= fatSids.size()) {
                throw new IOException("Sector id error");
            }
            Long next = fatSids.get((int) index);
            long offset = sectorOffset(next) + 4 * (currentSid % (sectorSize / 4));
            raf.seek(offset);
            byte[] b = new byte[4];
            readFully(raf, b);
            return LittleEndian.getUInt(b);
        }

        private long nextSid(long currentSid, boolean normal) throws IOException {
            return normal ? nextNormalSid(currentSid) : nextMiniSid(currentSid);
        }

        private long nextMiniSid(long currentSid) throws IOException {
            // Uses the same index arithmetic as nextNormalSid, but the entries are looked up in
            // the mini allocation table.
            long index = currentSid / (sectorSize / 4);
            if (this.miniFatSids == null || index >= this.miniFatSids.size()) {
                throw new IOException("Mini sector id error");
            }
            Long next = this.miniFatSids.get((int) index);
            long offset = sectorOffset(next) + 4 * (currentSid % (sectorSize / 4));
            raf.seek(offset);
            byte[] b = new byte[4];
            readFully(raf, b);
            return LittleEndian.getUInt(b);
        }
    }

    /**
     * One contiguous piece of a stream: an absolute file offset and a byte count.
     */
    private static class Site {
        private final long offset;
        private final long count;

        private Site(long offset, long count) {
            this.offset = offset;
            this.count = count;
        }

        @Override
        public String toString() {
            return "Site{" +
                    "offset=" + offset +
                    ", count=" + count +
                    '}';
        }
    }

    private static class Entry {
        private static final int LENGTH = 128;
        private static final short TYPE_DIR = 1;
        private static final short TYPE_NODE = 2;
        private static final short TYPE_ROOT = 5;

        private String name;
        private short type;
        private long leftDid;
        private long rightDid;
        private long childDid;
        private long startSid;
        private long size;
        private List<Site> sites;

        private Entry(byte[] data, int offset) {
            // The type byte sits at 0x42. The name is decoded only for valid types, so other slots
            // keep a null name.
            this.type = LittleEndian.getUByte(data, offset + 0x42);
            if (isValid(type)) {
                char[] cs = new char[32];
                for (int i = 0; i < cs.length; i++) {
                    cs[i] = (char) LittleEndian.getUShort(data, offset + i * 2);
                }
                // The field at 0x40 counts name bytes including the terminator, so 40 bytes give
                // 19 characters. The value is clamped to the 32-character name area.
                int len = LittleEndian.getUShort(data, offset + 0x40) / 2 - 1;
                len = Math.max(0, Math.min(len, cs.length));
                this.name = new String(cs, 0, len);
            }
            this.leftDid = LittleEndian.getUInt(data, offset + 0x44);
            this.rightDid = LittleEndian.getUInt(data, offset + 0x48);
            this.childDid = LittleEndian.getUInt(data, offset + 0x4c);

            this.startSid = LittleEndian.getUInt(data, offset + 0x74);
            // Only the low 32 bits of the size are read. It decides whether the stream lives in
            // mini or normal sectors.
            this.size = LittleEndian.getUInt(data, offset + 0x78);
        }

        private static boolean isValid(short type) {
            return type == TYPE_ROOT || type == TYPE_NODE || type == TYPE_DIR;
        }

        private void load(Header header) throws IOException {
            // Only stream entries get sites. Entries of other types keep a null list.
            if (type != TYPE_NODE) {
                return;
            }
            this.sites = new ArrayList<Site>();
            long sid = this.startSid;
            // Streams smaller than miniStreamCutoff are stored in mini sectors, so offsets and
            // next ids come from the mini tables.
            boolean isMini = this.size < header.miniStreamCutoff;
            long steps = 0L;
            while(sid != Header.END_OF_CHAIN && sid != Header.FREE_SECTOR) {
                header.checkChain(++steps, !isMini);
                long offset = header.offset(sid, !isMini);
                // Every site covers a whole sector or mini sector, whatever the stream size.
                long count = isMini ? header.miniSectorSize : header.sectorSize;
                this.sites.add(new Site(offset, count));
                sid = header.nextSid(sid, !isMini);
            }
        }
    }

    private static class Summary {
        private List<Group> list;
        Summary(byte[] data) {
            this.list = new ArrayList<Group>();
            // The section count is at byte 24, and each section header is 20 bytes starting at
            // byte 28: a 16-byte identifier followed by a 4-byte offset.
            long count = LittleEndian.getUInt(data,  24);
            for (int i = 0; i < count; i++) {
                int offset = 28 + i * 20;
                byte[] b = Arrays.copyOfRange(data, offset, offset + 16);
                String v = Hex.encodeHexString(b);
                // Sections whose identifier, as lowercase hex, differs from the expected constant
                // are logged to standard error and skipped.
                if (!"E0859FF2F94F6810AB9108002B27B3D9".equalsIgnoreCase(v)) {
                    System.err.println("Not SummaryInformation Group");
                    continue;
                }
                long start = LittleEndian.getUInt(data, offset + 16);
                Group group = new Group(data, (int) start);
                list.add(group);
            }
        }

        public String appName() {
            for (Group group : this.list) {
                // Returns the first section's value for property id 0x12 that is not null.
                String val = group.value(0x12L);
                if (val != null) {
                    return val;
                }
            }
            return null;
        }
    }

    private static class Group {
        private Map<Long, Value> map;
        Group(byte[] data, int offset) {
            LittleEndian.getUInt(data, offset);
            // The first four bytes of the section are read but not used. The count at offset + 4
            // gives how many 8-byte (id, offset) pairs follow.
            long count = LittleEndian.getUInt(data, offset + 4);

            this.map = new LinkedHashMap<Long, Value>();
            int start = offset + 8;
            for (int i = 0; i < count; i++) {
                long id = LittleEndian.getUInt(data, start);
                long off = LittleEndian.getUInt(data, start + 4);
                // Property offsets are relative to the section start. A repeated id overwrites the
                // earlier value in the map.
                Value value = new Value(data, (int) (offset + off));
                map.put(id, value);
                start += 8;
            }
        }

        public String value(long key) {
            Value val = this.map.get(key);
            return val == null ? null : val.toString();
        }
    }

    private static class Value {
        private Object val;
        Value(byte[] data, int offset) {
            long type = LittleEndian.getUInt(data, offset);
            switch ((int) type) {
                // Tag 0x1e stores a length at +4 followed by that many bytes, decoded as UTF-8.
                case 0x1e:
                    long len = LittleEndian.getUInt(data, offset + 4);
                    try {
                        this.val = new String(data, offset + 8, (int) len, "UTF-8");
                    }catch (UnsupportedEncodingException ignored){}
                    break;
                case 0x40:
                    try {
                        // Tag 0x40 keeps its 8 raw bytes decoded as UTF-8 text.
                        this.val = new String(data, offset + 4, 8, "UTF-8");
                    }catch (UnsupportedEncodingException ignored){}
                    break;
                default:
                    // Any other tag keeps the unsigned 32-bit value at +4 as a Long.
                    this.val = LittleEndian.getUInt(data, offset + 4);
                    break;
            }
        }

        @Override
        public String toString() {
            return this.val == null ? null : this.val.toString();
        }
    }
}
