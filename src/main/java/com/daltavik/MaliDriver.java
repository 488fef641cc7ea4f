/*
 * Holds the PanVK env.txt key names and heap size choices, recognises a PanVK driver by its file
 * name, and identifies known builds. Identification compares SHA-256 digests of two files against
 * a fixed table of labelled pairs.
 */
package com.daltavik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * PanVK (Panfrost Vulkan) driver helpers: env keys, known builds and file hashing.
 */
final class MaliDriver {

    static final String HEAP    = "PANVK_HEAP_MB";
    static final String STRIDE  = "PANVK_ATOM_STRIDE";
    static final String STENCIL = "PANVK_STENCIL_LATE";
    static final String LOG     = "FRR_LOG";

    // known driver builds: {sha256, sha256, label}
    static final String[][] KNOWN = {
        {"6e9129a3b9db5204c315df2ba5836fb88dea063686a0d11426de992e9e2409c5",
         "e6e92930cc70f3fae6d7157c5de71598f27b4b1fdfce89504f6c8b6aeda12801",
         "FristOneRR PanVK 3.7.0"},
        {"f5ce5a1bdb16bc59df836bc72dd34327bbd356b9113de027099ca8f9a49bafea",
         "96419b8e73bdc77a00ccd4449c9874c218441e42e2ba51a93dc8896421178b49",
         "PanVK faux123 v1.1.6"},
    };

    static final String[] HEAP_MB = {"", "1024", "2048", "3072", "4096"};

    /** true when the driver file name contains "panfrost". */
    static boolean isPanvk(String driver) {
        return driver != null
            && new File(driver).getName().toLowerCase(Locale.ROOT).contains("panfrost");
    }

    /** Label of the known build matching either hash, or null. */
    static String known(String soHash, String binHash) {
        // Either digest matching is enough. A null hash is compared as an empty string, so only
        // the other digest can produce a match.
        for (String[] k : KNOWN)
            if (k[0].equalsIgnoreCase(soHash == null ? "" : soHash)
                    || k[1].equalsIgnoreCase(binHash == null ? "" : binHash))
                return k[2];
        return null;
    }

    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            // Reads in 64 KiB chunks until read() returns -1 at end of file. A zero-length read
            // would also end the loop.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Masking with 0xFF stops negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits.
        for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return sb.toString();
    }

}
