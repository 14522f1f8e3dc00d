/*
 * Lets the user pick one sound id from the library in a modal option dialog, and manage the
 * library in a separate modal dialog. choose loops: each pass rereads library.entries(),
 * optionally puts a built-in silent entry first, and shows the list with Select, Manage Sounds...
 * and Cancel. On Manage Sounds it runs openLibrary and starts over, so imports, renames and
 * deletions show up. Both dialogs share the SoundPlayer for previews and stop it once they close,
 * and both use the same cell renderer, which marks built-in entries. Rename and delete go through
 * withEditableSelected, which refuses built-in entries.
 */
package dev.brivezo.commander.sound;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A sound chooser: a list to pick from with an explicit Select, a Preview button for trying the
 * selection, and a way into the full library to import, rename and delete.
 */
final class SoundPicker {

    /**
     * Source of the entries; it is reread on every pass of choose and on every refresh in
     * openLibrary, so nothing here caches it.
     */
    private final SoundLibrary library;
    /**
     * Plays previews by entry id; it is stopped after each dialog closes and told to release an id
     * before that sound is deleted.
     */
    private final SoundPlayer player;

    SoundPicker(SoundLibrary library, SoundPlayer player) {
        this.library = library;
        this.player = player;
    }

    /**
     * Shows the picker and blocks until it is answered.
     *
     * @return the id of the chosen sound, or {@code null} when the selection was cancelled
     */
    String choose(Component parent, String title, String selectedId, boolean includeSilent) {
        // Each pass builds a fresh list and dialog; only Select, Cancel or closing the window
        // leave the loop, while Manage Sounds goes round again.
        while (true) {
            List<SoundEntry> entries = new ArrayList<>(library.entries());
            if (includeSilent) {
                // The silent entry is made anew on each pass and sits at index 0, so it is also
                // what the fallback below selects when selectedId matches nothing.
                entries.addFirst(silentEntry());
            }

            JList<SoundEntry> list = buildList(entries);
            // Preselects the entry whose id equals selectedId; a null or unknown id matches
            // nothing, since id().equals(null) is false.
            entries.stream()
                    .filter(entry -> entry.id().equals(selectedId))
                    .findFirst()
                    .ifPresent(entry -> list.setSelectedValue(entry, true));
            // With no match, the first row is selected, so Select returns an id whenever the list
            // is not empty.
            if (list.getSelectedIndex() < 0 && !entries.isEmpty()) {
                list.setSelectedIndex(0);
            }

            JButton preview = new JButton("Preview");
            preview.addActionListener(event -> {
                SoundEntry entry = list.getSelectedValue();
                if (entry != null) {
                    player.play(entry.id());
                }
            });

            JPanel panel = new JPanel(new BorderLayout(8, 8));
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
            JPanel previewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            previewRow.add(preview);
            panel.add(previewRow, BorderLayout.SOUTH);
            panel.setPreferredSize(new Dimension(430, 300));

            Object[] options = {"Select", "Manage Sounds...", "Cancel"};
            // Returns the index of the pressed option (0 Select, 1 Manage Sounds..., 2 Cancel), or
            // JOptionPane.CLOSED_OPTION (-1) when the window is closed; the final return treats -1
            // as cancelled.
            int answer = JOptionPane.showOptionDialog(
                    parent, panel, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            // Stops any preview still playing, whichever button was pressed, before the result is
            // acted on or the library dialog opens.
            player.stop();

            if (answer == 0) {
                SoundEntry entry = list.getSelectedValue();
                // Select on an empty list has no selection, so it answers null, the same as
                // Cancel.
                return entry == null ? null : entry.id();
            }
            if (answer == 1) {
                openLibrary(parent);
                continue; // back to selecting, with any new entries included
            }
            return null;
        }
    }

    /** Opens the library management dialog; returns once the user closes it. */
    void openLibrary(Component parent) {
        // Application-modal, so setVisible below blocks until Close or the window's close button
        // disposes the dialog; a null parent gives an ownerless dialog.
        JDialog dialog = new JDialog(
                parent == null ? null : SwingUtilities.getWindowAncestor(parent),
                "Sound Library",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        DefaultListModel<SoundEntry> model = new DefaultListModel<>();
        JList<SoundEntry> list = new JList<>(model);
        list.setCellRenderer(createRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Reloads the model from the library and selects the first row; this drops any earlier
        // selection, which is why import reselects the new entry afterwards.
        Runnable refresh = () -> {
            model.clear();
            library.entries().forEach(model::addElement);
            if (!model.isEmpty()) {
                list.setSelectedIndex(0);
            }
        };
        refresh.run();

        JButton preview = new JButton("Preview");
        preview.addActionListener(event -> withSelected(list, entry -> player.play(entry.id())));

        JButton importWav = new JButton("Import WAV...");
        importWav.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("WAV audio", "wav"));
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            try {
                // importWav either returns the new entry or throws; on IOException the list stays
                // as it was and only the message is shown.
                SoundEntry imported = library.importWav(chooser.getSelectedFile().toPath());
                refresh.run();
                // Selects the row equal to the returned entry, if the refreshed list holds one,
                // and scrolls it into view.
                list.setSelectedValue(imported, true);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                        dialog, e.getMessage(), "Import Sound", JOptionPane.ERROR_MESSAGE);
            }
        });

