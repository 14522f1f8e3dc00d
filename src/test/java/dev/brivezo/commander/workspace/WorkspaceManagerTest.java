/*
 * Drives WorkspaceManager and its workspace windows through their own menus, dialogs and key
 * bindings, after Gui.start on a temporary home. Each test starts with three workspaces, "First
 * Default Workspace", "Workspace 2" and "Workspace 3", with the first one active, and every window
 * is closed afterwards. Actions go through Gui.click, which clicks on the event thread and then
 * waits one more event-thread turn. Actions that open a modal dialog use clickLater, so the test
 * thread stays free to find the dialog by its title. The checks read names, order, accent, open
 * count, window state and the saved settings.json.
 */
package dev.brivezo.commander.workspace;

import static dev.brivezo.commander.workspace.Gui.click;
import static dev.brivezo.commander.workspace.Gui.clickLater;
import static dev.brivezo.commander.workspace.Gui.dialog;
import static dev.brivezo.commander.workspace.Gui.edt;
import static dev.brivezo.commander.workspace.Gui.find;
import static dev.brivezo.commander.workspace.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceManagerTest {

	@TempDir
	Path home;
	WorkspaceManager manager;

	@BeforeEach
	void startThreeWorkspaces() throws Exception {
		manager = Gui.start(home);
		edt(() -> {
			manager.newWorkspace();
			manager.newWorkspace();
			// Each new workspace becomes active, so this switches back to the first one.
			return manager.switchToIndex(0);
		});
	}

	@AfterEach
	void close() throws Exception {
		Gui.closeAll();
	}

	WorkspaceWindow active() {
		return window(manager.getActiveWorkspace());
	}

	String activeName() {
		return manager.getActiveWorkspace().getName();
	}

	List<String> names() {
		return manager.getWorkspaces().stream().map(Workspace::getName).toList();
	}

	@Test
	void switchesByMenuItemAndDigitKey() throws Exception {
		// Menu items read as the one-based position, two spaces, then the name, so "2  Workspace
		// 2" is the second workspace.
		click(active().getJMenuBar(), "2  Workspace 2");
		assertEquals("Workspace 2", activeName());
		assertTrue(active().isShowing());
		edt(() -> {
			var root = active().getRootPane();
			// processKeyBindings hands the event straight to the window's key bindings, using
			// whatever modifier MenuKeys reports so that it matches the bound key.
			SwingUtilities.processKeyBindings(new KeyEvent(root, KeyEvent.KEY_PRESSED, 0,
					MenuKeys.modifierKey(), KeyEvent.VK_3, '3'));
			return null;
		});
		assertEquals("Workspace 3", activeName());
		// Switching by menu or by key hides the previous window, so only one window stays open.
		assertEquals(1, manager.getOpenCount());
	}

	@Test
	void switchesFromTheDialogByButtonAndDoubleClick() throws Exception {
		clickLater(active().getJMenuBar(), "Manage workspaces…");
		var dialog = dialog("Manage Workspaces");
		var list = find(dialog, JList.class, null);
		edt(() -> {
			// Index 1 is the second row, Workspace 2, which "Switch to" activates before the
			// dialog is disposed.
			list.setSelectedIndex(1);
			return null;
		});
		click(dialog, "Switch to");
		assertEquals("Workspace 2", activeName());
		assertFalse(dialog.isDisplayable());

		clickLater(active().getJMenuBar(), "Manage workspaces…");
		var again = find(dialog("Manage Workspaces"), JList.class, null);
		edt(() -> {
			again.setSelectedIndex(2);
			// A MOUSE_CLICKED event with a click count of 2 acts as a double-click on the third
			// row, and it switches without any button.
			again.dispatchEvent(new MouseEvent(again, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			return null;
		});
		assertEquals("Workspace 3", activeName());
	}

	@Test
	void createsANewWorkspaceFromTheMenu() throws Exception {
		var first = active();
		click(first.getJMenuBar(), "New workspace");
		// The fourth workspace is added at the end, becomes active with its name plus " - " and
		// the program name as the title, and the previous window is hidden.
		assertEquals(List.of("First Default Workspace", "Workspace 2", "Workspace 3", "Workspace 4"), names());
		assertEquals("Workspace 4 - Brivezo Commander", active().getTitle());
		assertFalse(first.isShowing());
	}

	@Test
	void renamesAndFallsBackToANumberForABlankName() throws Exception {
		rename("Notes");
		assertEquals("Notes - Brivezo Commander", active().getTitle());
		// A blank name falls back to a numbered name; here the first workspace becomes "Workspace
		// 4", and that name is written to settings.json.
		rename("  ");
		assertEquals("Workspace 4", activeName());
		assertTrue(Files.readString(home.resolve("settings.json")).contains("Workspace 4"));
	}

	void rename(String name) throws Exception {
		clickLater(active().getJMenuBar(), "Rename workspace…");
		var input = dialog("Rename Workspace");
		edt(() -> {
			find(input, JTextField.class, null).setText(name);
			return null;
		});
		click(input, "OK");
	}

	@Test
	void recolorsFromTheMenuAndTheDialog() throws Exception {
		click(active().getJMenuBar(), "Green");
		// The Green item stores its accent in upper-case hex. The content pane's first component
		// shows the accent: it is visible with that background, and hidden when there is no
		// accent.
		assertEquals("#22A06B", manager.getActiveWorkspace().getAccent());
		assertTrue(active().getContentPane().getComponent(0).isVisible());
		assertEquals(java.awt.Color.decode("#22A06B"), active().getContentPane().getComponent(0).getBackground());

		clickLater(active().getJMenuBar(), "Manage workspaces…");
		var dialog = dialog("Manage Workspaces");
		// "Color…" opens a popup menu. After a short wait the popup is the first element of the
		// menu selection path, and "No color" clears the accent.
		click(dialog, "Color…");
		Thread.sleep(200);
		edt(() -> {
			var popup = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
			find(popup, JMenuItem.class, "No color").doClick();
			return null;
		});
		assertNull(manager.getActiveWorkspace().getAccent());
		assertFalse(active().getContentPane().getComponent(0).isVisible());
		click(dialog, "Done");
	}

	@Test
	void duplicatesWithGeometryAndTheSourceDirectory() throws Exception {
		Path dir = Files.createDirectories(home.resolve("docs"));
		var source = active();
		edt(() -> {
			// The source gets explicit bounds, a left chooser directory and focus before the
			// duplicate is made; the copy must take the same bounds and left path, and its name
			// gets " (copy)" appended.
			source.setBounds(40, 50, 900, 600);
			var left = find(source, javax.swing.JFileChooser.class, null);
			left.setCurrentDirectory(dir.toFile());
			left.requestFocusInWindow();
			return null;
		});
		click(source.getJMenuBar(), "Duplicate workspace");
		assertEquals("First Default Workspace (copy)", activeName());
		var copy = active();
		assertEquals(source.getBounds(), copy.getBounds());
		assertEquals(dir.toString(), copy.getWindowState().leftPath());
	}

	@Test
	void deletesAfterConfirmingButNeverTheLast() throws Exception {
		clickLater(active().getJMenuBar(), "Delete workspace…");
		// Confirming deletes the active first workspace and makes the next one, Workspace 2,
		// active.
		click(dialog("Delete Workspace"), "Delete");
		assertEquals(List.of("Workspace 2", "Workspace 3"), names());
		assertEquals("Workspace 2", activeName());
		// Deleting index 1 leaves only Workspace 2. Deleting that last one is refused with false,
		// and its menu item is disabled.
		edt(() -> manager.deleteWorkspace(manager.getWorkspaces().get(1).getId()));
		assertFalse(edt(() -> manager.deleteWorkspace(manager.getActiveWorkspace().getId())));
		assertFalse(find(active().getJMenuBar(), JMenuItem.class, "Delete workspace…").isEnabled());
	}

	@Test
	void showsAlongsideHidesAndShowsAll() throws Exception {
		var first = active();
		click(first.getJMenuBar(), "2  Workspace 2");
		var second = active();
		assertFalse(first.isShowing());
		click(second.getJMenuBar(), "1  First Default Workspace");
		assertEquals(1, manager.getOpenCount());
		// A single open window cannot be closed, so closeWorkspace answers false.
		assertFalse(edt(() -> manager.closeWorkspace(manager.getActiveWorkspace().getId())));

		click(first.getJMenuBar(), "2  Workspace 2");
		click(second.getJMenuBar(), "1  First Default Workspace");
		// Show all opens all three windows, and hiding the active one moves activation to
		// Workspace 2. "Hide other workspaces" and switching both leave one window open. "Show
		// alongside" then opens Workspace 2 without hiding the first.
		click(first.getJMenuBar(), "Show all workspaces");
		assertEquals(3, manager.getOpenCount());
		assertTrue(second.isShowing());
		click(first.getJMenuBar(), "Hide this workspace");
		assertFalse(first.isShowing());
		assertEquals("Workspace 2", activeName());
		click(second.getJMenuBar(), "Hide other workspaces");
		assertEquals(1, manager.getOpenCount());
		click(second.getJMenuBar(), "3  Workspace 3");
		assertEquals(1, manager.getOpenCount());
		click(active().getJMenuBar(), "1  First Default Workspace");
		click(first.getJMenuBar(), "Show alongside", "2  Workspace 2");
		assertTrue(first.isShowing() && second.isShowing());
		// The saved shown list starts with "default", the first workspace's id, followed by the
		// workspace shown alongside.
		assertTrue(Files.readString(home.resolve("settings.json")).contains("\"shown\" : [ \"default\", \""));
	}

	@Test
	void walksPreviousAndNext() throws Exception {
		// Next goes from the first workspace to the second. Two Previous steps then pass the first
		// and wrap to the third.
		click(active().getJMenuBar(), "Next workspace");
		assertEquals("Workspace 2", activeName());
		click(active().getJMenuBar(), "Previous workspace");
		click(active().getJMenuBar(), "Previous workspace");
		assertEquals("Workspace 3", activeName());
	}

	@Test
	void movesByMenuAndDialogAndTheNumbersFollow() throws Exception {
		// Moving right swaps the workspace with its neighbour, and the menu numbers follow the new
		// positions: the moved workspace's item now reads "2  …" and is selected as the active
		// one.
		click(active().getJMenuBar(), "Move workspace right");
		assertEquals(List.of("Workspace 2", "First Default Workspace", "Workspace 3"), names());
		assertTrue(find(active().getJMenuBar(), JMenuItem.class, "2  First Default Workspace").isSelected());
		click(active().getJMenuBar(), "Move workspace left");
		assertEquals("First Default Workspace", names().get(0));

		clickLater(active().getJMenuBar(), "Manage workspaces…");
		var dialog = dialog("Manage Workspaces");
		// Two "Move down" clicks take the first workspace to the end, and "Move up" brings it back
		// to the middle.
		click(dialog, "Move down");
		click(dialog, "Move down");
		assertEquals("First Default Workspace", names().get(2));
		click(dialog, "Move up");
		assertEquals("First Default Workspace", names().get(1));
		edt(() -> {
			// Running the root pane's "closeWorkspaceDialog" action directly, as its key binding
			// would, must dispose of the dialog.
			dialog.getRootPane().getActionMap().get("closeWorkspaceDialog").actionPerformed(null);
			return null;
		});
		assertFalse(dialog.isDisplayable());
	}

	@Test
	void restoresEverythingAfterARestart() throws Exception {
		Path left = Files.createDirectories(home.resolve("left"));
		Path right = Files.createDirectories(home.resolve("right"));
		// Opens Workspace 3 alongside, sets its bounds, divider, both directories and right-side
		// focus, marks it as used last and shuts down. A new start on the same home must restore
		// the active workspace, two open windows and every one of those values.
		click(active().getJMenuBar(), "Show alongside", "3  Workspace 3");
		// Found by position: without a window manager, X may hand the focus back to the first window.
		var third = window(manager.getWorkspaces().get(2));
		edt(() -> {
			third.setBounds(30, 40, 1400, 500);
			return null;
		});
		// The pauses let the new bounds and focus take effect before the state is saved.
		Thread.sleep(300);
		edt(() -> {
			var split = find(third, javax.swing.JSplitPane.class, null);
			split.setDividerLocation(650);
			((javax.swing.JFileChooser) split.getLeftComponent()).setCurrentDirectory(left.toFile());
			((javax.swing.JFileChooser) split.getRightComponent()).setCurrentDirectory(right.toFile());
			split.getRightComponent().requestFocusInWindow();
			return null;
		});
		Thread.sleep(300);
		edt(() -> {
			manager.focusId(manager.getWorkspaces().get(2).getId()); // the window used last, as its activation does
			manager.shutdown();
			return null;
		});
		// Every window is disposed before the second start, so only windows restored from settings
		// exist afterwards.
		Gui.closeAll();
		manager = Gui.start(home);
		assertEquals("Workspace 3", activeName());
		assertEquals(2, manager.getOpenCount());
		var state = active().getWindowState();
		assertEquals(List.of(30, 40, 1400, 500, 650), List.of(state.x(), state.y(), state.width(), state.height(),
				state.dividerLocation()));
		assertEquals(List.of(left.toString(), right.toString(), "right"),
				List.of(state.leftPath(), state.rightPath(), state.focusedSide()));
	}

	@Test
	void createsAtADirectoryRestoresAndRestylesWhenCalled() throws Exception {
		Path dir = Files.createDirectories(home.resolve("at"));
		Files.writeString(dir.resolve("a.txt"), "a");
		// Given a file path, the new workspace opens both panels at the file's directory, and its
		// window opens next to the current one.
		var created = edt(() -> manager.createWorkspaceAt(true, dir.resolve("a.txt").toString()));
		var state = window(created).getWindowState();
		assertEquals(List.of(dir.toString(), dir.toString()), List.of(state.leftPath(), state.rightPath()));
		assertEquals(2, manager.getOpenCount());

		var hidden = window(manager.getWorkspaces().get(1)); // never active here, wherever X moves the focus
		edt(() -> {
			// After the switch to FlatDarkLaf, restyleAll must restyle even a hidden window so
			// that its background matches the new Panel.background, and restoreActive must clear
			// the active window's iconified bit.
			javax.swing.UIManager.setLookAndFeel(new com.formdev.flatlaf.FlatDarkLaf());
			manager.restyleAll();
			active().setExtendedState(java.awt.Frame.ICONIFIED);
			manager.restoreActive();
			return null;
		});
		// One more event-thread turn lets work queued by the restyle and the restore run before
		// the checks.
		edt(() -> null);
		assertEquals(javax.swing.UIManager.getColor("Panel.background"), hidden.getContentPane().getBackground());
		assertEquals(0, active().getExtendedState() & java.awt.Frame.ICONIFIED);
		edt(() -> {
			// Puts the light look back so that later tests in the same JVM do not start with the
			// dark one.
			javax.swing.UIManager.setLookAndFeel(new com.formdev.flatlaf.FlatLightLaf());
			return null;
		});
	}
}
