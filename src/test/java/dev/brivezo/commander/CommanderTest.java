/*
 * Checks that the switching keys bound by Commander.bindSwitchKeys work from the active window.
 * With three workspaces, Ctrl+Tab goes forward and Ctrl+Shift+Tab goes back, both wrapping at the
 * ends. Each key press and the read of the active name happen inside one event-thread task.
 */
package dev.brivezo.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.brivezo.commander.workspace.Gui;
import dev.brivezo.commander.workspace.WorkspaceManager;

class CommanderTest {

	@TempDir
	Path home;

	@AfterEach
	void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	void ctrlTabSwitchesWorkspacesFromAnyWindow() throws Exception {
		WorkspaceManager manager = Gui.start(home);
		Gui.edt(() -> {
			manager.newWorkspace();
			manager.newWorkspace();
			Commander.bindSwitchKeys(manager);
			return null;
		});
		// Each new workspace becomes active, so Workspace 3 is active here and one forward step
		// wraps round to the first workspace.
		assertEquals("First Default Workspace", press(manager, InputEvent.CTRL_DOWN_MASK));
		// From the first workspace a backward step wraps round to the last one, Workspace 3.
		assertEquals("Workspace 3", press(manager, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}

	private static String press(WorkspaceManager manager, int modifiers) throws Exception {
		return Gui.edt(() -> {
			var source = ((javax.swing.JFrame) manager.getActiveWorkspace().getActions()).getRootPane();
			// The event is handed to the current KeyboardFocusManager rather than to one
			// component, so it reaches the binding the way a real key press would from that
			// window.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
					new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_TAB, '\t'));
			return manager.getActiveWorkspace().getName();
		});
	}
}
