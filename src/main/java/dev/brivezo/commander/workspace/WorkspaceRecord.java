package dev.brivezo.commander.workspace;

import lombok.AllArgsConstructor;
import lombok.Value;

/** One entry of the stored workspace roster: its id, name and accent colour (or {@code null}). */
@Value
@AllArgsConstructor
public class WorkspaceRecord {

	String id;
	String name;
	String accent;

	public WorkspaceRecord(String id, String name) {
		this(id, name, null);
	}
}
