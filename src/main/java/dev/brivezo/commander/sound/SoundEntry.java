package dev.brivezo.commander.sound;

import java.nio.file.Path;

/** A sound that can be picked: its id, the name shown for it, its file, and whether it is built in. */
record SoundEntry(String id, String name, Path file, boolean builtIn) {
}
