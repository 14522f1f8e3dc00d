package dev.brivezo.commander.workspace;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import dev.brivezo.commander.common.Platform;

/**
 * The Workspace menu. {@link #rebuild()} refreshes it from the current workspace
 * state so the active workspace is reflected.
 */
public final class WorkspaceMenu {

	private final WorkspaceManager workspaces;
	private final WorkspaceScope scope;
	private final Supplier<JFrame> frameSupplier;
	private final JMenu menu = new JMenu("Workspace");

	public WorkspaceMenu(WorkspaceManager workspaces, WorkspaceScope scope, Supplier<JFrame> frameSupplier) {
		this.workspaces = workspaces;
		this.scope = scope;
		this.frameSupplier = frameSupplier;
		menu.setMnemonic(KeyEvent.VK_W);
		// Built once here so the menu already has its items before it is first shown.
		rebuild();
	}

	public JMenu getMenu() {
		return menu;
	}

	/**
	 * Rebuild the menu from the current workspace state. Call on the EDT.
	 */
	public void rebuild() {
		// Rebuild is called again and again; without clearing first, items would pile up on each
		// call.
		menu.removeAll();

		List<Workspace> workspaceList = workspaces.getWorkspaces();

		// one radio item per workspace; the active one is selected
		for (int i = 0; i < workspaceList.size(); i++) {
			Workspace workspace = workspaceList.get(i);

			// The "(on screen)" marker goes only on workspaces open elsewhere. The one active here
			// is marked by its selected radio state instead.
			JRadioButtonMenuItem item = new SafeRadioMenuItem(describeOnScreen(i, workspace, workspaces.isOpen(workspace) && !workspaces.isActive(workspace)));
			item.setSelected(workspaces.isActive(workspace));
			// The dot is the colour; the name carries the meaning, so colour is
			// never the only signal.
			item.setIcon(WorkspaceAccentMenu.dotIcon(workspace.getAccent()));
			// The same index i feeds describe's digit prefix, so the label and the shortcut stay
			// in step.
			item.setAccelerator(MenuKeys.digitKey(i));
			// The listener captures the id, not the list position, so it still targets the same
			// workspace if the roster order changes before the next rebuild.
			String id = workspace.getId();
			item.addActionListener(e -> workspaces.switchToId(id));
			menu.add(item);
		}

		menu.addSeparator();

		menu.add(createMenuItem("New workspace", KeyStroke.getKeyStroke(KeyEvent.VK_N, MenuKeys.modifierKey()), true,
				e -> workspaces.newWorkspace()));
		menu.add(createMenuItem("Rename workspace…", null, true, e -> renameWorkspace()));
		menu.add(createColorMenu());
		menu.add(createMenuItem("Duplicate workspace", MenuKeys.duplicateKey(), true,
				e -> workspaces.duplicateWorkspace(scope.getId())));
		// Disabled when only one workspace exists, so the last one cannot be deleted from here.
		menu.add(createMenuItem("Delete workspace…", KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuKeys.modifierKey()),
				workspaces.getWorkspaceCount() > 1, e -> deleteWorkspace()));

		menu.addSeparator();

		// Show alongside -- brings a workspace that is not on screen yet forward,
		// next to the one active here.
		JMenu moreWorkspaces = new JMenu("Show alongside");
		// The index comes from the full list, not from the filtered items. Numbering therefore
		// matches the main list even when open workspaces are skipped.
		for (int i = 0; i < workspaceList.size(); i++) {
			Workspace workspace = workspaceList.get(i);
			if (!workspaces.isOpen(workspace)) {
				String id = workspace.getId();
				moreWorkspaces.add(createMenuItem(describeOnScreen(i, workspace, false), null, true,
						e -> workspaces.openWorkspaceById(id)));
			}
		}
		// Disabled when every workspace is already open.
		moreWorkspaces.setEnabled(moreWorkspaces.getItemCount() > 0);
		menu.add(moreWorkspaces);

		// Hide, not close: the workspace is kept.
		boolean severalOnScreen = workspaces.getOpenCount() > 1;
		JMenuItem hide = createMenuItem("Hide this workspace", null, severalOnScreen,
				e -> workspaces.closeWorkspace(scope.getId()));
		hide.setToolTipText(!severalOnScreen
				? "Only one workspace is on screen. Switching to another one hides this one."
				: Platform.isMac()
						? "Or close its window. The workspace is kept, and comes back from this menu."
						: "The workspace is kept, and comes back from this menu.");
		menu.add(hide);
		// Enabled only while some workspace is not open.
		menu.add(createMenuItem("Show all workspaces", null, workspaces.getOpenCount() < workspaceList.size(),
				e -> workspaces.openAll()));
		menu.add(createMenuItem("Hide other workspaces", null, severalOnScreen,
				e -> workspaces.closeAllExceptActive()));

		menu.addSeparator();

