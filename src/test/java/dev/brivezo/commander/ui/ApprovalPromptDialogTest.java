/*
 * Tests ApprovalPrompt as built by the program's module, answered through its real dialog. A
 * request is asked on another thread through a CompletableFuture, whose value is the answer.
 * Meanwhile the test thread finds the dialog by title, waits until its buttons are enabled and
 * clicks one. Other cases cover a cancellation check that turns true while the dialog is open or
 * is true before it opens, and a second request made from the event thread while the first is
 * still open. All tests share one prompt and one temporary home for the class.
 */
package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import dev.brivezo.commander.CommanderModule;
import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.ActionDescriptor.ActionClass;
import dev.brivezo.commander.actions.ApprovalPrompt;
import dev.brivezo.commander.workspace.Gui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The approval prompt as the program builds it, answered in a real dialog. */
class ApprovalPromptDialogTest {

    /**
     * The title the dialog must show; press and the cancellation test find the dialog by it.
     */
    private static final String TITLE = "Approve - Brivezo Commander";

    /**
     * Static, so the single prompt built in createPrompt uses one home for the whole class.
     */
    @TempDir
    static Path home;

    private static ApprovalPrompt prompt;

    /**
     * Shared by every test; only the boolean answer is asserted, never the request's content.
     */
    private static final ApprovalPrompt.Request REQUEST = new ApprovalPrompt.Request(
            "Run a command?", "test agent",
            new ActionDescriptor("shell.run", "Run command", ActionClass.UNRESTRICTED),
            "to list files", "low", Map.of("command", "ls -l", "cwd", "/tmp"), null, null);

    @BeforeAll
    static void createPrompt() {
        // Set before the injector is built so that anything it creates reads this home.
        System.setProperty("commander.home", home.toString());
        prompt = Guice.createInjector(new CommanderModule()).getInstance(ApprovalPrompt.class);
    }

    /** A dialog left open by a failed test is closed, so the next request is not kept waiting. */
    @AfterEach
    void closeDialog() throws Exception {
        Gui.closeAll();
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
        // The test waits for the dialog before setting the flag, so the cancellation happens while
        // the dialog is open. The prompt must then answer false and dispose of the dialog, which
        // isDisplayable checks on the event thread.
        var dialog = Gui.dialog(TITLE);
        cancelled.set(true);
        assertFalse(answer.get(10, TimeUnit.SECONDS));
        assertFalse(Gui.edt(dialog::isDisplayable));
    }

    /** A request from the event thread while another holds the turn is asked after it, not frozen. */
    @Test
    void anEventThreadRequestWaitsItsTurn() throws Exception {
        // The first request comes from a plain thread started inside an event-thread task. Its
        // cancel check counts down holding once the prompt polls it, and the event-thread task
        // waits for that before asking its own request. So the second request always arrives while
        // the first holds the turn. Allow answers the first request, then Deny answers the second.
        var first = new CompletableFuture<Boolean>();
        var second = new CompletableFuture<Boolean>();
        var holding = new CountDownLatch(1);
        var agent = new Thread(() -> first.complete(prompt.approve(REQUEST, () -> {
            holding.countDown();
            return false;
        })));
        SwingUtilities.invokeLater(() -> {
            agent.start();
            try {
                holding.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            second.complete(prompt.approve(REQUEST));
        });
        try {
            press("Allow");
            assertTrue(first.get(10, TimeUnit.SECONDS));
            press("Deny");
            assertFalse(second.get(10, TimeUnit.SECONDS));
        } finally {
            agent.interrupt(); // without turns, frees the frozen event thread for the next test
        }
    }

    @Test
    void alreadyCancelledIsDeniedWithoutDialog() throws Exception {
        var opened = new AtomicBoolean();
        // Records any window that opens while the request is made; a cancel check that is already
        // true must get false without any window opening.
        AWTEventListener listener = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED) {
                opened.set(true);
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            assertFalse(prompt.approve(REQUEST, () -> true));
            Gui.edt(() -> null); // lets a window's events arrive
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
        assertFalse(opened.get());
    }

    private static CompletableFuture<Boolean> ask(BooleanSupplier cancelled) {
        // supplyAsync runs approve on the common pool, so the calling thread stays free to find
        // and press the dialog's buttons.
        return CompletableFuture.supplyAsync(() -> prompt.approve(REQUEST, cancelled));
    }

    /** Presses the dialog's button once it is enabled after the arming delay. */
    private static void press(String text) throws Exception {
        var dialog = Gui.dialog(TITLE);
        var button = Gui.find(dialog, JButton.class, text);
        // Polls the button's enabled state on the event thread every 50 ms for at most 100 tries,
        // about five seconds, then clicks in any case.
        for (int i = 0; i < 100 && !Gui.edt(button::isEnabled); i++) {
            Thread.sleep(50);
        }
        Gui.click(dialog, text);
    }
}
