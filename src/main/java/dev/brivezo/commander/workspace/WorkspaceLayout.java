package dev.brivezo.commander.workspace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Value;

/**
 * What a workspace window opens with: the kind of panel and the directories of its left and
 * right panels, the focused side and the plugin state. Stored as a map with its version.
 */
@Value(staticConstructor = "of")
public class WorkspaceLayout {

	/** The layout version this build writes and reads. */
	private static final int VERSION = 1;

	String panelKind;
	String leftPath;
	String rightPath;
	String focusedSide;
	Map<String, Object> pluginState;

	/** The stored form, with {@code "version": 1}; absent values are left out. */
	public Map<String, Object> getData() {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("version", VERSION);
		data.put("panelKind", panelKind);
		data.put("leftPath", leftPath);
		data.put("rightPath", rightPath);
		data.put("focusedSide", focusedSide);
		data.put("pluginState", pluginState);
		data.values().removeIf(Objects::isNull);
		return data;
	}

	/** The layout stored as {@code raw}, or {@code null} when it is no map. */
	public static WorkspaceLayout fromStored(Object raw) {
		if (!(raw instanceof Map<?, ?> map)) {
			return null;
		}
		Map<String, Object> pluginState = new LinkedHashMap<>();
		if (map.get("pluginState") instanceof Map<?, ?> stored) {
			stored.forEach((key, value) -> pluginState.put(String.valueOf(key), value));
		}
		return of(text(map.get("panelKind")), text(map.get("leftPath")), text(map.get("rightPath")),
				text(map.get("focusedSide")), pluginState);
	}

	/** Whether {@code raw} is a stored layout whose version is above the one this build supports. */
	public static boolean isTooNew(Object raw) {
		return raw instanceof Map<?, ?> map && map.get("version") instanceof Number version
				&& version.intValue() > VERSION;
	}

	private static String text(Object value) {
		return value instanceof String str ? str : null;
	}
}
