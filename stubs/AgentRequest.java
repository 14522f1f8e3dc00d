/*
 * A stand-in for an agent asking for approval: no agent connection is part of the program, so this
 * asks the program's approval prompt the way an agent's request would and prints the answer,
 * "allowed" or "denied". Run it against the built jar with the single-file source launcher:
 *
 *   java -cp target/commander.jar stubs/AgentRequest.java --caller NAME \
 *       --action-id ID --action-title TITLE --action-class READ|WRITE|UNRESTRICTED \
 *       [--heading TEXT] [--purpose TEXT] [--risk TEXT] [--arg KEY=VALUE]... \
 *       [--details TEXT] [--diff FILE] [--withdraw-after SECONDS]
 *
 * --withdraw-after withdraws the request that many seconds after it is asked. The exit status is
 * 0 when allowed, 1 when denied and 2 for bad options.
 */

import com.formdev.flatlaf.FlatLightLaf;
import com.google.inject.Guice;

import dev.brivezo.commander.CommanderModule;
import dev.brivezo.commander.actions.ActionDescriptor;
import dev.brivezo.commander.actions.ApprovalPrompt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AgentRequest {

    public static void main(String[] args) throws IOException {
        var options = new HashMap<String, String>();
        var arguments = new LinkedHashMap<String, Object>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 == args.length) {
                fail("expected --option value, got " + args[i]);
            }
            if (args[i].equals("--arg")) {
                int eq = args[i + 1].indexOf('=');
                if (eq < 1) {
                    fail("expected --arg key=value, got " + args[i + 1]);
                }
                arguments.put(args[i + 1].substring(0, eq), args[i + 1].substring(eq + 1));
            } else {
                options.put(args[i].substring(2), args[i + 1]);
            }
        }

        String caller = required(options, "caller");
        String id = required(options, "action-id");
        String title = required(options, "action-title");
        ActionDescriptor.ActionClass actionClass = null;
        try {
            actionClass = ActionDescriptor.ActionClass.valueOf(required(options, "action-class"));
        } catch (IllegalArgumentException e) {
            fail("--action-class is READ, WRITE or UNRESTRICTED");
        }
        String diff = options.containsKey("diff")
                ? Files.readString(Path.of(options.get("diff"))) : null;
        var request = new ApprovalPrompt.Request(
                options.getOrDefault("heading", "Allow " + title + "?"),
                caller, new ActionDescriptor(id, title, actionClass), options.get("purpose"),
                options.get("risk"), arguments, options.get("details"), diff);

        FlatLightLaf.setup();
        var prompt = Guice.createInjector(new CommanderModule()).getInstance(ApprovalPrompt.class);
        BooleanSupplier cancelled = () -> false;
        if (options.containsKey("withdraw-after")) {
            double seconds = Double.parseDouble(options.get("withdraw-after"));
            long deadline = System.nanoTime() + (long) (seconds * 1e9);
            cancelled = () -> System.nanoTime() - deadline >= 0;
        }
        boolean allowed = prompt.approve(request, cancelled);
        System.out.println(allowed ? "allowed" : "denied");
        System.exit(allowed ? 0 : 1); // the AWT threads would keep the JVM alive
    }

    private static String required(Map<String, String> options, String name) {
        String value = options.get(name);
        if (value == null) {
            fail("--" + name + " is required");
        }
        return value;
    }

    private static void fail(String message) {
        System.err.println("AgentRequest: " + message);
        System.exit(2);
    }
}
