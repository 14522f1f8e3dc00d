package dev.brivezo.commander.workspace;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/** The workspace id that a component, or a window's root pane, is tagged with. */
public final class ScopeIds {

	/** The client property that holds the workspace id. */
	static final String KEY = "brivezo.workspaceId";

	private ScopeIds() {
	}

	/** The id {@code container} (or its root pane, for a window) was tagged with, or {@code null}. */
	public static String idOf(Object container) {
		Object tagged = container instanceof RootPaneContainer window ? window.getRootPane() : container;
		return tagged instanceof JComponent component && component.getClientProperty(KEY) instanceof String id
				? id : null;
	}
}
