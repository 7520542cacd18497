/*
 * Starts the plug-in inside stub.Server with a fresh plugins folder and drives it by typed lines,
 * each naming a sender ("console" or a player) and a command, or giving a stub instruction such as
 * perm, tick, tab or quit. Every line the server prints goes into out, and type returns only what
 * its own lines printed, so assertions compare exact output. Tests that change settings edit the
 * copied config.yml and then run a reload command. The tests also show the dispatch rules:
 * priority first, then join order, up to the free room on each server.
 */
package fr.jalravik.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Server;

/**
 * Each job started as the server stand-in starts the plug-in, and driven through typed lines.
 */
class QueueTest {
    /**
     * JUnit gives each test a new folder, so every test starts from a freshly copied default
     * config.
     */
    @TempDir
    File plugins;
    private Server server;
    private final List<String> out = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // A new server per test keeps queues, permissions and scheduled tasks from one test out of
        // the next.
        server = new Server(out::add);
        // Loading from the test class loader lets the plug-in find its own config.yml and
        // plugin.yml resources.
        server.load(getClass().getClassLoader(), plugins);
    }

    private List<String> type(String... lines) {
        out.clear();
        for (String line : lines) server.type(line);
        // A copy is returned because the next call clears out, which would otherwise empty lists
        // that a test still holds.
        return new ArrayList<>(out);
    }

    /**
     * Joins one after the other, a few milliseconds apart, so that join order never rests on two
     * joins sharing a millisecond.
     */
    private void join(String server, String... players) throws InterruptedException {
        for (String p : players) {
            type(p + " queue join " + server);
            // Three milliseconds apart means two joins never share a timestamp, so the order of
            // equal-priority players is the typed order.
            Thread.sleep(3);
        }
    }

    private void edit(String from, String to) throws IOException {
        Path config = plugins.toPath().resolve("Queue/config.yml");
        String text = Files.readString(config, StandardCharsets.UTF_8);
        // If the default config no longer contains the text, the test fails with that text as its
        // message instead of silently editing nothing.
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to), StandardCharsets.UTF_8);
    }

    @Test
    void startRegistersServersCommandListenerAndPollTask() throws Exception {
        assertEquals(List.of("[Queue] Queue activé."), out);
        List<String> status = type("console queue status");
        assertEquals(3, status.size());
        assertTrue(status.contains("[console] survival : 0/50 joueurs, 0 en file, 50 places libres, ouverte"));
        assertTrue(status.contains("[console] creative : 0/20 joueurs, 0 en file, 20 places libres, ouverte"));

        join("survival", "Alice");
        // Nine ticks send nobody and the tenth sends Alice, so the poll task first runs on the
        // tenth tick.
        assertEquals(List.of(), type("tick 9"));
        assertTrue(type("tick 1").contains("[proxy] Alice -> survival"));

        join("survival", "Bob");
        out.clear();
        server.disable();
        assertEquals(List.of("[Queue] Queue désactivé."), out);
        // After disable, fifty ticks print nothing although Bob is still queued, so disabling
        // stopped the poll task.
        assertEquals(List.of(), type("tick 50"));
    }

    @Test
    void join() {
        assertEquals(List.of("[Alice] [Queue] Tu es dans la file de survival : position 1/1"), type("Alice queue join survival"));
        // The alias j works and the server name matches regardless of case, while the reply echoes
        // the name as typed.
        assertEquals(List.of("[Bob] [Queue] Tu es dans la file de SURVIVAL : position 2/2"), type("Bob queue j SURVIVAL"));
        assertEquals(List.of("[Alice] [Queue] Tu es déjà dans une file."), type("Alice queue join creative"));
        // With queue.bypass the player goes straight through the proxy and is never queued.
        assertEquals(List.of("[Carol] [Queue] Accès direct à survival.", "[proxy] Carol -> survival"),
                type("perm Carol queue.bypass", "Carol queue join survival"));
        // subList(1, 2) skips the console's pause confirmation and keeps only Dan's reply.
        assertEquals(List.of("[Dan] [Queue] La file de creative est en pause."),
                type("console queue admin pause creative", "Dan queue join creative").subList(1, 2));
        assertEquals(List.of("[Dan] [Queue] Serveur inconnu : nether"), type("Dan queue join nether"));
        assertEquals(List.of("[console] [Queue] Seuls les joueurs peuvent utiliser cette commande."), type("console queue join survival"));
        assertEquals(List.of("[Dan] [Queue] Usage : /queue join <serveur>"), type("Dan queue join"));
    }

    @Test
    void leave() {
        type("Alice queue join survival");
        // Leaving prints two lines, the removal notice and then the confirmation.
        assertEquals(List.of("[Alice] [Queue] Tu as été retiré de la file de survival.", "[Alice] [Queue] Tu as quitté la file."),
                type("Alice queue leave"));
        assertEquals(List.of("[Alice] [Queue] Tu n'es dans aucune file."), type("Alice queue l"));
    }

    @Test
    void statusOfOneServer() throws Exception {
        join("survival", "Alice", "Bob");
        assertEquals(List.of("[Carol] survival : 0/50 joueurs, 2 en file, 50 places libres, ouverte - en tête : Alice, Bob"),
                type("Carol queue status survival"));
        // A paused server shows "en pause", and an empty queue shows "personne" as its head.
        assertEquals(List.of("[Carol] creative : 0/20 joueurs, 0 en file, 20 places libres, en pause - en tête : personne"),
                type("console queue admin pause creative", "Carol queue s creative").subList(1, 2));
        assertEquals(List.of("[Carol] [Queue] Serveur inconnu : nether"), type("Carol queue status nether"));
    }

    @Test
    void info() throws Exception {
        join("survival", "Alice", "Bob");
        // The estimate is position times the average process time: Bob is second, and with the
        // default 5000 ms this gives 2 × 5000 ms = 10s.
        assertEquals(List.of("[Bob] [Queue] File de survival : position 2/2, priorité 1, attente estimée 10s"), type("Bob queue info"));
    }

    @Test
    void priority() {
        // queue.priority gives priority 2, and a player without it gets 1.
        type("perm Alice queue.priority", "Alice queue join survival", "Bob queue join survival");
        assertEquals(List.of("[Alice] [Queue] Ta priorité : 2"), type("Alice queue priority"));
        assertEquals(List.of("[Bob] [Queue] Ta priorité : 1"), type("Bob queue prio"));
    }

    @Test
    void reloadTakesUpEditedServersAndMessages() throws Exception {
        edit("soft_cap: 50", "soft_cap: 7");
        // A server added under the server section is picked up by reload with its own cap, as the
        // nether status line shows.
        edit("  server:\n", "  server:\n    nether:\n      soft_cap: 3\n");
        // Editing a message checks that messages are reread after reload, not only server
        // settings.
        edit("Configuration rechargée.", "Config relue.");
        assertEquals(List.of("[console] [Queue] Config relue."), type("console queue reload"));
        List<String> status = type("console queue status");
        assertTrue(status.contains("[console] survival : 0/7 joueurs, 0 en file, 7 places libres, ouverte"));
        assertTrue(status.contains("[console] nether : 0/3 joueurs, 0 en file, 3 places libres, ouverte"));

        edit("soft_cap: 7", "soft_cap: 8");
        edit("Config relue.", "Relue.");
        // admin reload does the same as reload.
        assertEquals(List.of("[console] [Queue] Relue."), type("console queue admin reload"));
        assertTrue(type("console queue status").contains("[console] survival : 0/8 joueurs, 0 en file, 8 places libres, ouverte"));
        assertEquals(List.of("[Alice] [Queue] Tu n'as pas la permission."), type("Alice queue reload"));
    }

    @Test
    void helpShowsAdminPartsOnlyToAdmins() {
        List<String> help = type("Alice queue");
        // Players get five help lines; the console gets eight, with the admin section starting at
        // index 5, and a bare admin command gives the full thirteen-line list.
        assertEquals(5, help.size());
        assertEquals("[Alice] /queue join <serveur> - Rejoindre la file d'un serveur", help.get(0));
        List<String> adminHelp = type("console queue help");
        assertEquals(8, adminHelp.size());
        assertEquals("[console] --- Administration ---", adminHelp.get(5));
        assertEquals(List.of("[Alice] [Queue] Tu n'as pas la permission."), type("Alice queue admin help"));
        List<String> full = type("console queue admin");
        assertEquals(13, full.size());
        assertEquals("[console] /queue admin forceskip <nombre> - Faire passer les premiers joueurs", full.get(11));
    }

    @Test
    void setMaxPauseResume() {
        assertEquals(List.of("[console] [Queue] Plafond de survival fixé à 2."), type("console queue admin setmax survival 2"));
        assertTrue(type("console queue status").contains("[console] survival : 0/2 joueurs, 0 en file, 2 places libres, ouverte"));
        // The alias setcap reaches number parsing, so "deux" reports an invalid number rather than
        // an unknown command.
        assertEquals(List.of("[console] [Queue] Nombre invalide."), type("console queue admin setcap survival deux"));
        assertEquals(List.of("[console] [Queue] Serveur inconnu : nether"), type("console queue admin setmax nether 2"));
        assertEquals(List.of("[console] [Queue] Usage : /queue admin setmax <serveur> <places>"), type("console queue admin setmax survival"));

        assertEquals(List.of("[console] [Queue] File de survival en pause.", "[Alice] [Queue] La file de survival est en pause."),
                type("console queue admin pause survival", "Alice queue join survival"));
        assertEquals(List.of("[console] [Queue] File de survival reprise.", "[Alice] [Queue] Tu es dans la file de survival : position 1/1"),
                type("console queue admin unpause survival", "Alice queue join survival"));
    }

    @Test
    void listInDispatchOrder() throws Exception {
        join("survival", "Alice", "Bob");
        type("perm Carol queue.priority");
        join("survival", "Carol");
        // Carol joined last but has priority 2, so she is listed first; Alice and Bob keep their
        // join order.
        assertEquals(List.of("[console] --- File de survival (3) ---", "[console] #1 Carol - priorité 2, en file depuis 0s",
                "[console] #2 Alice - priorité 1, en file depuis 0s", "[console] #3 Bob - priorité 1, en file depuis 0s"),
                type("console queue admin list survival"));
        assertEquals(List.of("[console] --- File de creative (0) ---", "[console] La file est vide."), type("console queue admin list creative"));
    }

    @Test
    void clearKickAndSetPriority() throws Exception {
        join("survival", "Alice", "Bob", "Carol");
        assertEquals(List.of("[console] [Queue] Priorité de Carol fixée à 5."), type("console queue admin setpriority Carol 5"));
        // Priority 5 moves Carol from third to first, so her estimate becomes 1 × 5000 ms = 5s.
        assertEquals(List.of("[Carol] [Queue] File de survival : position 1/3, priorité 5, attente estimée 5s"), type("Carol queue info"));
        assertEquals(List.of("[console] [Queue] Nombre invalide."), type("console queue admin setprio Carol x"));

        // The kick matches the name regardless of case, and the console reply echoes the name as
        // typed.
        assertEquals(List.of("[Alice] [Queue] Un administrateur t'a retiré de la file de survival.", "[console] [Queue] alice a été retiré de sa file."),
                type("console queue admin kick alice"));
        assertEquals(List.of("[console] [Queue] Alice n'est dans aucune file."), type("console queue admin kick Alice"));

        List<String> cleared = type("console queue admin clear survival");
        assertEquals(3, cleared.size());
        assertTrue(cleared.contains("[Bob] [Queue] La file de survival a été vidée par un administrateur."));
        assertTrue(cleared.contains("[Carol] [Queue] La file de survival a été vidée par un administrateur."));
        // Only two players are left to clear because Alice was kicked; the notices come first in
        // any order, and the console summary comes last.
        assertEquals("[console] [Queue] File de survival vidée : 2 joueur(s) retiré(s).", cleared.get(2));
        assertEquals(List.of("[Bob] [Queue] Tu n'es dans aucune file."), type("Bob queue info"));
    }

    @Test
    void stats() throws Exception {
        join("survival", "Alice", "Bob");
        List<String> stats = type("console queue admin stats");
        // The summary counts queued players on all servers, and the default config has two
        // servers.
        assertEquals(List.of("[console] --- Statistiques des files ---", "[console] Joueurs en file : 2", "[console] Serveurs : 2"), stats.subList(0, 3));
        assertTrue(stats.contains("[console] survival : 2 en file, 0/50 joueurs"));
        assertTrue(stats.contains("[console] creative : 0 en file, 0/20 joueurs"));
    }

    @Test
    void addAndRemoveServer() {
        assertEquals(List.of("[console] [Queue] Serveur Nether ajouté (plafond 10, priorité 1).", "[Alice] [Queue] Tu es dans la file de nether : position 1/1"),
                type("console queue admin addserver Nether 10 1", "Alice queue join nether"));
        assertEquals(List.of("[console] [Queue] Le serveur survival existe déjà."), type("console queue admin addserver survival 10 1"));
        assertEquals(List.of("[console] [Queue] Nombre invalide."), type("console queue admin addserver end dix 1"));
        assertEquals(List.of("[console] [Queue] Serveur nether retiré.", "[console] [Queue] Serveur inconnu : nether"),
                type("console queue admin delserver nether", "console queue admin removeserver nether"));
    }

    @Test
    void forceSkip() throws Exception {
        join("survival", "Alice", "Bob");
        join("creative", "Carol");
        List<String> skipped = type("console queue admin forceskip 2");
        assertEquals(3, skipped.size());
        assertTrue(skipped.get(0).contains("Un administrateur a passé ta place dans la file de "));
        assertTrue(skipped.get(1).contains("Un administrateur a passé ta place dans la file de "));
        assertEquals("[console] [Queue] 2 joueur(s) passé(s).", skipped.get(2));
        // Two of the three queued players were skipped before, so asking for five skips only the
        // one left.
        assertEquals("[console] [Queue] 1 joueur(s) passé(s).", type("console queue admin forceskip 5").get(1));
        assertEquals("[console] Joueurs en file : 0", type("console queue admin stats").get(1));
    }

    @Test
    void tabCompletion() throws Exception {
        // Players are not offered admin or reload, while the console is.
        assertEquals(List.of("[tab] join, leave, status, info, priority, help"), type("tab Alice queue "));
        assertEquals(List.of("[tab] join, leave, status, info, priority, admin, reload, help"), type("tab console queue "));
        // Server names are offered in alphabetical order.
        assertEquals(List.of("[tab] creative, survival"), type("tab Alice queue status "));
        assertEquals(List.of("[tab] setmax, setpriority, stats"), type("tab console queue admin s"));
        // A player without the admin permission gets an empty completion list for admin
        // subcommands.
        assertEquals(List.of("[tab] "), type("tab Alice queue admin s"));
        join("survival", "Alice", "Bob");
        // Kick completion offers only queued names, matched by prefix regardless of case.
        assertEquals(List.of("[tab] Bob"), type("tab console queue admin kick b"));
    }

    @Test
    void dispatchTickSendsByPriorityThenJoinOrderUpToRoom() throws Exception {
        type("console queue admin setmax survival 3");
        join("survival", "Alice", "Bob");
        type("perm Carol queue.priority");
        join("survival", "Carol", "Dan", "Eve");
        join("creative", "Fay");
        type("console queue admin pause creative");

        List<String> moved = List.of("[Dan] action bar: Ta nouvelle position #1 pour survival", "[Eve] action bar: Ta nouvelle position #2 pour survival");
        // Survival has room for 3 and holds Carol (priority 2), then Alice, Bob, Dan and Eve. The
        // first poll sends Carol, Alice and Bob in that order, and the two left behind get new
        // positions 1 and 2 on the action bar, for 6 + 2 = 8 lines. Creative is paused, so Fay
        // stays.
        List<String> first = type("tick 10");
        assertEquals(List.of("[Carol] [Queue] C'est ton tour, direction survival !", "[proxy] Carol -> survival",
                "[Alice] [Queue] C'est ton tour, direction survival !", "[proxy] Alice -> survival",
                "[Bob] [Queue] C'est ton tour, direction survival !", "[proxy] Bob -> survival"), first.subList(0, 6));
        assertEquals(8, first.size());
        assertTrue(first.containsAll(moved));
        // The proxy answers the counts that the next tick asks for: survival is full.
        assertEquals(List.of(), type("tick 10"));
        // Survival now shows 3/3 with no free places, and Dan and Eve are still queued.
        assertTrue(type("console queue status survival").get(0).startsWith("[console] survival : 3/3 joueurs, 2 en file, 0 places libres"));

        // Paused, then disabled: Fay stays queued.
        edit("soft_cap: 20\n      priority: 1\n      paused: false", "soft_cap: 20\n      priority: 1\n      paused: false\n      enabled: false");
        type("console queue reload");
        assertTrue(type("tick 10").stream().noneMatch(line -> line.startsWith("[proxy] Fay")));
        // Fay is still first of one after the reload and a poll, so neither pausing nor disabling
        // removed her from the queue.
        assertEquals("[Fay] [Queue] File de creative : position 1/1, priorité 1, attente estimée 5s", type("Fay queue info").get(0));
    }

    @Test
    void quitLeavesTheQueue() {
        type("Alice queue join survival", "quit Alice");
        // The quit event removes Alice's queue entry.
        assertEquals("[console] Joueurs en file : 0", type("console queue admin stats").get(1));
    }

    @Test
    void estimatedTimeFormat() throws Exception {
        type("Alice queue join survival");
        edit("average-process-time: 5000", "average-process-time: 3725000");
        // With a 3725000 ms average, the wait is 3725 s = 1 h 2 min 5 s, and hours are shown with
        // zero-padded minutes and no seconds.
        assertTrue(type("console queue reload", "Alice queue info").get(1).endsWith("attente estimée 1h 02m"));
        edit("average-process-time: 3725000", "average-process-time: 125000");
        // With 125000 ms, the wait is 125 s, shown as minutes and zero-padded seconds.
        assertTrue(type("console queue reload", "Alice queue info").get(1).endsWith("attente estimée 2m 05s"));
        edit("average-process-time: 125000", "average-process-time: 999");
        // With 999 ms, whole seconds are truncated to 0.
        assertTrue(type("console queue reload", "Alice queue info").get(1).endsWith("attente estimée 0s"));
    }
}
