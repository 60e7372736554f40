// Build step: aapt v1 always gives an app's resources package id 0x7f. AppResourceIds keeps the bundle's own ids in
// package 0x5c, so this sets the package id of the built .ap_ (resources.arsc and every compiled XML) and of the
// generated R.java to the id given, and adds the library chunk that maps the package name to that id.
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class SetPackageId {
    /**
     * The target package id, set once in main before ref reads it. For example, "0x5c" from
     * args[2] makes every rewritten id start with 0x5c.
     */
    static int id;

    public static void main(String[] args) throws IOException {
        id = Integer.decode(args[2]);
        Path apk = Paths.get(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole archive is rebuilt in memory, because the output goes back to the same path
        // that is being read.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                else if (e.getName().endsWith(".xml")) xml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                ZipEntry n = new ZipEntry(e.getName());
                // STORED entries must carry size and CRC before putNextEntry, or ZipOutputStream
                // rejects them. Other entries are written with the default method, deflate.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zip.putNextEntry(n);
                zip.write(data);
            }
        }
        Files.write(apk, out.toByteArray());
        try (var files = Files.walk(Paths.get(args[1]))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // Only lowercase hex with exactly six digits after 0x7f matches. For id 0x5c,
                // 0x7f010002 becomes 0x5c010002.
                Files.writeString(p, Files.readString(p).replaceAll("0x7f([0-9a-f]{6})", String.format("0x%02x", id) + "$1"));
            }
        }
    }

    static void ref(ByteBuffer b, int at) {
        int v = b.getInt(at);
        // Only ids in package 0x7f change. 0x7f020001 with id 0x5c becomes 0x5c020001, while
        // framework ids such as 0x01xxxxxx stay as they are.
        if (v >>> 24 == 0x7f) b.putInt(at, (id << 24) | (v & 0xffffff));
    }

    static void value(ByteBuffer b, int at) {
        // The byte at offset 3 of a Res_value is its dataType. Types 1, 2, 7 and 8 are references,
        // attributes and their dynamic forms, whose 32-bit data at offset 4 is a resource id.
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) ref(b, at + 4);
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The table header size points past the table header. Chunks are then skipped by their
        // size until the first package chunk (0x0200).
        int pkg = b.getShort(2);
        while (b.getShort(pkg) != 0x0200) pkg += b.getInt(pkg + 4);
        b.putInt(pkg + 8, id);
        char[] name = new char[128];
        // The package name is 128 UTF-16 chars at offset 12. It is copied into the library entry.
        for (int i = 0; i < 128; i++) name[i] = b.getChar(pkg + 12 + 2 * i);
        int end = pkg + b.getInt(pkg + 4);
        // Walks the package's child chunks after its header and handles only type chunks (0x0201).
        for (int c = pkg + b.getShort(pkg + 2); c < end; c += b.getInt(c + 4)) {
            if (b.getShort(c) != 0x0201) continue;
            int count = b.getInt(c + 12), start = c + b.getInt(c + 16), offsets = c + b.getShort(c + 2);
            for (int i = 0; i < count; i++) {
                int off = b.getInt(offsets + 4 * i);
                // An offset of -1 means the configuration has no entry at that index.
                if (off == -1) continue;
                int e = start + off;
                // Flag bit 1 marks a complex (map) entry. A simple entry has its Res_value right
                // after its 8-byte header.
                if ((b.getShort(e + 2) & 1) == 0) { value(b, e + 8); continue; }
                ref(b, e + 8);
                int n = b.getInt(e + 12);
                // A map entry holds its parent id at +8 and its count at +12. Each map item is a
                // 4-byte name id plus an 8-byte Res_value, so 12 bytes.
                for (int m = e + b.getShort(e), k = 0; k < n; k++, m += 12) { ref(b, m); value(b, m + 4); }
            }
        }
        ByteBuffer lib = ByteBuffer.allocate(12 + 260).order(ByteOrder.LITTLE_ENDIAN);
        // A library chunk (0x0203) with a 12-byte header and one entry: 4-byte id + 256-byte name
        // = 260.
        lib.putShort((short) 0x0203).putShort((short) 12).putInt(12 + 260).putInt(1).putInt(id);
        for (char ch : name) lib.putChar(ch);
        byte[] all = Arrays.copyOf(data, data.length + lib.capacity());
        // Inserted at the package chunk's end, so it becomes the last child. Everything after it
        // shifts.
        System.arraycopy(lib.array(), 0, all, end, lib.capacity());
        System.arraycopy(data, end, all, end + lib.capacity(), data.length - end);
        ByteBuffer a = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        a.putInt(4, all.length);
        // Both the table size and the package size grow by 272.
        a.putInt(pkg + 4, a.getInt(pkg + 4) + lib.capacity());
        return all;
    }

    static void xml(ByteBuffer b) {
        // Only compiled XML (chunk 0x0003) is patched. Edits go straight into the array that main
        // writes.
        if (b.limit() < 8 || b.getShort(0) != 0x0003) return;
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
            int type = b.getShort(c);
            if (type == 0x0180) {
                for (int p = c + 8; p < c + b.getInt(c + 4); p += 4) ref(b, p);
            } else if (type == 0x0102) {
                // Start-element extension: attributeStart at +8, attributeSize at +10,
                // attributeCount at +12. Each attribute's typed value sits at +12.
                int ext = c + 16, count = b.getShort(ext + 12), size = b.getShort(ext + 10);
                for (int i = 0, at = ext + b.getShort(ext + 8); i < count; i++, at += size) value(b, at + 12);
            } else if (type == 0x0104) {
                // CDATA: the typed value follows the 16-byte header and the 4-byte data index.
                value(b, c + 20);
            }
        }
    }
}
