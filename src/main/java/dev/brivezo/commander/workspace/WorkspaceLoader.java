package dev.brivezo.commander.workspace;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.sound.SoundSetting;

/** Creates each workspace's window. */
public class WorkspaceLoader {

	@Inject
	private Provider<WorkspaceManager> manager;
	@Inject
	private WorkspaceSettings settings;
	@Inject
	private SettingsStore store;
	@Inject
	private SoundSetting sound;

	/** Creates the workspace's window, hidden; throws when it cannot be built. */
	public WorkspaceActions load(WorkspaceScope scope, WorkspaceSession session) {
		return new WorkspaceWindow(manager.get(), settings, store, sound, scope, session);
	}
}
