/*
 * Tests SoundLibrary and SoundPlayer. SoundLibrary copies WAV files into its own directory and
 * lists them as SoundEntry values, and SoundPlayer plays them by id. Results are read back through
 * a second library opened on the same directory, which proves the entries persist on disk and not
 * only in memory. The wav helper writes small real audio files to import.
 */
package dev.brivezo.commander.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundLibraryTest {

    @TempDir
    Path dir;

    /** Writes a tenth of a second of silence as WAV. */
    static Path wav(Path file) throws IOException {
        // The stream length is data.length frames, and each 8-bit mono frame is one byte. So 800
        // frames at 8000 frames per second make 0.1 seconds.
        byte[] data = new byte[800];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data),
                new AudioFormat(8000, 8, 1, true, false), data.length), AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    @Test
    void importStoresTheFileUnderItsName() throws IOException {
        SoundEntry entry = new SoundLibrary(dir.resolve("sounds")).importWav(wav(dir.resolve("Beep.wav")));

        // A new library on the same directory lists exactly the imported entry, and the entry's
        // name is the file name without ".wav".
        assertEquals(List.of(entry), new SoundLibrary(dir.resolve("sounds")).entries());
        assertEquals("Beep", entry.name());
        assertEquals(dir.resolve("sounds"), entry.file().getParent());
        // The stored copy keeps the size of the source file.
        assertEquals(Files.size(dir.resolve("Beep.wav")), Files.size(entry.file()));
    }

    @Test
    void importRefusesAFileThatIsNotWavAudio() throws IOException {
        // The file has a .wav name but text content. It is refused because of its content, the
        // message names the file, and nothing is added to the library.
        Path text = Files.writeString(dir.resolve("notes.wav"), "just text");
        SoundLibrary library = new SoundLibrary(dir.resolve("sounds"));

        IOException e = assertThrows(IOException.class, () -> library.importWav(text));
        assertEquals("notes.wav is not WAV audio", e.getMessage());
        assertEquals(List.of(), library.entries());
    }

    @Test
    void renameResortsAndDeleteRemovesFileAndName() throws IOException {
        SoundLibrary library = new SoundLibrary(dir.resolve("sounds"));
        SoundEntry alpha = library.importWav(wav(dir.resolve("alpha.wav")));
        SoundEntry beta = library.importWav(wav(dir.resolve("beta.wav")));

        // After the rename, "Aardvark" lists before "alpha", so the entries are kept sorted by
        // name and re-sorted on rename.
        library.rename(beta.id(), "Aardvark");
        assertEquals(List.of("Aardvark", "alpha"),
                new SoundLibrary(dir.resolve("sounds")).entries().stream().map(SoundEntry::name).toList());

        library.delete(beta.id());
        assertEquals(List.of(alpha), new SoundLibrary(dir.resolve("sounds")).entries());
        // Delete removes both the listed entry and its stored file, and the other sound's file
        // stays.
        assertFalse(Files.exists(beta.file()));
        assertTrue(Files.exists(alpha.file()));
    }

    @Test
    void playingWithoutAnAudioDeviceIsNotAnError() throws IOException {
        SoundLibrary library = new SoundLibrary(dir.resolve("sounds"));
        SoundEntry entry = library.importWav(wav(dir.resolve("Beep.wav")));
        SoundPlayer player = new SoundPlayer(library);

        // Play and release must return without throwing even where no audio output is available,
        // and the sound can still be deleted afterwards.
        player.play(entry.id());
        player.release(entry.id());
        library.delete(entry.id());
        assertEquals(List.of(), library.entries());
    }
}
