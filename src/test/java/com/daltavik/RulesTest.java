/*
 * Unit tests for the rules behind the app's jobs: profile files, save import, pad mapping, the
 * driver journal, device profiles, update versions, crash records and shader pack checks. Most
 * cases call static methods directly with handmade input. Helpers build that input in memory: zip
 * for ZIP archives, field with varint and cat for protobuf wire-format records, and pack for a
 * shader pack header with its map. Several tests feed a later call the files an earlier step left
 * in the temporary root, so the order of steps inside a test matters.
 */
package com.daltavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowBuild;

/** The rules the jobs rest on, a test per class, related cases together. */
public class RulesTest extends AppCase {
    @Test
    public void profilesKeepNamesUniqueAndDeleteOnlyThePlayersOwnFiles() throws Exception {
        File r = root();
        // The list file holds one id, tab, name line per player; of these five only "1 Anna" and
        // "5 Bo B" survive: the id with a slash, the repeated id 1 and the blank name are dropped,
        // and the extra tab in "Bo\tB" becomes a space.
        write(Profiles.listFile(r), "1\tAnna\nx/y\tBad\n1\tTwice\n7\t \t\n5\tBo\tB\n");
        List<String[]> list = Profiles.list(r);
        assertEquals(2, list.size());
        assertEquals("Bo B", list.get(1)[1]);
        // The new player gets id 6, so the dropped line with id 7 takes no part in numbering.
        assertEquals("6", Profiles.add(r, "Cy"));
        assertEquals("That name is taken.", Profiles.nameProblem(Profiles.list(r), "ANNA", null));
        // Passing the id of the player who already holds the name lets it through, so the check
        // ignores case but skips that one player.
        assertNull(Profiles.nameProblem(Profiles.list(r), "ANNA", "1"));
        assertEquals("Type a name.", Profiles.nameProblem(list, " \t", null));
        // Names are cut to 24 characters, so the 26-letter alphabet loses its last two.
        assertEquals(24, Profiles.clean("abcdefghijklmnopqrstuvwxyz").length());
        // Player 1 becomes current, so the save and backup folders written at the root count as
        // theirs, while env.txt and player 5's folder under profiles must survive the delete.
        Profiles.choose(r, "1");
        write(new File(r, "save/main"), "s");
        write(new File(r, "save.bak-1/main"), "s");
        write(new File(r, "env.txt"), "K=V\n");
        write(new File(r, "profiles/5/save/main"), "s");
        Profiles.delete(r, "1", Arrays.asList(r));
        assertFalse(new File(r, "save").exists() || new File(r, "save.bak-1").exists());
        assertTrue(new File(r, "env.txt").exists() && new File(r, "profiles/5/save/main").exists());
        // With player 1 gone, the remaining player 5 becomes current.
        assertEquals("5", Profiles.current(r));
        // After Cy was added, players 5 and 6 remain; deleting 5 leaves only 6, and deleting 6
        // must throw rather than leave no player at all.
        try {
            Profiles.delete(r, "5", Arrays.asList(r));
            Profiles.delete(r, "6", Arrays.asList(r));
            fail("the last player was deleted");
        } catch (IOException e) {
            assertEquals("the last player cannot be deleted", e.getMessage());
        }
    }

