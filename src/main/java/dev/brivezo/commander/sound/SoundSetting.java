package dev.brivezo.commander.sound;

import com.google.inject.Inject;

import java.awt.Component;
import java.util.Map;

import dev.brivezo.commander.service.SettingsStore;

/**
 * The program's sound, chosen with Settings &gt; Sound… from the user's sound library in the
 * {@code sounds} folder of the program's home, and kept in the settings section {@code Sounds}.
 */
public class SoundSetting {

    private static final String SECTION = "Sounds";
    private static final String KEY = "sound";

    private final SettingsStore settings;
    private final SoundLibrary library = new SoundLibrary(SettingsStore.home().resolve("sounds"));
    private final SoundPlayer player = new SoundPlayer(library);

    @Inject
    public SoundSetting(SettingsStore settings) {
        this.settings = settings;
    }

    /** Opens the sound picker on the stored sound and stores the one chosen; Cancel keeps the stored one. */
    public void choose(Component parent) {
        String stored = settings.get(SECTION, KEY) instanceof String id ? id : null;
        String chosen = new SoundPicker(library, player).choose(parent, "Sound", stored, true);
        if (chosen != null) {
            settings.save(SECTION, Map.of(KEY, chosen));
        }
    }
}
