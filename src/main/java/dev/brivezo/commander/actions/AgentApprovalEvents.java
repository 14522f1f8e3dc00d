package dev.brivezo.commander.actions;

import com.google.inject.Singleton;

import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/** Logs each approval request when it is asked and how it ended. */
@Slf4j
@Singleton
public class AgentApprovalEvents {

    /** An announced request; closed once it has ended. */
    @FunctionalInterface
    public interface Announcement {

        /** Ends the announcement with the request's outcome. */
        void close(boolean approved);
    }

    /**
     * Announces a request that is being asked. {@code onDecision} takes a decision made elsewhere
     * than the prompt; this program has no other source of decisions, so it is never called.
     */
    public Announcement announce(ApprovalPrompt.Request request, Consumer<Boolean> onDecision) {
        String action = request.action() == null ? "-" : request.action().id();
        log.info("Approval asked: {} (by {}, action {})",
                request.heading(), request.caller(), action);
        return approved -> log.info("Approval {}: {} (by {}, action {})",
                approved ? "allowed" : "denied", request.heading(), request.caller(), action);
    }
}
