/*
 * Tests start the GUI on a temporary home folder, then check which workspaces open, which one is
 * active and what settings.json holds after start and shutdown. startWith writes a settings file
 * with three workspaces, two of them shown, and a version 2 layout for "a", then calls Gui.start.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceStartupTest {

	@TempDir
	Path home;

	@AfterEach
	void close() throws Exception {
		// Runs after every test, even a failing one, so windows from one test do not carry into
		// the next.
		Gui.closeAll();
	}

	WorkspaceManager startWith(String active) throws Exception {
		// Workspace "a" gets a version 2 layout, which the quit test expects back unchanged, while
		// "b" has none and is saved with version 1.
		Files.writeString(home.resolve("settings.json"), """
				{"Workspaces": {"active": "%s", "shown": ["a", "b"],
				 "workspaces": [{"id": "a", "name": "A"}, {"id": "b", "name": "B"}, {"id": "c", "name": "C"}]},
				 "Workspaces.a": {"layout": {"version": 2, "panelKind": "tabs", "tabs": [1, 2]}}}
				""".formatted(active));
		return Gui.start(home);
	}

	@Test
	void anEmptyFolderStartsOneActiveOpenWorkspace() throws Exception {
		var manager = Gui.start(home);
		var workspace = manager.getActiveWorkspace();
		assertEquals(List.of(workspace), manager.getWorkspaces());
		assertEquals("First Default Workspace - Brivezo Commander", Gui.window(workspace).getTitle());
		assertTrue(manager.isOpen(workspace) && Gui.window(workspace).isShowing());
		assertTrue(Files.readString(home.resolve("settings.json")).contains("\"active\" : \"default\""));
	}

	@Test
	void restoresTheActiveAndTheShownWorkspacesAndKeepsATooNewLayoutOnQuit() throws Exception {
		var manager = startWith("b");
		assertEquals("B", manager.getActiveWorkspace().getName());
		// With shown ["a", "b"], A and B open and C stays closed, in list order.
		assertEquals(List.of(true, true, false), manager.getWorkspaces().stream().map(manager::isOpen).toList());
		assertEquals(List.of(true, true, false),
				manager.getWorkspaces().stream().map(w -> Gui.window(w).isShowing()).toList());
		Gui.edt(() -> {
			manager.shutdown();
			return null;
		});
		var saved = new ObjectMapper().readTree(home.resolve("settings.json").toFile());
		assertEquals(new ObjectMapper().readTree("{\"version\": 2, \"panelKind\": \"tabs\", \"tabs\": [1, 2]}"),
				saved.at("/Workspaces.a/layout"));
		assertEquals(1, saved.at("/Workspaces.b/layout/version").asInt());
		assertTrue(saved.at("/MainWindow.workspace.a/windowWidth").isInt());
	}

	@Test
	void anUnknownActiveIdFallsBackToTheFirst() throws Exception {
		// "gone" matches no id, so the first listed workspace, A, becomes active.
		assertEquals("A", startWith("gone").getActiveWorkspace().getName());
	}
}
