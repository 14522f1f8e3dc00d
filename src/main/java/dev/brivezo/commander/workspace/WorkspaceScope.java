package dev.brivezo.commander.workspace;

import java.util.Objects;

/**
 * The settings namespace owned by one workspace.
 *
 * <p>A scope resolves plain setting keys to the storage key used for that workspace.
 *
 * <p>The default workspace ({@code "default"}) <b>keeps the un-suffixed keys</b>.
 * Every other workspace gets {@code key.workspace.<id>}.
 */
public final class WorkspaceScope {

	private final String id;
	/**
	 * These fields are volatile so that other threads see changes without locking; the id is final
	 * and never null.
	 */
	private volatile String name;
	private volatile String accent;
	private volatile boolean active;

	public WorkspaceScope(String id, String name) {
		this.id = Objects.requireNonNull(id, "workspace id");
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The accent colour of the workspace, or {@code null} when it has none.
	 */
	public String getAccent() {
		return accent;
	}

	public void setAccent(String accent) {
		this.accent = accent;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** The storage key this workspace uses for a given plain setting key. */
	public String scopedKey(String settingKey) {
		// For id "a1", "MainWindow" becomes "MainWindow.workspace.a1"; for the default workspace
		// it stays "MainWindow".
		return isDefault() ? settingKey : settingKey + ".workspace." + id;
	}

	/**
	 * Whether {@code key} is a scoped variant -- or a sub-section of it -- of
	 * {@code base}, found by the {@code ".workspace."} prefix {@link #scopedKey}
	 * appends.
	 */
	public static boolean isScopeOf(String base, String key) {
		// With base "MainWindow", this matches "MainWindow.workspace.a1" and
		// "MainWindow.workspace.a1.x". A null key never matches.
		return key != null && key.startsWith(base + ".workspace.");
	}

	public boolean isDefault() {
		return "default".equals(id);
	}

	/**
	 * Whether {@code container} belongs to this scope. A container with no scope id
	 * yet belongs to the active workspace.
	 */
	public boolean matches(Object container) {
		String containerId = ScopeIds.idOf(container);
		// A container with no id yet follows the active flag; otherwise the ids must be equal.
		return containerId == null ? active : id.equals(containerId);
	}

	@Override
	public String toString() {
		return "WorkspaceScope[" + id + " '" + name + "'" + (active ? ", active]" : "]");
	}
}
