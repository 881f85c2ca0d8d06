/*
 * Imports files the user picks, recognises known game ROMs or DSP firmware among them, and stores
 * the ROMs in a per-app directory. importUri reads the whole input into memory, opens it as a zip
 * when it has the zip magic, and passes either each entry or the whole file to keep. keep
 * classifies data by exact size, by Mega Drive header markers, or by a SHA-256 match after
 * stripping any 512-byte copy header, then writes matching ROMs through write. All outcomes build
 * up in a caller-supplied Result. The presence checks look only at file lengths in dir().
 */
package io.github.cyrania.tp4droid;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the user's copies of the game ROMs and the DSP firmware live, and the
 * check that an imported file really is one of them.
 *
 * <p>Files are stored in the app's external files directory, falling back to
 * internal storage when that is unavailable.
 *
 * <p>Identity is established by SHA-256 on the payload, not the container:
 * a copy-header is detected by the size rule (size % 1024 == 512) and the
 * first 512 bytes are dropped, and zip archives are unpacked entry by entry.
 */
final class Roms {
    /**
     * Indices shared by FILES, SHA, SIZE and Result.games; COUNT is their length.
     */
    static final int TG = 0, TG2 = 1, TG3000 = 2, MD_TG2 = 3, COUNT = 4;

    static final String[] FILES = {
            "Top Gear (USA).sfc", "Top Gear 2 (USA).sfc",
            "Top Gear 3000 (USA).sfc", "Top Gear 2 (Mega Drive).md"};
    static final String MD_FILE = FILES[MD_TG2];
    private static final String[] NAMES = {"Top Gear", "Top Gear 2", "Top Gear 3000"};
    /** Display name of a game; the Mega Drive title comes from resources. */
    static String name(Context c, int i) {
        // NAMES holds three entries, so only the indices before MD_TG2 may read it; MD_TG2 gets a
        // resource string instead.
        return i == MD_TG2 ? c.getString(org.libsdl.app.R.string.credits_md_title) : NAMES[i];
    }
    private static final String[] SHA = {
            "ca9889f17f184b3d99a2eaaa82af73e366f03ed00313fdd369e5e023b208e788",
            "76b2702c4be8b668c1017f2817c280283c275eaa41535bf6ffa2b8d2220b68c6",
            "6be49983976564f1fd9eff2f14f5bb41d3a0ff48573e39318088ecce286aca62",
            "b41909d53090e28c1d1e50941dad01676dd3d19caf26c75f66aac6a3ad689ba6"};
    /**
     * Lengths in bytes after any copy header is dropped: 512 KiB for the first game, 1 MiB for the
     * others.
     */
    private static final int[] SIZE = {524288, 1048576, 1048576, 1048576};
    private static final int DSP_SIZE = 8192;

    static File mdRom(Context c) { return new File(dir(c), MD_FILE); }
    /**
     * Compares only the final path component, so any directory holding that file name matches.
     */
    static boolean isMdFile(String path) { return MD_FILE.equals(new File(path).getName()); }
    /** The Mega Drive ROM counts as present once it is long enough to hold
     *  the sound driver block. */
    static boolean haveMd(Context c) { return mdRom(c).length() > MD_DRIVER + 64; }

    private static boolean isMd(byte[] b) {
        // Accepts lengths from 0xF0100 bytes up to 4 MiB. Both marker ranges, at 0x120 and
        // MD_DRIVER plus the driver name's length, end below 0xF0100, so the loops below cannot
        // index past the array.
        if (b.length < 0xF0100 || b.length > 4 << 20) return false;
        for (int i = 0; i < MD_GAME_NAME.length; i++)
            if (b[0x120 + i] != MD_GAME_NAME[i]) return false;
        for (int i = 0; i < MD_DRIVER_NAME.length; i++)
            if (b[MD_DRIVER + i] != MD_DRIVER_NAME[i]) return false;
        return true;
    }

    private Roms() {}

    /**
     * getExternalFilesDir returns null when external storage is unavailable. mkdirs runs on every
     * call so callers can write straight away, and its result is not checked.
     */
    static File dir(Context c) {
        File d = c.getExternalFilesDir(null);
        if (d == null) d = c.getFilesDir();
        d.mkdirs();
        return d;
    }

    static File rom(Context c, int i) { return new File(dir(c), FILES[i]); }

    /** A game is on disk by size, not by hash: import already verified its
     *  payload. */
    static boolean have(Context c, int i) { return rom(c, i).length() == SIZE[i]; }

    static boolean haveRom(Context c, int i) {
        return rom(c, i).length() == SIZE[i];
    }

