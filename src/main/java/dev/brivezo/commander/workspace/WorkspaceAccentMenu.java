package dev.brivezo.commander.workspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/** Icons for workspace accent colours, and the menu items that choose one. */
public final class WorkspaceAccentMenu {

	private WorkspaceAccentMenu() {
	}

	/** A small square of the accent colour; an empty outline for none. */
	public static Icon swatch(String accent) {
		return new AccentIcon(accent, 14, false);
	}

	/** A small dot of the accent colour; an empty outline for none. */
	public static Icon dotIcon(String accent) {
		return new AccentIcon(accent, 10, true);
	}

	/**
	 * "No color" and one item per palette colour, the workspace's own selected. Choosing one
	 * recolours the workspace, then runs {@code afterChange} when it is not null.
	 */
	public static List<JMenuItem> accentItems(WorkspaceManager manager, Workspace workspace, Runnable afterChange) {
		List<JMenuItem> items = new ArrayList<>();
		items.add(accentItem("No color", null, manager, workspace, afterChange));
		WorkspaceAccents.PALETTE.forEach((name, accent) ->
				items.add(accentItem(name, accent, manager, workspace, afterChange)));
		return items;
	}

	private static JMenuItem accentItem(String name, String accent, WorkspaceManager manager,
										Workspace workspace, Runnable afterChange) {
		JMenuItem item = new JRadioButtonMenuItem(name, dotIcon(accent), Objects.equals(accent, workspace.getAccent()));
		item.addActionListener(e -> {
			manager.recolorWorkspace(workspace.getId(), accent);
			if (afterChange != null) {
				afterChange.run();
			}
		});
		return item;
	}

	private record AccentIcon(String accent, int size, boolean round) implements Icon {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (accent == null) {
				g2.setColor(c == null ? Color.GRAY : c.getForeground());
				if (round) {
					g2.drawOval(x, y, size - 1, size - 1);
				} else {
					g2.drawRect(x, y, size - 1, size - 1);
				}
			} else {
				g2.setColor(Color.decode(accent));
				if (round) {
					g2.fillOval(x, y, size, size);
				} else {
					g2.fillRect(x, y, size, size);
				}
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}
	}
}
