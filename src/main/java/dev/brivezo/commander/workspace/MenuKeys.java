package dev.brivezo.commander.workspace;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/** The Workspace menu's shortcuts; no two items share a stroke. */
final class MenuKeys {

	private MenuKeys() {
	}

	/** The platform's menu shortcut mask (Ctrl, or Command on a Mac). */
	static int modifierKey() {
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	/** Modifier+1 to Modifier+9 for the first nine workspaces; {@code null} after. */
	static KeyStroke digitKey(int index) {
		return index < 9 ? KeyStroke.getKeyStroke(KeyEvent.VK_1 + index, modifierKey()) : null;
	}

	static KeyStroke duplicateKey() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_D, modifierKey() | InputEvent.SHIFT_DOWN_MASK);
	}

	static KeyStroke previousKey() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, modifierKey());
	}

	static KeyStroke nextKey() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, modifierKey());
	}

	static KeyStroke moveLeftKey() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, modifierKey() | InputEvent.SHIFT_DOWN_MASK);
	}

	static KeyStroke moveRightKey() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, modifierKey() | InputEvent.SHIFT_DOWN_MASK);
	}

	/** Whether the focused text component binds this key stroke itself, so editing wins. */
	static boolean isReserved(KeyEvent event) {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent text
				&& text.getInputMap().get(KeyStroke.getKeyStrokeForEvent(event)) != null;
	}
}