    /** True if at least one of the games is on disk. */
    static boolean any(Context c) {
        for (int i = 0; i < COUNT; i++) if (have(c, i)) return true;
        return false;
    }

    /**
     * One instance can span several importUri calls, since it is passed in and returned. unknown
     * counts inputs that were not recognised.
     */
    static final class Result {
        boolean dsp, md;
        final boolean[] games = new boolean[COUNT];
        int unknown;
        boolean anything() {
            return dsp || md || games[0] || games[1] || games[2] || games[3];
        }
    }

    /** Import a file picked via the system document picker. Zip archives are
     *  unpacked and every entry is tried, so one unrecognised entry does not
     *  stop the others. */
    static Result importUri(Context c, Uri uri, Result r) throws IOException {
        byte[] data;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("no stream");
            // The whole file is held in memory; readAll throws once more than 16 MiB has been
            // read.
            data = readAll(in, 16 << 20);
        }
        // A zip local file header begins with the bytes 'P','K',3,4, and the length must exceed 4.
        if (data.length > 4 && data[0] == 'P' && data[1] == 'K'
                && data[2] == 3 && data[3] == 4) {
            int before = count(r), unknownBefore = r.unknown;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    byte[] entry = readAll(zip, 16 << 20);
                    // small unrecognised entries (readmes and the like) are
                    // not reported as unknown
                    if (!keep(c, entry, r) && entry.length > 4096) r.unknown++;
                }
            }
            // An archive that added nothing and left no large unknown entry, such as one holding
            // only a readme, still counts as one unknown, whatever r held before this call.
            if (count(r) == before && r.unknown == unknownBefore) r.unknown++;
            return r;
        }
        if (!keep(c, data, r)) r.unknown++;
        return r;
    }

    /**
     * Counts set flags, from 0 up to 2 + COUNT.
     */
    private static int count(Result r) {
        int t = (r.dsp ? 1 : 0) + (r.md ? 1 : 0);
        for (boolean g : r.games) if (g) t++;
        return t;
    }

    private static boolean keep(Context c, byte[] data, Result r) throws IOException {
        // Recognised by exact length alone and only flagged in r.
        if (data.length == DSP_SIZE) { r.dsp = true; return true; }

        if (isMd(data)) {
            write(mdRom(c), data, 0, data.length);
            r.md = true;
            // the hash only marks the exact known dump; any recognised
            // Mega Drive ROM is stored
            if (data.length == SIZE[MD_TG2]
                    && sha256(data, 0, data.length).equals(SHA[MD_TG2])) {
                r.games[MD_TG2] = true;
            }
            return true;
        }

        // Copy-header detection: the real ROM behind exactly one 512-byte
        // header.
        int hdr = (data.length % 1024 == 512) ? 512 : 0;
        int off = hdr, len = data.length - hdr;
        String sum = sha256(data, off, len);
        // Length and hash must both match. The first matching index is written and flagged.
        for (int i = 0; i < COUNT; i++) {
            if (len == SIZE[i] && sum.equals(SHA[i])) {
                write(rom(c, i), data, off, len);
                r.games[i] = true;
                return true;
            }
        }
        return false;
    }

    private static void write(File dst, byte[] data, int off, int len) throws IOException {
        // Writing to a ".part" sibling and renaming means dst never holds a half-written file. If
        // the rename fails, an IOException is thrown and the .part file stays.
        File tmp = new File(dst.getPath() + ".part");
        try (FileOutputStream fo = new FileOutputStream(tmp)) {
            fo.write(data, off, len);
        }
        if (!tmp.renameTo(dst)) throw new IOException("rename");
    }

    static void remove(Context c, int i) { rom(c, i).delete(); }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks until read returns 0 or -1. The size check after each chunk lets
        // at most cap bytes through.
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) { bo.write(b, 0, n); if (bo.size() > cap) throw new IOException("too big"); }
        return bo.toByteArray();
    }

    // Markers that identify a Mega Drive Top Gear 2 ROM: the game title in
    // the header and the sound driver's name at a fixed offset.
    private static final byte[] MD_DRIVER_NAME =
            "Genesis Music / FX by Sound Images".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MD_GAME_NAME =
            "TOP GEAR 2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Byte offset of the sound driver name; haveMd requires the stored file to be longer than this
     * plus 64.
     */
    private static final int MD_DRIVER = 0x258A2;

    private static String sha256(byte[] b, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(b, off, len);
            StringBuilder sb = new StringBuilder();
            // Produces 64 lowercase hex characters, the same form as the SHA entries it is
            // compared with.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
