/*
 * Handles the queue command and its tab completion for a Bukkit plugin. onCommand lowercases the
 * first argument and dispatches to one handler per subcommand; the admin handler checks the
 * queue.admin permission once and then dispatches again on the second argument. Each handler
 * checks argument count, sender type and names against the server registry before it calls the
 * queue manager or server registry, then reports back through message templates read with
 * plugin.msg and filled in with String.replace. Every path returns true, so Bukkit never prints
 * the command's registered usage text.
 */
package fr.jalravik.queue.commands;

import fr.jalravik.queue.Queue;
import fr.jalravik.queue.core.QueueServer;
import fr.jalravik.queue.managers.QueueManagers;
import fr.jalravik.queue.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer, so one instance can be registered for both roles; it
 * keeps no state of its own beyond the plugin reference.
 */
public class QueueCommand implements CommandExecutor, TabCompleter {

    /**
     * Entry point to the managers, config, message lookup and proxy messaging that every handler
     * reads; the class never replaces it after construction.
     */
    private final Queue plugin;

    public QueueCommand(Queue plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // A bare command with no subcommand shows the help text instead of failing.
        if (args.length == 0) {
            help(s, label);
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
        // case labels match the same way on every machine.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "join", "j" -> {
                return joinCommand(s, label, args);
            }
            case "leave", "l" -> {
                return leaveCommand(s, args);
            }
            case "status", "s" -> {
                return statusCommand(s, args);
            }
            case "info" -> {
                return infoCommand(s);
            }
            case "priority", "prio" -> {
                return priorityCommand(s, args);
            }
            case "admin" -> {
                return adminCommand(s, label, args);
            }
            // This top-level reload checks the permission itself, because it does not pass through
            // adminCommand, which is where the admin permission is checked.
            case "reload" -> {
                if (!s.hasPermission("queue.admin")) {
                    s.sendMessage(plugin.msg("messages.no-permission"));
                    return true;
                }
                plugin.reloadPlugin();
                s.sendMessage(plugin.msg("messages.admin.reload"));
                return true;
            }
            case "help" -> {
                help(s, label);
                return true;
            }
            // Unknown subcommands fall back to help and still return true, so Bukkit's own usage
            // message is never shown.
            default -> {
                help(s, label);
                return true;
            }
        }
    }

    /**
     * Runs the join checks in a fixed order: known server, not paused, not already queued, and
     * bypass permission, and only then enqueues. Putting the paused or already-queued checks after
     * the bypass check would let bypass holders skip them.
     */
    private boolean joinCommand(CommandSender s, String label, String[] args) {
        if (!(s instanceof Player p)) {
            sendMessage(s, "messages.only-players");
            return true;
        }

        if (args.length < 2) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%label%", label);
            sendMessage(s, "commands.usage.join", replacements);
            return true;
        }

        String server = args[1];

        if (!plugin.managers().servers().exists(server)) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%server%", server);
            sendMessage(p, "messages.unknown-server", replacements);
            return true;
        }

        // exists() has already passed, but get() is still null-checked before isPaused is called
        // on its result.
        QueueServer qs = plugin.managers().servers().get(server);
        if (qs != null && qs.isPaused()) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%server%", server);
            sendMessage(p, "messages.queue-paused", replacements);
            return true;
        }

        if (plugin.managers().queue().isInQueue(p.getUniqueId())) {
            sendMessage(p, "messages.already-in-queue");
            return true;
        }

        // Players with queue.bypass are sent straight to the server through the proxy and are
        // never added to the queue, so they do not affect its size or positions.
        if (p.hasPermission("queue.bypass")) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%server%", server);
            sendMessage(p, "messages.bypass", replacements);
            plugin.bungee().sendPlayerToServer(p, server);
            return true;
        }

        // The return value of join selects the reply: -1 is reported as an unknown server, 0 as
        // joining right away, and any other value is shown as the player's position next to the
        // queue size.
        int pos = plugin.managers().queue().join(p, server);
        if (pos == -1) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%server%", server);
            sendMessage(p, "messages.unknown-server", replacements);
            return true;
        }

        if (pos == 0) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%server%", server);
            sendMessage(p, "messages.joining-server", replacements);
            return true;
        }

        // The size is read after join, so it already counts the joining player.
        int size = plugin.managers().queue().size(server);
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%server%", server);
        replacements.put("%position%", String.valueOf(pos));
        replacements.put("%size%", String.valueOf(size));
        sendMessage(p, "messages.added", replacements);
        return true;
    }

    /**
     * The second argument to leave is passed as true; the membership check before it means a
     * player who is not queued gets the not-in-queue message and leave is never called for them.
     */
    private boolean leaveCommand(CommandSender s, String[] args) {
        if (!(s instanceof Player p)) {
            s.sendMessage(plugin.msg("messages.only-players"));
            return true;
        }

        if (!plugin.managers().queue().isInQueue(p.getUniqueId())) {
            p.sendMessage(plugin.msg("messages.not-in-queue"));
            return true;
        }

        plugin.managers().queue().leave(p.getUniqueId(), true);
        p.sendMessage(plugin.msg("messages.left-queue"));
        return true;
    }

    /**
     * With no server argument, lists every registered server. With one, shows that server in
     * detail and adds the first queued names.
     */
    private boolean statusCommand(CommandSender s, String[] args) {
        if (args.length < 2) {
            List<QueueServer> servers = new ArrayList<>(plugin.managers().servers().all());
            if (servers.isEmpty()) {
                s.sendMessage(plugin.msg("messages.no-servers"));
                return true;
            }
            s.sendMessage(plugin.msg("messages.status-header"));
            for (QueueServer server : servers) {
                int sizeQ = plugin.managers().queue().size(server.getName());
                // Free slots are clamped at zero. With a soft cap of 50 and 53 online, the shown
                // value is 0 rather than -3, because online players can exceed the soft cap.
                int avail = Math.max(0, server.getSoftCap() - server.getOnline());
                String statusLine = plugin.msg("messages.status-line")
                        .replace("%server%", server.getName())
                        .replace("%online%", String.valueOf(server.getOnline()))
                        .replace("%max%", String.valueOf(server.getSoftCap()))
                        .replace("%queue_size%", String.valueOf(sizeQ))
                        .replace("%available%", String.valueOf(avail))
                        .replace("%status%", server.isPaused() ? plugin.msg("messages.status-paused") : plugin.msg("messages.status-open"));
                s.sendMessage(statusLine);
            }
            return true;
        }

        // Unlike join, the status and admin handlers look the server up once with get() and treat
        // null as unknown.
        QueueServer server = plugin.managers().servers().get(args[1]);
        if (server == null) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", args[1]));
            return true;
        }

        int sizeQ = plugin.managers().queue().size(server.getName());
        int avail = Math.max(0, server.getSoftCap() - server.getOnline());

        List<String> firstPlayers = new ArrayList<>();
        List<QueueManagers.QueueManager.QueuedPlayer> snap = plugin.managers().queue().snapshot(server.getName());
        // Shows at most five names, in the order the snapshot returns them. With three queued
        // players, count is 3 and all three are listed.
        int count = Math.min(snap.size(), 5);
        for (int i = 0; i < count; i++) {
            firstPlayers.add(snap.get(i).name());
        }
        // An empty queue shows the configured no-players text in place of an empty list.
        String playersList = firstPlayers.isEmpty() ? plugin.msg("messages.no-players-in-queue") : String.join(", ", firstPlayers);

        s.sendMessage(plugin.msg("messages.status-detail")
                .replace("%server%", server.getName())
                .replace("%online%", String.valueOf(server.getOnline()))
                .replace("%max%", String.valueOf(server.getSoftCap()))
                .replace("%queue_size%", String.valueOf(sizeQ))
                .replace("%available%", String.valueOf(avail))
                .replace("%status%", server.isPaused() ? plugin.msg("messages.status-paused") : plugin.msg("messages.status-open"))
                .replace("%first_players%", playersList));
        return true;
    }

    /**
     * The estimate is simply position times the configured average processing time in
     * milliseconds, 5000 when the key is missing.
     */
    private boolean infoCommand(CommandSender s) {
        if (!(s instanceof Player p)) {
            s.sendMessage(plugin.msg("messages.only-players"));
            return true;
        }

        if (!plugin.managers().queue().isInQueue(p.getUniqueId())) {
            p.sendMessage(plugin.msg("messages.not-in-queue"));
            return true;
        }

        String server = plugin.managers().queue().getPlayerQueue(p.getUniqueId());
        int position = plugin.managers().queue().getPosition(p.getUniqueId());
        int size = plugin.managers().queue().size(server);
        int priority = plugin.managers().queue().getPriority(p.getUniqueId());
        // position is an int but the product is computed as long, because getLong returns long.
        // Position 12 with the default gives 60000 ms, which formatTime shows as "1m 00s".
        long estimatedTime = position * plugin.getConfig().getLong("settings.average-process-time", 5000);

        p.sendMessage(plugin.msg("messages.queue-info")
                .replace("%server%", server)
                .replace("%position%", String.valueOf(position))
                .replace("%size%", String.valueOf(size))
                .replace("%priority%", String.valueOf(priority))
                .replace("%estimated_time%", formatTime(estimatedTime)));
        return true;
    }

    /**
     * Only shows the caller's current priority; it is changed through the admin setpriority
     * subcommand.
     */
    private boolean priorityCommand(CommandSender s, String[] args) {
        if (!(s instanceof Player p)) {
            s.sendMessage(plugin.msg("messages.only-players"));
            return true;
        }

        if (!plugin.managers().queue().isInQueue(p.getUniqueId())) {
            p.sendMessage(plugin.msg("messages.not-in-queue"));
            return true;
        }

        int currentPriority = plugin.managers().queue().getPriority(p.getUniqueId());
        p.sendMessage(plugin.msg("messages.current-priority")
                .replace("%priority%", String.valueOf(currentPriority)));
        return true;
    }

    /**
     * The single permission check here covers every admin subcommand below, including the admin
     * reload, which therefore needs no check of its own.
     */
    private boolean adminCommand(CommandSender s, String label, String[] args) {
        if (!s.hasPermission("queue.admin")) {
            s.sendMessage(plugin.msg("messages.no-permission"));
            return true;
        }

        // "/label admin" alone shows the full admin help; args[1] is read only after this length
        // check.
        if (args.length < 2) {
            adminHelp(s, label);
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "setmax", "setcap" -> {
                return adminSetMax(s, label, args);
            }
            case "pause" -> {
                return adminPause(s, label, args);
            }
            case "resume", "unpause" -> {
                return adminResume(s, label, args);
            }
            case "list" -> {
                return adminList(s, label, args);
            }
            case "clear" -> {
                return adminClear(s, label, args);
            }
            case "reload" -> {
                plugin.reloadPlugin();
                s.sendMessage(plugin.msg("messages.admin.reload"));
                return true;
            }
            case "kick" -> {
                return adminKick(s, label, args);
            }
            case "setpriority", "setprio" -> {
                return adminSetPriority(s, label, args);
            }
            case "stats" -> {
                return adminStats(s);
            }
            case "addserver" -> {
                return adminAddServer(s, label, args);
            }
            case "removeserver", "delserver" -> {
                return adminRemoveServer(s, label, args);
            }
            case "forceskip" -> {
                return adminForceSkip(s, label, args);
            }
            case "help" -> {
                adminHelp(s, label);
                return true;
            }
            default -> {
                adminHelp(s, label);
                return true;
            }
        }
    }

    /**
     * Expects admin setmax <server> <value>, so at least four arguments. The server is resolved
     * before the number is parsed, so an unknown server is reported even when the value is not a
     * number.
     */
    private boolean adminSetMax(CommandSender s, String label, String[] args) {
        if (args.length < 4) {
            s.sendMessage(plugin.msg("commands.usage.setmax").replace("%label%", label));
            return true;
        }
        QueueServer server = plugin.managers().servers().get(args[2]);
        if (server == null) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", args[2]));
            return true;
        }
        int v;
        try {
            v = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            s.sendMessage(plugin.msg("messages.invalid-number"));
            return true;
        }
        // The parsed value is stored as given; the same value appears in status output and in the
        // free-slot calculation.
        server.setSoftCap(v);
        s.sendMessage(plugin.msg("messages.admin.setmax").replace("%server%", server.getName()).replace("%value%", String.valueOf(v)));
        return true;
    }

    /**
     * Pausing only sets the flag. Players already queued stay queued, and join refuses new entries
     * while the flag is set.
     */
    private boolean adminPause(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.pause").replace("%label%", label));
            return true;
        }
        QueueServer server = plugin.managers().servers().get(args[2]);
        if (server == null) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", args[2]));
            return true;
        }
        server.setPaused(true);
        s.sendMessage(plugin.msg("messages.admin.pause").replace("%server%", server.getName()));
        return true;
    }

    /**
     * Clears the same flag that adminPause sets, so join accepts players for this server again.
     */
    private boolean adminResume(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.resume").replace("%label%", label));
            return true;
        }
        QueueServer server = plugin.managers().servers().get(args[2]);
        if (server == null) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", args[2]));
            return true;
        }
        server.setPaused(false);
        s.sendMessage(plugin.msg("messages.admin.resume").replace("%server%", server.getName()));
        return true;
    }

    /**
     * Lists the queue in priority order rather than snapshot order, numbering entries from 1.
     */
    private boolean adminList(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.list").replace("%label%", label));
            return true;
        }
        QueueServer server = plugin.managers().servers().get(args[2]);
        if (server == null) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", args[2]));
            return true;
        }

        List<QueueManagers.QueueManager.QueuedPlayer> snap = plugin.managers().queue().snapshot(server.getName()).stream()
                .sorted((a, b) -> {
                    // The arguments are swapped (b before a) to get a descending priority order.
                    // Join time stays ascending, so the player who waited longer comes first among
                    // equal priorities.
                    int c = Integer.compare(b.priority(), a.priority());
                    return c != 0 ? c : Long.compare(a.joinTime(), b.joinTime());
                })
                .collect(Collectors.toList());

        s.sendMessage(plugin.msg("messages.admin.list-header")
                .replace("%server%", server.getName())
                .replace("%size%", String.valueOf(snap.size())));

        if (snap.isEmpty()) {
            s.sendMessage(plugin.msg("messages.admin.list-empty"));
        } else {
            // i is incremented as each entry is built, so positions run 1, 2, 3 in the sorted
            // order.
            int i = 1;
            for (QueueManagers.QueueManager.QueuedPlayer qp : snap) {
                // join_time shows how long the player has waited: now minus the join timestamp,
                // formatted by formatTime. Someone who joined 90 seconds ago shows "1m 30s".
                String entry = plugin.msg("messages.admin.list-entry")
                        .replace("%pos%", String.valueOf(i++))
                        .replace("%player%", qp.name())
                        .replace("%priority%", String.valueOf(qp.priority()))
                        .replace("%join_time%", formatTime(System.currentTimeMillis() - qp.joinTime()));
                s.sendMessage(entry);
            }
        }
        return true;
    }

    /**
     * Checks existence by name and reports the name as typed, while the handlers that use get()
     * report server.getName().
     */
    private boolean adminClear(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.clear").replace("%label%", label));
            return true;
        }

        String server = args[2];
        if (!plugin.managers().servers().exists(server)) {
            s.sendMessage(plugin.msg("messages.unknown-server").replace("%server%", server));
            return true;
        }

        // The reply uses the count that clear returns.
        int cleared = plugin.managers().queue().clear(server);
        s.sendMessage(plugin.msg("messages.admin.cleared")
                .replace("%server%", server)
                .replace("%count%", String.valueOf(cleared)));
        return true;
    }

    /**
     * Kicking works by player name across all queues; a false result from the queue manager is
     * reported as the player not being queued.
     */
    private boolean adminKick(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.kick").replace("%label%", label));
            return true;
        }

        String playerName = args[2];
        boolean kicked = plugin.managers().queue().kick(playerName);

        if (kicked) {
            s.sendMessage(plugin.msg("messages.admin.kicked")
                    .replace("%player%", playerName));
        } else {
            s.sendMessage(plugin.msg("messages.admin.player-not-in-queue")
                    .replace("%player%", playerName));
        }
        return true;
    }

    /**
     * The player name is passed through as typed. Only the number is validated here; whether the
     * player is queued is decided by setPriority's return value.
     */
    private boolean adminSetPriority(CommandSender s, String label, String[] args) {
        if (args.length < 4) {
            s.sendMessage(plugin.msg("commands.usage.setpriority").replace("%label%", label));
            return true;
        }

        String playerName = args[2];
        int priority;
        try {
            priority = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            s.sendMessage(plugin.msg("messages.invalid-number"));
            return true;
        }

        boolean success = plugin.managers().queue().setPriority(playerName, priority);
        if (success) {
            s.sendMessage(plugin.msg("messages.admin.priority-set")
                    .replace("%player%", playerName)
                    .replace("%priority%", String.valueOf(priority)));
        } else {
            s.sendMessage(plugin.msg("messages.admin.player-not-in-queue")
                    .replace("%player%", playerName));
        }
        return true;
    }

    /**
     * Reads all() twice, once for the total count and once to loop; both reflect the registry at
     * the moment of each call.
     */
    private boolean adminStats(CommandSender s) {
        int totalPlayers = plugin.managers().queue().getTotalPlayersInQueues();
        int totalServers = plugin.managers().servers().all().size();

        s.sendMessage(plugin.msg("messages.admin.stats-header"));
        s.sendMessage(plugin.msg("messages.admin.stats-total-players")
                .replace("%total%", String.valueOf(totalPlayers)));
        s.sendMessage(plugin.msg("messages.admin.stats-total-servers")
                .replace("%total%", String.valueOf(totalServers)));

        for (QueueServer server : plugin.managers().servers().all()) {
            int queueSize = plugin.managers().queue().size(server.getName());
            s.sendMessage(plugin.msg("messages.admin.stats-server")
                    .replace("%server%", server.getName())
                    .replace("%queue_size%", String.valueOf(queueSize))
                    .replace("%online%", String.valueOf(server.getOnline()))
                    .replace("%max%", String.valueOf(server.getSoftCap())));
        }
        return true;
    }

    /**
     * Expects admin addserver <name> <softcap> <priority>. Both numbers are parsed in one try
     * block, so a bad value in either gives the same invalid-number reply and nothing is added.
     */
    private boolean adminAddServer(CommandSender s, String label, String[] args) {
        if (args.length < 5) {
            s.sendMessage(plugin.msg("commands.usage.addserver").replace("%label%", label));
            return true;
        }

        String serverName = args[2];
        int softCap, priority;

        try {
            softCap = Integer.parseInt(args[3]);
            priority = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            s.sendMessage(plugin.msg("messages.invalid-number"));
            return true;
        }

        // A false result is reported as the server already existing.
        boolean added = plugin.managers().servers().addServer(serverName, softCap, priority);
        if (added) {
            s.sendMessage(plugin.msg("messages.admin.server-added")
                    .replace("%server%", serverName)
                    .replace("%softcap%", String.valueOf(softCap))
                    .replace("%priority%", String.valueOf(priority)));
        } else {
            s.sendMessage(plugin.msg("messages.admin.server-already-exists")
                    .replace("%server%", serverName));
        }
        return true;
    }

    private boolean adminRemoveServer(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.removeserver").replace("%label%", label));
            return true;
        }

        String serverName = args[2];
        // A false result is reported with the unknown-server message.
        boolean removed = plugin.managers().servers().removeServer(serverName);
        if (removed) {
            s.sendMessage(plugin.msg("messages.admin.server-removed")
                    .replace("%server%", serverName));
        } else {
            s.sendMessage(plugin.msg("messages.unknown-server")
                    .replace("%server%", serverName));
        }
        return true;
    }

    /**
     * The reply shows how many players forceSkip reports as skipped, which can differ from the
     * number requested, for example when fewer players are queued.
     */
    private boolean adminForceSkip(CommandSender s, String label, String[] args) {
        if (args.length < 3) {
            s.sendMessage(plugin.msg("commands.usage.forceskip").replace("%label%", label));
            return true;
        }

        int count;
        try {
            count = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            s.sendMessage(plugin.msg("messages.invalid-number"));
            return true;
        }

        int skipped = plugin.managers().queue().forceSkip(count);
        s.sendMessage(plugin.msg("messages.admin.skipped")
                .replace("%count%", String.valueOf(skipped)));
        return true;
    }

    private void help(CommandSender s, String label) {
        // The regex "\\\\n" in source is \\n, which matches a literal backslash followed by n, not
        // a newline. The help text is therefore split wherever the config value contains those two
        // characters, and each piece is sent as its own line.
        String[] lines = plugin.msg("commands.help").split("\\\\n");
        for (String line : lines) {
            s.sendMessage(line.replace("%label%", label));
        }

        // Admins also get a short admin section after the player help; the full list comes from
        // adminHelp.
        if (s.hasPermission("queue.admin")) {
            s.sendMessage(plugin.msg("commands.admin-help-header"));
            lines = plugin.msg("commands.admin-help-brief").split("\\\\n");
            for (String line : lines) {
                s.sendMessage(line.replace("%label%", label));
            }
        }
    }

    /**
     * Without queue.admin nothing is sent. adminCommand has already refused such senders before
     * reaching here.
     */
    private void adminHelp(CommandSender s, String label) {
        if (s.hasPermission("queue.admin")) {
            s.sendMessage(plugin.msg("commands.admin-help-full-header"));
            String[] lines = plugin.msg("commands.admin-help-full").split("\\\\n");
            for (String line : lines) {
                s.sendMessage(line.replace("%label%", label));
            }
        }
    }

    /**
     * Integer division truncates at each step and only the two largest units are shown. 3,725,000
     * ms becomes 3725 s, 62 min and 1 h, giving "1h 02m" with the seconds dropped; 59,999 ms gives
     * "59s".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return String.format("%dh %02dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %02ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        // Offers subcommand names that start with what has been typed. Admins get a longer list
        // that adds admin and reload. Only full names are offered, not short aliases such as j or
        // s.
        if (args.length == 1) {
            List<String> commands = Arrays.asList("join", "leave", "status", "info", "priority", "help");
            if (s.hasPermission("queue.admin")) {
                commands = Arrays.asList("join", "leave", "status", "info", "priority", "admin", "reload", "help");
            }
            return commands.stream().filter(x -> x.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }

        if (args.length == 2) {
            // Server names are suggested only for the full words join and status, filtered
            // case-insensitively and sorted alphabetically.
            if (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("status")) {
                return plugin.managers().servers().all().stream()
                        .map(QueueServer::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .sorted()
                        .collect(Collectors.toList());
            }
            if (args[0].equalsIgnoreCase("admin") && s.hasPermission("queue.admin")) {
                return Arrays.asList("setmax", "pause", "resume", "list", "clear", "reload", "kick", "setpriority", "stats", "addserver", "removeserver", "forceskip", "help").stream()
                        .filter(x -> x.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            // For leave, the only suggestion is the server whose queue the player is in, and only
            // if it matches the typed prefix.
            if (args[0].equalsIgnoreCase("leave") && s instanceof Player p) {
                if (plugin.managers().queue().isInQueue(p.getUniqueId())) {
                    String server = plugin.managers().queue().getPlayerQueue(p.getUniqueId());
                    if (server != null && server.toLowerCase().startsWith(args[1].toLowerCase())) {
                        return Collections.singletonList(server);
                    }
                }
            }
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && s.hasPermission("queue.admin")) {
            // These admin subcommands take a server name as their third argument.
            if (Arrays.asList("setmax", "pause", "resume", "list", "clear", "addserver", "removeserver").contains(args[1].toLowerCase())) {
                // addserver is included, so existing names are suggested for it as well.
                return plugin.managers().servers().all().stream()
                        .map(QueueServer::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                        .sorted()
                        .collect(Collectors.toList());
            }

            // Player names are gathered from every server's queue snapshot. distinct() removes
            // names that appear in more than one queue, keeping the first-seen order.
            if (args[1].equalsIgnoreCase("kick") || args[1].equalsIgnoreCase("setpriority")) {
                List<String> playerNames = new ArrayList<>();
                for (QueueServer server : plugin.managers().servers().all()) {
                    List<QueueManagers.QueueManager.QueuedPlayer> players = plugin.managers().queue().snapshot(server.getName());
                    for (QueueManagers.QueueManager.QueuedPlayer qp : players) {
                        if (qp.name().toLowerCase().startsWith(args[2].toLowerCase())) {
                            playerNames.add(qp.name());
                        }
                    }
                }
                return playerNames.stream().distinct().collect(Collectors.toList());
            }
        }

        // Any other position or subcommand gets an empty list, so the client is given no
        // suggestions.
        return Collections.emptyList();
    }

    /**
     * Resolves a message key, substitutes the prefix, colorizes and sends it. When the resolved
     * text is empty, nothing is sent. Only joinCommand uses these helpers; the other handlers send
     * plugin.msg output without this prefix and colour step.
     */
    private void sendMessage(CommandSender sender, String configPath) {
        String message = plugin.msg(configPath);
        if (!message.isEmpty()) {
            String prefix = plugin.msg("prefix");
            message = message.replace("%prefix%", prefix);
            sender.sendMessage(ColorUtils.colorize(message));
        }
    }

    /**
     * Same as the single-argument form, but also applies each placeholder replacement. The prefix
     * is substituted first, so a %prefix% inside the prefix itself or inside a replacement value
     * is not expanded again.
     */
    private void sendMessage(CommandSender sender, String configPath, Map<String, String> replacements) {
        String message = plugin.msg(configPath);
        if (!message.isEmpty()) {
            String prefix = plugin.msg("prefix");
            message = message.replace("%prefix%", prefix);
            // Replacements are applied in HashMap iteration order, which is unspecified. The
            // placeholders used by the callers are distinct tokens, so the order does not change
            // their result.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                message = message.replace(entry.getKey(), entry.getValue());
            }
            sender.sendMessage(ColorUtils.colorize(message));
        }
    }
}
