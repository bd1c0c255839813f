/*
 * Reads the index of a Wallpaper Engine .pkg archive and copies single entries out to files.
 * isWePkg probes the signature; list parses the header and index into Entry records that share one
 * data-area start; extract calls list, seeks to base plus offset and writes the bytes. Short reads
 * come back as shorter arrays, so callers check lengths themselves.
 */
package com.example.seccondscreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 解析 Wallpaper Engine 的 .pkg 包。
 * 格式：4字节小端长度 + 8字节魔数(以"PK"开头) + 4字节条目数
 * + 每个条目：4字节名称长度 + 名称 + 4字节偏移 + 4字节长度。
 * 条目数据区起始 = 16 + 所有 (12 + 名称长度) 之和，文件绝对偏移 = 起始 + 偏移。
 */
public final class WePkg {

    /**
     * Index record whose file position is base + offset, with base equal for every entry of a
     * package.
     */
    public static class Entry {
        public final String name;
        public final long base; // 条目数据区起始
        public final long offset; // 相对值，需 + base
        public final long size;
        Entry(String name, long base, long offset, long size) {
            this.name = name;
            this.base = base;
            this.offset = offset;
            this.size = size;
        }
    }

    private WePkg() {}

    public static boolean isWePkg(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // 15 bytes cover an optional 3-byte BOM plus the 12 bytes checked after it.
            byte[] buf = readFully(in, 15);
            int n = buf.length;
            int i = 0;
            // 跳过可能的 UTF-8 BOM
            if (n >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB && (buf[2] & 0xff) == 0xBF) {
                i = 3;
            }
            int d = n - i;
            // Bytes 08 00 00 00 give the little-endian length 8 of the magic that follows.
            if (d >= 12 && buf[i] == 0x08 && buf[i + 1] == 0x00 && buf[i + 2] == 0x00 && buf[i + 3] == 0x00
                    && buf[i + 4] == 0x50 && buf[i + 5] == 0x4B) { // "PK"
                // "PKGM" 或 "PKGV"
                return (buf[i + 6] == 0x47 && buf[i + 7] == 0x4D)
                        || (buf[i + 6] == 0x47 && buf[i + 7] == 0x56);
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public static Entry[] list(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] hdr = readFully(in, 16);
            // No BOM is skipped here, unlike isWePkg, so a BOM-prefixed file fails this check.
            if (hdr.length < 16
                    || hdr[0] != 0x08 || hdr[4] != 0x50 || hdr[5] != 0x4B) {
                throw new IOException("不是 Wallpaper Engine 壁纸包");
            }
            long count = leUint(hdr, 12);
            // Capping the count keeps a corrupt header from allocating huge arrays.
            if (count < 0 || count > 4096) {
                throw new IOException("索引异常");
            }
            int n = (int) count;
            String[] names = new String[n];
            long[] offsets = new long[n];
            long[] sizes = new long[n];
            long off = 16;
            for (int i = 0; i < n; i++) {
                byte[] l = readFully(in, 4);
                if (l.length < 4) {
                    throw new IOException("索引截断");
                }
                long nameLen = leUint(l, 0);
                // Empty names and names over 1024 bytes count as a corrupt index.
                if (nameLen <= 0 || nameLen > 1024) {
                    throw new IOException("索引异常");
                }
                // Name, offset and size are read in one call, since offset and size follow the
                // name directly.
                byte[] b = readFully(in, (int) nameLen + 8);
                if (b.length < (int) nameLen + 8) {
                    throw new IOException("索引截断");
                }
                names[i] = new String(b, 0, (int) nameLen, StandardCharsets.UTF_8);
                offsets[i] = leUint(b, (int) nameLen);
                sizes[i] = leUint(b, (int) nameLen + 4);
                // Each record takes 12 + nameLen bytes; one entry with a 10-byte name ends the
                // index at 16 + 22 = 38, which becomes base.
                off += 12 + nameLen;
            }
            // Entries are built afterwards because base is known only once the whole index has
            // been read.
            Entry[] entries = new Entry[n];
            for (int i = 0; i < n; i++) {
                entries[i] = new Entry(names[i], off, offsets[i], sizes[i]);
            }
            return entries;
        }
    }

    /**
     * 将名为 name 的条目抽取为 out。
     */
    public static boolean extract(File pkg, String name, File out) {
        try {
            for (Entry e : list(pkg)) {
                // Only the first matching entry with a non-negative offset and an int-sized size
                // is extracted; others are skipped.
                if (!e.name.equals(name) || e.size < 0 || e.size > Integer.MAX_VALUE
                        || e.offset < 0) {
                    continue;
                }
                // A fresh stream is needed because list has closed its own.
                try (FileInputStream in = new FileInputStream(pkg)) {
                    in.getChannel().position(e.base + e.offset);
                    byte[] data = readFully(in, (int) e.size);
                    // A truncated entry returns false before any output file is created.
                    if (data.length < e.size) {
                        return false;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        o.write(data);
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // Any failure, including a bad index, reports false.
            return false;
        }
    }

    /**
     * Unsigned 32-bit little-endian read; masking with 0xffL avoids sign extension, so FF FF FF FF
     * gives 4294967295, not -1.
     */
    private static long leUint(byte[] buf, int o) {
        return (buf[o] & 0xffL)
                | ((buf[o + 1] & 0xffL) << 8)
                | ((buf[o + 2] & 0xffL) << 16)
                | ((buf[o + 3] & 0xffL) << 24);
    }

    /**
     * Loops since read may return fewer bytes than asked; at end of file the array is trimmed to
     * what arrived.
     */
    private static byte[] readFully(FileInputStream in, int n) throws IOException {
        byte[] out = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(out, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        if (got != n) {
            return Arrays.copyOf(out, got);
        }
        return out;
    }
}
