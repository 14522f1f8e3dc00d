package dev.brivezo.commander.sound;

import java.nio.file.Path;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import lombok.extern.slf4j.Slf4j;

/**
 * Plays the library's sounds, one at a time. Failures to play, such as a machine without an
 * audio device, are logged and never thrown.
 */
@Slf4j
final class SoundPlayer {

    private final SoundLibrary library;

    /** The clip last opened, and the id of the sound it holds; both null when none is open. */
    private Clip clip;
    private String clipId;

    SoundPlayer(SoundLibrary library) {
        this.library = library;
    }

    /** Stops what is playing and plays the sound with that id. The silent or an unknown id plays nothing. */
    void play(String id) {
        stop();
        Path file = library.entries().stream()
                .filter(entry -> entry.id().equals(id))
                .map(SoundEntry::file)
                .findFirst()
                .orElse(null);
        if (file == null) {
            return;
        }

        close();
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(file.toFile())) {
            clip = AudioSystem.getClip();
            clipId = id;
            clip.open(audio);
            clip.start();
        } catch (Exception e) {
            log.warn("Could not play {}: {}", file, e.toString());
            close();
        }
    }

    /** Stops what is playing, if anything. */
    void stop() {
        if (clip != null) {
            clip.stop();
        }
    }

    /** Closes the clip that holds the sound with that id, so its file is let go. */
    void release(String id) {
        if (id.equals(clipId)) {
            close();
        }
    }

    private void close() {
        if (clip != null) {
            clip.close();
        }
        clip = null;
        clipId = null;
    }
}
