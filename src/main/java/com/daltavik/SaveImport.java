/*
 * Installs an imported save from a stream into a destination directory, taking either a ZIP
 * archive or a single raw save file. The first four bytes are peeked and the stream is rewound to
 * pick the path. Both paths write into a sibling ".pending" directory under a shared byte cap. The
 * shallowest folder holding a "main" file is then lifted to become the root. The pending directory
 * replaces the destination by renames, with the old contents kept in ".previous" until the swap
 * succeeds, and install records the sorted top-level names in the static lastFiles and returns a
 * file count.
 */
package com.daltavik;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SaveImport {
    /**
     * Counts every entry read, including skipped metadata and directory entries, because the
     * increment runs before the noise check.
     */
    private static final int MAX_ENTRIES = 10_000;
    /**
     * A total for the whole import (256 MiB), measured on bytes actually read rather than on sizes
     * the archive declares.
     */
    private static final long MAX_BYTES = 256L * 1024L * 1024L;
    /**
     * Comma-separated, sorted top-level names of the pending save; it is set just before the final
     * swap, so it changes even when that swap then throws.
     */
    static String lastFiles = "";

    private SaveImport() {}

    /**
     * Without a file name a non-ZIP stream always fails, since the preserved name is empty.
     */
    static int install(InputStream rawInput, File destination) throws IOException {
        return install(rawInput, destination, null);
    }

    static int install(InputStream rawInput, File destination, String fileName)
            throws IOException {
        // The mark lets the four signature bytes be read and then rewound, so the ZIP reader or
        // the raw copy starts at the first byte.
        BufferedInputStream input = new BufferedInputStream(rawInput, 65536);
        input.mark(8);
        byte[] signature = new byte[4];
        int signatureSize = 0;
        while (signatureSize < signature.length) {
            int read = input.read(signature, signatureSize,
                    signature.length - signatureSize);
            if (read <= 0) break;
            signatureSize += read;
        }
        input.reset();
        // Accepts 'P','K' followed by 3 or 5 and then 4 or 6, which covers the local-header form
        // (3,4) and the empty-archive end record (5,6); a stream shorter than four bytes is never
        // a ZIP.
        boolean zipArchive = signatureSize == 4 && signature[0] == 'P'
                && signature[1] == 'K'
                && (signature[2] == 3 || signature[2] == 5)
                && (signature[3] == 4 || signature[3] == 6);
        // Checked before getCanonicalFile, which would otherwise resolve the link to its target.
        if (Files.isSymbolicLink(destination.toPath()))
            throw new IOException("save import destination is a symbolic link");
        File target = destination.getCanonicalFile();
        File parent = target.getParentFile();
        if (parent == null || !(parent.isDirectory() || parent.mkdirs()))
            throw new IOException("could not create private save storage");
        File pending = new File(parent, target.getName() + ".pending");
        File previous = new File(parent, target.getName() + ".previous");
        // Clears anything left by an earlier failed import before mkdir, which fails if the
        // directory exists.
        deleteTree(pending);
        if (!pending.mkdir()) throw new IOException("could not prepare temporary save storage");
        // A single save file counts as one installed file.
        int extracted = 1;
        long remaining = MAX_BYTES;
        if (!zipArchive) {
            // Keeps only the last path component, trimmed; hidden names, names with a colon and
            // ".zip" names are refused, so a file called ".zip" without a ZIP signature is
            // rejected here.
            String preserved = fileName == null ? "" : new File(fileName).getName().trim();
            if (preserved.isEmpty() || preserved.startsWith(".")
                    || preserved.indexOf(':') >= 0
                    || preserved.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                deleteTree(pending);
                throw new IOException("the file is not a ZIP archive or a save file");
            }
            long copied = 0;
            try (OutputStream output = new FileOutputStream(new File(pending, preserved))) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // Checked before writing, so exactly 256 MiB passes while one byte more throws
                    // and the partial file is removed with pending.
                    if (copied > remaining)
                        throw new IOException("save file is larger than 256 MB");
                    output.write(buffer, 0, read);
                }
            } catch (IOException | RuntimeException error) {
                deleteTree(pending);
                throw error;
            }
            // An empty stream would otherwise install a zero-length save.
            if (copied == 0) {
                deleteTree(pending);
                throw new IOException("the save file is empty");
            }
        } else try (ZipInputStream zip = new ZipInputStream(input)) {
            // Starts at zero so only real files, not directories or skipped entries, are counted.
            extracted = 0;
            int entries = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > MAX_ENTRIES) throw new IOException("archive contains too many entries");
                // Skip macOS and Windows metadata entries; they are not save data.
                String entryPath = entry.getName();
                // Strips trailing slashes and keeps the last component, so "saves/.DS_Store" gives
                // ".DS_Store" and "a/b/" gives "b".
                String entryBase = entryPath.replaceAll("/+$", "");
                entryBase = entryBase.substring(entryBase.lastIndexOf('/') + 1);
                boolean noise = entryPath.startsWith("__MACOSX/")
                        || entryBase.equals(".DS_Store")
                        || entryBase.equalsIgnoreCase("Thumbs.db")
                        || entryBase.equalsIgnoreCase("desktop.ini");
                if (noise) {
                    zip.closeEntry();
                    continue;
                }
                File outputFile = entryFile(pending, entry);
                if (entry.isDirectory()) {
                    if (!(outputFile.isDirectory() || outputFile.mkdirs()))
                        throw new IOException("could not create save folder " + entry.getName());
                    zip.closeEntry();
                    continue;
                }
                File directory = outputFile.getParentFile();
                if (!(directory.isDirectory() || directory.mkdirs()))
                    throw new IOException("could not create save folder " + entry.getName());
                // Two entries that resolve to the same canonical file are refused instead of one
                // overwriting the other.
                if (outputFile.exists())
                    throw new IOException("archive contains duplicate path " + entry.getName());
                try (OutputStream output = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        // The budget is shared across entries, so many small files together still
                        // cannot exceed the cap.
                        remaining -= read;
                        if (remaining < 0)
                            throw new IOException("save archive expands beyond 256 MB");
                        output.write(buffer, 0, read);
                    }
                }
                extracted++;
                zip.closeEntry();
            }
            // An archive holding only folders or skipped metadata is refused.
            if (extracted == 0) throw new IOException("archive contains no save files");
        } catch (IOException | RuntimeException error) {
            deleteTree(pending);
            throw error;
        }
        // Some archives wrap the save in folders; lift the shallowest directory
        // that holds a "main" file.
        File saveRoot = saveRoot(pending);
        if (!saveRoot.equals(pending)) {
            // The found folder lives inside pending, which is deleted next, so it is first moved
            // out to a sibling ".lift" and then renamed back as pending; anything outside it is
            // dropped.
            File lifted = new File(parent, target.getName() + ".lift");
            deleteTree(lifted);
            if (!saveRoot.renameTo(lifted)) {
                deleteTree(pending);
                throw new IOException("could not arrange the imported save");
            }
            deleteTree(pending);
            if (!lifted.renameTo(pending)) {
                deleteTree(lifted);
                throw new IOException("could not arrange the imported save");
            }
            // Recounted because dropped files no longer count: "wrap/main", "wrap/x" and "readme"
            // extract 3 but install 2.
            extracted = count(pending);
        }
        String[] installed = pending.list();
        java.util.Arrays.sort(installed);
        lastFiles = String.join(", ", installed);
        deleteTree(previous);
        boolean hadExisting = target.exists();
        // The old save is moved aside rather than deleted so it can be put back if the new one
        // cannot be renamed into place.
        if (hadExisting && !target.renameTo(previous)) {
            deleteTree(pending);
            throw new IOException("could not preserve the pending save import");
        }
        if (!pending.renameTo(target)) {
            // Tries to return the old save to its place before reporting the failure.
            if (hadExisting) previous.renameTo(target);
            deleteTree(pending);
            throw new IOException("could not install the imported save archive");
        }
        // The old save is discarded only after the new one is in place.
        deleteTree(previous);
        return extracted;
    }

    /**
     * Searches breadth-first with each folder's children sorted, so the shallowest match wins and
     * ties at one depth go to the first name in sort order; links are not followed, and installDir
     * is returned when no folder has a "main" file.
     */
    static File saveRoot(File installDir) {
        java.util.ArrayDeque<File> folders = new java.util.ArrayDeque<>();
        folders.add(installDir);
        while (!folders.isEmpty()) {
            File folder = folders.poll();
            if (new File(folder, "main").isFile()) return folder;
            File[] children = folder.listFiles();
            if (children == null) continue;
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
                    folders.add(child);
            }
        }
        return installDir;
    }

    /**
     * Counts non-directory entries recursively; folders themselves add nothing, and an unreadable
     * folder counts as zero.
     */
    private static int count(File directory) {
        File[] children = directory.listFiles();
        if (children == null) return 0;
        int total = 0;
        for (File child : children)
            total += child.isDirectory() ? count(child) : 1;
        return total;
    }

    /**
     * Rejects absolute paths, backslashes, empty, "." and ".." components and colons before
     * building the path, then confirms the canonical result still lies under root.
     */
    private static File entryFile(File root, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name == null || name.isEmpty() || name.startsWith("/")
                || name.indexOf('\\') >= 0)
            throw new IOException("archive contains an invalid path");
        String[] parts = name.split("/", -1);
        // Splitting "a/b/" with limit -1 gives "a", "b" and "", so a directory entry's trailing
        // empty part is dropped while any other empty part is rejected below.
        int length = entry.isDirectory() && parts[parts.length - 1].isEmpty()
                ? parts.length - 1 : parts.length;
        if (length == 0)
            throw new IOException("archive contains an invalid path");
        File output = root;
        for (int index = 0; index < length; ++index) {
            String part = parts[index];
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.indexOf(':') >= 0)
                throw new IOException("archive contains an invalid path");
            output = new File(output, part);
        }
        output = output.getCanonicalFile();
        // The appended separator stops a sibling such as "x.pending2" from passing as inside
        // "x.pending"; canonical paths also catch links inside root.
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!output.getPath().startsWith(rootPath))
            throw new IOException("archive path escapes save storage");
        return output;
    }

    /**
     * Links are deleted themselves and never followed; a missing file is not an error because of
     * the exists check.
     */
    private static void deleteTree(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            if (!file.delete()) throw new IOException("could not clean temporary save storage");
            return;
        }
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (file.exists() && !file.delete())
            throw new IOException("could not clean temporary save storage");
    }
}
