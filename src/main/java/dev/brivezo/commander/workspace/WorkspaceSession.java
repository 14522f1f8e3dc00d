package dev.brivezo.commander.workspace;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a workspace holds while the program runs: its plugin state and its current directory,
 * which its window keeps up to date as the focused panel changes directory.
 */
@Getter
@Setter
public final class WorkspaceSession {

	private final WorkspaceScope scope;
	private Map<String, Object> pluginState = new LinkedHashMap<>();
	private String directory;

	public WorkspaceSession(WorkspaceScope scope) {
		this.scope = scope;
	}
}
