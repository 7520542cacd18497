/*
 * Holds the in-memory registry of target servers and the per-server waiting queues, both reached
 * through one QueueManagers instance owned by the plugin. ServerManager maps lower-cased names to
 * QueueServer objects. QueueManager keeps, per lower-cased server name, a PriorityQueue of
 * QueuedPlayer entries plus a reverse map from player UUID to the server that player waits for,
 * and its mutating methods update both maps in step. Dispatch order is priority descending then
 * join time ascending, computed by sorting a copy, since iterating a PriorityQueue does not yield
 * sorted order.
 */
package fr.jalravik.queue.managers;

import fr.jalravik.queue.Queue;
import fr.jalravik.queue.core.QueueServer;
import fr.jalravik.queue.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class QueueManagers {
    private final Queue plugin;

    private final ServerManager servers = new ServerManager();
    // QueueManager (PriorityQueue ordered by priority)
    private final QueueManager queue = new QueueManager(this);

    public QueueManagers(Queue plugin) {
        this.plugin = plugin;
    }

    public Queue plugin() { return plugin; }
    public ServerManager servers() { return servers; }
    public QueueManager queue() { return queue; }

    // ---- ServerManager ----
    public static class ServerManager {
        /**
         * get and exists lower-case the name before looking it up, so keys must be stored
         * lower-cased; addServer does this itself, while replaceAll relies on its caller.
         */
        private final Map<String, QueueServer> byName = new ConcurrentHashMap<>();

        public QueueServer get(String name) {
            return byName.get(name.toLowerCase());
        }

        public boolean exists(String name) {
            return byName.containsKey(name.toLowerCase());
        }

        /**
         * Only the registry is replaced; queues already held by QueueManager are left as they are.
         */
        public void replaceAll(Map<String, QueueServer> map) {
            byName.clear();
            byName.putAll(map);
        }

        /**
         * Live view of the map's values rather than a copy; allAsList returns a snapshot instead.
         */
        public Collection<QueueServer> all() { return byName.values(); }

        /**
         * Convert to list helper
         */
        public List<QueueServer> allAsList() { return new ArrayList<>(byName.values()); }

        /**
         * Add a server to registry
         */
        public boolean addServer(String name, int softCap, int priority) {
            // Lower-cased before both the duplicate check and storage, so the QueueServer's name
            // is lower-case too, unlike servers loaded from config; an existing name returns false
            // and is left unchanged.
            name = name.toLowerCase();
            if (byName.containsKey(name)) return false;
            QueueServer srv = new QueueServer(name, softCap, priority);
            byName.put(name, srv);
            return true;
        }

        /**
         * Remove a server from registry
         */
        public boolean removeServer(String name) {
            name = name.toLowerCase();
            if (!byName.containsKey(name)) return false;
            byName.remove(name);
            return true;
        }
    }

    // ---- QueueManager ----
    public static class QueueManager {
        private final QueueManagers root;
        // per-target priority queue, ordered by priority desc
        private final Map<String, PriorityQueue<QueuedPlayer>> queues = new ConcurrentHashMap<>();
        /**
         * Reverse index from player UUID to the lower-cased server they wait for; a player is in
         * at most one queue, which join keeps by leaving the old queue first.
         */
        private final Map<UUID, String> playerToServer = new ConcurrentHashMap<>();

        public QueueManager(QueueManagers root) {
            this.root = root;
        }

        public boolean isInQueue(UUID uuid) { return playerToServer.containsKey(uuid); }
        public String getQueuedServer(UUID uuid) { return playerToServer.get(uuid); }

        // Alias of getQueuedServer
        public String getPlayerQueue(UUID uuid) { return playerToServer.get(uuid); }

        /**
         * Returns 0 for a server with no queue yet, including unknown names.
         */
        public int size(String server) {
            PriorityQueue<QueuedPlayer> q = queues.get(server.toLowerCase());
            return q == null ? 0 : q.size();
        }

        /**
         * The copy is in heap iteration order, not dispatch order; getPosition gives a player's
         * real rank.
         */
        public List<QueuedPlayer> snapshot(String server) {
            PriorityQueue<QueuedPlayer> q = queues.get(server.toLowerCase());
            if (q == null) return Collections.emptyList();
            return new ArrayList<>(q);
        }

        /**
         * Returns the player's 1-based position, or -1 if the server is unknown or disabled.
         * Joining the same server again only returns the current position; joining another one
         * first leaves the old queue silently. Paused servers still accept joins.
         */
        public int join(Player p, String server) {
            server = server.toLowerCase();
            QueueServer s = root.servers().get(server);
            if (s == null || !s.isEnabled()) return -1;
            if (isInQueue(p.getUniqueId())) {
                String cur = getQueuedServer(p.getUniqueId());
                if (cur.equalsIgnoreCase(server)) return getPosition(p.getUniqueId());
                leave(p.getUniqueId(), false);
            }
            // Created lazily on first join; its comparator looks at priority only, and ties are
            // broken by join time in the sorts done by getPosition and the tick.
            PriorityQueue<QueuedPlayer> q = queues.computeIfAbsent(server, k ->
                    new PriorityQueue<>(Comparator.comparingInt(QueuedPlayer::priority).reversed()) // higher priority first
            );
            // Example: a holder of queue.priority who joins after two regular players gets
            // priority 2 and is ranked 1st by getPosition.
            int prio = p.hasPermission("queue.priority") ? 2 : 1;
            QueuedPlayer qp = new QueuedPlayer(p.getUniqueId(), p.getName(), prio, System.currentTimeMillis());
            q.add(qp);
            playerToServer.put(p.getUniqueId(), server);
            return getPosition(p.getUniqueId());
        }

        /**
         * The reverse-index entry is removed first; if there was none the player was not queued
         * and nothing else happens. The queue entry is matched by UUID, and the optional notice
         * goes only to an online player.
         */
        public void leave(UUID uuid, boolean notify) {
            String server = playerToServer.remove(uuid);
            if (server == null) return;
            PriorityQueue<QueuedPlayer> q = queues.get(server);
            if (q != null) {
                q.removeIf(qp -> qp.uuid().equals(uuid));
                if (notify) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline()) {
                        p.sendMessage(root.plugin().msg("queue.left_queue")
                                .replace("{server}", server));
                    }
                }
            }
        }

        /**
         * Copies and sorts the queue, then returns a 1-based index. Example: A (prio 1, t=100), B
         * (prio 2, t=200), C (prio 1, t=50) sort to B, C, A, so C is at 2. Returns -1 if the
         * player is not tracked or not found.
         */
        public int getPosition(UUID uuid) {
            String server = playerToServer.get(uuid);
            if (server == null) return -1;
            PriorityQueue<QueuedPlayer> q = queues.get(server);
            if (q == null) return -1;
            List<QueuedPlayer> list = new ArrayList<>(q);
            list.sort((a, b) -> {
                int c = Integer.compare(b.priority(), a.priority()); // higher first
                if (c != 0) return c;
                return Long.compare(a.joinTime(), b.joinTime()); // earlier first
            });
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).uuid().equals(uuid)) return i + 1;
            }
            return -1;
        }

        // Get player priority
        public int getPriority(UUID uuid) {
            // Returns the default priority 1 when the player is not queued, so that value alone
            // does not show whether they are in a queue.
            String server = playerToServer.get(uuid);
            if (server == null) return 1;
            PriorityQueue<QueuedPlayer> q = queues.get(server);
            if (q == null) return 1;

            for (QueuedPlayer qp : q) {
                if (qp.uuid().equals(uuid)) {
                    return qp.priority();
                }
            }
            return 1;
        }

        // Clear all players from a specific server queue
        public int clear(String server) {
            // Returns how many entries were removed, 0 for an unknown or empty queue; each player
            // loses the reverse-index entry and is notified if online, and the emptied queue
            // object stays in the map.
            server = server.toLowerCase();
            PriorityQueue<QueuedPlayer> q = queues.get(server);
            if (q == null || q.isEmpty()) return 0;

            int count = q.size();
            for (QueuedPlayer qp : q) {
                playerToServer.remove(qp.uuid());

                // Notify the player if online
                Player p = Bukkit.getPlayer(qp.uuid());
                if (p != null && p.isOnline()) {
                    p.sendMessage(root.plugin().msg("admin.kicked_from_queue")
                            .replace("{server}", server));
                }
            }
            q.clear();
            return count;
        }

        // Kick a player from queue (admin command)
        public boolean kick(String playerName) {
            // Matches by stored player name, case-insensitively, across all queues and takes the
            // first match; returns false if nobody matches.
            UUID targetUuid = null;
            String targetServer = null;
            QueuedPlayer targetPlayer = null;

            // Find the player across all queues
            for (Map.Entry<String, PriorityQueue<QueuedPlayer>> entry : queues.entrySet()) {
                for (QueuedPlayer qp : entry.getValue()) {
                    if (qp.name().equalsIgnoreCase(playerName)) {
                        targetUuid = qp.uuid();
                        targetServer = entry.getKey();
                        targetPlayer = qp;
                        break;
                    }
                }
                if (targetUuid != null) break;
            }

            if (targetUuid == null) return false;

            // Remove from queue
            playerToServer.remove(targetUuid);
            PriorityQueue<QueuedPlayer> q = queues.get(targetServer);
            if (q != null && targetPlayer != null) {
                // remove uses record equality, so it matches the entry with the same uuid, name,
                // priority and join time.
                q.remove(targetPlayer);
            }

            // Notify the player
            Player p = Bukkit.getPlayer(targetUuid);
            if (p != null && p.isOnline()) {
                p.sendMessage(root.plugin().msg("admin.kicked_by_admin")
                        .replace("{server}", targetServer != null ? targetServer : ""));
            }

            return true;
        }

        // Set player priority (admin command)
        public boolean setPriority(String playerName, int newPriority) {
            // Uses the same first-match name lookup as kick; returns false if no queued player has
            // that name.
            UUID targetUuid = null;
            String targetServer = null;
            QueuedPlayer targetPlayer = null;

            // Find the player across all queues
            for (Map.Entry<String, PriorityQueue<QueuedPlayer>> entry : queues.entrySet()) {
                for (QueuedPlayer qp : entry.getValue()) {
                    if (qp.name().equalsIgnoreCase(playerName)) {
                        targetUuid = qp.uuid();
                        targetServer = entry.getKey();
                        targetPlayer = qp;
                        break;
                    }
                }
                if (targetUuid != null) break;
            }

            if (targetUuid == null || targetServer == null || targetPlayer == null) return false;

            // Update player priority in queue
            PriorityQueue<QueuedPlayer> q = queues.get(targetServer);
            if (q != null) {
                // Remove and re-add with new priority
                q.remove(targetPlayer);
                QueuedPlayer newQp = new QueuedPlayer(targetPlayer.uuid(), targetPlayer.name(), newPriority, targetPlayer.joinTime());
                q.add(newQp);
                return true;
            }

            return false;
        }

        // Get total players in all queues
        public int getTotalPlayersInQueues() {
            // Counts tracked players through the reverse index instead of summing queue sizes.
            return playerToServer.size();
        }

        /**
         * Forcer le skip des N premiers joueurs, au total sur toutes les files
         */
        public int forceSkip(int count) {
            // Removes up to count players in total from the fronts of the queues in dispatch
            // order, visiting queues in map iteration order, so which server loses players first
            // is not fixed. Example: count 3 with queues of 2 and 5 removes both from the first
            // queue visited and one from the next. Removed players are not sent anywhere; count 0
            // or less removes nobody.
            int skipped = 0;
            for (Map.Entry<String, PriorityQueue<QueuedPlayer>> entry : queues.entrySet()) {
                String server = entry.getKey();
                PriorityQueue<QueuedPlayer> q = entry.getValue();
                if (q == null || q.isEmpty()) continue;

                List<QueuedPlayer> ordered = new ArrayList<>(q);
                ordered.sort((a, b) -> {
                    int c = Integer.compare(b.priority(), a.priority());
                    if (c != 0) return c;
                    return Long.compare(a.joinTime(), b.joinTime());
                });

                int toSkip = Math.min(count - skipped, ordered.size());
                for (int i = 0; i < toSkip; i++) {
                    QueuedPlayer qp = ordered.get(i);
                    q.remove(qp);
                    playerToServer.remove(qp.uuid());
                    skipped++;
                    Player p = Bukkit.getPlayer(qp.uuid());
                    if (p != null && p.isOnline()) {
                        String msg = root.plugin().msg("messages.admin.skipped-position");
                        msg = msg.replace("%server%", server);
                        p.sendMessage(msg);
                    }
                }
                if (skipped >= count) break;
            }
            return skipped;
        }

        /**
         * Dispatch engine: for each enabled server that is not paused,
         * compute free slots = softCap - online. Pop from its queue and send.
         */
        public void tickAllQueues() {
            // Free slots are softCap minus online, floored at 0; e.g. cap 50 with 47 online gives
            // 3 slots, so up to the first 3 players in dispatch order are handled this tick.
            for (QueueServer s : root.servers().all()) {
                if (!s.isEnabled() || s.isPaused()) continue;
                int slots = Math.max(0, s.getSoftCap() - s.getOnline());
                if (slots == 0) continue;

                // Registry names can keep their config spelling, so the name is lower-cased to
                // match the keys join uses.
                PriorityQueue<QueuedPlayer> q = queues.get(s.getName().toLowerCase());
                if (q == null || q.isEmpty()) continue;

                // Trier la file par priorité (et FIFO)
                List<QueuedPlayer> ordered = new ArrayList<>(q);
                ordered.sort((a, b) -> {
                    int c = Integer.compare(b.priority(), a.priority());
                    return c != 0 ? c : Long.compare(a.joinTime(), b.joinTime());
                });
                int toSend = Math.min(slots, ordered.size());

                for (int i = 0; i < toSend; i++) {
                    QueuedPlayer qp = ordered.get(i);
                    Player p = Bukkit.getPlayer(qp.uuid());
                    if (p != null && p.isOnline()) {
                        if (p.hasPermission("queue.bypass")) {
                            actionBar(p, root.plugin().raw("messages.bypass").replace("%server%", s.getName()));
                            root.plugin().bungee().sendPlayerToServer(p, s.getName());
                        } else {
                            // The entry is removed before sending, so the player leaves the queue
                            // whether or not the transfer succeeds.
                            q.remove(qp);
                            playerToServer.remove(qp.uuid());
                            p.sendMessage(root.plugin().msg("messages.front").replace("%server%", s.getName()));
                            root.plugin().bungee().sendPlayerToServer(p, s.getName());
                        }
                    } else {
                        // Offline players at the front are dropped and still use up one of this
                        // tick's slots.
                        q.remove(qp);
                        playerToServer.remove(qp.uuid());
                    }
                }

                // Every online player still waiting gets their recomputed position on the action
                // bar each tick, from the messages.moved template with %position% and %server%
                // filled in.
                if (q != null && !q.isEmpty()) {
                    for (QueuedPlayer qp : q) {
                        Player p = Bukkit.getPlayer(qp.uuid());
                        if (p != null && p.isOnline()) {
                            int pos = getPosition(qp.uuid());
                            actionBar(p, ColorUtils.colorize("&7" +
                                    root.plugin().getConfig().getString("messages.moved", "&7Ta nouvelle position &c#%position%")
                                            .replace("%position%", String.valueOf(pos))
                                            .replace("%server%", s.getName())
                            ));
                        }
                    }
                }
            }
        }

        /**
         * Any Throwable from the action-bar call, linkage errors included, makes it fall back to a
         * plain chat message.
         */
        private void actionBar(Player p, String text) {
            try {
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
            } catch (Throwable ignored) {
                p.sendMessage(text); // fallback
            }
        }

        // Entry record for queue
        public record QueuedPlayer(UUID uuid, String name, int priority, long joinTime) {}

    }

}
