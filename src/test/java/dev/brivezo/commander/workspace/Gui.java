package dev.brivezo.commander.workspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import com.google.inject.Guice;

import dev.brivezo.commander.CommanderModule;

/** Test helpers: the program started from its module, and finding and pressing its components. */
public final class Gui {

	private Gui() {
	}

	/** Starts the workspaces from the program's module on {@code home} and waits until all are loaded. */
	public static WorkspaceManager start(Path home) throws Exception {
		Files.createDirectories(home);
		System.setProperty("commander.home", home.toString());
		var manager = Guice.createInjector(new CommanderModule()).getInstance(WorkspaceManager.class);
		manager.start();
		for (int i = 0; i < 200 && !edt(() -> manager.getActiveWorkspace() != null
				&& manager.getWorkspaces().stream().allMatch(w -> w.getActions() != null)); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		return manager;
	}

	public static void closeAll() throws Exception {
		edt(() -> {
			Arrays.stream(Window.getWindows()).forEach(Window::dispose);
			return null;
		});
	}

	public static <T> T edt(Callable<T> call) throws Exception {
		var result = new AtomicReference<T>();
		var error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				error.set(ex);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	static WorkspaceWindow window(Workspace workspace) {
		return (WorkspaceWindow) workspace.getActions();
	}

	/** The first component of {@code type} below {@code root} whose text is {@code text}. */
	public static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component child : root instanceof JMenu menu ? menu.getMenuComponents() : root.getComponents()) {
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton b && text.equals(b.getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container container) {
				T found = find(container, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the item or button reached by {@code path} (menus first) on the EDT, and waits until
	 * what it started has run.
	 */
	public static void click(Container root, String... path) throws Exception {
		edt(() -> {
			button(root, path).doClick();
			return null;
		});
		edt(() -> null);
	}

	/** Clicks it later, for one that opens a modal dialog. */
	static void clickLater(Container root, String... path) {
		SwingUtilities.invokeLater(() -> button(root, path).doClick());
	}

	private static AbstractButton button(Container root, String... path) {
		Container found = root;
		for (String text : path) {
			found = find(found, AbstractButton.class, text);
		}
		return (AbstractButton) found;
	}

	/** The showing dialog titled {@code title}, waited for. */
	public static JDialog dialog(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) {
					Thread.sleep(100);
					return d;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}
}