    /**
     * A name ending in "/" becomes an empty folder entry; every other entry holds its own name as
     * content, so no file in these archives is empty.
     */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                if (!n.endsWith("/")) z.write(n.getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    /**
     * Expects install to throw an IOException with exactly the message why; if it succeeds, the
     * test fails naming the file.
     */
    void refused(byte[] data, String name, String why) {
        try {
            SaveImport.install(new ByteArrayInputStream(data), new File(root(), "save"), name);
            fail("imported " + name);
        } catch (IOException e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void saveImportRefusesWhatIsNotASaveAndLiftsTheSaveFolder() throws Exception {
        File tmp = root();
        // A non-archive is refused whether its name ends in .zip or starts with a dot, an empty
        // single file gets its own message, and one path climbing out with ".." rejects the whole
        // archive.
        refused("x".getBytes(), "save.zip", "the file is not a ZIP archive or a save file");
        refused("x".getBytes(), ".hidden", "the file is not a ZIP archive or a save file");
        refused(new byte[0], "main", "the save file is empty");
        refused(zip("../main"), "s.zip", "archive contains an invalid path");
        // The __MACOSX folder, .DS_Store files and bare folder entries do not count, so this
        // archive holds no save files.
        refused(zip("__MACOSX/main", "a/.DS_Store", "d/"), "s.zip", "archive contains no save files");
        // None of the refused imports may leave a save.pending folder behind.
        assertFalse(new File(tmp, "save.pending").exists());
        File save = new File(tmp, "save");
        // Only the folder holding the save files is lifted into save: readme.txt at the top level
        // is not counted, main and extra land directly in save without the top folder, and the
        // returned 2 and the sorted "extra, main" reflect that.
        assertEquals(2, SaveImport.install(new ByteArrayInputStream(
                zip("top/readme.txt", "top/slot/main", "top/slot/extra")), save, "s.zip"));
        assertEquals("extra, main", SaveImport.lastFiles);
        assertTrue(new File(save, "main").isFile() && !new File(save, "top").exists());
    }

    @Test
    public void padMappingKeepsOnlyWellFormedPairs() {
        // Keys are trimmed and uppercased; X (no value), the empty key, Y (zero code) and Z (not a
        // number) are dropped, and the later A:99 replaces 96 while A keeps its first place.
        Map<String, Integer> m = PadMapping.parse("A:96, b : 97,X:,:5,Y:0,Z:x,A:99");
        assertEquals(new ArrayList<>(Arrays.asList("A", "B")), new ArrayList<>(m.keySet()));
        assertEquals(99, (int) m.get("A"));
        assertEquals("A:99,B:97", PadMapping.serialize(m));
        // A null string gives an empty map instead of an exception.
        assertTrue(PadMapping.parse(null).isEmpty());
    }

    @Test
    public void translationsFallBackToTheSourceAndEnglish() {
        // The default locale is changed for this test and restored in finally, so a failed
        // assertion cannot leave it set for later tests.
        Locale phone = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            assertEquals("en", T.lang(app));
            Locale.setDefault(Locale.FRENCH);
            assertEquals("fr", T.lang(app));
            GameSettings.set(app, "DM_LANG", "xx");
            assertEquals("en", T.lang(app));
            assertEquals("No such line 7", T.t(app, "No such line %d", 7));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void theDriverCheckResumesFromItsJournal() {
        // The journal begins with a key line and a count; the count 2 comes back only when the key
        // matches, while a different key or a non-numeric count gives 0.
        assertEquals(2, DriverCheck.unfinished("k\n2\n", "k"));
        assertEquals(0, DriverCheck.unfinished("other\n2\n", "k"));
        assertEquals(0, DriverCheck.unfinished("k\nx\n", "k"));
        List<String> crashed = new ArrayList<>();
        List<String> lost = new ArrayList<>();
        Map<String, String> fixes = new LinkedHashMap<>();
        // Trace: t1 begins, ends ok and records K=V; t3 is logged as lost in a crash with X=1,
        // which joins the fixes; t2 begins and never gets a result, so it is counted as crashed
        // and as lost with the note that no setting came of it.
        DriverCheck.resume("attempt 0 skip \nbegin t1 A=1\nresult t1 ok\nfix t1 K=V\n"
                + "lost t3 crashed X=1\nattempt 1 skip t3\nbegin t2 B=2\n", crashed, fixes, lost);
        assertEquals(Arrays.asList("t3", "t2"), crashed);
        assertEquals(Arrays.asList("t3", "t2 (the app closed during it: no setting)"), lost);
        assertEquals("{K=V, X=1}", fixes.toString());
    }

    @Test
    public void theMaliLadderIsDueOnlyForThisVersionWithoutADriver() {
        // Comment lines, an empty key and a line without "=" are skipped, key and value are
        // trimmed, and the later panvk line replaces the earlier one.
        Map<String, String> f = MaliLadder.fields(Arrays.asList("# c", "=x", "junk", " app = 42 ",
                "panvk=shown", "panvk=offer"));
        assertEquals("{app=42, panvk=offer}", f.toString());
        // An empty driver path counts as no driver; a set path or a different version makes it not
        // due, and "042" does not match 42, so the value is not compared as a number.
        assertTrue(MaliLadder.due(f, 42, ""));
        assertFalse(MaliLadder.due(f, 42, "/d/lib.so"));
        assertFalse(MaliLadder.due(f, 420, null));
        assertFalse(MaliLadder.due(MaliLadder.fields(Arrays.asList("app=042", "panvk=offer")), 42, ""));
    }

    @Test
    public void driverSourcesAndTurnipPackagesAreKnownByName() {
        // The GPU name is matched first; with an empty name the profile string decides, and "high"
        // alone gives null. Element 1 holds the release list constant. Some GPU names give null,
        // and one family gives null at SDK 33 but a source at 34.
        assertTrue(DriverPackages.sourceFor("adreno (tm) 830", "none", 35)[0].contains("Turnip Gen8"));
        assertTrue(DriverPackages.sourceFor("", "sd8", 35)[0].contains("\"Turnip v…-R\" build"));
        assertNull(DriverPackages.sourceFor("", "high", 35));
        assertEquals(DriverPackages.PANVK_RELEASES, DriverPackages.sourceFor("mali-g57 mc2", "low", 35)[1]);
        assertNull(DriverPackages.sourceFor("mali-g520", "low", 35));
        assertEquals(DriverPackages.PANVK_FAUX_RELEASES, DriverPackages.sourceFor("immortalis-g925", "high", 35)[1]);
        assertNull(DriverPackages.sourceFor("xclipse 940", "high", 33));
        assertEquals(DriverPackages.RADV_XCLIPSE_RELEASES, DriverPackages.sourceFor("xclipse 940", "high", 34)[1]);
        // The choice goes by the file name alone: the first, third and fourth paths count, the
        // second does not.
        assertTrue(DriverPackages.adrenoOnly(new File("/d/x/vulkan.ad07xx.so")));
        assertFalse(DriverPackages.adrenoOnly(new File("/d/x/vulkan.adreno.so")));
        assertTrue(DriverPackages.adrenoOnly(new File("/d/mesa-turnip/libvulkan.so")));
        assertTrue(DriverPackages.adrenoOnly(new File("/d/x/libvulkan_freedreno.so")));
    }

    /**
     * Sets the chip model the shadow Build reports and returns element 0 of the device profile
     * built from it.
     */
    String chip(String soc) {
        ShadowBuild.setSystemOnChipModel(soc);
        return GameSettings.profile(app)[0];
    }

    @Test
    public void theDeviceProfileRanksChipsByTheirModel() {
        // Each model string is ranked as sd8, sd8old, sd7, sd6, high, mid or low, and an empty
        // model gives "none".
        assertEquals("sd8", chip("SM8550"));
        assertEquals("sd8old", chip("SM8450"));
        assertEquals("sd7", chip("SM7475"));
        assertEquals("sd6", chip("SDM845"));
        assertEquals("high", chip("MT6989"));
        assertEquals("mid", chip("MT6895"));
        assertEquals("low", chip("MT6789"));
        assertEquals("high", chip("s5e9925"));
        assertEquals("high", chip("Exynos2100"));
        assertEquals("low", chip("Exynos990"));
        assertEquals("mid", chip("Tensor G3"));
        assertEquals("none", chip(""));
        // For the first model, elements 4 and 6 of the profile are checked as well, as "8" and
        // "sgsr".
        ShadowBuild.setSystemOnChipModel("SM8550");
        assertEquals("8", GameSettings.profile(app)[4]);
        assertEquals("sgsr", GameSettings.profile(app)[6]);
    }

    @Test
    public void updatesAreNewerByTheirNumbers() {
        // Parts compare as numbers, so 10 beats 9 and 2.0 beats 1.99.99; a leading v is ignored
        // and a missing part counts as 0, so 1.2 equals v1.2.0 and is not newer. The -beta version
        // and the empty current one are not newer either.
        assertTrue(AppUpdater.newer("v1.10.0", "1.9.9"));
        assertTrue(AppUpdater.newer("2.0", "1.99.99"));
        assertFalse(AppUpdater.newer("1.2", "v1.2.0"));
        assertFalse(AppUpdater.newer("1.2.3-beta", "1.0.0"));
        assertFalse(AppUpdater.newer("1.3.0", ""));
        assertArrayEquals(new int[] { 1, 2, 0 }, AppUpdater.version("v1.2"));
    }

    /**
     * Encodes one protobuf field: the key is the field number shifted left by 3, with wire type 2
     * for a String or byte array (length, then bytes) or 0 for a Long sent as a varint. Example:
     * field(4, "draw") gives 0x22, 0x04 and the four letters. Any other value type fails the Long
     * cast.
     */
    static byte[] field(int number, Object value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean bytes = value instanceof byte[] || value instanceof String;
        varint(b, (long) number << 3 | (bytes ? 2 : 0));
        if (bytes) {
            byte[] v = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(b, v.length);
            b.write(v, 0, v.length);
        } else {
            varint(b, (Long) value);
        }
        return b.toByteArray();
    }

    /**
     * Writes v as a base-128 varint, low seven bits first, with the top bit set on every byte but
     * the last; the unsigned shift lets a negative value end. Example: 0x1234 gives 0xB4 then
     * 0x24.
     */
    static void varint(ByteArrayOutputStream b, long v) {
        while ((v & ~0x7fL) != 0) {
            b.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        b.write((int) v);
    }

    /**
     * Joins byte arrays, so a whole record can be built and then nested as the value of a
     * length-delimited field.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    @Test
    public void crashRecordsAreReadAndJudged() throws Exception {
        // The frame nests in the thread and the thread in the record; field 6 of the record names
        // thread 42, and only that thread is printed, not the empty thread 7. The frame prints as
        // the library's base name plus the field 1 address, with the function name and offset in
        // parentheses.
        byte[] frame = cat(field(1, 0x1234L), field(4, "draw"), field(5, 16L), field(6, "/system/lib64/libfoo.so"));
        byte[] thread = cat(field(1, 42L), field(2, "RenderThread"), field(4, frame));
        byte[] tomb = cat(field(6, 42L),
                field(10, cat(field(1, 11L), field(2, "SIGSEGV"), field(4, "SEGV_MAPERR"), field(8, 1L), field(9, 0xdeadL))),
                field(14, "boom"), field(16, cat(field(1, 7L), field(2, new byte[0]))),
                field(16, cat(field(1, 42L), field(2, thread))));
        assertEquals("signal 11 SIGSEGV SEGV_MAPERR fault addr 0xdead\nabort: boom\n"
                + "thread 42 \"RenderThread\"\n#00 libfoo.so+0x1234 (draw+16)\n", DebugBundle.tombstone(tomb));
        // Bytes that are plain text come back as they are, with a newline added.
        assertEquals("*** old\n", DebugBundle.tombstone("*** old".getBytes()));
        // An ANR counts; a low-memory kill counts at importance 100 (foreground) but not at 400
        // (cached); a self-exit counts with status 134 but not with 1.
        assertTrue(DebugBundle.crashed(exit(ApplicationExitInfo.REASON_ANR, 0, 400)));
        assertTrue(DebugBundle.crashed(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 0, 100)));
        assertFalse(DebugBundle.crashed(exit(ApplicationExitInfo.REASON_LOW_MEMORY, 0, 400)));
        assertTrue(DebugBundle.crashed(exit(ApplicationExitInfo.REASON_EXIT_SELF, 134, 100)));
        assertFalse(DebugBundle.crashed(exit(ApplicationExitInfo.REASON_EXIT_SELF, 1, 100)));
    }

    /**
     * Builds an exit record with just the reason, status and importance, the three values these
     * crashed checks vary.
     */
    static ApplicationExitInfo exit(int reason, int status, int importance) {
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setStatus(status)
                .setImportance(importance).build();
    }

    /**
     * Writes a shaders.pak holding only a 12-byte header: four letters, a 1 and three zeros, then
     * count as three little-endian bytes and a zero, so 900 becomes 0x84, 0x03, 0x00. The map gets
     * a comment line, a blank line and mapLines numbered lines; a negative mapLines writes no map
     * and leaves any old one in place.
     */
    static void pack(File dir, int count, int mapLines) throws IOException {
        byte[] h = { 'N', 'X', 'S', 'P', 1, 0, 0, 0, (byte) count, (byte) (count >> 8), (byte) (count >> 16), 0 };
        Files.write(new File(dir, "shaders.pak").toPath(), h);
        StringBuilder map = new StringBuilder("# shaders\n\n");
        for (int i = 0; i < mapLines; i++) map.append(i).append('\n');
        if (mapLines >= 0) write(new File(dir, "shader_map.tsv"), map.toString());
    }

    @Test
    public void aPackIsCompleteWithNineTenthsOfItsMap() throws Exception {
        File d = new File(root(), "pak");
        d.mkdirs();
        // 900 against 1000 numbered lines is exactly nine tenths and passes while 899 fails, so
        // the comment and blank line are not counted.
        pack(d, 900, 1000);
        assertTrue(SetupActivity.packComplete(d));
        pack(d, 899, 1000);
        assertFalse(SetupActivity.packComplete(d));
        // Without a map the count alone decides, 10000 being the least that passes; a pak too
        // short to hold the header passes as well.
        new File(d, "shader_map.tsv").delete();
        pack(d, 9999, -1);
        assertFalse(SetupActivity.packComplete(d));
        pack(d, 10000, -1);
        assertTrue(SetupActivity.packComplete(d));
        write(new File(d, "shaders.pak"), "NXS");
        assertTrue(SetupActivity.packComplete(d));
    }

    @Test
    public void modShadersAreDueWhenTheModsChange() throws Exception {
        File d = root();
        // With no mods folder nothing is due and the state is null.
        assertNull(SetupActivity.modShaderState(d));
        write(new File(d, "mods/romfs/a.shader"), "a");
        write(new File(d, "mods/B/romfs/b.shader"), "b");
        write(new File(d, "mods/-off/romfs/c.shader"), "c");
        write(new File(d, "mods/.hidden/romfs/c.shader"), "c");
        // Folders starting with "-" or "." are skipped, so only the two romfs folders count;
        // state[0] joins them with ':' and state[1] is the stamp that, once written to
        // mod_shaders_done, makes the state null.
        String[] state = SetupActivity.modShaderState(d);
        assertEquals(new File(d, "mods/romfs") + ":" + new File(d, "mods/B/romfs"), state[0]);
        write(new File(d, "mod_shaders_done"), state[1] + "\n");
        assertNull(SetupActivity.modShaderState(d));
        // Changing a shader's content makes the mods due again even though the file names stay the
        // same.
        write(new File(d, "mods/B/romfs/b.shader"), "bb");
        assertTrue(SetupActivity.modShaderState(d) != null);
        Profiles.deleteTree(new File(d, "mods"));
        // A mods folder holding only the index file gives two empty strings rather than null.
        write(new File(d, "mods/.trinity_index"), "");
        assertArrayEquals(new String[] { "", "" }, SetupActivity.modShaderState(d));
    }
}
