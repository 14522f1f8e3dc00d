/*
 * Asks the user, in a modal Swing dialog, whether an agent's requested action may run, and hands
 * the answer back to the blocked caller. approve takes a lock so callers are asked one at a time,
 * denies without asking when the environment is headless or the call is already cancelled, and
 * runs showDialog on the event dispatch thread. showDialog lays out the heading, caller, action,
 * reason, risk, arguments, details and diff, and keeps Allow and Deny disabled for 1.5 seconds. It
 * closes early if the call is cancelled or the request is decided through AgentApprovalEvents.
 * Only Allow or an allow decision from elsewhere yields true, and a cancellation after the answer
 * still turns it into false.
 */
package dev.brivezo.commander.ui;

import com.formdev.flatlaf.FlatLaf;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.AgentApprovalEvents;
import dev.brivezo.commander.actions.ApprovalPrompt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.SecondaryLoop;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import lombok.extern.slf4j.Slf4j;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;

/**
 * Swing implementation of the approval prompt: blocks the requesting thread until the request is
 * answered. It never auto-approves: if there is no screen to ask on, the answer is always no.
 */
@Slf4j
@Singleton
public class ApprovalPromptDialog implements ApprovalPrompt {

    /**
     * Highlighted metadata fields, by the syntax their content is written in. Anything else is
     * shown as plain text.
     */
    private static final Map<String, String> SYNTAX_STYLES = Map.of(
            "command", SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL,
            "script", SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL,
            "sql", SyntaxConstants.SYNTAX_STYLE_SQL);

    /**
     * May be null when built with the no-argument constructor; showDialog then uses an
     * announcement that ignores decisions.
     */
    private final AgentApprovalEvents events;
    /** Held by the caller being asked; requests are asked one at a time. */
    private final ReentrantLock turn = new ReentrantLock();

    /**
     * Builds a prompt without AgentApprovalEvents, so requests can only be answered in this
     * dialog.
     */
    public ApprovalPromptDialog() {
        this(null);
    }

    @Inject
    public ApprovalPromptDialog(AgentApprovalEvents events) {
        this.events = events;
    }

    @Override
    public boolean approve(Request request) {
        // With a supplier that always answers false, only the dialog itself can end the request.
        return approve(request, () -> false);
    }

