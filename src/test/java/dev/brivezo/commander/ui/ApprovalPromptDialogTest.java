package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import dev.brivezo.commander.CommanderModule;
import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.ActionDescriptor.ActionClass;
import dev.brivezo.commander.actions.ApprovalPrompt;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The approval prompt as the program builds it, answered in a real dialog. */
class ApprovalPromptDialogTest {

    @TempDir
    static Path home;

    private static ApprovalPrompt prompt;

    private static final ApprovalPrompt.Request REQUEST = new ApprovalPrompt.Request(
            "Run a command?", "test agent",
            new ActionDescriptor("shell.run", "Run command", ActionClass.UNRESTRICTED),
            "to list files", "low", Map.of("command", "ls -l", "cwd", "/tmp"), null, null);

    @BeforeAll
    static void createPrompt() {
        System.setProperty("commander.home", home.toString());
        prompt = Guice.createInjector(new CommanderModule()).getInstance(ApprovalPrompt.class);
    }

    /** A dialog left open by a failed test is closed, so the next request is not kept waiting. */
    @AfterEach
    void closeDialog() throws Exception {
        SwingUtilities.invokeAndWait(
                () -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @AfterAll
    static void clearHome() {
        System.clearProperty("commander.home");
    }

    @Test
    void allowApproves() throws Exception {
        var answer = ask(() -> false);
        press("Allow");
        assertTrue(answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void denyDenies() throws Exception {
        var answer = ask(() -> false);
        press("Deny");
        assertFalse(answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    void cancelledWhileOpenIsWithdrawnAndDenied() throws Exception {
        var cancelled = new AtomicBoolean();
        var answer = ask(cancelled::get);
        await(ApprovalPromptDialogTest::openDialog);
        cancelled.set(true);
        assertFalse(answer.get(10, TimeUnit.SECONDS));
        assertNull(onEdt(ApprovalPromptDialogTest::openDialog));
    }

    @Test
    void alreadyCancelledIsDeniedWithoutDialog() throws Exception {
        var opened = new AtomicBoolean();
        AWTEventListener listener = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED) {
                opened.set(true);
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            assertFalse(prompt.approve(REQUEST, () -> true));
            SwingUtilities.invokeAndWait(() -> { }); // lets a window's events arrive
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
        assertFalse(opened.get());
    }

    private static CompletableFuture<Boolean> ask(BooleanSupplier cancelled) {
        return CompletableFuture.supplyAsync(() -> prompt.approve(REQUEST, cancelled));
    }

    /** Presses the dialog's button once it is enabled after the arming delay. */
    private static void press(String text) throws Exception {
        JButton button = await(() -> {
            var dialog = openDialog();
            return dialog == null ? null : find(dialog, text);
        });
        await(() -> button.isEnabled() ? button : null);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static JDialog openDialog() {
        return (JDialog) Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof JDialog && window.isShowing())
                .findFirst().orElse(null);
    }

    private static JButton find(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton button && text.equals(button.getText())) {
                return button;
            }
            if (child instanceof Container inner && find(inner, text) instanceof JButton found) {
                return found;
            }
        }
        return null;
    }

    /** Polls on the event thread until the value is there, for at most 10 s. */
    private static <T> T await(Supplier<T> value) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            T found = onEdt(value);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static <T> T onEdt(Supplier<T> value) throws Exception {
        var result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> result.set(value.get()));
        return result.get();
    }
}
