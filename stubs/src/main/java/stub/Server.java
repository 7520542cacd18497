// Stand-in of a Bukkit/Spigot server, not the real one: loads one plug-in from its plugin.yml and
// enables it, then plays typed lines (players' and the console's commands, tab completion,
// permissions, quits and ticks, as the README lists them) and prints what each sender receives.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * main loads the jar through a URLClassLoader and passes each non-blank input line to type,
 * disabling the plug-in when input ends. load takes name, main and commands from plugin.yml, maps
 * each lower-cased command name to a PluginCommand, gives the plug-in a logger prefixing its name
 * and its data folder, then enables it. type reads tick, perm, quit and tab as keywords and any
 * other first word as a sender, console or a player created and set online when named. Quitting
 * fires PlayerQuitEvent before the player goes offline; BungeeCord-channel messages reach the
 * Proxy only if registered as outgoing.
 */
public class Server {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final Messenger messenger = new Messenger();
    private final Consumer<String> out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Proxy proxy = new Proxy(this);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("console", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;

    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * java -jar server.jar <plug-in jar>: the data folder is plugins/<name>/ under the working
     * directory, and the lines come from standard input until its end.
     */
    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(stdout::println);
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[]{jar}, Server.class.getClassLoader()), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.type(line);
        }
        server.disable();
    }

    public void load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) commands.put(command.toString().toLowerCase(), new PluginCommand());
        }
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) { out.accept("[" + name + "] " + record.getMessage()); }
        };
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, name), commands, logger);
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
    }

    public void type(String line) {
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tick" -> scheduler.tick(Integer.parseInt(rest));
            case "perm" -> {
                String[] args = rest.split(" ");
                player(args[0]).permissions.add(args[1]);
            }
            case "quit" -> quit(player(rest));
            case "tab" -> {
                String[] args = line.stripLeading().split(" ", 3);
                complete(sender(args[1]), args.length > 2 ? args[2] : "");
            }
            default -> run(sender(words[0]), rest);
        }
    }

    private void run(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Commande inconnue : " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> options = command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.accept("[tab] " + String.join(", ", options));
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    /**
     * A player is online from its first mention, and again when mentioned after leaving.
     */
    private Player player(String name) {
        Player p = players.computeIfAbsent(name, n -> new Player(this, n));
        p.online = true;
        return p;
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public void print(String name, String text) {
        out.accept("[" + name + "] " + ChatColor.stripColor(text));
    }

    void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
    }

    /**
     * The connection to the proxy carries what the plug-in sends on the BungeeCord channel.
     */
    public void sendPluginMessage(Player p, String channel, byte[] message) {
        if (!messenger.isOutgoing(channel)) throw new IllegalArgumentException("Canal non enregistré : " + channel);
        if (channel.equals("BungeeCord")) proxy.receive(p, message);
    }
}
