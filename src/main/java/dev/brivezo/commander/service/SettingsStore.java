package dev.brivezo.commander.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The program's settings: sections of key/value pairs kept in {@code settings.json} in the
 * program's home folder. The file is read once and written after each change.
 */
@Slf4j
public class SettingsStore {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path file = home().resolve("settings.json");
    private final Map<String, Map<String, Object>> sections = new LinkedHashMap<>();

    public SettingsStore() {
        if (!Files.exists(file)) {
            return;
        }
        try {
            Map<?, ?> stored = JSON.readValue(file.toFile(), Map.class);
            stored.forEach((section, values) -> {
                if (section instanceof String name && values instanceof Map<?, ?> map) {
                    var copy = new LinkedHashMap<String, Object>();
                    map.forEach((key, value) -> copy.put(String.valueOf(key), value));
                    sections.put(name, copy);
                }
            });
        } catch (IOException | RuntimeException ex) {
            // An unreadable file is read as empty.
            log.warn("Could not read {}; starting with empty settings: {}", file, ex.toString());
        }
    }

    /** The folder named by {@code commander.home}, by default {@code ~/.brivezo-commander}. */
    public static Path home() {
        String home = System.getProperty("commander.home");
        return home != null ? Path.of(home) : Path.of(System.getProperty("user.home"), ".brivezo-commander");
    }

    /** The stored value, or {@code null}. */
    public synchronized Object get(String section, String key) {
        var values = sections.get(section);
        return values == null ? null : values.get(key);
    }

    /** The stored value when present and of the fallback's type, else the fallback. */
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String section, String key, T fallback) {
        Object value = get(section, key);
        return fallback.getClass().isInstance(value) ? (T) value : fallback;
    }

    /** Merges {@code values} into the section; keys not named keep their values. */
    public synchronized void save(String section, Map<String, ?> values) {
        sections.computeIfAbsent(section, name -> new LinkedHashMap<>()).putAll(values);
        write();
    }

    /** Drops the whole section. */
    public synchronized void remove(String section) {
        if (sections.remove(section) != null) {
            write();
        }
    }

    private void write() {
        try {
            Files.createDirectories(file.getParent());
            JSON.writeValue(file.toFile(), sections);
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not write " + file, ex);
        }
    }
}
