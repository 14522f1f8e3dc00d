/*
 * Tests the sound picker that SoundSetting.choose opens, built through the program's Guice module.
 * Selecting one imported sound and pressing Select must store its id under section "Sounds", key
 * "sound". A second opening must preselect that sound, and pressing Cancel there must leave the
 * stored id unchanged. The answer helper drives the modal dialog from the test thread while choose
 * runs on the event thread.
 */
package dev.brivezo.commander.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;

import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.brivezo.commander.CommanderModule;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.workspace.Gui;

class SoundSettingTest {

    @AfterEach
    void clearHome() {
        // Cleared so that later tests building their own stores do not inherit this test's
        // temporary home.
        System.clearProperty("commander.home");
    }

    @Test
    void selectStoresTheSoundAndTheNextOpeningShowsIt(@TempDir Path home) throws Exception {
        System.setProperty("commander.home", home.toString());
        SoundEntry beep = new SoundLibrary(home.resolve("sounds"))
                .importWav(SoundLibraryTest.wav(home.resolve("Beep.wav")));
        // The injector is built after the property is set and the sound is imported, so the
        // setting works on this home and its library.
        SoundSetting setting = Guice.createInjector(new CommanderModule()).getInstance(SoundSetting.class);

        answer(setting, list -> list.setSelectedValue(beep, true), "Select");
        assertEquals(beep.id(), new SettingsStore().get("Sounds", "sound"));

        SoundEntry[] shown = new SoundEntry[1];
        answer(setting, list -> shown[0] = list.getSelectedValue(), "Cancel");
        assertEquals(beep, shown[0]);
        assertEquals(beep.id(), new SettingsStore().get("Sounds", "sound"));
    }

    /** Opens the picker, does {@code withList} to its list on the event thread and presses {@code button}. */
    @SuppressWarnings("unchecked")
    private static void answer(SoundSetting setting, Consumer<JList<SoundEntry>> withList,
            String button) throws Exception {
        // choose shows a modal dialog and blocks its caller, so it runs as a task queued on the
        // event thread. Meanwhile this thread finds the dialog, acts on it and presses a button.
        // get then waits at most ten seconds for choose to return and rethrows anything it threw.
        FutureTask<Void> choosing = new FutureTask<>(() -> setting.choose(null), null);
        SwingUtilities.invokeLater(choosing);
        JDialog picker = Gui.dialog("Sound");
        Gui.edt(() -> {
            // With null text, find returns the first JList in the dialog, whatever its content.
            withList.accept(Gui.find(picker, JList.class, null));
            return null;
        });
        Gui.click(picker, button);
        choosing.get(10, TimeUnit.SECONDS);
    }
}
