package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import dev.brivezo.commander.service.SettingsStore;

/**
 * The workspace-specific slice of the settings store.
 *
 * <p>Everything lives in plain settings sections:
 * <ul>
 *   <li>{@code Workspaces} — the workspace roster: the ordered list of workspaces
 *       (id, name and accent colour), the id of the active workspace, and the set of
 *       workspaces currently on screen.</li>
 *   <li>{@link #sectionOf(String) Workspaces.&lt;id&gt;} — one section per workspace
 *       with its {@link WorkspaceLayout}, the focused pane and per-workspace plugin
 *       state.</li>
 * </ul>
 *
 * <p>All reads tolerate a failing store and fall back to an empty result.
 */
@Slf4j
public class WorkspaceSettings {

	private static final String ROSTER_SECTION = "Workspaces";
	private static final String WORKSPACES_KEY = "workspaces";
	private static final String OPEN_KEY = "shown";
	private static final String ACTIVE_KEY = "active";
	// Global (not per-workspace), stored in the MainWindow section. Default on.
	private static final String ACCENT_NEW_WORKSPACES_KEY = "accentNewWorkspaces";

	/**
	 * Field injection: the store is null until the injector fills it.
	 */
	@Inject
	private SettingsStore settings;

	/** Where a workspace stores what belongs to a window of its own. */
	public static String sectionOf(String workspaceId) {
		return ROSTER_SECTION + "." + workspaceId;
	}

	// ---- the workspace roster ----

	/**
	 * The persisted workspaces, one record per id, in roster order. Anything that
	 * is not a well-formed entry is skipped.
	 */
	public List<WorkspaceRecord> loadWorkspaces() {
		Object stored;
		try {
			stored = settings.get(ROSTER_SECTION, WORKSPACES_KEY);
		} catch (RuntimeException ex) {
			log.warn("Could not read the workspace list: {}", ex.toString());
			return new ArrayList<>();
		}
		// An absent or wrongly typed value yields an empty roster, not an error.
		if (!(stored instanceof List<?> entries)) {
			return new ArrayList<>();
		}
		List<WorkspaceRecord> result = new ArrayList<>();
		List<String> seenIds = new ArrayList<>();
		for (Object entry : entries) {
			if (!(entry instanceof Map<?, ?> map)) {
				continue;
			}
			String id = asNonBlankString(map.get("id"));
			// For a duplicate id, the first entry wins; later ones are dropped whole, including
			// their name and accent.
			if (id == null || seenIds.contains(id)) {
				continue;
			}
			String name = asNonBlankString(map.get("name"));
			// A missing or blank name falls back to the id.
			seenIds.add(id);
			// The accent is optional.
			result.add(new WorkspaceRecord(id, name != null ? name : id,
					WorkspaceAccents.normalize(asNonBlankString(map.get("accent")))));
		}
		return result;
	}

