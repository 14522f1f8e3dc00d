package dev.brivezo.commander.sound;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The user's sounds, kept in one folder: each sound as {@code <id>.wav}, and the names of all of
 * them in {@code names.properties} beside the files.
 */
final class SoundLibrary {

    private static final String NAMES_FILE = "names.properties";

    private final Path folder;

    SoundLibrary(Path folder) {
        this.folder = folder;
    }

    /** The sounds, sorted by name. */
    List<SoundEntry> entries() {
        Properties names = readNames();
        return names.stringPropertyNames().stream()
                .map(id -> new SoundEntry(id, names.getProperty(id), fileOf(id), false))
                .sorted(Comparator.comparing(SoundEntry::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(SoundEntry::id))
                .toList();
    }

    /**
     * Copies a WAV file into the library under a new id, named after the file without its
     * {@code .wav} extension.
     *
     * @throws IOException when the file is not WAV audio or cannot be copied
     */
    SoundEntry importWav(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        try {
            if (!AudioSystem.getAudioFileFormat(file.toFile()).getType().equals(AudioFileFormat.Type.WAVE)) {
                throw new IOException(fileName + " is not WAV audio");
            }
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(fileName + " is not WAV audio", e);
        }

        String id = UUID.randomUUID().toString();
        String name = fileName.toLowerCase(Locale.ROOT).endsWith(".wav")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        Files.createDirectories(folder);
        Files.copy(file, fileOf(id));
        Properties names = readNames();
        names.setProperty(id, name);
        writeNames(names);
        return new SoundEntry(id, name, fileOf(id), false);
    }

    /** Gives the sound with that id a new name; an unknown id is ignored. */
    void rename(String id, String name) {
        Properties names = readNames();
        if (names.containsKey(id)) {
            names.setProperty(id, name);
            try {
                writeNames(names);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Removes the sound's file and its name.
     *
     * @throws IOException when the file cannot be deleted; the sound then stays
     */
    void delete(String id) throws IOException {
        Files.deleteIfExists(fileOf(id));
        Properties names = readNames();
        names.remove(id);
        writeNames(names);
    }

    private Path fileOf(String id) {
        return folder.resolve(id + ".wav");
    }

    /** The stored names by id; none when the library has no names file yet. */
    private Properties readNames() {
        Properties names = new Properties();
        Path file = folder.resolve(NAMES_FILE);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                names.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    private void writeNames(Properties names) throws IOException {
        Files.createDirectories(folder);
        try (Writer writer = Files.newBufferedWriter(folder.resolve(NAMES_FILE))) {
            names.store(writer, "Sound names by id");
        }
    }
}