		// The navigation tooltips depend on whether more than one workspace is on screen.
		boolean canCycle = workspaceList.size() > 1;
		JMenuItem prevWorkspace = createMenuItem("Previous workspace", MenuKeys.previousKey(), canCycle,
				e -> workspaces.switchPrevious());
		// The cycling note is added only when several workspaces are on screen.
		String cycling = severalOnScreen ? "Walks the workspaces on screen. " : "";
		prevWorkspace.setToolTipText(cycling + (Platform.isMac()
				? "Also Ctrl+Shift+Tab / ⌘⇧["
				: "Also Ctrl+Shift+Tab"));
		menu.add(prevWorkspace);
		JMenuItem nextWorkspace = createMenuItem("Next workspace", MenuKeys.nextKey(), canCycle,
				e -> workspaces.switchNext());
		nextWorkspace.setToolTipText(cycling + (Platform.isMac()
				? "Also Ctrl+Tab / ⌘⇧]"
				: "Also Ctrl+Tab"));
		menu.add(nextWorkspace);
		menu.add(createMenuItem("Move workspace left", MenuKeys.moveLeftKey(), canCycle,
				e -> workspaces.moveActiveWorkspace(-1)));
		menu.add(createMenuItem("Move workspace right", MenuKeys.moveRightKey(), canCycle,
				e -> workspaces.moveActiveWorkspace(1)));

		menu.addSeparator();

		menu.add(createMenuItem("Manage workspaces…",
				KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuKeys.modifierKey() | InputEvent.SHIFT_DOWN_MASK), true,
				e -> WorkspaceDialog.show(frameSupplier.get(), workspaces)));

		// Items changed while the menu may be showing, so layout and paint are refreshed.
		menu.revalidate();
		menu.repaint();
	}

	/**
	 * The digit shortcut lives in the prefix ({@code "1  Finance"}). Only the first
	 * nine workspaces have a digit.
	 */
	static String describe(int index, Workspace workspace) {
		// The index is zero-based: index 0 gives "1  Finance", index 8 gives "9  …", and index 9
		// onwards gives the bare name.
		return index < 9 ? (index + 1) + "  " + workspace.getName() : workspace.getName();
	}

	/**
	 * Appends a plain-language marker when the workspace is already on screen elsewhere.
	 */
	static String describeOnScreen(int index, Workspace workspace, boolean onScreenElsewhere) {
		return describe(index, workspace) + (onScreenElsewhere ? "  (on screen)" : "");
	}

	private JMenu createColorMenu() {
		JMenu menu = new JMenu("Workspace color");
		Workspace current = workspaces.findWorkspace(scope.getId());
		// The scope's workspace is no longer in the roster, so the submenu is left empty and
		// disabled.
		if (current == null) {
			menu.setEnabled(false);
			return menu;
		}
		// Show the current colour as an icon rather than by colouring the label.
		menu.setIcon(WorkspaceAccentMenu.dotIcon(current.getAccent()));
		WorkspaceAccentMenu.accentItems(workspaces, current, null).forEach(menu::add);
		return menu;
	}

	private void renameWorkspace() {
		Workspace active = workspaces.findWorkspace(scope.getId());
		if (active == null) {
			return;
		}
		Object name = JOptionPane.showInputDialog(frameSupplier.get(), "Workspace name:",
				"Rename Workspace", JOptionPane.PLAIN_MESSAGE, null, null, active.getName());
		// A null result means the dialog was cancelled; any other value is passed on unchecked.
		if (name != null) {
			workspaces.renameWorkspace(active.getId(), name.toString());
		}
	}

	private void deleteWorkspace() {
		Workspace active = workspaces.findWorkspace(scope.getId());
		if (active == null) {
			return;
		}
		// Deleting asks for confirmation first.
		if (!WorkspaceDialog.confirmDelete(frameSupplier.get(), active)) {
			return;
		}
		workspaces.deleteWorkspace(active.getId());
	}

	private static JMenuItem createMenuItem(String text, KeyStroke accelerator, boolean enabled,
									 ActionListener listener) {
		JMenuItem item = new SafeMenuItem(text);
		// A null accelerator leaves the item without a shortcut.
		item.setAccelerator(accelerator);
		item.setEnabled(enabled);
		item.addActionListener(listener);
		return item;
	}

	/** A menu item that ignores key events {@link MenuKeys#isReserved} reserves. */
	private static final class SafeMenuItem extends JMenuItem {
		SafeMenuItem(String text) {
			super(text);
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			// Reserved events are not handed to super, so the item's binding does not fire.
			// Returning false leaves the event to other handlers.
			return !MenuKeys.isReserved(e) && super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	/**
	 * The radio item for a workspace; like {@link SafeMenuItem} it ignores key
	 * events {@link MenuKeys#isReserved} reserves.
	 */
	private static final class SafeRadioMenuItem extends JRadioButtonMenuItem {
		SafeRadioMenuItem(String text) {
			super(text);
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			return !MenuKeys.isReserved(e) && super.processKeyBinding(ks, e, condition, pressed);
		}
	}
}
