package dev.brivezo.commander.actions;

/** An action an agent can ask to run: its id, its title and what it can do. */
public record ActionDescriptor(String id, String title, ActionClass actionClass) {

    /** What an action can do. */
    public enum ActionClass {
        /** Only reads. */
        READ,
        /** Changes what its arguments name. */
        WRITE,
        /** Anything the account it runs as can do. */
        UNRESTRICTED
    }
}
