package dev.brivezo.commander.actions;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Asks the user whether an agent may run an action. */
public interface ApprovalPrompt {

    /**
     * What is asked: the question, who asks, the action, the agent's reason and risk rating, the
     * action's arguments, and optional details and a unified diff of the change.
     */
    record Request(String heading, String caller, ActionDescriptor action, String purpose,
            String risk, Map<String, Object> arguments, String details, String diff) {
    }

    /** Asks and waits for the answer; {@code true} only if the user allowed the action. */
    boolean approve(Request request);

    /**
     * As {@link #approve(Request)}, but the request is withdrawn and denied once {@code cancelled}
     * says so.
     */
    boolean approve(Request request, BooleanSupplier cancelled);
}
