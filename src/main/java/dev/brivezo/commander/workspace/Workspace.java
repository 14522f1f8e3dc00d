package dev.brivezo.commander.workspace;

import lombok.Getter;

/** A workspace: its settings scope, its session and, once its window is loaded, that window. */
@Getter
public final class Workspace {

	private final WorkspaceScope scope;
	private final WorkspaceSession session;
	/** The window, or {@code null} until it is loaded. */
	private WorkspaceActions actions;

	public Workspace(WorkspaceScope scope, WorkspaceSession session) {
		this.scope = scope;
		this.session = session;
	}

	/** Attaches the loaded window. */
	public void attach(WorkspaceActions actions) {
		this.actions = actions;
	}

	public String getId() {
		return scope.getId();
	}

	public String getName() {
		return scope.getName();
	}

	public String getAccent() {
		return scope.getAccent();
	}

	/** The roster entry that stores this workspace. */
	public WorkspaceRecord toRecord() {
		return new WorkspaceRecord(getId(), getName(), getAccent());
	}
}
