package dev.brivezo.commander.workspace;

/** What the workspace manager asks of a workspace's window. */
public interface WorkspaceActions {

	/** Show the window. */
	void showWindow();

	/** Bring the window to the front. */
	void raiseWindow();

	/** Retitle the window with the workspace's name. */
	void updateTitle();

	/** Hide the window. */
	void hideWindow();

	/** Close the window for good. */
	void closeWindow();

	/** Bring the window up to date with the workspace set. */
	void refresh();

	/** Apply the look and feel again. */
	void restyle();

	/** Repaint the window in the workspace's accent colour. */
	void applyAccent();

	/** The current window state. */
	WindowState getWindowState();

	/** Rebuild the Workspace menu. */
	void refreshMenu();

	/** Save the window's state; with {@code keep} also its layout. */
	void saveState(boolean keep);
}
