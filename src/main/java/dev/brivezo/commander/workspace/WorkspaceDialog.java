/*
 * Presents a modal Swing list of the manager's workspaces and turns each button, the double-click,
 * Enter and Escape into a WorkspaceManager call. The list model is a snapshot of
 * manager.getWorkspaces(), so every in-place change (rename, recolour, move, or deleting a
 * workspace that is not current) is followed by refresh, which rebuilds the model and restores a
 * selection. Any action that changes which workspace is shown (switch, new, duplicate, deleting
 * the current one) first disposes the dialog and then calls the manager. Every selection change
 * re-derives which buttons are enabled.
 */
package dev.brivezo.commander.workspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * The one place a workspace is managed: switching, creating, renaming, recolouring,
 * duplicating, deleting and reordering. {@code Switch to} is the default button,
 * so Enter switches, and Escape closes the dialog.
 */
public final class WorkspaceDialog {

    private final WorkspaceManager manager;
    private final JDialog dialog;

    /**
     * Filled only by refresh, in the manager's order, so a row index equals the workspace's
     * position and therefore its number.
     */
    private final DefaultListModel<Workspace> model = new DefaultListModel<>();
    private final JList<Workspace> list = new JList<>(model);

    private final JButton switchButton = new JButton("Switch to");
    private final JButton newButton = new JButton("New");
    private final JButton renameButton = new JButton("Rename…");
    private final JButton colorButton = new JButton("Color…");
    private final JButton duplicateButton = new JButton("Duplicate");
    private final JButton deleteButton = new JButton("Delete…");
    private final JButton moveUpButton = new JButton("Move up");
    private final JButton moveDownButton = new JButton("Move down");

    /** Shows the dialog, modal to {@code parent}. */
    public static void show(JFrame parent, WorkspaceManager manager) {
        new WorkspaceDialog(parent, manager).dialog.setVisible(true);
    }

