/*
 * Builds a workspace's frame from stored settings and keeps its session in step with it. The
 * constructor restores the panel directories and the focused side from the layout snapshot, and
 * restores size, position and divider from the scoped MainWindow keys. Directory changes and
 * snapshots go through trackDirectory, which copies the last-focused panel's directory into the
 * session. saveState writes getWindowState through WorkspaceSettings.
 */
package dev.brivezo.commander.workspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.sound.SoundSetting;

/**
 * A workspace's window: its Workspace and Settings menus, a strip in its accent colour, and two
 * file panels side by side. It is created hidden; the manager shows, hides and raises it.
 */
final class WorkspaceWindow extends JFrame implements WorkspaceActions {

	/**
	 * Side names by panel index: SIDES[i] names panels[i], with left at 0 and right at 1.
	 */
	private static final String[] SIDES = {"left", "right"};

	private final WorkspaceManager manager;
	private final WorkspaceSettings settings;
	private final WorkspaceScope scope;
	private final WorkspaceSession session;
	private final WorkspaceMenu menu;
	private final JPanel accentStrip = new JPanel();
	private final JFileChooser[] panels = new JFileChooser[2];
	private final JSplitPane split;
	/** The side focused last; until the window is first shown, the restored one. */
	private String focusedSide;
	/**
	 * Set in windowOpened; until then focusedSide() keeps the restored side instead of reading the
	 * focus owner.
	 */
	private boolean opened;

	WorkspaceWindow(WorkspaceManager manager, WorkspaceSettings settings, SettingsStore store, SoundSetting sound,
					WorkspaceScope scope, WorkspaceSession session) {
		this.manager = manager;
		this.settings = settings;
		this.scope = scope;
		this.session = session;
		// Tags the root pane so that ScopeIds.idOf(this) gives back this workspace's id.
		getRootPane().putClientProperty(ScopeIds.KEY, scope.getId());

		menu = new WorkspaceMenu(manager, scope, () -> this);
		JMenu settingsMenu = new JMenu("Settings");
		JMenuItem soundItem = new JMenuItem("Sound…");
		soundItem.addActionListener(e -> sound.choose(this));
		settingsMenu.add(soundItem);
		JMenuBar bar = new JMenuBar();
		bar.add(menu.getMenu());
		bar.add(settingsMenu);
		setJMenuBar(bar);

		WorkspaceLayout layout = settings.loadLayoutSnapshot(scope, "split");
		panels[0] = panel(layout.getLeftPath());
		panels[1] = panel(layout.getRightPath());
		// Any stored value other than "right", null included, restores the left side.
		focusedSide = "right".equals(layout.getFocusedSide()) ? "right" : "left";
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panels[0], panels[1]);
		accentStrip.setPreferredSize(new Dimension(0, 4));
		add(accentStrip, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);

