package dev.brivezo.commander.workspace;

import com.google.inject.Inject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the ordered list of workspaces and their open/active state. At startup it
 * builds every workspace, opens the last active one at once and loads the rest
 * from a timer, marking the previously shown ones open again.
 *
 * <p>The terms in this class are used with one meaning throughout:
 * <ul>
 *   <li><b>open</b> — in the open set, which is what the next startup restores.</li>
 *   <li><b>closed</b> — built, but not in the open set; its plugin may not be loaded yet.</li>
 * </ul>
 * A workspace's plugin is loaded the first time it is opened or activated.
 */
@Slf4j
public class WorkspaceManager {

    /** Window-state keys wiped from the store when a workspace is deleted. */
    private static final List<String> PANEL_KEYS = List.of(
            "MainWindow", "MainWindow.SplitPanel.fileSystemLocations", "MainWindow.SplitPanel.splitPanel");

    @Inject private WorkspaceSettings store;
    @Inject private WorkspaceLoader loader;

    /** All workspaces in their persisted order; the position is their number. */
    private final List<Workspace> workspaces = new ArrayList<>();
    private Workspace activeWorkspace;

    /** The workspaces that are open, in their open order. */
    private final Set<Workspace> openWorkspaces = new LinkedHashSet<>();

    /** Suppresses persistence while the workspaces are built during startup. */
    private boolean suppressPersist;
    /** Drives the staggered loading of the remaining startup workspaces. */
    private Timer initTimer;
    /** Ids still to open during startup. */
    private final Set<String> pendingIds = new LinkedHashSet<>();
    /** Completes when {@link #start()} has finished the initial workspace pass. */
    private final CompletableFuture<Void> readyFuture = new CompletableFuture<>();

    /**
     * Builds every configured workspace, opens and activates the last active one
     * and starts loading the rest. Runs on the EDT.
     * {@code readyFuture} completes once the initial pass is done.
     */
    public void start() {
        // Every field here is unsynchronized, so a call from another thread is re-posted to the
        // EDT. The Swing timer below also fires on the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::start);
            return;
        }

        // While this is set, persist() and persistOpenSet() do nothing, including the persist() that
        // a failed loadWorkspace makes. The finally block clears it even when an exception
        // escapes.
        suppressPersist = true;
        Workspace activated;
        try {
            // Build every persisted workspace first, so the active one exists.
            var records = store.loadWorkspaces();
            // An empty store still yields one workspace, so workspaces.get(0) below always has an
            // element to return.
            if (records.isEmpty()) {
                records = List.of(new WorkspaceRecord("default", "First Default Workspace"));
            }
            records.forEach(this::buildWorkspace);

            // The workspaces shown at the last shutdown; the timer below opens them.
            pendingIds.addAll(store.loadShownIds());

            // A missing or unknown active id gives null here, and the first workspace is used
            // instead.
            activated = findWorkspace(store.loadActiveId());
            if (activated == null) {
                activated = workspaces.get(0);
            }
            // loadWorkspace does not add the workspace to the open set;
            // switchTo below marks it open.
            if (!loadWorkspace(activated)) {
                // The last active workspace failed to open; take the first one that does.
                activated = null;
                // This iterates a copy because a failed loadWorkspace removes its workspace from
                // the live list.
                for (Workspace candidate : List.copyOf(workspaces)) {
                    if (loadWorkspace(candidate)) {
                        activated = candidate;
                        break;
                    }
                }
            }
            if (activated == null) {
                log.error("No persisted workspace could be opened; falling back to a single new one");
                // Any persisted "default" that failed has already been removed, so reusing the id
                // cannot create a duplicate.
                activated = buildWorkspace(new WorkspaceRecord("default", "First Default Workspace"));
                if (!loadWorkspace(activated)) {
                    activated = null;
                }
            }
        } finally {
            suppressPersist = false;
        }

        if (activated == null) {
            log.error("No workspace could be opened at all");
            // The future still completes, so nothing waiting on startup is left hanging.
            readyFuture.complete(null);
            return;
        }

