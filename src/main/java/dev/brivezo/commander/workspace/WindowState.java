package dev.brivezo.commander.workspace;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A workspace window's state as {@link WorkspaceSettings#saveWindowState} stores it. A field
 * left {@code null} keeps its stored value.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class WindowState {

	private Integer width;
	private Integer height;
	private Integer x;
	private Integer y;
	private Integer extendedState;
	private Integer dividerLocation;
	private String leftPath;
	private String rightPath;
	private String focusedSide;
	private Map<String, Object> pluginState;
	/** The stored form of a {@link WorkspaceLayout}, or {@code null}. */
	private Map<String, Object> layout;
}