	/** Replaces the persisted workspace list, in the given (roster) order. */
	public void saveWorkspaces(List<WorkspaceRecord> workspaces) {
		List<Map<String, Object>> entries = new ArrayList<>();
		for (WorkspaceRecord workspace : workspaces) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("id", workspace.getId());
			entry.put("name", workspace.getName());
			// Omitted when there is no accent.
			if (workspace.getAccent() != null) {
				entry.put("accent", workspace.getAccent());
			}
			entries.add(entry);
		}
		// The whole list is written in one go, replacing the stored roster.
		persist(ROSTER_SECTION, Map.of(WORKSPACES_KEY, entries));
	}

	/** The layout version named in the too-new warning. */
	private static final int SUPPORTED_LAYOUT_VERSION = 1;
	/**
	 * A concurrent set, so the once-only warning holds across threads; add returns true only the
	 * first time.
	 */
	private final Set<String> reportedLayouts = ConcurrentHashMap.newKeySet();

	/** Whether new workspaces get an accent colour; on when nothing is stored or it cannot be read. */
	public boolean isAccentNewWorkspaces() {
		try {
			return settings.getOrDefault("MainWindow", ACCENT_NEW_WORKSPACES_KEY, Boolean.TRUE);
		} catch (RuntimeException ex) {
			log.warn("Could not read the workspace color preference: {}", ex.toString());
			return true;
		}
	}

	/** The id of the workspace active when the roster was last saved. */
	public String loadActiveId() {
		try {
			return asNonBlankString(settings.get(ROSTER_SECTION, ACTIVE_KEY));
		} catch (RuntimeException ex) {
			log.warn("Could not read the active workspace id: {}", ex.toString());
			return null;
		}
	}

	/**
	 * Persists the active workspace's id.
	 *
	 * <p>"Unset" is stored as an empty string, never {@code null}.
	 */
	public void saveActiveId(String id) {
		// Map.of rejects null values, hence the empty string. On load, asNonBlankString turns ""
		// back into null.
		persist(ROSTER_SECTION, Map.of(ACTIVE_KEY, id == null ? "" : id));
	}

	/** The stored ids of the workspaces that were on screen (possibly none). */
	public List<String> loadShownIds() {
		Object stored;
		try {
			stored = settings.get(ROSTER_SECTION, OPEN_KEY);
		} catch (RuntimeException ex) {
			log.warn("Could not read which workspaces were on screen: {}", ex.toString());
			return new ArrayList<>();
		}

		List<String> result = new ArrayList<>();
		if (stored instanceof List<?> shown) {
			for (Object entry : shown) {
				String workspaceId = asNonBlankString(entry);
				// Blank, non-string and repeated ids are dropped, and first-seen order is kept.
				if (workspaceId != null && !result.contains(workspaceId)) {
					result.add(workspaceId);
				}
			}
		}
		return result;
	}

	/** Replaces the set of workspaces that are on screen. */
	public void saveShownIds(List<String> shownIds) {
		// A copy is stored, so later changes to the caller's list do not reach the map.
		persist(ROSTER_SECTION, Map.of(OPEN_KEY, new ArrayList<>(shownIds)));
	}

	// ---- per-workspace state ----

	/** {@code "left"}, {@code "right"} or {@code null} when nothing valid was stored. */
	public String loadFocusedSide(String workspaceId) {
		try {
			String side = asNonBlankString(settings.get(sectionOf(workspaceId), "focusedSide"));
			// Any other value, including different case such as "LEFT", reads as null.
			return "left".equals(side) || "right".equals(side) ? side : null;
		} catch (RuntimeException ex) {
			log.warn("Could not read the focused pane of workspace {}: {}", workspaceId, ex.toString());
			return null;
		}
	}

	public Map<String, Object> loadPluginState(String workspaceId) {
		Object stored;
		try {
			stored = settings.get(sectionOf(workspaceId), "pluginState");
		} catch (RuntimeException ex) {
			log.warn("Could not read plugin state of workspace {}: {}", workspaceId, ex.toString());
			return new LinkedHashMap<>();
		}
		Map<String, Object> result = new LinkedHashMap<>();
		if (stored instanceof Map<?, ?> map) {
			map.forEach((key, value) -> {
				// Non-string keys and null values are dropped.
				if (key instanceof String k && value != null) {
					result.put(k, value);
				}
			});
		}
		return result;
	}

	/**
	 * Reads a workspace's {@link WorkspaceLayout}. Returns {@code null} when it
	 * cannot be read, and also when the stored layout is too new for this build.
	 */
	public WorkspaceLayout loadLayout(String workspaceId) {
		try {
			Object raw = settings.get(sectionOf(workspaceId), "layout");
			if (WorkspaceLayout.isTooNew(raw)) {
				warnLayoutTooNew(workspaceId);
				return null;
			}
			return WorkspaceLayout.fromStored(raw);
		} catch (RuntimeException ex) {
			log.warn("Could not read the layout of workspace {}: {}", workspaceId, ex.toString());
			return null;
		}
	}

	/**
	 * The layout to open a workspace with: its stored layout, or one derived from its
	 * panel directories, focused pane and plugin state.
	 */
	public WorkspaceLayout loadLayoutSnapshot(WorkspaceScope scope, String derivedPanelKind) {
		WorkspaceLayout stored = loadLayout(scope.getId());
		if (stored != null) {
			return stored;
		}
		// Both paths come from the same scoped section, where saveWindowState writes them. If only
		// the second read fails, leftPath is kept.
		String panelsKey = scope.scopedKey("MainWindow.SplitPanel.fileSystemLocations");
		String leftPath = null;
		String rightPath = null;
		try {
			leftPath = asNonBlankString(settings.get(panelsKey, "leftPath"));
			rightPath = asNonBlankString(settings.get(panelsKey, "rightPath"));
		} catch (RuntimeException ex) {
			log.warn("Could not read the panel directories of workspace {}: {}", scope.getId(), ex.toString());
		}
		return WorkspaceLayout.of(derivedPanelKind, leftPath, rightPath,
				loadFocusedSide(scope.getId()), loadPluginState(scope.getId()));
	}

	/**
	 * Persists a workspace's {@link WorkspaceLayout} and the pane it focuses. A null
	 * layout is never written.
	 */
	public void saveLayout(String workspaceId, WorkspaceLayout layout) {
		if (layout == null) {
			return;
		}
		// This check runs before anything is written, so neither layout nor focusedSide is touched
		// for such a workspace.
		if (hasTooNewLayout(workspaceId)) {
			warnLayoutTooNew(workspaceId);
			return;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("layout", layout.getData());
		values.put("focusedSide", layout.getFocusedSide());
		persist(sectionOf(workspaceId), values);
	}

	/**
	 * A too-new layout is also too new to overwrite: writing one from this older build
	 * would destroy the newer one.
	 */
	private boolean hasTooNewLayout(String workspaceId) {
		try {
			return WorkspaceLayout.isTooNew(settings.get(sectionOf(workspaceId), "layout"));
		} catch (RuntimeException ex) {
			// A read failure counts as not too new, so the save goes ahead.
			return false;
		}
	}

	/** Warns once per workspace per process. */
	private void warnLayoutTooNew(String workspaceId) {
		if (reportedLayouts.add(workspaceId)) {
			log.warn("Workspace {} was saved by a newer Commander (layout version above {}); "
					+ "opening it without that layout and leaving the layout untouched",
					workspaceId, SUPPORTED_LAYOUT_VERSION);
		}
	}

	/**
	 * Writes only the non-null per-workspace pieces, so they never erase each other.
	 */
	public void saveWorkspaceState(String workspaceId, String focusedSide,
								   Map<String, Object> pluginState) {
		// Only present values are added; if both are null, persist writes nothing.
		Map<String, Object> values = new LinkedHashMap<>();
		if (focusedSide != null) {
			values.put("focusedSide", focusedSide);
		}
		if (pluginState != null) {
			values.put("pluginState", pluginState);
		}
		persist(sectionOf(workspaceId), values);
	}

	/**
	 * Persists a workspace window's whole state: its geometry, its panel directories,
	 * its focused pane and plugin state, and its layout when there is one.
	 */
	public void saveWindowState(WorkspaceScope scope, WindowState state) {
		if (state == null) {
			return;
		}
		Map<String, Object> mainWindow = new LinkedHashMap<>();
		putIfPresent(mainWindow, "windowWidth", state.width());
		putIfPresent(mainWindow, "windowHeight", state.height());
		putIfPresent(mainWindow, "windowX", state.x());
		putIfPresent(mainWindow, "windowY", state.y());
		putIfPresent(mainWindow, "extendedState", state.extendedState());
		// Each bucket goes through scopedKey, so the default workspace writes the un-suffixed
		// keys. Fields that are null are omitted and keep their stored value.
		persist(scope.scopedKey("MainWindow"), mainWindow);

		Map<String, Object> split = new LinkedHashMap<>();
		putIfPresent(split, "dividerLocation", state.dividerLocation());
		persist(scope.scopedKey("MainWindow.SplitPanel.splitPanel"), split);

		Map<String, Object> panels = new LinkedHashMap<>();
		putIfPresent(panels, "leftPath", state.leftPath());
		putIfPresent(panels, "rightPath", state.rightPath());
		persist(scope.scopedKey("MainWindow.SplitPanel.fileSystemLocations"), panels);

		saveWorkspaceState(scope.getId(), state.focusedSide(), state.pluginState());
		if (state.layout() != null && !hasTooNewLayout(scope.getId())) {
			// Written only when present, so an absent layout leaves the stored one in place, and
			// never over a layout that a newer version stored.
			persist(sectionOf(scope.getId()), Map.of("layout", state.layout()));
		}
	}

	private static void putIfPresent(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	/**
	 * Erases a deleted workspace's data: its whole per-workspace section plus,
	 * for non-default workspaces, each scoped bucket.
	 *
	 * @param scopedBaseKeys the plain keys ({@code MainWindow}, ...) whose
	 *                       {@link WorkspaceScope#scopedKey(String) scoped}
	 *                       variants must go too
	 */
	public void deleteWorkspaceData(WorkspaceScope scope, List<String> scopedBaseKeys) {
		// This removal bypasses persist, so a store failure here reaches the caller instead of
		// being logged.
		settings.remove(sectionOf(scope.getId()));
		if (scope.isDefault()) {
			// The default workspace owns the un-suffixed (global) keys: never remove them.
			return;
		}
		for (String baseKey : scopedBaseKeys) {
			settings.remove(scope.scopedKey(baseKey));
		}
	}

	// ---- internals ----

	private void persist(String section, Map<String, Object> values) {
		// An empty map is never saved, so an all-null save leaves stored values as they were.
		if (values.isEmpty()) {
			return;
		}
		try {
			// A failure is only logged; callers are not told whether the write happened.
			settings.save(section, values);
		} catch (RuntimeException ex) {
			log.warn("Could not persist workspace settings in '{}': {}", section, ex.toString());
		}
	}

	private static String asNonBlankString(final Object value) {
		if (value instanceof String str) {
			// Blank strings such as "" or "  " read as unset, and so do non-string values.
			return str.isBlank() ? null : str;
		}
		return null;
	}
}