		String mainWindow = scope.scopedKey("MainWindow");
		// A default applies when a key is missing or is not an Integer; with the default width
		// 1100, the divider starts at 550.
		int width = store.getOrDefault(mainWindow, "windowWidth", 1100);
		setSize(width, store.getOrDefault(mainWindow, "windowHeight", 700));
		// The position is restored only when both coordinates are stored Integers; otherwise the
		// platform places the window.
		if (store.get(mainWindow, "windowX") instanceof Integer x && store.get(mainWindow, "windowY") instanceof Integer y) {
			setLocation(x, y);
		} else {
			setLocationByPlatform(true);
		}
		setExtendedState(store.getOrDefault(mainWindow, "extendedState", NORMAL));
		split.setDividerLocation(store.getOrDefault(scope.scopedKey("MainWindow.SplitPanel.splitPanel"),
				"dividerLocation", width / 2));
		// Runs before the window has opened, so the session's directory comes from the restored
		// side's panel.
		trackDirectory();

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Puts focus in the restored side's panel, then lets focusedSide() follow the real
				// focus owner.
				panels["left".equals(focusedSide) ? 0 : 1].requestFocusInWindow();
				opened = true;
			}

			@Override
			public void windowActivated(WindowEvent e) {
				manager.focusId(scope.getId());
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// The close box hides the workspace while another is on screen; the last one quits.
				if (!manager.closeWorkspace(scope.getId())) {
					manager.shutdown();
					System.exit(0);
				}
			}
		});
		updateTitle();
		applyAccent();
	}

	private JFileChooser panel(String path) {
		JFileChooser chooser = new JFileChooser(path); // the home folder when null
		chooser.setControlButtonsAreShown(false);
		// Each directory change in either panel re-syncs the session, although only the focused
		// side's directory is stored there.
		chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, e -> trackDirectory());
		return chooser;
	}

	/** The side whose panel was focused last. */
	private String focusedSide() {
		// Before the window opens, the owner is null, so the loop changes nothing and the restored
		// side is returned.
		Component owner = opened ? getMostRecentFocusOwner() : null;
		for (int i = 0; i < panels.length; i++) {
			// A panel counts when the owner is that panel or lies inside it; if neither matches,
			// the earlier side stays.
			if (owner != null && SwingUtilities.isDescendingFrom(owner, panels[i])) {
				focusedSide = SIDES[i];
			}
		}
		return focusedSide;
	}

	/** Keeps the session's directory at the focused panel's. */
	private void trackDirectory() {
		session.setDirectory(path(panels["left".equals(focusedSide()) ? 0 : 1]));
	}

	private static String path(JFileChooser chooser) {
		return chooser.getCurrentDirectory().getPath();
	}

	@Override
	public void showWindow() {
		// Only the active workspace takes the focus when it comes on screen.
		setAutoRequestFocus(scope.isActive());
		setVisible(true);
	}

	@Override
	public void raiseWindow() {
		// Clears only the iconified bit, so a maximized window that was minimized comes back
		// maximized.
		if ((getExtendedState() & ICONIFIED) != 0) {
			setExtendedState(getExtendedState() & ~ICONIFIED);
		}
		toFront();
		requestFocus();
	}

	@Override
	public void updateTitle() {
		setTitle(scope.getName() + " - Brivezo Commander");
	}

	@Override
	public void hideWindow() {
		setVisible(false);
	}

	@Override
	public void closeWindow() {
		dispose();
	}

	@Override
	public void refresh() {
		refreshMenu();
	}

	@Override
	public void restyle() {
		SwingUtilities.updateComponentTreeUI(this);
	}

	@Override
	public void applyAccent() {
		String accent = scope.getAccent();
		// A null accent hides the strip; revalidate makes the 4-pixel row appear or go.
		accentStrip.setVisible(accent != null);
		if (accent != null) {
			accentStrip.setBackground(Color.decode(accent));
		}
		revalidate();
		repaint();
	}

	@Override
	public WindowState getWindowState() {
		// Refreshes focusedSide and the session's directory, so the snapshot names the panel
		// focused last.
		trackDirectory();
		return new WindowState().width(getWidth()).height(getHeight()).x(getX()).y(getY())
				.extendedState(getExtendedState()).dividerLocation(split.getDividerLocation())
				.leftPath(path(panels[0])).rightPath(path(panels[1])).focusedSide(focusedSide)
				.pluginState(session.getPluginState());
	}

	@Override
	public void refreshMenu() {
		menu.rebuild();
	}

	@Override
	public void saveState(boolean keep) {
		WindowState state = getWindowState();
		settings.saveWindowState(scope, state);
		// The layout snapshot is written only when keep is true, as panel kind "split" with the
		// state's paths, side and plugin state.
		if (keep) {
			// saveLayout leaves a layout that a newer version stored untouched.
			settings.saveLayout(scope.getId(), WorkspaceLayout.of("split", state.leftPath(), state.rightPath(),
					state.focusedSide(), state.pluginState()));
		}
	}
}