        pendingIds.remove(activated.getId());
        // At this point no workspace is active yet, so there is no previous workspace to close;
        // activation puts this one in the open set.
        switchTo(activated);
        // Persistence is live again. These calls write the list without the workspaces that
        // failed, and the open set that includes the still-pending ids.
        persist();
        persistOpenSet();
        forEachWindow(WorkspaceActions::updateTitle);
        if (activeWorkspace != null && activeWorkspace.getActions() != null) {
            activeWorkspace.getActions().refreshMenu();
        }
        // Only start the timer when something is left to load.
        if (workspaces.stream().anyMatch(w -> w.getActions() == null)) {
            initTimer = new Timer(50, e -> openNextPending());
            initTimer.setInitialDelay(100);
            initTimer.start();
        } else {
            readyFuture.complete(null);
        }
    }
    /** Creates and immediately loads a workspace for a persisted record. */
    private Workspace createWorkspace(WorkspaceRecord r) {
        Workspace ws = buildWorkspace(r);
        // On failure loadWorkspace has already dropped the workspace from the list, so null is the
        // only trace of it.
        return loadWorkspace(ws) ? ws : null;
    }

    /**
     * Builds a workspace's model and registers it, without loading its plugin. The
     * plugin is loaded the first time the workspace is opened.
     */
    private Workspace buildWorkspace(WorkspaceRecord r) {
        WorkspaceScope scope = new WorkspaceScope(r.getId(), r.getName());
        scope.setAccent(WorkspaceAccents.normalize(r.getAccent()));
        WorkspaceSession session = new WorkspaceSession(scope);
        // Plugin state is attached by id even though the plugin itself is loaded later.
        session.setPluginState(store.loadPluginState(scope.getId()));
        Workspace ws = new Workspace(scope, session);
        // The workspace is appended, so a newly built workspace takes the highest number.
        workspaces.add(ws);
        return ws;
    }

    /**
     * Loads {@code ws}'s plugin unless it is already attached; returns whether its
     * plugin is now loaded. A failure is logged and the workspace is removed from
     * memory and from the persisted list, so one broken workspace does not stop
     * startup or the others.
     */
    private boolean loadWorkspace(Workspace ws) {
        // A non-null actions value means the plugin is loaded, so repeated calls do nothing.
        if (ws.getActions() != null) {
            return true;
        }
        try {
            ws.attach(loader.load(ws.getScope(), ws.getSession()));
            return true;
        } catch (RuntimeException | LinkageError ex) {
            log.error("Could not open workspace '{}' [{}]: {}", ws.getName(), ws.getId(), ex.toString(), ex);
            // Removing the workspace shifts the number of every later workspace down by one.
            workspaces.remove(ws);
            pendingIds.remove(ws.getId());
            // Drop it from the persisted workspace list at once.
            persist();
            // Windows built before the failure list the broken workspace; let every
            // window update its numbering.
            refreshAll();
            return false;
        }
    }

    /**
     * Timer callback that loads one of the remaining workspaces and marks it open
     * when it was pending; it stops for good once nothing is left.
     */
    private void openNextPending() {
        // This picks the first unloaded workspace in list order, not in pending order. Each tick
        // either loads one or removes a failed one, so the timer always reaches the stop branch.
        Workspace ws = workspaces.stream().filter(w -> w.getActions() == null).findFirst().orElse(null);
        if (ws == null) {
            initTimer.stop();
            initTimer = null;
            // Ids of shown workspaces that no longer exist were never matched by a tick. They are
            // dropped here.
            pendingIds.clear();
            // Nothing left to load: persist the final state.
            persist();
            persistOpenSet();
            forEachWindow(WorkspaceActions::updateTitle);
            refreshAll();
            readyFuture.complete(null);
            return;
        }
        // Every unloaded workspace is loaded, but only those that were shown at the last shutdown
        // enter the open set. pendingIds.remove is evaluated only when the load succeeded.
        if (loadWorkspace(ws) && pendingIds.remove(ws.getId())) {
            markOpen(ws);
            if (activeWorkspace != null && activeWorkspace.getActions() != null) {
                activeWorkspace.getActions().raiseWindow();
            }
            persistOpenSet();
        }
    }

    /** Returns the workspaces in their number order. */
    public List<Workspace> getWorkspaces() {
        // This returns a snapshot, so callers can neither mutate the order nor see later changes.
        return List.copyOf(workspaces);
    }

    /** @return the active workspace, or {@code null} before {@link #start()} activated one */
    public Workspace getActiveWorkspace() {
        return activeWorkspace;
    }

    /** @return how many workspaces exist */
    public int getWorkspaceCount() {
        return workspaces.size();
    }

    /** @return {@code true} when {@code workspace} is the currently active one */
    public boolean isActive(Workspace workspace) {
        // The comparison is by identity, not by id.
        return workspace != null && workspace == activeWorkspace;
    }

    /** @return {@code true} when {@code workspace} is open */
    public boolean isOpen(Workspace workspace) {
        return workspace != null && openWorkspaces.contains(workspace);
    }

    /** @return how many workspaces are open */
    public int getOpenCount() {
        return openWorkspaces.size();
    }

    /** Returns the zero-based position of the workspace with {@code id}, or -1. */
    public int indexOfId(String id) {
        for (int i = 0; i < workspaces.size(); i++) {
            if (workspaces.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the workspace with {@code id}, or {@code null} when it is gone */
    public Workspace findWorkspace(String id) {
        // A null id finds nothing.
        int index = indexOfId(id == null ? "" : id);
        return index < 0 ? null : workspaces.get(index);
    }

    /**
     * Switches to the workspace with {@code id}, if still present. The id-based
     * switching lets callers refer to a workspace by identity instead of the
     * position it held when they read the list.
     *
     * @param id the workspace to switch to
     * @return {@code true} when the switch happened
     */
    public boolean switchToId(String id) {
        return switchTo(findWorkspace(id));
    }

    /** Activates {@code ws} and closes the workspace it replaces. */
    private boolean switchTo(Workspace ws) {
        return activate(ws, true);
    }

    /**
     * Makes {@code ws} active, loading its plugin first when needed. Returns
     * {@code false} when {@code ws} is {@code null}, already active or its plugin
     * fails to open.
     *
     * @param closePrevious whether the previous workspace is closed when {@code ws} was not open yet
     */
    private boolean activate(Workspace ws, boolean closePrevious) {
        if (ws == null || ws == activeWorkspace) {
            return false;
        }
        if (!loadWorkspace(ws)) {
            return false;
        }
        // This stops the startup timer from marking the workspace open a second time.
        pendingIds.remove(ws.getId());
        Workspace previous = setActive(ws);
        // Activating a workspace that is already open never closes the previous one, whatever
        // closePrevious says.
        if (openWorkspaces.contains(ws)) {
            // Already open, so it is also already in the persisted set.
            if (ws.getActions() != null) {
                ws.getActions().raiseWindow();
            }
        } else {
            // When closePrevious is true, a switch into a closed workspace swaps it for the
            // previous one, so the count of open workspaces stays the same.
            if (closePrevious && previous != null) {
                markClosed(previous);
            }
            markOpen(ws);
        }
        persistOpenSet();
        refreshAll();
        return true;
    }

    /**
     * Opens a workspace — loading it if needed, and making it active — while the
     * previous workspace stays open.
     *
     * @param id the workspace to open
     * @return {@code true} when a workspace was opened or raised
     */
    public boolean openWorkspaceById(String id) {
        return activate(findWorkspace(id), false);
    }

    /**
     * Makes the workspace with {@code id} active when it is already open. A closed
     * workspace is never opened here. Persistence of the open set is left to the
     * caller.
     */
    public void focusId(String id) {
        var ws = findWorkspace(id);
        // A closed workspace is not loaded or opened here, and the open set is not written.
        if (ws == null || ws == activeWorkspace || !openWorkspaces.contains(ws)) {
            return;
        }
        setActive(ws);
        refreshAll();
    }

    /** Makes {@code next} the active workspace and persists the selection. */
    private Workspace setActive(Workspace next) {
        Workspace previous = activeWorkspace;
        // Save the outgoing workspace's window state.
        if (previous != null && previous != next) {
            previous.getScope().setActive(false);
            persistWindow(previous, false);
        }
        activeWorkspace = next;
        next.getScope().setActive(true);
        // The active id is written here on every change, without the suppressPersist check.
        store.saveActiveId(next.getId());
        return previous;
    }

    /**
     * Closes an open workspace and forgets it from the open set, so it is no
     * longer restored at the next startup. Refused for a closed workspace and for
     * the last open one.
     *
     * @param id the workspace to close
     * @return {@code true} when the workspace was closed
     */
    public boolean closeWorkspace(String id) {
        Workspace ws = findWorkspace(id);
        // The size check guarantees that another open workspace exists, so the replacement found
        // below is never ws itself.
        if (ws == null || !openWorkspaces.contains(ws) || openWorkspaces.size() < 2) {
            return false;
        }
        // Save its window first, so it comes back as it was.
        persistWindow(ws, false);
        Workspace replacement = nextOpenAfter(ws);
        markClosed(ws);
        if (ws == activeWorkspace) {
            setActive(replacement);
            if (replacement.getActions() != null) {
                replacement.getActions().raiseWindow();
            }
        }
        persistOpenSet();
        refreshAll();
        return true;
    }

    /**
     * Brings the active workspace back on screen, first re-opening it when it is
     * not in the open set.
     */
    public void restoreActive() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::restoreActive);
            return;
        }
        // An unloaded active workspace has no window to bring back.
        if (activeWorkspace == null || activeWorkspace.getActions() == null) {
            return;
        }
        if (!openWorkspaces.contains(activeWorkspace)) {
            pendingIds.remove(activeWorkspace.getId());
            markOpen(activeWorkspace);
            persistOpenSet();
            refreshAll();
        }
        activeWorkspace.getActions().raiseWindow();
    }

    /** Opens every known workspace at once. */
    public boolean openAll() {
        boolean changed = false;
        // This works on a copy because markOpen loads every unloaded plugin, and a failure removes
        // that workspace from the list.
        for (var ws : List.copyOf(workspaces)) {
            if (!openWorkspaces.contains(ws)) {
                pendingIds.remove(ws.getId()); // no deferred open may undo this one
                changed |= markOpen(ws);
            }
        }
        if (!changed) {
            return false;
        }
        if (activeWorkspace != null && activeWorkspace.getActions() != null) {
            activeWorkspace.getActions().raiseWindow();
        }
        persistOpenSet();
        refreshAll();
        return true;
    }

    /** Closes every open workspace but the active one. */
    public boolean closeAllExceptActive() {
        // A workspace can be waiting for its staggered open; removing it from
        // pendingIds keeps the timer from marking it open behind this close.
        boolean changed = !pendingIds.isEmpty();
        pendingIds.clear();
        // This works on a copy because markClosed removes entries from openWorkspaces.
        for (var ws : List.copyOf(openWorkspaces)) {
            if (ws == activeWorkspace) {
                continue;
            }
            persistWindow(ws, false);
            markClosed(ws);
            changed = true;
        }
        if (!changed) {
            return false;
        }
        persistOpenSet();
        refreshAll();
        return true;
    }

    /** The next open workspace after {@code ws}, cycling forward. */
    private Workspace nextOpenAfter(Workspace ws) {
        // A workspace that is not in the list is treated as position 0. Offsets 1..size visit
        // every other position once. For example, size 4 and start 2 visit 3, 0, 1, 2.
        int start = Math.max(0, workspaces.indexOf(ws));
        for (int offset = 1; offset <= workspaces.size(); offset++) {
            var candidate = workspaces.get((start + offset) % workspaces.size());
            if (candidate != ws && openWorkspaces.contains(candidate)) {
                return candidate;
            }
        }
        // When no other workspace is open, ws itself is returned.
        return ws;
    }

    /**
     * Records the set of workspaces that are open right now — by id, in number
     * order — together with the ones still waiting for their staggered open, so
     * those are restored at the next startup as well.
     */
    private void persistOpenSet() {
        if (suppressPersist) {
            return; // startup: the set is written once the first pass is complete
        }
        var shown = new ArrayList<String>();
        for (var ws : workspaces) {
            // Pending ids are written too, so a shutdown during the staggered open still restores
            // them. Ids with no existing workspace are left out.
            if (openWorkspaces.contains(ws) || pendingIds.contains(ws.getId())) {
                shown.add(ws.getId());
            }
        }
        store.saveShownIds(shown);
    }

    /**
     * Activates the workspace at a zero-based {@code index}, if it exists.
     *
     * @param index the target position
     * @return {@code true} when the switch happened
     */
    public boolean switchToIndex(int index) {
        if (index < 0 || index >= workspaces.size()) {
            return false;
        }
        return switchTo(workspaces.get(index));
    }

    /**
     * Switches to the next open workspace, wrapping around.
     *
     * @return {@code true} when the switch happened
     */
    public boolean switchNext() {
        return cycle(1);
    }

    /**
     * Switches to the previous open workspace, wrapping around.
     *
     * @return {@code true} when the switch happened
     */
    public boolean switchPrevious() {
        return cycle(-1);
    }

    /** Switches to the open neighbour of the active workspace, wrapping around. */
    private boolean cycle(int delta) {
        if (workspaces.size() < 2 || activeWorkspace == null) {
            return false;
        }
        // Cycle the open set when there is more than one; cycling a lone open
        // workspace among the open ones would wrap around to it and do nothing.
        var ring = (openWorkspaces.size() > 1 && openWorkspaces.contains(activeWorkspace))
                ? workspaces.stream().filter(openWorkspaces::contains).toList()
                : workspaces;
        int index = ring.indexOf(activeWorkspace);
        // floorMod wraps negative results. For example, index 0, delta -1 and size 3 give 2.
        return switchTo(ring.get(Math.floorMod(index + delta, ring.size())));
    }

    /** Creates a workspace named after the next number and switches to it. */
    public Workspace newWorkspace() {
        return createWorkspaceNamed(nextWorkspaceName());
    }

    /**
     * Creates a workspace and switches to it.
     *
     * @param name the new workspace's name; blank falls back to an automatic one
     * @return the created workspace
     */
    public Workspace createWorkspaceNamed(String name) {
        return createWorkspaceWithOptions(name, null);
    }

    /**
     * Creates a workspace rooted at {@code startingDirectory} and switches to it.
     *
     * @param newWindow {@code true} to keep the previous workspace open beside the
     *                  new one
     * @param startingDirectory local directory the workspace starts in; a file is
     *                          mapped to its parent, and anything else unusable
     *                          is ignored
     * @return the created, opened workspace, or {@code null} when its plugin could
     *         not be opened
     */
    public Workspace createWorkspaceAt(boolean newWindow, String startingDirectory) {
        WindowState state = null;
        String directory = resolveDirectory(startingDirectory);
        if (directory != null) {
            state = new WindowState();
            state.leftPath(directory);
            state.rightPath(directory);
        }
        // Asking for a new window means the previous workspace is not closed.
        return createAndStore(nextWorkspaceName(), state, !newWindow, accentFor(null));
    }

    /**
     * Turns {@code input} into an existing directory: a readable path to a file
     * maps to its parent, and anything unusable yields {@code null} so the
     * default startup directory is used instead of failing the open.
     */
    static String resolveDirectory(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            // Path.of may throw InvalidPathException, which the catch below turns into null.
            var path = Path.of(input.strip());
            if (!path.isAbsolute()) {
                return null; // a relative path has no stable meaning across locations
            }
            // A path to a file is replaced by its parent directory.
            if (Files.isRegularFile(path)) {
                path = path.getParent();
            }
            // normalize() removes "." and ".." segments, so "/tmp/x/../y" becomes "/tmp/y" when
            // that directory exists.
            return path != null && Files.isDirectory(path) ? path.normalize().toString() : null;
        } catch (RuntimeException ignored) {
            return null; // an unparseable path must not fail the open
        }
    }

    /** Creates a workspace carrying {@code state} as its first window geometry. */
    private Workspace createWorkspaceWithOptions(String name, WindowState state) {
        return createAndStore(name, state, true, accentFor(null));
    }

    private Workspace createAndStore(String name, WindowState state, boolean closePrevious, String accent) {
        // A random UUID gives the workspace an id that cannot collide. A blank name becomes the
        // next free "Workspace N".
        var record = new WorkspaceRecord(UUID.randomUUID().toString(), normalizeName(name), accent);
        // The geometry is written before the workspace is built, so its plugin
        // starts with it.
        if (state != null) {
            // The state is stored under a scope with the new id and name, because the workspace
            // does not exist yet.
            store.saveWindowState(new WorkspaceScope(record.getId(), record.getName()), state);
        }
        var ws = createWorkspace(record);
        if (ws == null) {
            return null; // its plugin could not be opened
        }
        // The list is written before activation, so the stored order already contains the new
        // workspace.
        persist();
        activate(ws, closePrevious);
        forEachWindow(WorkspaceActions::updateTitle);
        return ws;
    }

    /**
     * Creates a workspace that carries over the source workspace's geometry and
     * directory; it is appended to the end of the list.
     *
     * @param id the workspace to duplicate
     * @return the created workspace, or {@code null} when the source is gone
     */
    public Workspace duplicateWorkspace(String id) {
        var source = findWorkspace(id);
        if (source == null) {
            return null;
        }
        // This needs the source's live geometry, which only a loaded window keeps.
        persistWindow(source, false);
        // An unloaded source contributes no geometry, only its directory.
        var state = source.getActions() == null
                ? new WindowState() : source.getActions().getWindowState();
        if (state == null) {
            state = new WindowState();
        }
        state.leftPath(source.getSession().getDirectory());
        return createAndStore(copyName(source.getName()), state, true, accentFor(source));
    }

    /**
     * The accent a new workspace is born with: a fresh one picked against every
     * existing workspace's accent when the store asks for it, otherwise the accent
     * of {@code relativeTo}.
     *
     * @param relativeTo the workspace the new one is created from, or
     *                   {@code null} when there is none
     */
    private String accentFor(Workspace relativeTo) {
        if (store.isAccentNewWorkspaces()) {
            // Every current accent is passed in, including those of unloaded workspaces.
            return WorkspaceAccents.nextAccent(workspaces.stream().map(Workspace::getAccent).toList());
        }
        return relativeTo == null ? null : relativeTo.getAccent();
    }

    /** A free name for a copy of the workspace called {@code name}. */
    String copyName(String name) {
        var candidate = name + " (copy)";
        // Names run "X (copy)", then "X (copy 2)", "X (copy 3)" and so on; there is never a "(copy
        // 1)".
        for (int n = 2; nameInUse(candidate); n++) {
            candidate = name + " (copy " + n + ")";
        }
        return candidate;
    }

    /**
     * Renames a workspace and persists the new name.
     *
     * @param id   the workspace to rename
     * @param name the requested name; blank falls back to an automatic one
     * @return {@code true} when the name actually changed
     */
    public boolean renameWorkspace(String id, String name) {
        var ws = findWorkspace(id);
        if (ws == null) {
            return false;
        }
        String newName = normalizeName(name);
        // The comparison uses the normalized name, so a rename that only adds surrounding spaces
        // returns false.
        if (newName.equals(ws.getName())) {
            return false;
        }
        ws.getScope().setName(newName);
        persist();
        // Every window's menu and title carry the workspace name.
        refreshAll();
        forEachWindow(WorkspaceActions::updateTitle);
        return true;
    }

    /**
     * Gives a workspace a new accent colour. A loaded workspace's window repaints
     * on the spot; an unloaded one picks the colour up when it is loaded.
     *
     * @param id     the workspace to recolour
     * @param accent the chosen colour; it is normalized before it is stored
     * @return {@code true} when the colour actually changed
     */
    public boolean recolorWorkspace(String id, String accent) {
        var ws = findWorkspace(id);
        if (ws == null) {
            return false;
        }
        String fixed = WorkspaceAccents.normalize(accent);
        // Objects.equals lets a null accent compare equal to another null accent.
        if (Objects.equals(fixed, ws.getAccent())) {
            return false;
        }
        ws.getScope().setAccent(fixed);
        persist();
        if (ws.getActions() != null) {
            try {
                // Repaint its window in the new accent.
                ws.getActions().applyAccent();
            } catch (RuntimeException ex) {
                log.warn("Could not recolor workspace {}: {}", ws.getId(), ex.toString());
            }
        }
        refreshAll();
        return true;
    }

    /**
     * Removes a workspace and switches to the nearest remaining one — its next
     * open workspace when others are open, otherwise the one now at its position.
     * The last workspace cannot be deleted. Its stored window data is wiped.
     *
     * @param id the workspace to delete
     * @return {@code true} when the workspace was deleted
     */
    public boolean deleteWorkspace(String id) {
        Workspace ws = findWorkspace(id);
        if (ws == null || workspaces.size() < 2) {
            return false;
        }
        // A deleted workspace must not be opened by the timer.
        pendingIds.remove(id);
        // The position is captured before removal. For example, deleting the last of 4 workspaces
        // (index 3) falls back to min(3, 2) = 2.
        int position = indexOfId(id);
        // Its replacement is the next open workspace, if any other is open.
        Workspace replacement = openWorkspaces.size() > 1 && openWorkspaces.contains(ws)
                ? nextOpenAfter(ws) : null;
        workspaces.remove(ws);
        openWorkspaces.remove(ws);

        if (ws == activeWorkspace) {
            // Clearing the active workspace first means setActive and activate see no previous
            // workspace. The deleted workspace's window is not saved, and nothing is closed on its
            // behalf.
            activeWorkspace = null;
            if (replacement != null) {
                setActive(replacement);
                if (replacement.getActions() != null) {
                    replacement.getActions().raiseWindow();
                }
            } else {
                // If this workspace's plugin fails to load, no workspace is active afterwards.
                switchTo(workspaces.get(Math.min(position, workspaces.size() - 1)));
            }
        }

        if (ws.getActions() != null) {
            try {
                ws.getActions().closeWindow();
            } catch (RuntimeException ex) {
                log.warn("Failed to close the window of workspace {}: {}", id, ex.toString());
            }
        }
        // The deleted workspace's stored window keys listed in PANEL_KEYS are wiped together with
        // its data.
        store.deleteWorkspaceData(ws.getScope(), PANEL_KEYS);
        persist();
        persistOpenSet();
        refreshAll();
        forEachWindow(WorkspaceActions::updateTitle);
        return true;
    }

    /**
     * Moves a workspace to a new position — the stored order doubles as its
     * number, so this is the one way to change it.
     * The destination is clamped to the valid range.
     *
     * @param id       the workspace to move
     * @param newIndex the requested zero-based position
     * @return {@code true} when the workspace actually moved
     */
    public boolean moveWorkspace(String id, int newIndex) {
        int from = indexOfId(id);
        if (from < 0) {
            return false;
        }
        // For example, with 5 workspaces a newIndex of 9 becomes 4 and -1 becomes 0.
        int to = Math.max(0, Math.min(workspaces.size() - 1, newIndex));
        if (to == from) {
            return false;
        }
        // The target index applies after removal, so it is the final position. For example, moving
        // index 1 to 3 in [A,B,C,D] gives [A,C,D,B].
        workspaces.add(to, workspaces.remove(from));
        persist(); // the order is what the numbers mean
        refreshAll();
        return true;
    }

    /**
     * Moves the active workspace to another position. The destination is clamped
     * to the valid range.
     *
     * @param delta the requested position change: {@code -1} moves it earlier,
     *              {@code +1} moves it later
     * @return {@code true} when the workspace actually moved
     */
    public boolean moveActiveWorkspace(int delta) {
        if (activeWorkspace == null) {
            return false;
        }
        // This moves the active workspace; which workspace is active does not change.
        return moveWorkspace(activeWorkspace.getId(), indexOfId(activeWorkspace.getId()) + delta);
    }

    /** Persists every workspace together with the active workspace's id. */
    public void persist() {
        if (suppressPersist) {
            return;
        }
        var records = new ArrayList<WorkspaceRecord>();
        workspaces.forEach(w -> records.add(w.toRecord()));
        store.saveWorkspaces(records);
        if (activeWorkspace != null) {
            store.saveActiveId(activeWorkspace.getId());
        }
    }

    /**
     * Called on exit: stops any startup loading that is still running, records the
     * open set, lets every loaded workspace persist its window and hides it, and
     * finally persists the workspace list.
     */
    public void shutdown() {
        // Stop the startup loading before writing the set.
        if (initTimer != null) {
            initTimer.stop();
            initTimer = null;
        }
        // This runs before any window is touched and while pendingIds still lists the unloaded
        // shown workspaces, so those are restored next time.
        persistOpenSet();
        for (var ws : List.copyOf(workspaces)) {
            persistWindow(ws, true);
            if (ws.getActions() != null) {
                try {
                    ws.getActions().hideWindow();
                } catch (RuntimeException ex) {
                    log.warn("Failed to hide workspace {} on shutdown: {}", ws.getId(), ex.toString());
                }
            }
        }
        // This guarantees the final write below is never skipped.
        suppressPersist = false;
        persist();
    }

    /**
     * Lets one loaded workspace's window persist its state. Unloaded workspaces
     * have no window and write nothing here.
     */
    private void persistWindow(Workspace ws, boolean keep) {
        if (ws == null || ws.getActions() == null) {
            return; // an unloaded workspace has no window to persist
        }
        try {
            ws.getActions().saveState(keep);
        } catch (RuntimeException ex) {
            log.warn("Could not persist workspace {}: {}", ws.getId(), ex.toString());
        }
    }

    /** Lets every loaded window refresh itself for the current workspace set. */
    public void refreshAll() {
        forEachWindow(WorkspaceActions::refresh);
    }

    /** Restyles every loaded workspace window except the active one. */
    public void restyleAll() {
        for (var ws : List.copyOf(workspaces)) {
            if (ws == activeWorkspace || ws.getActions() == null) {
                continue;
            }
            try {
                ws.getActions().restyle();
            } catch (RuntimeException ex) {
                log.warn("Could not restyle workspace {}: {}", ws.getId(), ex.toString());
            }
        }
    }

    /**
     * Applies {@code action} to every loaded workspace's window, isolating failures
     * so one torn-down window never blocks the others.
     */
    private void forEachWindow(Consumer<WorkspaceActions> action) {
        for (var ws : List.copyOf(workspaces)) {
            if (ws.getActions() == null) {
                continue; // unloaded workspace: no window exists
            }
            try {
                action.accept(ws.getActions());
            } catch (RuntimeException ex) {
                log.warn("Workspace {} failed to handle a workspace-wide update: {}", ws.getId(), ex.toString());
            }
        }
    }

    /** Returns the first free "Workspace N" name, counting up from the workspace count plus one. */
    String nextWorkspaceName() {
        // For example, with workspaces "Workspace 1", "Workspace 4" and "Notes" the search starts
        // at 4, finds it taken and returns "Workspace 5".
        int n = workspaces.size() + 1;
        String candidate;
        do {
            candidate = "Workspace " + n;
            n++;
        } while (nameInUse(candidate));
        return candidate;
    }

    /** @return {@code true} when some workspace already carries {@code name} */
    private boolean nameInUse(String name) {
        return workspaces.stream().anyMatch(w -> name.equals(w.getName()));
    }

    /** Trims {@code name} and falls back to an automatic name when blank. */
    private String normalizeName(String name) {
        String trimmed = name == null ? "" : name.trim();
        // When this runs for a new record, that record is not in the list yet, so it is not
        // counted.
        return trimmed.isEmpty() ? nextWorkspaceName() : trimmed;
    }

    /** Loads {@code ws} when needed, then records it open and tells its window. */
    private boolean markOpen(Workspace ws) {
        if (!loadWorkspace(ws)) {
            return false;
        }
        // In a LinkedHashSet, re-adding an open workspace keeps its original open-order position.
        openWorkspaces.add(ws);
        if (ws.getActions() != null) {
            ws.getActions().showWindow();
        }
        return true;
    }

    /**
     * Removes {@code ws} from the open set and hides its window, if it has one.
     * A workspace whose plugin was never loaded is not loaded just to be closed.
     */
    private void markClosed(Workspace ws) {
        // Nothing is persisted here; callers write the open set themselves.
        openWorkspaces.remove(ws);
        if (ws.getActions() != null) {
            ws.getActions().hideWindow();
        }
    }
}
