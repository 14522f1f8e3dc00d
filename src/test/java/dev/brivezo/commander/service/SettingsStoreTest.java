/*
 * Tests SettingsStore, which keeps named sections of key/value pairs in settings.json under the
 * directory named by the commander.home system property. Values are written through one instance
 * and read through a new one, so a check passes only if the value reached the file. The tests
 * cover merging saves, removing a section, typed defaults, and a file that is corrupt or cannot be
 * written.
 */
package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsStoreTest {

    @TempDir
    Path home;

    @BeforeEach
    void useHome() {
        // Set before each test because every new SettingsStore takes its file location from this
        // property.
        System.setProperty("commander.home", home.toString());
    }

    @Test
    void saveMergesIntoTheSectionAndIsReadBack() {
        var store = new SettingsStore();
        store.save("Window", Map.of("width", 800, "title", "a"));
        // This save names only width, so the title from the first save must still be there: a save
        // merges keys into the section instead of replacing it.
        store.save("Window", Map.of("width", 900));
        var reread = new SettingsStore();
        assertEquals(900, reread.get("Window", "width"));
        assertEquals("a", reread.get("Window", "title"));
    }

    @Test
    void removeDropsTheSection() {
        var store = new SettingsStore();
        store.save("Gone", Map.of("k", "v"));
        store.save("Kept", Map.of("k", "v"));
        store.remove("Gone");
        assertNull(new SettingsStore().get("Gone", "k"));
        assertEquals("v", new SettingsStore().get("Kept", "k"));
    }

    @Test
    void getOrDefaultFallsBackForAnAbsentOrOtherTypedValue() {
        var store = new SettingsStore();
        store.save("S", Map.of("flag", "yes", "on", false));
        // "flag" holds a String, not a Boolean, so the TRUE default comes back. "on" holds false
        // of the right type, so it wins over the default.
        assertEquals(true, store.getOrDefault("S", "flag", Boolean.TRUE));
        assertEquals(true, store.getOrDefault("S", "missing", Boolean.TRUE));
        assertEquals(false, store.getOrDefault("S", "on", Boolean.TRUE));
    }

    @Test
    void anUnreadableFileReadsAsEmptyAndAnUnwritableOneThrows() throws Exception {
        // A file that is not JSON reads as empty settings instead of failing.
        Files.writeString(home.resolve("settings.json"), "{not json");
        assertNull(new SettingsStore().get("S", "k"));

        Files.delete(home.resolve("settings.json"));
        // A directory with the file's name makes the write fail, and save reports that as a
        // RuntimeException.
        Files.createDirectory(home.resolve("settings.json"));
        assertThrows(RuntimeException.class, () -> new SettingsStore().save("S", Map.of("k", "v")));
    }
}
