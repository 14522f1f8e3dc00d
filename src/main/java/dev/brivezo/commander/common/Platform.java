package dev.brivezo.commander.common;

import java.util.Locale;

/** Facts about the operating system the program runs on. */
public final class Platform {

    private Platform() {
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }
}
