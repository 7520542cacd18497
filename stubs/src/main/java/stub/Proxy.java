// Stand-in of the BungeeCord proxy, not the real one: takes what the plug-in sends on the
// "BungeeCord" channel. Connect sends the player on, PlayerCount is answered with the number of
// players that it has sent to that server.
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Proxy {
    private final Server server;
    private final Map<String, Integer> counts = new HashMap<>();

    Proxy(Server server) {
        this.server = server;
    }

    void receive(Player player, byte[] message) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            String sub = in.readUTF();
            String target = in.readUTF();
            // Other subchannels get no answer here, unlike BungeeCord, which also serves
            // GetServers and more.
            if (sub.equals("Connect")) {
                server.print("proxy", player.getName() + " -> " + target);
                counts.merge(target, 1, Integer::sum);
                server.quit(player);
            } else if (sub.equals("PlayerCount")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream answer = new DataOutputStream(bytes);
                answer.writeUTF("PlayerCount");
                answer.writeUTF(target);
                answer.writeInt(counts.getOrDefault(target, 0));
                server.messenger.dispatchIncoming("BungeeCord", player, bytes.toByteArray());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