        JButton rename = new JButton("Rename");
        rename.addActionListener(event -> withEditableSelected(list, dialog, entry -> {
            String name = JOptionPane.showInputDialog(
                    dialog, "Sound name:", entry.name());
            // showInputDialog returns null on Cancel; a null or blank name leaves the entry
            // unchanged.
            if (name != null && !name.isBlank()) {
                library.rename(entry.id(), name);
                refresh.run();
            }
        }));

        JButton delete = new JButton("Delete");
        delete.addActionListener(event -> withEditableSelected(list, dialog, entry -> {
            int confirmation = JOptionPane.showConfirmDialog(
                    dialog,
                    "Delete \u201c" + entry.name() + "\u201d?",
                    "Delete Sound",
                    JOptionPane.OK_CANCEL_OPTION);
            if (confirmation != JOptionPane.OK_OPTION) {
                return;
            }

            try {
                // The player releases the id before the library deletes it; if either call throws,
                // the list is not refreshed and the error is shown.
                player.release(entry.id());
                library.delete(entry.id());
                refresh.run();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                        dialog, e.getMessage(), "Delete Sound", JOptionPane.ERROR_MESSAGE);
            }
        }));

        JButton close = new JButton("Close");
        close.addActionListener(event -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(preview);
        buttons.add(importWav);
        buttons.add(rename);
        buttons.add(delete);
        buttons.add(close);

        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setMinimumSize(new Dimension(620, 380));
        dialog.setSize(680, 440);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        // Stops a preview started in this dialog once the dialog closes.
        player.stop();
    }

    /**
     * Builds a single-selection list over a snapshot of the entries; later library changes do not
     * reach it.
     */
    private static JList<SoundEntry> buildList(List<SoundEntry> entries) {
        DefaultListModel<SoundEntry> model = new DefaultListModel<>();
        entries.forEach(model::addElement);
        JList<SoundEntry> list = new JList<>(model);
        list.setCellRenderer(createRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return list;
    }

    private static DefaultListCellRenderer createRenderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        list, value, index, selected, focused);
                // Built-in entries get a suffix after their name, for example "No sound  ·  Built
                // in" for the silent entry; values that are not a SoundEntry keep the default
                // text.
                if (value instanceof SoundEntry entry) {
                    label.setText(entry.name()
                            + (entry.builtIn() ? "  \u00b7  Built in" : ""));
                }
                return label;
            }
        };
    }

    private static void withSelected(JList<SoundEntry> list, Consumer<SoundEntry> action) {
        SoundEntry entry = list.getSelectedValue();
        if (entry != null) {
            action.accept(entry);
        }
    }

    /**
     * Runs the action only when the selected entry is not built in; a built-in selection gets an
     * information message instead, and no selection does nothing.
     */
    private static void withEditableSelected(
            JList<SoundEntry> list, Component parent, Consumer<SoundEntry> action) {
        SoundEntry entry = list.getSelectedValue();
        if (entry == null) {
            return;
        }
        if (entry.builtIn()) {
            JOptionPane.showMessageDialog(
                    parent, "Built-in sounds cannot be changed here.",
                    "Sound Library", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        action.accept(entry);
    }

    private static SoundEntry silentEntry() {
        // Marked built in, so the renderer adds the built-in suffix and rename and delete refuse
        // it; its id is what choose returns when it is picked.
        return new SoundEntry("brivezo:silent", "No sound", Defaults.currentDir, true);
    }

    /**
     * Holds the path that silentEntry passes, created once when the class is first used.
     */
    private static final class Defaults {
        private static final Path currentDir = Path.of(".");
    }
}
