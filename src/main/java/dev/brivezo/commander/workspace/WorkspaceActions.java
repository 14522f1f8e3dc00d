package dev.brivezo.commander.workspace;

/** Workspace actions. */
public interface WorkspaceActions {

	/** Show every workspace. */
	void showAllWorkspaces();

	/** Hide every workspace except the active one. */
	void hideOtherWorkspaces();

	/** Rename the active workspace. */
	void renameWorkspace();

	/** Move to the next workspace. */
	void switchToNextWorkspace();

	/** Move to the previous workspace. */
	void switchToPreviousWorkspace();

	/** Create a new workspace. */
	void createWorkspace();

	/** Delete the active workspace. */
	void deleteWorkspace();

	/** Hide the active workspace. */
	void hideWorkspace();

	/** The current window state. */
	WindowState getWindowState();

	/** Rebuild the Workspace menu. */
	void refreshMenu();

	/** Turn the accent colour on or off. */
	void setAccentEnabled(boolean enabled);
}
