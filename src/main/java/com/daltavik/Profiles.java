package com.daltavik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player list. The first player always exists and always uses the plain
 * paths; any further player keeps their saves below a folder of their own.
 * Everything here works on plain files, including what happens to a player's
 * files when they are deleted or set aside.
 */
final class Profiles {
    /** The only player that always exists. */
    static final String FIRST = "1";
    /**
     * The name used when the list is missing or yields no player.
     */
    static final String FIRST_NAME = "Player 1";
    /** Most of a name the launcher keeps, so the list stays readable. */
    static final int MAX_NAME = 24;
    /** Mark between a folder's name and its set-aside stamp ("name.bak-<stamp>"). */
    static final String BAK = ".bak-";

    private Profiles() {}

    /** The list file, beside the other launcher files. */
    static File listFile(File launcherRoot) {
        return new File(launcherRoot, "profiles.tsv");
    }

    /** The active-player file, beside the other launcher files. */
    static File currentFile(File launcherRoot) {
        return new File(launcherRoot, "current_profile");
    }

    static boolean validId(String id) {
        // One to 16 lower-case letters or digits, with no "/" or ".", so an id used as a folder
        // name stays inside "profiles".
        return id != null && id.matches("[a-z0-9]{1,16}");
    }

    /** All players in list order: id to name. Never empty - the first player
     *  always exists. A damaged line costs the player it named, never the
     *  others. */
    static List<String[]> list(File launcherRoot) {
        List<String[]> profiles = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(listFile(launcherRoot)),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Limit 2 keeps any later tabs in the name, which clean turns into spaces:
                // "3\tAnna\tB" names player 3 "Anna B".
                String[] parts = line.split("\t", 2);
                // An invalid id, a repeated id (the first one wins) or a name that is empty after
                // cleaning drops only that line.
                if (parts.length != 2 || !validId(parts[0])
                        || find(profiles, parts[0]) != null
                        || clean(parts[1]).isEmpty()) {
                    continue;
                }
                profiles.add(new String[] {parts[0], clean(parts[1])});
            }
        } catch (IOException ignored) {
            // No list yet (or unreadable): just the first player.
        }
        // Only an empty result brings back the first player. A list holding only other ids stands
        // as read.
        if (profiles.isEmpty()) {
            profiles.add(new String[] {FIRST, FIRST_NAME});
        }
        return profiles;
    }

    static String[] find(List<String[]> profiles, String id) {
        for (String[] p : profiles) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The active player; anything but a known player means the first listed. */
    static String current(File launcherRoot) {
        String id = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(currentFile(launcherRoot)),
                StandardCharsets.UTF_8))) {
            String line = in.readLine();
            id = line == null ? "" : line.trim();
        } catch (IOException ignored) {
            // No file yet: the first player is active.
        }
        List<String[]> profiles = list(launcherRoot);
        // An empty or unknown id falls to the first listed player, which need not be FIRST.
        return find(profiles, id) == null ? profiles.get(0)[0] : id;
    }

    static String currentName(File launcherRoot) {
        String[] p = find(list(launcherRoot), current(launcherRoot));
        return p == null ? FIRST_NAME : p[1];
    }

    /** Makes a player the active one. */
    static void choose(File launcherRoot, String id) throws IOException {
        if (find(list(launcherRoot), id) == null) {
            throw new IOException("no such player");
        }
        write(currentFile(launcherRoot), id + "\n");
    }

    /** The folder a player's saves live under. The first player keeps the
     *  shared folder; further players get a folder of their own below it. */
    static File saveRoot(File launcherRoot, String id) {
        // An invalid id maps to the shared folder, so it never builds a path. Player "2" gets
        // launcherRoot/profiles/2.
        return FIRST.equals(id) || !validId(id) ? launcherRoot
                : new File(new File(launcherRoot, "profiles"), id);
    }

    /** The name a player gave, tidied of control marks, padding and length. */
    static String clean(String name) {
        if (name == null) {
            return "";
        }
        // Control characters become spaces and runs of spaces collapse. The cut counts code
        // points, so a surrogate pair is never split. The second trim drops a space the cut leaves
        // at the end.
        String text = name.replaceAll("[\\t\\r\\n\\x00-\\x1f]", " ")
                .replaceAll("\\s+", " ").trim();
        return text.codePointCount(0, text.length()) > MAX_NAME
                ? text.substring(0, text.offsetByCodePoints(0, MAX_NAME)).trim()
                : text;
    }

    /** Why a name cannot be used, or null when it can. Names must be unique
     *  without regard to case. */
    static String nameProblem(List<String[]> profiles, String name, String exceptId) {
        String clean = clean(name);
        if (clean.isEmpty()) {
            return "Type a name.";
        }
        for (String[] p : profiles) {
            // exceptId lets a rename keep its own name, even in a different case.
            if (!p[0].equals(exceptId) && p[1].equalsIgnoreCase(clean)) {
                return "That name is taken.";
            }
        }
        return null;
    }

    /** Adds a player under an id above every numeric one listed; returns the id. */
    static String add(File launcherRoot, String name) throws IOException {
        List<String[]> profiles = list(launcherRoot);
        String problem = nameProblem(profiles, name, null);
        if (problem != null) {
            throw new IOException(problem);
        }
        // Starting at 2 means a new player never takes "1". With ids "1" and "5", the next is "6".
        int next = 2;
        for (String[] p : profiles) {
            try {
                next = Math.max(next, Integer.parseInt(p[0]) + 1);
            } catch (NumberFormatException ignored) {
                // A foreign id does not claim a number.
            }
        }
        String id = Integer.toString(next);
        profiles.add(new String[] {id, clean(name)});
        save(launcherRoot, profiles);
        return id;
    }

    /** Changes a player's name. Files stay where they are: they belong to the
     *  id, not to the name. */
    static void rename(File launcherRoot, String id, String name) throws IOException {
        List<String[]> profiles = list(launcherRoot);
        String[] p = find(profiles, id);
        if (p == null) {
            throw new IOException("no such player");
        }
        String problem = nameProblem(profiles, name, id);
        if (problem != null) {
            throw new IOException(problem);
        }
        p[1] = clean(name);
        save(launcherRoot, profiles);
    }

    /** Removes a player from the list, then deletes their files in every
     *  root. The active player moves to the first one left; the last player
     *  cannot be deleted. */
    static void delete(File launcherRoot, String id, List<File> roots) throws IOException {
        List<String[]> profiles = list(launcherRoot);
        String[] p = find(profiles, id);
        if (p == null) {
            throw new IOException("no such player");
        }
        if (profiles.size() <= 1) {
            throw new IOException("the last player cannot be deleted");
        }
        // Read before the list changes: afterwards current() could no longer tell whether the
        // deleted player was active.
        String active = current(launcherRoot);
        profiles.remove(p);
        // The list is saved before any files go, so a player's files never outlive their listing
        // unnoticed.
        save(launcherRoot, profiles);
        if (active.equals(id)) {
            write(currentFile(launcherRoot), profiles.get(0)[0] + "\n");
        }
        for (File root : roots) {
            // The first player's files sit in the root itself, beside the "profiles" folder of the
            // others. Only their own named entries are removed.
            if (FIRST.equals(id)) {
                // Theirs are the plain entries sitting next to the shared ones,
                // told apart by name.
                File[] kids = root.listFiles();
                if (kids != null) {
                    for (File kid : kids) {
                        if (ownedByFirst(kid.getName())) {
                            deleteTree(kid);
                        }
                    }
                }
            } else {
                File mine = saveRoot(root, id);
                deleteTree(mine);
            }
        }
    }

    /** The entries the shared folder holds for the first player: the save
     *  folder itself, its set-aside copies, "save_import" and
     *  "save_place.txt". */
    static boolean ownedByFirst(String name) {
        // "save." also catches set-aside copies such as "save.bak-<stamp>".
        return name.equals("save") || name.startsWith("save.")
                || name.equals("save_import") || name.equals("save_place.txt");
    }

    /** The set-aside copy of a save folder: the "<name>.bak-<stamp>" in its
     *  parent that sorts last by name, or null. */
    static File backup(File saveDir) {
        File[] kept = saveDir.getAbsoluteFile().getParentFile()
                .listFiles((d, n) -> n.startsWith(saveDir.getName() + BAK));
        if (kept == null || kept.length == 0) {
            return null;
        }
        // The newest copy is the last one by name only when stamps sort as text. "x.bak-S-2" sorts
        // after "x.bak-S".
        Arrays.sort(kept, (a, b) -> a.getName().compareTo(b.getName()));
        return kept[kept.length - 1];
    }

    /** True when any of the folders has a set-aside copy to go back to. */
    static boolean hasBackup(List<File> saveDirs) {
        for (File dir : saveDirs) {
            if (backup(dir) != null) {
                return true;
            }
        }
        return false;
    }

    /** True when a folder holds anything at all - the test for whether
     *  starting over would lose something. */
    static boolean hasFiles(File dir) {
        // A missing or unreadable folder counts as empty, so it is never moved.
        String[] kids = dir.list();
        return kids != null && kids.length > 0;
    }

    /** Sets every non-empty folder aside for a fresh start, so whatever was
     *  there can be brought back. Returns how many had anything to set aside.
     *  Each folder's older set-asides are dropped as its new one goes beside
     *  it - one copy per folder is what the restore goes back to. */
    static int startOver(List<File> saveDirs, String stamp) throws IOException {
        int moved = 0;
        for (File dir : saveDirs) {
            if (!hasFiles(dir)) {
                continue;
            }
            File aside = fresh(dir, stamp);
            // A failed move throws before anything is deleted. Folders moved earlier in this call
            // stay moved.
            if (!dir.renameTo(aside)) {
                throw new IOException("could not move " + dir.getName() + " aside");
            }
            moved++;
            File[] kept = dir.getAbsoluteFile().getParentFile()
                    .listFiles((d, n) -> n.startsWith(dir.getName() + BAK));
            if (kept != null) {
                for (File old : kept) {
                    // Compared by name, so the copy just made survives.
                    if (!old.getName().equals(aside.getName())) {
                        deleteTree(old);
                    }
                }
            }
        }
        return moved;
    }

    /** Brings starting-over back: each folder's set-aside copy goes back to
     *  where it was, and whatever was started since is set aside in its
     *  place. Returns how many came back. */
    static int restore(List<File> saveDirs, String stamp) throws IOException {
        int back = 0;
        for (File dir : saveDirs) {
            File keep = backup(dir);
            if (keep == null) {
                continue;
            }
            File now = null;
            // Current files are set aside rather than lost. An empty folder is removed so the copy
            // can take its place.
            if (hasFiles(dir)) {
                now = fresh(dir, stamp);
                if (!dir.renameTo(now)) {
                    throw new IOException("could not move " + dir.getName() + " aside");
                }
            } else if (dir.exists() && !dir.delete()) {
                throw new IOException("could not clear the empty " + dir.getName());
            }
            // On failure, put back what was just set aside.
            if (!keep.renameTo(dir)) {
                if (now != null) {
                    now.renameTo(dir);
                }
                throw new IOException("could not restore " + keep.getName());
            }
            back++;
        }
        return back;
    }

    /** The set-aside name for dir at a stamp, never one already taken. */
    private static File fresh(File dir, String stamp) {
        File aside = new File(dir.getAbsoluteFile().getParentFile(),
                dir.getName() + BAK + stamp);
        // Collisions get "-2", "-3", and so on after the stamp.
        for (int n = 2; aside.exists(); n++) {
            aside = new File(dir.getAbsoluteFile().getParentFile(),
                    dir.getName() + BAK + stamp + "-" + n);
        }
        return aside;
    }

    private static void save(File launcherRoot, List<String[]> profiles)
            throws IOException {
        StringBuilder text = new StringBuilder();
        for (String[] p : profiles) {
            // Names are cleaned of tabs and newlines, so each player stays one line of two fields.
            text.append(p[0]).append('\t').append(p[1]).append('\n');
        }
        write(listFile(launcherRoot), text.toString());
    }

    private static void write(File file, String text) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(tmp),
                StandardCharsets.UTF_8)) {
            out.write(text);
        }
        // If the rename cannot replace an existing file, the target is deleted and the rename
        // tried once more.
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("could not write " + file.getName());
            }
        }
    }

    /** Removes a folder tree. Only paths that really resolve as children of
     *  their parent (by canonical path, so "." or ".." cannot step outside)
     *  are removed recursively. */
    static void deleteTree(File file) {
        try {
            File abs = file.getAbsoluteFile();
            File parent = abs.getParentFile();
            // A symbolic link resolves elsewhere, so its target is not walked. The delete below
            // then removes only the link.
            if (file.isDirectory() && parent != null
                    && abs.getCanonicalFile().equals(
                            new File(parent.getCanonicalFile(), abs.getName()))) {
                File[] kids = file.listFiles();
                if (kids != null) {
                    for (File kid : kids) {
                        deleteTree(kid);
                    }
                }
            }
        } catch (IOException ignored) {
            // Unresolvable path: leave it alone.
            return;
        }
        // A folder that still holds entries is not removed, and that failure is silent.
        file.delete();
    }
}
