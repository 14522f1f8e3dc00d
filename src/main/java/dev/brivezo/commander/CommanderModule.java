/*
 * Binds the settings store, the workspace settings and the workspace manager as singletons, so
 * every injection point shares one instance, and supplies ApprovalPromptDialog wherever an
 * ApprovalPrompt is injected.
 */
package dev.brivezo.commander;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import dev.brivezo.commander.actions.ApprovalPrompt;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.ui.ApprovalPromptDialog;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.commander.workspace.WorkspaceSettings;

/** The program's Guice module. */
public class CommanderModule extends AbstractModule {

    @Override
    protected void configure() {
        // A single store keeps one in-memory copy of the settings, which is written back whole
        // after each change.
        bind(SettingsStore.class).in(Singleton.class);
        bind(WorkspaceSettings.class).in(Singleton.class);
        bind(WorkspaceManager.class).in(Singleton.class);
        bind(ApprovalPrompt.class).to(ApprovalPromptDialog.class);
    }
}