    /**
     * Wires all listeners, then builds the layout, and only then fills the list and selects the
     * active workspace before packing, so the packed size reflects real rows.
     */
    private WorkspaceDialog(JFrame parent, WorkspaceManager manager) {
        this.manager = manager;
        this.dialog = new JDialog(parent, "Manage Workspaces", true);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A fresh label is built for each painted row, and the "(current)" marker is recomputed
        // from the manager at paint time.
        list.setCellRenderer((l, workspace, row, selected, focused) -> {
            var cell = new JLabel(WorkspaceMenu.describe(row, workspace)
                    + (manager.isActive(workspace) ? "   (current)" : ""));
            // A swatch of the workspace's accent colour.
            cell.setIcon(WorkspaceAccentMenu.swatch(workspace.getAccent()));
            cell.setIconTextGap(8);
            cell.setOpaque(true);
            cell.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            cell.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
            cell.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
            return cell;
        });
        list.addListSelectionListener(e -> updateButtons());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click goes through switchSelected, which ignores the active workspace,
                // so double-clicking the current row does nothing.
                if (e.getClickCount() == 2) {
                    switchSelected();
                }
            }
        });

        switchButton.addActionListener(e -> switchSelected());
        // The dialog goes away before the manager creates and switches to the new workspace, so
        // the modal dialog is no longer showing when the other workspace becomes active.
        newButton.addActionListener(e -> {
            dialog.dispose();
            manager.newWorkspace();
        });
        renameButton.addActionListener(e -> renameSelected());
        colorButton.addActionListener(e -> showColorMenu());
        duplicateButton.addActionListener(e -> {
            Workspace selected = list.getSelectedValue();
            if (selected != null) {
                dialog.dispose();
                manager.duplicateWorkspace(selected.getId());
            }
        });
        deleteButton.addActionListener(e -> deleteSelected());
        moveUpButton.addActionListener(e -> moveSelected(-1));
        moveDownButton.addActionListener(e -> moveSelected(1));

        dialog.setContentPane(buildContent());
        // When the active workspace is selected the Switch button is disabled, and Enter then does
        // nothing.
        dialog.getRootPane().setDefaultButton(switchButton);
        // Bound at the WHEN_IN_FOCUSED_WINDOW level so Escape closes the dialog whichever child
        // has focus.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWorkspaceDialog");
        dialog.getRootPane().getActionMap().put("closeWorkspaceDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        // Before the manager has activated anything this passes null, and refresh falls back to
        // the first row.
        refresh(manager.getActiveWorkspace());
        dialog.pack();
        // Applied after pack, so the packed size is kept unless it is smaller than this.
        dialog.setMinimumSize(new Dimension(460, 320));
        dialog.setLocationRelativeTo(parent);
    }

    private JPanel buildContent() {
        var content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        content.add(new JLabel("Workspaces are numbered by their order; the numbers are the switch shortcuts."), BorderLayout.NORTH);

        var scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(300, 220));
        content.add(scroll, BorderLayout.CENTER);

        var side = new JPanel();
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        for (var button : new JButton[]{switchButton, newButton, renameButton, colorButton,
                duplicateButton, deleteButton, moveUpButton, moveDownButton}) {
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            // An unbounded width lets BoxLayout stretch every button to the widest one in the
            // column while keeping its own height.
            button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
            side.add(button);
            side.add(Box.createVerticalStrut(6));
        }
        content.add(side, BorderLayout.EAST);

        var footer = new JPanel(new GridLayout(1, 1));
        var done = new JButton("Done");
        done.addActionListener(e -> dialog.dispose());
        footer.add(done);
        content.add(footer, BorderLayout.SOUTH);
        return content;
    }

    /**
     * A null select picks row 0, and an empty list leaves nothing selected, which disables every
     * button in updateButtons.
     */
    private void refresh(Workspace select) {
        model.clear();
        manager.getWorkspaces().forEach(model::addElement);
        if (select != null) {
            list.setSelectedValue(select, true);
        } else if (!model.isEmpty()) {
            list.setSelectedIndex(0);
        }
        updateButtons();
    }

    private void updateButtons() {
        Workspace selected = list.getSelectedValue();
        boolean any = selected != null;
        switchButton.setEnabled(any && !manager.isActive(selected));
        renameButton.setEnabled(any);
        colorButton.setEnabled(any);
        duplicateButton.setEnabled(any);
        // Mirrors the manager, which refuses to delete the last workspace.
        deleteButton.setEnabled(any && manager.getWorkspaceCount() > 1);
        // With three rows, index 0 disables Move up and index 2 disables Move down, while index 1
        // enables both.
        moveUpButton.setEnabled(any && list.getSelectedIndex() > 0);
        moveDownButton.setEnabled(any && list.getSelectedIndex() < model.size() - 1);
    }

    private void switchSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null || manager.isActive(selected)) {
            return; // nothing to switch to
        }
        dialog.dispose();
        manager.switchToId(selected.getId());
    }

    private void renameSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        // Returns null on Cancel or close, and the typed text otherwise. A blank entry is turned
        // into an automatic name by the manager.
        Object newName = JOptionPane.showInputDialog(dialog, "Workspace name:", "Rename Workspace",
                JOptionPane.PLAIN_MESSAGE, null, null, selected.getName());
        if (newName != null) {
            manager.renameWorkspace(selected.getId(), newName.toString());
            // Reselects the renamed workspace so the selection stays on it after the model is
            // rebuilt.
            refresh(selected);
        }
    }

    private void showColorMenu() {
        Workspace selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        var menu = new JPopupMenu();
        // Each accent item gets a callback that rebuilds the list, so the row's swatch shows the
        // newly chosen colour.
        WorkspaceAccentMenu.accentItems(manager, selected, () -> refresh(selected)).forEach(menu::add);
        // Anchored at the button's bottom-left corner, so the menu opens directly beneath it.
        menu.show(colorButton, 0, colorButton.getHeight());
    }

    private void deleteSelected() {
        Workspace selected = list.getSelectedValue();
        if (selected == null || manager.getWorkspaceCount() < 2) {
            return;
        }
        if (!confirmDelete(dialog, selected)) {
            return;
        }
        // Captured before deletion, because deleteWorkspace moves the active state to another
        // workspace.
        boolean deletingCurrent = manager.isActive(selected);
        // Deleting the active workspace closes the dialog first.
        if (deletingCurrent) {
            dialog.dispose();
        }
        manager.deleteWorkspace(selected.getId());
        // A non-current deletion keeps the dialog open and reselects the active workspace among
        // the remaining rows.
        if (!deletingCurrent) {
            refresh(manager.getActiveWorkspace());
        }
    }

    /**
     * Asks for confirmation before a workspace is deleted, which cannot be undone.
     */
    static boolean confirmDelete(Component parent, Workspace workspace) {
        var options = new Object[]{"Delete", "Cancel"};
        // Cancel is the initial option, so pressing Enter in the prompt does not delete. Closing
        // the prompt yields a value other than 0 and counts as a refusal.
        int choice = JOptionPane.showOptionDialog(parent,
                "Delete workspace '" + workspace.getName() + "'?\n"
                        + "Its panels and layout are discarded and cannot be restored.\n"
                        + "To keep it out of sight instead, hide it or switch to another workspace.",
                "Delete Workspace", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);
        return choice == 0;
    }

    private void moveSelected(int delta) {
        Workspace selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        int from = list.getSelectedIndex();
        // The manager clamps the target index and returns false when the position would not
        // change. For example, from index 0 with delta -1 the target clamps to 0, so nothing is
        // refreshed.
        if (manager.moveWorkspace(selected.getId(), from + delta)) {
            refresh(selected); // re-establishes the selection after the order changes
        }
    }
}
