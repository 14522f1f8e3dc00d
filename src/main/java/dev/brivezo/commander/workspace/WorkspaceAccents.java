package dev.brivezo.commander.workspace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The palette of workspace accent colours, as {@code #RRGGBB}. */
public final class WorkspaceAccents {

	/** The palette colours by name, in the order new workspaces take them. */
	static final Map<String, String> PALETTE = new LinkedHashMap<>();

	static {
		PALETTE.put("Blue", "#3B82F6");
		PALETTE.put("Green", "#22A06B");
		PALETTE.put("Orange", "#F08C00");
		PALETTE.put("Purple", "#8B5CF6");
		PALETTE.put("Red", "#E5484D");
		PALETTE.put("Teal", "#12A4A4");
		PALETTE.put("Pink", "#D6409F");
		PALETTE.put("Yellow", "#E2B203");
	}

	private WorkspaceAccents() {
	}

	/** {@code #rrggbb} in either case as {@code #RRGGBB}; anything else, blank or null gives null. */
	public static String normalize(String accent) {
		return accent != null && accent.matches("#[0-9a-fA-F]{6}") ? accent.toUpperCase(Locale.ROOT) : null;
	}

	/** The palette colour used least among {@code accentsInUse}; palette order breaks ties. */
	public static String nextAccent(List<String> accentsInUse) {
		return PALETTE.values().stream()
				.min((a, b) -> Collections.frequency(accentsInUse, a) - Collections.frequency(accentsInUse, b))
				.orElseThrow();
	}
}