    /**
     * Requests are asked one at a time; a request whose call was cancelled while it waited its
     * turn is denied without asking.
     */
    @Override
    public boolean approve(Request request, BooleanSupplier cancelled) {
        // Acquires the lock; every path after this, including the early denials, releases it in
        // the finally below.
        awaitTurn();
        try {
            if (GraphicsEnvironment.isHeadless()) {
                log.warn("No screen to ask on; denied: {}", request.heading());
                return false;
            }
            if (cancelled.getAsBoolean()) {
                log.info("Not asked, the call was cancelled: {}", request.heading());
                return false;
            }

            // Check `headless` first, then `cancelled`. Because callers take turns on the
            // singleton, a second caller waits for the open dialog to close and is then checked for
            // cancellation before it is asked.
            var approved = new AtomicBoolean(false);
            // Stores showDialog's answer in an AtomicBoolean so it can pass from the event thread
            // to the caller's thread.
            Runnable show = () -> approved.set(showDialog(request, cancelled));
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    show.run(); // invokeAndWait cannot be called from the event thread
                } else {
                    SwingUtilities.invokeAndWait(show); // blocks until the user answers
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the catch has cleared, so code further up can
                // still see it.
                Thread.currentThread().interrupt();
                return false; // cannot ask now: deny
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever showDialog threw on the event thread;
                // its cause is logged and the request denied.
                log.error("The approval prompt failed; denied: {}", e.getCause().toString(), e.getCause());
                return false;
            }

            // An answer given after the call was cancelled does not count.
            return approved.get() && !cancelled.getAsBoolean();
        } finally {
            // Releases one hold. On the event thread, the lock was taken either directly or in
            // awaitTurn's timer callback, which also runs on the event thread, so the thread
            // unlocking here is the owner.
            turn.unlock();
        }
    }

    /**
     * Waits for this caller's turn. The event thread keeps dispatching events while it waits, so a
     * dialog asked for by the caller whose turn it is can still be shown and answered.
     */
    private void awaitTurn() {
        // Off the event thread, plain blocking is used: the current holder's dialog is shown on
        // the event thread, which stays free to run it.
        if (!SwingUtilities.isEventDispatchThread()) {
            turn.lock();
            return;
        }
        // Because the lock is reentrant, this succeeds at once if the event thread already holds
        // it, for example when approve is called while an earlier prompt on the same thread is
        // open; each hold is released by its own finally.
        if (turn.tryLock()) {
            return;
        }
        // Blocking the event thread would freeze the open dialog, so instead a secondary loop
        // keeps dispatching events while a timer retries tryLock every 100 ms.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        var poll = new Timer(100, null);
        poll.addActionListener(event -> {
            // The timer fires on the event thread, so a successful tryLock makes the event thread
            // the owner, matching the unlock in approve.
            if (turn.tryLock()) {
                poll.stop();
                loop.exit();
            }
        });
        poll.start();
        // Returns only after the timer's callback calls exit, by which time the lock is held.
        loop.enter();
    }

    private boolean showDialog(Request request, BooleanSupplier cancelled) {
        // The active window of this application, or null when none is active; the dialog then has
        // no owner, and setLocationRelativeTo(null) centres it on the screen.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // DEFAULT_MODALITY_TYPE is application-modal, so setVisible below blocks until the dialog
        // is disposed while events keep being dispatched.
        var dialog = new JDialog(owner, "Approve - Brivezo Commander", JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); // closing the window denies
        // Set to true only by Allow or by an allow decision from elsewhere; every other way of
        // closing leaves it false.
        var approved = new AtomicBoolean(false);

        var content = new ViewportWidthPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));

        // Text goes into wrapping text areas so it wraps at the dialog width.
        var question = createWrappedArea(request.heading());
        // The heading is bold and 3 points larger than the label font that createWrappedArea sets.
        question.setFont(question.getFont().deriveFont(Font.BOLD, question.getFont().getSize2D() + 3f));
        addComponent(content, question);
        addComponent(content, Box.createVerticalStrut(8));

        addAligned(content, labeledField("Requested by", request.caller()));
        ActionDescriptor descriptor = request.action();
        if (descriptor != null) {
            addAligned(content, labeledField("Action", descriptor.title() + "  (" + descriptor.id() + ")"));
            // A switch expression over the enum without a default, so a new constant fails to
            // compile until it gets wording here.
            var capability = switch (descriptor.actionClass()) {
                case READ -> "only read; it changes nothing";
                case WRITE -> "change what the arguments below name";
                case UNRESTRICTED -> "do anything the account it runs as can";
            };
            addAligned(content, labeledField("Can", capability));
        }
        if (request.purpose() != null) {
            addAligned(content, labeledField("Agent's reason", request.purpose()));
        }
        if (request.risk() != null) {
            addAligned(content, labeledField("Agent's risk rating", request.risk()));
        }

        // Null or empty arguments add nothing, not even the spacer.
        if (request.arguments() != null && !request.arguments().isEmpty()) {
            addMetadata(content, request.arguments());
        }

        if (request.details() != null && !request.details().isBlank()) {
            addComponent(content, Box.createVerticalStrut(6));
            // Details are plain text shown in at most 6 visible lines; longer text scrolls inside
            // its own box.
            addComponent(content, wrapInScroll(request.details(), 6));
        }

        if (request.diff() != null && !request.diff().isBlank()) {
            addComponent(content, Box.createVerticalStrut(6));
            addComponent(content, diffView(request.diff()));
        }

        var allow = new JButton("Allow");
        allow.setMnemonic('A');
        var deny = new JButton("Deny");
        allow.addActionListener(event -> {
            approved.set(true);
            dialog.dispose();
        });
        deny.addActionListener(event -> dialog.dispose());

        var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Deny is added first, so it sits to the left of Allow in the right-aligned row.
        buttons.add(deny);
        buttons.add(allow);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses Deny, and Escape runs the deny action below; both close the dialog without
        // approving.
        dialog.getRootPane().setDefaultButton(deny);
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "deny");
        dialog.getRootPane().getActionMap().put("deny", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });

        // The buttons stay disabled for a moment after the dialog opens.
        allow.setEnabled(false);
        deny.setEnabled(false);
        // Fires once, 1.5 seconds after the window opens, enabling both buttons and focusing Deny;
        // until then neither button can be clicked, but Escape still closes the dialog because its
        // action is not a button.
        var arming = new Timer(1500, event -> {
            allow.setEnabled(true);
            deny.setEnabled(true);
            deny.requestFocusInWindow();
        });
        arming.setRepeats(false);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                arming.start();
            }

            @Override
            public void windowClosed(WindowEvent event) {
                // Stops the arming timer when the dialog closes within 1.5 seconds, for example by
                // Escape or by a withdrawal.
                arming.stop();
            }
        });

        dialog.pack();
        // Widen to a readable width, then shrink the height to what the content needs.
        int screenWidth = dialog.getGraphicsConfiguration().getBounds().width;
        int height = 720; // ill fitting metadata and diff scroll inside their own boxes
        // The packed width is raised to at least 1120, then capped at 1520 and at 90% of the
        // screen width; for example, a packed width of 800 gives 1120 on a 1920-wide screen and
        // 1080 on a 1200-wide screen.
        int width = Math.min(Math.min(Math.max(dialog.getWidth(), 1120), 1520),
                screenWidth * 9 / 10);
        dialog.setSize(width, height);

        dialog.validate();
        revalidateTree(dialog.getContentPane()); // so wrapped text is measured again at the new width
        // The height becomes the content's preferred height at the final width, but never more
        // than 720.
        dialog.setSize(width, Math.min(dialog.getPreferredSize().height, height));
        dialog.validate();

        dialog.setLocationRelativeTo(owner);
        // Asks for attention on the owner window, not on the new dialog; nothing happens when
        // there is no owner.
        requestAttention(owner);

        // The dialog also closes when the call is cancelled or the request is answered elsewhere.
        var withdrawal = new Timer(200, event -> {
            // Polls every 200 ms on the event thread; isDisplayable stops a dialog that another
            // path has already closed from being disposed and logged again.
            if (cancelled.getAsBoolean() && dialog.isDisplayable()) {
                log.info("Approval withdrawn, the call was cancelled: {}", request.heading());
                dialog.dispose();
            }
        });
        withdrawal.start();
        // Without events, a lambda that ignores the decision is used, so the finally below can
        // call close in either case.
        var announcement = events == null ? (AgentApprovalEvents.Announcement) decision -> {
        } : events.announce(request, decision -> {
            // A decision made elsewhere sets the answer before disposing, so it is what showDialog
            // returns; the isDisplayable check ignores decisions that arrive after the dialog has
            // closed.
            if (dialog.isDisplayable()) {
                log.info("Approval {} elsewhere: {}", decision ? "allowed" : "denied", request.heading());
                approved.set(decision);
                dialog.dispose();
            }
        });
        try {
            dialog.setVisible(true); // blocks until the dialog is closed
        } finally {
            // Runs however setVisible ends: polling stops and the announcement is closed with the
            // final answer.
            withdrawal.stop();
            announcement.close(approved.get());
        }
        return approved.get();
    }

    /**
     * Marks the component and every descendant invalid so the next validate recomputes their
     * sizes, which the wrapped text areas need after the width changes.
     */
    private static void revalidateTree(Component component) {
        component.invalidate();
        if (component instanceof Container container) {
            for (var child : container.getComponents()) {
                revalidateTree(child);
            }
        }
    }

    /**
     * Does nothing when there is no window or the platform lacks window attention; any
     * RuntimeException is logged at debug level and ignored.
     */
    private static void requestAttention(Window window) {
        // Flash the taskbar entry or bounce the dock icon so the waiting prompt gets noticed.
        try {
            if (window != null && Taskbar.isTaskbarSupported()
                    && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
                Taskbar.getTaskbar().requestWindowUserAttention(window);
            }
        } catch (RuntimeException e) {
            log.debug("Could not request attention: {}", e.toString());
        }
    }

    /** Adds the component left-aligned. */
    private static void addAligned(JPanel panel, JComponent component) {
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(component);
    }

    /** Adds any component, left-aligning Swing components. */
    private static void addComponent(JPanel panel, Component component) {
        if (component instanceof JComponent swingComponent) {
            addAligned(panel, swingComponent);
        } else {
            panel.add(component);
        }
    }

    /** A wrapping text line reading {@code name:  value}. */
    private static JComponent labeledField(String name, String value) {
        return createWrappedArea(name + ":  " + value);
    }

    private static JTextArea createWrappedArea(String text) {
        var area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        area.setFont(UIManager.getFont("Label.font"));
        return area;
    }

    /**
     * Splits the arguments, each part keeping the map's iteration order. A String under command,
     * script or sql becomes its own code block, and anything else, including a non-String under
     * those keys, goes into one shared plain text block.
     */
    private static void addMetadata(JPanel panel, Map<String, Object> metadata) {
        var plain = new LinkedHashMap<String, Object>();
        var highlighted = new LinkedHashMap<String, String>();
        metadata.forEach((key, value) -> {
            // Only text is written in a syntax; a structured value goes through formatMap intact.
            if (value instanceof String text && SYNTAX_STYLES.containsKey(key)) {
                highlighted.put(key, text);
            } else {
                plain.put(key, value);
            }
        });

        if (!plain.isEmpty()) {
            addComponent(panel, Box.createVerticalStrut(6));
            // All plain arguments share one block with at most 8 visible lines.
            addComponent(panel, wrapInScroll(formatMap(plain), 8));
        }

        highlighted.forEach((name, text) -> {
            addComponent(panel, Box.createVerticalStrut(6));
            addComponent(panel, createWrappedArea(name + ":"));
            // Each highlighted value gets its own label and a code block with at most 12 visible
            // lines, truncated to MAX_TEXT_LENGTH characters.
            addComponent(panel, codeBlock(truncate(text), SYNTAX_STYLES.get(name), 12));
        });
    }

    /**
     * Longest text shown per value before truncate cuts it.
     */
    private static final int MAX_TEXT_LENGTH = 2000;

    private static String truncate(String text) {
        if (text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        // For example, a 2500-character value keeps its first 2000 characters, followed by a line
        // reading "... (500 more characters)".
        return text.substring(0, MAX_TEXT_LENGTH)
                + "\n... (" + (text.length() - MAX_TEXT_LENGTH) + " more characters)";
    }

    private static String formatMap(Map<String, Object> metadata) {
        var lines = new StringBuilder();
        metadata.forEach((key, value) -> {
            // String.valueOf turns a null value into the text null and any other value into its
            // toString form.
            var text = truncate(String.valueOf(value));
            // A value "a\nb" under key k becomes "k: " followed by the lines "  a" and "  b"; a
            // single-line value stays on the key's line.
            lines.append(key).append(": ")
                    // A multi-line value is indented under its key.
                    .append(text.contains("\n") ? "\n  " + text.replace("\n", "\n  ") : text)
                    .append('\n');
        });
        // stripTrailing drops the newline appended after the last entry.
        return lines.toString().stripTrailing();
    }

    private static JComponent wrapInScroll(String text, int visibleLines) {
        return sizedScroll(new JTextArea(text), visibleLines);
    }

    private static JComponent codeBlock(String text, String syntax, int visibleLines) {
        // RSyntaxTextArea extends JTextArea, so sizedScroll can size it like the plain areas.
        var area = new RSyntaxTextArea(text);
        // Pick the RSyntaxTextArea theme matching the look and feel.
        String themeName = FlatLaf.isLafDark() ? "dark.xml" : "default.xml";
        try (InputStream theme = RSyntaxTextArea.class
                .getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/" + themeName)) {
            // A missing theme resource leaves the area's default colours, just as a read failure
            // does.
            if (theme != null) {
                Theme.load(theme).apply(area);
            }
        } catch (IOException e) {
            // Without a theme the area keeps its default colours.
            log.debug("Could not load the {} highlighting theme: {}", themeName, e.toString());
        }
        area.setSyntaxEditingStyle(syntax);
        area.setHighlightCurrentLine(false);
        area.setCodeFoldingEnabled(false);
        return sizedScroll(area, visibleLines);
    }

    private static JComponent sizedScroll(JTextArea area, int visibleLines) {
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, UIManager.getFont("Label.font").getSize()));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Puts the caret at 0 so the scroll pane opens at the start of the text.
        area.setCaretPosition(0);
        return new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            // At most visibleLines lines tall.
            public Dimension getPreferredSize() {
                // Caps the preferred height at visibleLines lines plus both sets of insets; for
                // example, 8 lines of 16 pixels with a 1-pixel scroll border and no area insets
                // give 8*16+2 = 130.
                var size = super.getPreferredSize();
                int lineHeight = area.getFontMetrics(area.getFont()).getHeight();
                var scrollInsets = getInsets();
                var areaInsets = area.getInsets();
                int maxHeight = visibleLines * lineHeight + areaInsets.top + areaInsets.bottom
                        + scrollInsets.top + scrollInsets.bottom;
                size.height = Math.min(size.height, maxHeight);
                return size;
            }

            // BoxLayout stretches children up to their maximum size, so capping the height here
            // keeps the box at its preferred height while it still takes the full width.
            @Override
            public Dimension getMaximumSize() {
                // Never taller than the preferred height.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
    }

    private static JComponent diffView(String diff) {
        var pane = new JTextPane();
        pane.setEditable(false);
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, UIManager.getFont("Label.font").getSize()));
        StyledDocument doc = pane.getStyledDocument();
        // Fixed colours for added and removed lines.
        Color addedColor = new Color(46, 158, 79);
        Color removedColor = new Color(208, 59, 59);
        Color mutedColor = UIManager.getColor("Label.disabledForeground");
        // The -1 limit keeps trailing empty strings, so blank lines at the end are inserted as
        // well.
        for (String line : diff.split("\n", -1)) {
            var style = new SimpleAttributeSet();
            // File headers and hunk markers are checked first, so "+++" and "---" lines are muted
            // rather than coloured as added or removed.
            if (line.startsWith("+++") || line.startsWith("---") || line.startsWith("@@")) {
                // UIManager may have no such colour; the line then keeps the default foreground.
                if (mutedColor != null) {
                    StyleConstants.setForeground(style, mutedColor);
                }
            } else if (line.startsWith("+")) {
                StyleConstants.setForeground(style, addedColor);
            } else if (line.startsWith("-")) {
                StyleConstants.setForeground(style, removedColor);
            }
            try {
                doc.insertString(doc.getLength(), line + "\n", style);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        pane.setCaretPosition(0);
        var scroll = new JScrollPane(pane);
        // The height is 18 pixels per line plus one extra line, capped at 360; for example, 5
        // lines give 108 and 30 lines give 360. This split has no limit, so trailing blank lines
        // are not counted.
        scroll.setPreferredSize(new Dimension(640, Math.min(360, 18 * (diff.split("\n").length + 1))));
        return scroll;
    }

    /**
     * A panel that tracks its scroll viewport's width, so its text wraps at the dialog width
     * instead of scrolling sideways.
     */
    private static final class ViewportWidthPanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Wheel and arrow steps move 16 pixels; page steps move one full visible extent.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Matching the viewport width keeps the panel as wide as the scroll pane, so its text
            // areas wrap instead of widening it; the height is not tracked, so tall content
            // scrolls vertically.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
