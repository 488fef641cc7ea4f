package com.daltavik;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Locale;

// Which key a build is signed with, so a downloaded APK can be refused before the
// OS's installer ever sees it.
final class BuildSigner {

    // SHA-256 fingerprint of the certificate that signs this app's releases.
    static final String RELEASE_CERT =
            "a5f49b44b6181758d82504f3beb0851c92093f454c792b49688728130673a070";

    /**
     * This returns 64 lowercase hex characters, or "" if SHA-256 is unavailable. An empty result
     * never equals RELEASE_CERT, so official() refuses it.
     */
    static String sha256(byte[] certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // True only when `signers` is non-empty and every certificate is the release key.
    // Requiring ALL of them (not ANY) refuses a two-signer APK that merely lists the
    // real key alongside another.
    static boolean official(String[] signers) {
        if (signers == null || signers.length == 0) return false;
        // Hex case is ignored, so an uppercase fingerprint still matches.
        for (String s : signers) if (!RELEASE_CERT.equalsIgnoreCase(s)) return false;
        return true;
    }

    // SHA-256 fingerprints of the signing certificate(s) this build is running under.
    static String[] digests(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(),
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signatures = info.signingInfo == null
                    ? null : info.signingInfo.getApkContentsSigners();
            // A build with no readable signers gives an empty array, so official() is false and
            // label() says "unknown".
            if (signatures == null) return new String[0];
            String[] out = new String[signatures.length];
            for (int i = 0; i < out.length; i++) out[i] = sha256(signatures[i].toByteArray());
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * This reports whether the running build is signed only with the release key.
     */
    static boolean official(Context c) {
        return official(digests(c));
    }

    // A short tag naming the signer; "unknown" when no fingerprint is given.
    static String label(String[] digests) {
        if (official(digests)) return "official";
        // When a build is not official, only its first fingerprint is named.
        return "unofficial " + (digests != null && digests.length > 0 ? digests[0] : "unknown");
    }
}
