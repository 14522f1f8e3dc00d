package dev.brivezo.commander;

import com.formdev.flatlaf.FlatLightLaf;
import com.google.inject.Guice;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import dev.brivezo.commander.workspace.WorkspaceManager;

/** The start: sets up the look and feel, builds the program from its module and opens the workspaces. */
public final class Commander {

    private Commander() {
    }

    public static void main(String[] args) {
        FlatLightLaf.setup();
        var manager = Guice.createInjector(new CommanderModule()).getInstance(WorkspaceManager.class);
        bindSwitchKeys(manager);
        manager.start();
    }

    /**
     * Ctrl+Tab and Ctrl+Shift+Tab switch workspaces from any window. Tab is a focus key, so the
     * keys are taken before focus traversal sees them.
     */
    static void bindSwitchKeys(WorkspaceManager manager) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getKeyCode() != KeyEvent.VK_TAB || !e.isControlDown()) {
                return false;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (e.isShiftDown()) {
                    manager.switchPrevious();
                } else {
                    manager.switchNext();
                }
            }
            return true;
        });
    }
}
