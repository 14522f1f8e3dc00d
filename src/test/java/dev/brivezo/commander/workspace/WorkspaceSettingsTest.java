/*
 * Tests WorkspaceSettings, which reads and writes workspace data through SettingsStore; both come
 * from one injector on a temporary home. Values, including malformed ones, are planted directly
 * with store.save and read back through the settings methods to check how they are cleaned: the
 * roster, shown ids, focused side, versioned layouts and per-workspace deletion. The accent rules
 * in WorkspaceAccents are checked too.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.inject.Guice;

import dev.brivezo.commander.CommanderModule;
import dev.brivezo.commander.service.SettingsStore;

class WorkspaceSettingsTest {

	@TempDir
	Path home;
	SettingsStore store;
	WorkspaceSettings settings;

	@BeforeEach
	void create() {
		System.setProperty("commander.home", home.toString());
		var injector = Guice.createInjector(new CommanderModule());
		store = injector.getInstance(SettingsStore.class);
		settings = injector.getInstance(WorkspaceSettings.class);
	}

	@Test
	void rosterDropsEntriesWithoutIdAndLaterDuplicates() {
		// The entry without an id, the second "a" and the non-map "junk" are dropped. The blank
		// name of "b" falls back to its id, and its accent is upper-cased.
		store.save("Workspaces", Map.of("workspaces", List.of(Map.of("id", "a", "name", "A"), Map.of("name", "x"),
				Map.of("id", "a", "name", "again"), Map.of("id", "b", "name", " ", "accent", "#abcdef"), "junk")));
		assertEquals(List.of(new WorkspaceRecord("a", "A"), new WorkspaceRecord("b", "b", "#ABCDEF")),
				settings.loadWorkspaces());
	}

	@Test
	void shownIdsDropBlanksAndRepeats() {
		// Shown ids keep the first occurrence in order and drop empty and non-string values: "a",
		// "", "a", 3, "b" gives a, b.
		store.save("Workspaces", Map.of("shown", List.of("a", "", "a", 3, "b")));
		assertEquals(List.of("a", "b"), settings.loadShownIds());
	}

	@Test
	void onlyLeftOrRightIsAFocusedSide() {
		// The match is case-sensitive: "right" is accepted, but "LEFT" reads as null.
		store.save(WorkspaceSettings.sectionOf("a"), Map.of("focusedSide", "LEFT"));
		store.save(WorkspaceSettings.sectionOf("b"), Map.of("focusedSide", "right"));
		assertEquals(Arrays.asList(null, "right"), List.of("a", "b").stream().map(settings::loadFocusedSide).toList());
	}

	@Test
	void aVersionOneLayoutRoundTripsAndANewerOneIsLeftAlone() {
		var layout = WorkspaceLayout.of("split", "/l", "/r", "right", Map.of("k", "v"));
		// A layout saved here reads back equal. A stored layout with version 2 loads as null, and
		// neither saveLayout nor saveWindowState overwrites it; the window-state save then writes
		// no focusedSide either.
		settings.saveLayout("a", layout);
		assertEquals(layout, settings.loadLayout("a"));

		Map<String, Object> newer = Map.of("version", 2, "leftPath", "/x");
		store.save(WorkspaceSettings.sectionOf("b"), Map.of("layout", newer));
		assertNull(settings.loadLayout("b"));
		settings.saveLayout("b", layout);
		settings.saveWindowState(new WorkspaceScope("b", "B"), new WindowState().layout(layout.getData()));
		assertEquals(newer, store.get(WorkspaceSettings.sectionOf("b"), "layout"));
		assertNull(store.get(WorkspaceSettings.sectionOf("b"), "focusedSide"));
	}

	@Test
	void theSnapshotIsDerivedFromThePanelPathsWhenNoLayoutIsStored() {
		var scope = new WorkspaceScope("a", "A");
		// With no stored layout, the snapshot is built from the saved panel paths and focused
		// side, with empty extra data.
		settings.saveWindowState(scope, new WindowState().leftPath("/l").rightPath("/r").focusedSide("right"));
		assertEquals(WorkspaceLayout.of("split", "/l", "/r", "right", Map.of()), settings.loadLayoutSnapshot(scope, "split"));
	}

	@Test
	void accentsAreNormalizedAndTheLeastUsedComesNext() {
		// normalize upper-cases "#" plus six hex digits, and returns null for a missing "#", a
		// non-hex digit, a blank string or null.
		assertEquals("#ABCDEF", WorkspaceAccents.normalize("#abcDEF"));
		assertEquals(Arrays.asList(null, null, null, null), Arrays.asList("abcdef", "#abcdeg", " ", null).stream()
				.map(WorkspaceAccents::normalize).toList());
		var palette = new ArrayList<>(WorkspaceAccents.PALETTE.values());
		// With no accents in use, the first palette colour comes next.
		assertEquals(palette.get(0), WorkspaceAccents.nextAccent(List.of()));
		palette.add(palette.get(0));
		palette.add(null);
		// Here every palette colour is used once, the first one a second time, and the null is
		// ignored. So the first of the least-used colours in palette order, palette.get(1), comes
		// next.
		assertEquals(palette.get(1), WorkspaceAccents.nextAccent(palette));
	}

	@Test
	void deletingRemovesTheScopedSectionsButNeverTheDefaults() {
		// For "a", deletion removes its workspace section and the "MainWindow.workspace.a" key.
		// For "default" the workspace section goes too, but the unscoped "MainWindow" section,
		// which is the default scope's key, is kept.
		var keys = List.of("MainWindow");
		for (var id : List.of("default", "a")) {
			var scope = new WorkspaceScope(id, id);
			store.save(scope.scopedKey("MainWindow"), Map.of("windowWidth", 1));
			store.save(WorkspaceSettings.sectionOf(id), Map.of("focusedSide", "left"));
			settings.deleteWorkspaceData(scope, keys);
			assertNull(settings.loadFocusedSide(id));
		}
		assertNotNull(store.get("MainWindow", "windowWidth"));
		assertNull(store.get("MainWindow.workspace.a", "windowWidth"));
	}
}
